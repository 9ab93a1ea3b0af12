// Stand-in for Minecraft's biome (host API; not the real game).
package net.minecraft.world.level.biome;

/** A biome; the stand-in only tells biomes apart by key. */
public record Biome(String name) {}
