// Stand-in for Minecraft's position interface (host API; not the real game).
package net.minecraft.core;

/** A point in the world. */
public interface Position {
    double x();
    double y();
    double z();
}
