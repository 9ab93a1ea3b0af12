// Stand-in for Minecraft's slab type enum (host API; not the real game).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** Lower half, upper half or both. */
public enum SlabType implements StringRepresentable {
    BOTTOM, TOP, DOUBLE;

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String toString() { return getSerializedName(); }
}
