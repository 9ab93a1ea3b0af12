// Stand-in for Minecraft's status effect type (host API; not the real game).
package net.minecraft.world.effect;

/** A status effect type; instantaneous ones act once when applied. */
public class MobEffect {}
