// Stand-in for Minecraft's ray-cast result (host API; not the real game).
package net.minecraft.world.phys;

/** What a ray cast hit. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    public Vec3 getLocation() { return location; }
    public abstract Type getType();

    /** Kinds of hit. */
    public enum Type { MISS, BLOCK, ENTITY }
}
