package com.callanix.bot.human;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The bot's own eyes and ears.
 *
 * <p>An enemy is noticed only if it is heard (within hearing range and moving,
 * or very close), or if it is in the field of view (always, while the bot stands
 * still) and in line of sight. What was noticed is remembered for a while and
 * then forgotten.</p>
 */
public final class Perception {
    /**
     * What we believe to be true about one enemy.
     */
    public static final class Sighting {
        public final ServerPlayer target;
        /** Last position actually observed. */
        public Vec3 lastKnownPos;
        public long lastSeenMs;
        public boolean currentlyVisible;

        Sighting(ServerPlayer target, Vec3 pos, long nowMs) {
            this.target = target;
            this.lastKnownPos = pos;
            this.lastSeenMs = nowMs;
            this.currentlyVisible = true;
        }
    }

    private final SkillProfile skill;
    private final List<Sighting> memory = new ArrayList<>();

    // Per-target motion tracking -------------------------------------------
    // Velocity is derived from how far the position moved since the last sample.
    private final Map<ServerPlayer, Vec3> lastPos = new HashMap<>();
    private final Map<ServerPlayer, Vec3> velocity = new HashMap<>();

    /** The enemy's current estimated velocity, smoothed by averaging with the
     *  previous estimate. */
    public Vec3 velocityOf(ServerPlayer p) {
        Vec3 v = velocity.get(p);
        return v == null ? Vec3.ZERO : v;
    }

    private void trackMotion(ServerPlayer other) {
        Vec3 now = other.position();
        // put returns the previous sample, so the first sighting only records a position and
        // yields no velocity.
        Vec3 before = lastPos.put(other, now);
        if (before == null) return;
        Vec3 step = now.subtract(before);
        // A large jump means a teleport, not movement — drop the estimate
        // rather than poison it.
        if (step.lengthSqr() > 4.0) { velocity.remove(other); return; }
        Vec3 old = velocity.get(other);
        // Each new step gets half the weight, so older steps fade by half per sample.
        velocity.put(other, old == null ? step : old.scale(0.5).add(step.scale(0.5)));
    }

    public Perception(SkillProfile skill) {
        this.skill = skill;
    }

    /**
     * Re-evaluate which enemies we know about.
     *
     * @param candidates players to consider; this class does its own range,
     *                   hearing, field-of-view and line-of-sight checks.
     */
    public void update(ServerPlayer self, List<ServerPlayer> candidates, double maxRange, long nowMs) {
        // Every sighting starts the poll as not visible. Any that record() does not touch this
        // round stays stale.
        for (Sighting s : memory) s.currentlyVisible = false;

        for (ServerPlayer other : candidates) {
            if (other == self || other.isSpectator() || !other.isAlive()) continue;
            double d = self.position().distanceTo(other.position());
            if (d > maxRange) {
                // Dropping tracking here means an enemy coming back into range starts a fresh
                // velocity estimate.
                lastPos.remove(other);
                velocity.remove(other);
                continue;
            }
            trackMotion(other);
            Vec3 vel = velocityOf(other);
            boolean moving = !other.isShiftKeyDown()
                    && (vel.x * vel.x + vel.z * vel.z > 0.04 * 0.04 || other.isSprinting());
            // A silent enemy is still heard within 3 blocks, or within 1.5 blocks if sneaking.
            boolean heard = d <= skill.hearingRange && (moving || d <= (other.isShiftKeyDown() ? 1.5 : 3.0));
            // While standing still the field of view is not limited.
            boolean amIStill = self.getDeltaMovement().horizontalDistanceSqr() < 0.02 * 0.02;
            boolean inFov = heard || amIStill || isWithinFieldOfView(self, other.position());

            if (!heard && !inFov) continue;           // behind us and silent
            // Heard enemies skip both the field-of-view and the line-of-sight checks.
            if (!heard && !hasLineOfSight(self, other)) continue; // behind a wall

            record(other, other.position(), nowMs);
        }

        // Forget sightings that have gone cold, so they are not remembered forever.
        long forgetAfter = (long) (skill.memoryHalfLifeMs * 3.0);
        memory.removeIf(s -> !s.currentlyVisible && (nowMs - s.lastSeenMs) > forgetAfter);
    }

    private void record(ServerPlayer target, Vec3 pos, long nowMs) {
        for (Sighting s : memory) {
            if (s.target == target) {
                s.lastKnownPos = pos;
                s.lastSeenMs = nowMs;
                s.currentlyVisible = true;
                return;
            }
        }
        memory.add(new Sighting(target, pos, nowMs));
    }

    /**
     * True if {@code point} is within our field of view.
     *
     * <p>Only the horizontal components of the look direction and of the
     * direction to the point are compared.</p>
     */
    public boolean isWithinFieldOfView(ServerPlayer self, Vec3 point) {
        Vec3 to = point.subtract(self.position()).normalize();
        Vec3 look = self.getLookAngle().normalize();
        // The 3D unit vectors are compared on x and z only. Dividing by the horizontal lengths
        // recovers the horizontal angle.
        double dot = to.x * look.x + to.z * look.z;
        double horizLook = Math.sqrt(look.x * look.x + look.z * look.z);
        double horizTo = Math.sqrt(to.x * to.x + to.z * to.z);
        if (horizLook < 1.0e-4 || horizTo < 1.0e-4) return true; // straight up/down: treat as in front
        double angle = Math.toDegrees(Math.acos(clamp(dot / (horizLook * horizTo), -1, 1)));
        // Example: a 120-degree field of view accepts up to 60 degrees either side of the look
        // direction.
        return angle <= skill.fieldOfViewDegrees / 2.0;
    }

    private boolean hasLineOfSight(ServerPlayer self, Player target) {
        return self.hasLineOfSight(target);
    }

    /** Certainty in [0, 1] of a sighting, halving every memory half-life. */
    public double confidence(Sighting s, long nowMs) {
        if (s.currentlyVisible) return 1.0;
        double dt = nowMs - s.lastSeenMs;
        return Math.pow(0.5, dt / skill.memoryHalfLifeMs);
    }

    /**
     * Health of {@code other} as {@code self} can judge it: beyond 10 blocks it
     * is assumed full; closer, it is rounded to a multiple of 4 and kept between
     * 2 and max health.
     */
    public static double apparentHealth(ServerPlayer self, ServerPlayer other) {
        if (self.distanceTo(other) > 10) return other.getMaxHealth();
        // Example: health 13 rounds to 12. Health 1 rounds to 0 and is then raised to 2.
        double rounded = Math.round(other.getHealth() / 4.0) * 4.0;
        return Math.max(2, Math.min(other.getMaxHealth(), rounded));
    }

    /** Fresh sightings only — things we can actually see right now. */
    public List<Sighting> visible() {
        List<Sighting> out = new ArrayList<>();
        for (Sighting s : memory) if (s.currentlyVisible) out.add(s);
        return out;
    }

    /** Everything we believe, including stale sightings. */
    public List<Sighting> believed() {
        // This returns the live internal list, so callers see and can alter memory directly.
        return memory;
    }

    public Sighting nearestVisible(ServerPlayer self) {
        Sighting best = null;
        double bd = Double.MAX_VALUE;
        for (Sighting s : memory) {
            if (!s.currentlyVisible) continue;
            double d = self.position().distanceTo(s.target.position());
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    /** Treat {@code target} as seen at {@code pos} even if the poll missed it. */
    public void forceSighting(ServerPlayer target, Vec3 pos, long nowMs) {
        // The sighting counts as visible only until the next update() resets the flags.
        record(target, pos, nowMs);
    }

    public void forgetAll() { memory.clear(); lastPos.clear(); velocity.clear(); }

    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
}
