// Stand-in for Minecraft's projectile base (host API; not the real game).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An entity fired by an owner. */
public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public Entity getOwner() { return owner; }
    public void setOwner(Entity owner) { this.owner = owner; }

    /** Sets the motion to the unit direction times {@code velocity} and faces along it. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // The inaccuracy argument is ignored; Minecraft adds random spread scaled by it.
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len < 1.0E-7) return;
        setDeltaMovement(x / len * velocity, y / len * velocity, z / len * velocity);
        faceMotion();
    }

    protected void faceMotion() {
        var m = getDeltaMovement();
        double h = Math.sqrt(m.x * m.x + m.z * m.z);
        setYRot((float) Math.toDegrees(Math.atan2(-m.x, m.z)));
        setXRot((float) -Math.toDegrees(Math.atan2(m.y, h)));
    }
}
