// Stand-in for Minecraft's serialised-name interface (host API; not the real game).
package net.minecraft.util;

/** A value with a lower-case name used in block-state strings. */
public interface StringRepresentable {
    String getSerializedName();
}
