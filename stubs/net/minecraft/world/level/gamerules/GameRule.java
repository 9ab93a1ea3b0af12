// Stand-in for Minecraft's game rule (host API; not the real game).
package net.minecraft.world.level.gamerules;

/** A named game rule with its default value. */
public record GameRule<T>(String id, T defaultValue) {}
