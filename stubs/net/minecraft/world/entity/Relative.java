// Stand-in for Minecraft's relative teleport flags (host API; not the real game).
package net.minecraft.world.entity;

/** Teleport components taken relative to the current value instead of absolute. */
public enum Relative { X, Y, Z, Y_ROT, X_ROT, DELTA_X, DELTA_Y, DELTA_Z }
