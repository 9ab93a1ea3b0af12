// Stand-in for Minecraft's entity ray-cast result (host API; not the real game).
package net.minecraft.world.phys;

/** An entity hit. */
public class EntityHitResult {}
