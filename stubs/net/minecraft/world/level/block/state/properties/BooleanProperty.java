// Stand-in for Minecraft's boolean block-state property (host API; not the real game).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A true/false property; false is the default. */
public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) { super(name, Boolean.class, List.of(false, true)); }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }

    @Override public String getName(Boolean value) { return value.toString(); }
}
