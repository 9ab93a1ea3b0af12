package com.callanix.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Shared visibility: a sighting by one teammate becomes a callout with a position that the whole
 * team can use.
 *
 * Two rules keep this fair:
 *   1. A callout only becomes known after a delay that grows with the reported spread.
 *   2. The call expires once it is stale.
 */
public final class TeamIntel {

    /**
     * knownFrom is the clock time the call becomes usable; madeAt is the sighting time that expiry
     * counts from.
     */
    private record Report(String enemy, Vec3 position, double knownFrom, double madeAt) {}

    /** Shortest and longest time a callout takes to register. */
    private static final double CALLOUT_MIN = 0.5;
    private static final double CALLOUT_MAX = 1.3;

    /** A sighting older than this is dropped. */
    private static final double STALE_AFTER = 9.0;

    // Keyed by enemy name; a newer report replaces the older one.
    private final Map<String, Report> reports = new HashMap<>();
    /**
     * Seconds accumulated by tick; advances nowhere else and is not reset by clear.
     */
    private double clock;

    public void tick(double dt) {
        clock += dt;
        // Age is measured from the latest sighting, so a repeated report keeps the enemy alive.
        reports.entrySet().removeIf(e -> clock - e.getValue().madeAt() > STALE_AFTER);
    }

    /** A teammate has seen {@code enemyName} at {@code position}. Not necessarily immediately. */
    public void report(String enemyName, Vec3 position, double spread) {
        // The delay grows with spread: spread 0 gives 0.5 s and spread 1 gives 1.3 s.
        double delay = CALLOUT_MIN + spread * 0.8;
        Report prev = reports.get(enemyName);
        // Keep the earliest moment anyone knew it: a second spotter does not make the call any later
        double knownFrom = prev != null ? Math.min(prev.knownFrom(), clock + delay) : clock + delay;
        // Position and madeAt take the newest sighting while knownFrom keeps the earliest. A
        // report at clock 10 with spread 0.625 is known at 11; a second report at 10.5 with spread
        // 2 would give 12.6, so 11 stays.
        reports.put(enemyName, new Report(enemyName, position, knownFrom, clock));
    }

    /** Instant share, with no call delay. */
    public void reportImmediate(String enemyName, Vec3 position) {
        // Replaces any pending report, making the enemy known at once.
        reports.put(enemyName, new Report(enemyName, position, clock, clock));
    }

    /** Opponent positions this team actually knows about right now. */
    public List<Vec3> known() {
        List<Vec3> out = new ArrayList<>();
        for (Report r : reports.values()) {
            if (clock >= r.knownFrom()) out.add(r.position());
        }
        return out;
    }

    /** Whether a known enemy is within {@code radius} of this spot. */
    public boolean enemyKnownNear(BlockPos where, double radius) {
        return nearestKnown(where, radius) != null;
    }

    /** Closest known enemy within {@code radius} of a block, or null. */
    public Vec3 nearestKnown(BlockPos where, double radius) {
        Vec3 best = null;
        // Starting from the radius squared limits results to the radius inclusive, and it shrinks
        // as closer reports are found.
        double bestSq = radius * radius;
        // Measured from the block's horizontal centre at its bottom face.
        Vec3 here = new Vec3(where.getX() + 0.5, where.getY(), where.getZ() + 0.5);
        for (Report r : reports.values()) {
            if (clock < r.knownFrom()) continue;
            double d = r.position().distanceToSqr(here);
            if (d <= bestSq) {
                bestSq = d;
                best = r.position();
            }
        }
        return best;
    }

    public void clear() {
        reports.clear();
    }
}
