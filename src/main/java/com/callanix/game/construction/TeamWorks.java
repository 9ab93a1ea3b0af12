package com.callanix.game.construction;

import com.callanix.bot.motor.Navigator;
import com.callanix.game.Arena;
import com.callanix.game.GameManager;
import com.callanix.game.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * A team's construction work on its road and the fort at the landing: open
 * jobs are read off the world, while per-builder pacing and placement
 * counters are kept in memory.
 */
public final class TeamWorks {

    public final Team team;
    public final RoadPlan road;
    /** Null when no fort fits. */
    public final FortPlan fort;

    public enum Kind {FLOOR, RAIL, FORT}

    public TeamWorks(Team team, RoadPlan road, FortPlan fort) {
        this.team = team;
        this.road = road;
        this.fort = fort;
    }

    /** One piece of work and the spot a builder works it from. */
    public record Job(BlockPos pos, Kind kind, BlockPos standAt) {}

    /** Block → time before which it is not tried again. */
    private final Map<BlockPos, Double> unworkableUntil = new HashMap<>();
    /**
     * Builder name → earliest time its next placement is allowed.
     */
    private final Map<String, Double> nextPlacement = new HashMap<>();

    /**
     * Keys are builder + "@" + packed position; after each chasing call a builder has at most one.
     */
    private final Map<String, Double> chaseSince = new HashMap<>();

    /**
     * These count placements reported through placed, apart from what actually stands in the
     * world.
     */
    private int floorPlaced;
    private int railsPlaced;
    private int fortPlaced;

    /** Plan a team's road and the fort at its landing. */
    public static TeamWorks plan(ServerLevel level, Arena arena, Team team) {
        RoadPlan road = RoadPlan.plan(level, arena, team);
        return new TeamWorks(team, road, FortPlan.plan(level, arena, road));
    }

    public boolean exists() {
        return road != null;
    }

    /**
     * Every open job, in priority order: the floor, the far half of the
     * rails, the fort once the floor is complete, the near half of the rails,
     * then posts on the rails.
     */
    public List<Job> openJobs(ServerLevel level, double now) {
        List<Job> jobs = new ArrayList<>();
        if (road == null) return jobs;

        // Floor: each missing block under the walk, worked from the step before it.
        boolean floorDone = true;
        for (int i = 1; i <= road.length(); i++) {
            BlockPos floor = road.walkAt(i).below();
            if (level.getBlockState(floor).isAir()) {
                floorDone = false;
                // walkAt(0) is the rim, so the first block is worked from the home side and each
                // later one from the step before it.
                if (!unworkable(floor, now)) jobs.add(new Job(floor, Kind.FLOOR, road.walkAt(i - 1)));
            }
        }

        // Far half of the rails first.
        int half = road.length() / 2;
        addRails(jobs, level, now, road.length(), half + 1);

        // The fort only once the whole floor stands.
        if (fort != null && floorDone) {
            for (BlockPos p : fort.cells) {
                if (!level.getBlockState(p).isAir() || unworkable(p, now)) continue;
                // Fort jobs carry no standing spot; fortWorkSpot supplies one.
                jobs.add(new Job(p, Kind.FORT, null));
            }
        }

        addRails(jobs, level, now, half, 1);

        // Posts on top of standing rails, every six steps counting back from
        // two before the far end.
        for (int i = road.length() - 2; i >= 2; i -= 6) {
            for (BlockPos rail : road.railsAt(i)) {
                BlockPos post = rail.above();
                if (!level.getBlockState(rail).isAir() && level.getBlockState(post).isAir()
                        && !unworkable(post, now)) {
                    jobs.add(new Job(post, Kind.RAIL, road.walkAt(i)));
                }
            }
        }
        return jobs;
    }

    // Rails for walk steps from {@code from} down to {@code to}, only where the floor of that step stands.
    private void addRails(List<Job> jobs, ServerLevel level, double now, int from, int to) {
        for (int i = from; i >= to; i--) {
            if (level.getBlockState(road.walkAt(i).below()).isAir()) continue;
            for (BlockPos rail : road.railsAt(i)) {
                if (!level.getBlockState(rail).isAir()) continue;
                // A solid block under the rail only counts if it was placed
                // during the game rather than being part of the arena.
                if (!level.getBlockState(rail.below()).isAir() && !level.getBlockState(rail.below()).canBeReplaced()) {
                    BlockPos under = rail.below();
                    // game() is reached only while a game runs; with none running, any solid block
                    // under the rail skips it.
                    boolean builtFooting = GameManager.get().isRunning()
                            && !GameManager.get().game().arena.isOriginal(under);
                    if (!builtFooting) continue;
                }
                if (unworkable(rail, now)) continue;
                jobs.add(new Job(rail, Kind.RAIL, road.walkAt(i)));
            }
        }
    }

    public boolean hasOpenWork(ServerLevel level, double now) {
        // This builds the full job list on every call.
        return !openJobs(level, now).isEmpty();
    }

    // --- pacing ----------------------------------------------------------

    public boolean unworkable(BlockPos p, double now) {
        Double until = unworkableUntil.get(p);
        // At a time equal to the deadline the block is workable again.
        return until != null && now < until;
    }

    public void writeOff(BlockPos p, double until) {
        // The key is stored immutable, so a mutable position passed in cannot change it
        // afterwards.
        unworkableUntil.put(p.immutable(), until);
    }

    public boolean mayPlace(String builder, double now) {
        // A builder with no entry may place at once, for any time from -1 up.
        return now >= nextPlacement.getOrDefault(builder, -1d);
    }

    public void placed(String builder, Kind kind, double now, double interval) {
        nextPlacement.put(builder, now + interval);
        switch (kind) {
            case FLOOR -> floorPlaced++;
            case RAIL -> railsPlaced++;
            case FORT -> fortPlaced++;
        }
    }

    /**
     * How long this builder has been after this spot; switching to another
     * spot restarts the clock.
     */
    public double chasing(String builder, BlockPos spot, double now) {
        String key = builder + "@" + spot.asLong();
        // Forget every other spot he was after.
        chaseSince.keySet().removeIf(k -> k.startsWith(builder + "@") && !k.equals(key));
        // The first call for a spot returns 0.
        return now - chaseSince.computeIfAbsent(key, k -> now);
    }

    /** Forget every spot this builder was after. */
    public void stopChasing(String builder) {
        chaseSince.keySet().removeIf(k -> k.startsWith(builder + "@"));
    }

    /**
     * The closest standing spot outside the fort's cells from which
     * {@code target} is within reach, or null.
     */
    public BlockPos fortWorkSpot(ServerLevel level, BlockPos target) {
        if (fort == null) return null;
        Set<BlockPos> plan = new HashSet<>(fort.cells);
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            for (int dy = -2; dy <= 3; dy++) {
                BlockPos c = target.offset(dx, dy, dz);
                // Spots whose feet or head cell is a planned fort cell are skipped, since the
                // builder would stand where a block is due.
                if (plan.contains(c) || plan.contains(c.above())) continue;
                // Two blocks of room over a floor.
                if (!level.getBlockState(c).getCollisionShape(level, c).isEmpty()
                        || !level.getBlockState(c.above()).getCollisionShape(level, c.above()).isEmpty()) continue;
                if (!Navigator.isFloor(level, c.below())) continue;
                double ex = c.getX() + 0.5 - (target.getX() + 0.5);
                // 1.62 is the eye height above the feet, measured to the target's centre.
                double ey = c.getY() + 1.62 - (target.getY() + 0.5);
                double ez = c.getZ() + 0.5 - (target.getZ() + 0.5);
                double distSq = ex * ex + ey * ey + ez * ez;
                // Squared distance: at most 4 blocks of reach, and no closer than about 1.22.
                // Standing two below the target gives -0.88 vertically, 0.77 squared, and is
                // excluded.
                if (distSq > 16.0 || distSq < 1.5) continue;
                // Strict <, so on a tie the first spot in dx, dz, dy order wins.
                if (distSq < bestD) {
                    bestD = distSq;
                    best = c;
                }
            }
        }
        return best;
    }

    /** One line summarising the build progress. */
    public String progress(ServerLevel level) {
        if (road == null) return "no road";
        int floor = road.floorBuilt(level);
        int rails = 0;
        int railsWanted = 0;
        // Two rails are wanted per walk step, none beside the rim or landing.
        for (int i = 1; i <= road.length(); i++) {
            for (BlockPos r : road.railsAt(i)) {
                railsWanted++;
                if (!level.getBlockState(r).isAir()) rails++;
            }
        }
        int fortBuilt = 0;
        if (fort != null) for (BlockPos p : fort.cells) {
            if (!level.getBlockState(p).isAir()) fortBuilt++;
        }
        return String.format("floor %d/%d rails %d/%d fort %d/%d (placed floor=%d rails=%d fort=%d)",
                floor, road.length(), rails, railsWanted, fortBuilt, fort == null ? 0 : fort.cells.size(),
                floorPlaced, railsPlaced, fortPlaced);
    }
}
