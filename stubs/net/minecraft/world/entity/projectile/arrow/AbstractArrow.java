// Stand-in for Minecraft's arrow base (host API; not the real game).
package net.minecraft.world.entity.projectile.arrow;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An arrow: flies with gravity 0.05 and drag 0.99, hurts the first living entity on its path
 * (source: entity = shooter, direct entity = arrow) and is discarded; on a block it sticks and is
 * discarded after a while.
 */
public abstract class AbstractArrow extends Projectile {
    private static final int STUCK_LIFE = 100;
    private double baseDamage = 2.0;
    private int knockback;
    private boolean critArrow;
    private boolean inGround;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double damage) { baseDamage = damage; }
    public void setKnockback(int punch) { knockback = punch; }
    public void setCritArrow(boolean crit) { critArrow = crit; }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            // Stuck arrows vanish after 100 ticks here; Minecraft keeps them for 1200 and lets
            // players pick them up.
            if (++life >= STUCK_LIFE) discard();
            return;
        }
        if (getY() < -128.0 || tickCount > 1200) {
            discard();
            return;
        }
        Vec3 from = position();
        Vec3 m = getDeltaMovement();
        Vec3 to = from.add(m);
        double blockT = firstBlockHit(from, m);
        LivingEntity victim = null;
        double best = blockT;
        if (level() instanceof ServerLevel sl) {
            AABB sweep = new AABB(from, to).inflate(1);
            List<Entity> near = sl.getEntities(this, sweep, e -> e instanceof LivingEntity le && le.isAlive()
                    && !le.isSpectator() && (e != getOwner() || tickCount > 5));
            for (Entity e : near) {
                double t = hitTime(e, from, m);
                if (t >= 0 && t < best) {
                    best = t;
                    victim = (LivingEntity) e;
                }
            }
        }
        if (victim != null) {
            float speed = (float) m.length();
            // A critical arrow adds exactly 1 here; Minecraft adds a random bonus from 0 up to
            // half the damage plus one.
            int damage = (int) Math.ceil(Math.max(0.0, speed * baseDamage)) + (critArrow ? 1 : 0);
            if (victim.hurt(damageSources().arrow(this, getOwner()), damage) && knockback > 0) {
                double h = Math.sqrt(m.x * m.x + m.z * m.z);
                if (h > 1.0E-4) victim.knockback(knockback * 0.6, -m.x, -m.z);
            }
            discard();
            return;
        }
        if (blockT <= 1.0) {
            setPos(from.x + m.x * blockT, from.y + m.y * blockT, from.z + m.z * blockT);
            setDeltaMovement(Vec3.ZERO);
            inGround = true;
            return;
        }
        setPos(to.x, to.y, to.z);
        // Always the air drag of 0.99; Minecraft slows arrows in water with 0.6.
        setDeltaMovement(m.x * 0.99, m.y * 0.99 - 0.05, m.z * 0.99);
        faceMotion();
    }

    /** Fraction of the step (0..1) at which the arrow's point enters a block, 2 if none. */
    private double firstBlockHit(Vec3 from, Vec3 m) {
        // Samples the path at points up to 0.1 blocks apart instead of Minecraft's exact ray
        // trace, so a block corner thinner than the gap between samples can be passed through.
        int steps = Math.max(1, (int) Math.ceil(m.length() / 0.1));
        for (int i = 1; i <= steps; i++) {
            double t = (double) i / steps;
            double px = from.x + m.x * t, py = from.y + m.y * t, pz = from.z + m.z * t;
            double[] o = blockBox((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz));
            if (o != null && px >= o[0] && px <= o[3] && py >= o[1] && py <= o[4] && pz >= o[2] && pz <= o[5]) {
                return (double) (i - 1) / steps;
            }
        }
        return 2.0;
    }

    /** Fraction of the step at which the segment enters the entity's box (grown by 0.3), or -1. */
    private static double hitTime(Entity e, Vec3 from, Vec3 m) {
        double w = e.getBbWidth() / 2.0 + 0.3;
        double[] lo = {e.getX() - w, e.getY() - 0.3, e.getZ() - w};
        double[] hi = {e.getX() + w, e.getY() + e.getBbHeight() + 0.3, e.getZ() + w};
        double[] p = {from.x, from.y, from.z};
        double[] d = {m.x, m.y, m.z};
        double tMin = 0.0, tMax = 1.0;
        for (int a = 0; a < 3; a++) {
            if (Math.abs(d[a]) < 1.0E-9) {
                if (p[a] < lo[a] || p[a] > hi[a]) return -1;
            } else {
                double t1 = (lo[a] - p[a]) / d[a], t2 = (hi[a] - p[a]) / d[a];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return -1;
            }
        }
        return tMin;
    }
}
