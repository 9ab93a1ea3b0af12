// Stand-in for Minecraft's ray-cast result (host API; not the real game).
package net.minecraft.world.phys;

/** What a ray cast hit. */
public abstract class HitResult {
    /**
     * Type here lacks ENTITY.
     */
    public abstract Type getType();

    /** Kinds of hit. */
    public enum Type { MISS, BLOCK }
}
