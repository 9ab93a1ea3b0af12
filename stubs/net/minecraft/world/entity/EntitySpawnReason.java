// Stand-in for Minecraft's entity spawn reason (host API; not the real game).
package net.minecraft.world.entity;

/** Why an entity was created; the stand-in treats all reasons alike. */
public enum EntitySpawnReason { COMMAND }
