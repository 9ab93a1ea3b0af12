// Stand-in for Minecraft's bed half enum (host API; not the real game).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** The two halves of a bed. */
public enum BedPart implements StringRepresentable {
    HEAD, FOOT;

    @Override public String getSerializedName() { return this == HEAD ? "head" : "foot"; }
    @Override public String toString() { return getSerializedName(); }
}
