// Stand-in for Minecraft's chunk generator (host API; not the real game).
package net.minecraft.world.level.chunk;

/** What fills a new world; the stand-in only has flat worlds (Level.applyGenerator). */
public abstract class ChunkGenerator {}
