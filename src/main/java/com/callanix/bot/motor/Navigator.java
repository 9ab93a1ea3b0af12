package com.callanix.bot.motor;

import com.callanix.compat.Compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A* over the voxel world, tuned for Bed Wars arenas.
 *
 * Considers walking, step-up, jumping small gaps, falling, and bridging. It
 * never digs, and it can tell whether a step leaves the bot's island (a void
 * step). Block-state queries go through Compat.
 */
public final class Navigator {

    private static final int MAX_NODES = 12_000;
    private static final int MAX_FALL = 5;
    private static final int MAX_SEARCH_RADIUS = 128;
    private final Level level;
    private boolean allowBridging;

    /** Scales the A* cost of bridging. */
    private double bridgeCostScale = 1.0;

    public void setBridgeCostScale(double scale) {
        bridgeCostScale = scale;
    }

    /** Optional extra cost for moves that end within a radius of a centre point. */
    private boolean avoidCentre;
    private BlockPos centrePos;
    private double centreAvoidRadius;

    public void setAvoidCentre(boolean avoid, BlockPos centre, double radius) {
        avoidCentre = avoid;
        centrePos = centre;
        centreAvoidRadius = radius;
    }

    /**
     * The grounded goal of the search currently running. Bridging and upward
     * moves are judged against it.
     */
    private BlockPos searchGoal;

    /**
     * The ground height where the current search starts. Upward bridging out
     * of an enclosed spot is only offered at or near this level.
     */
    private int searchStartY = Integer.MIN_VALUE;

    /** Telemetry from the last search. */
    private int lastExpanded;
    private int lastStartDegree;
    private String lastStartNote = "-";

    public String lastSearchNote() {
        return "expanded=" + lastExpanded + " startDegree=" + lastStartDegree + " start=" + lastStartNote;
    }

    private static final double BRIDGE_COST = 3.2;
    private static final double JUMP_COST = 1.4;

    /** Widest gap, in blocks, that a jump may cross. */
    private static final int MAX_JUMP_GAP = 1;

    public Navigator(Level level) {
        this.level = level;
    }

    public void setAllowBridging(boolean allowBridging) {
        this.allowBridging = allowBridging;
    }

    public boolean isBridgingAllowed() {
        return allowBridging;
    }

    /** A* is expensive, so searches per server tick are capped globally. */
    private static int searchesThisTick;

    public static void beginServerTick() {
        searchesThisTick = 0;
        searchesRunThisTick = 0;
        longestSearchNanos = 0;
        // The block caches hold for one tick only. Without this reset they would keep answering
        // for blocks that have since been placed or broken.
        PASSABLE_CACHE.clear();
        FLOOR_CACHE.clear();
    }

    /**
     * findPath never checks this counter. A caller that wants the per-tick cap calls this first
     * and skips the search when it returns false.
     */
    public static boolean reserveSearch() {
        if (searchesThisTick >= SEARCHES_PER_TICK) return false;
        searchesThisTick++;
        return true;
    }

    /**
     * Each search is bounded both by node count and by a time budget, so a
     * burst of searches in one tick cannot hold the server tick for long.
     */
    private static final int SEARCHES_PER_TICK = 3;
    private static final long SEARCH_TIME_BUDGET_NANOS = 3_000_000L;

    private static int searchesRunThisTick;
    private static long longestSearchNanos;

    /** Below this y no position counts as having a floor. */
    private static int lethalBelowY = Integer.MIN_VALUE;

    public static void setLethalBelow(int y) {
        lethalBelowY = y;
    }

    public static int searchesRunThisTick() {
        return searchesRunThisTick;
    }

    public static double longestSearchMs() {
        return longestSearchNanos / 1_000_000.0;
    }

    /**
     * The same blocks get asked about many times within a single tick.
     * The two expensive queries are cached for the duration of one server tick, per level, since
     * navigators for different levels share one tick.
     */
    private static final Map<Level, HashMap<Long, Boolean>> PASSABLE_CACHE =
            new IdentityHashMap<>();
    private static final Map<Level, HashMap<Long, Boolean>> FLOOR_CACHE =
            new IdentityHashMap<>();

    public List<BlockPos> findPath(BlockPos start, BlockPos goal) {
        return findPath(start, goal, SEARCH_TIME_BUDGET_NANOS);
    }

    public List<BlockPos> findPath(BlockPos start, BlockPos goal, long budgetNanos) {
        long t0 = System.nanoTime();
        searchesRunThisTick++;
        try {
            return search(start, goal, budgetNanos);
        } finally {
            longestSearchNanos = Math.max(longestSearchNanos, System.nanoTime() - t0);
        }
    }

    private List<BlockPos> search(BlockPos start, BlockPos goal, long budgetNanos) {
        if (start.equals(goal)) return List.of();

        // Both ends are snapped onto standable ground, so a goal floating off
        // a ledge is approached via the nearest floor.
        BlockPos groundedStart = groundOf(start);
        BlockPos groundedGoal = groundOf(goal);
        lastExpanded = 0;
        lastStartDegree = -1;
        lastStartNote = groundedStart == null ? "unground"
                : groundedGoal == null ? "goal-unground"
                : groundedStart.equals(start) ? "ok"
                : "moved-to " + groundedStart.toShortString();
        if (groundedStart == null || groundedGoal == null) return List.of();
        goal = groundedGoal;
        searchGoal = goal;
        searchStartY = groundedStart.getY();
        // This runs after searchGoal and searchStartY are set, because neighbours reads both.
        lastStartDegree = neighbours(groundedStart).size();
        // A search may not wander far beyond the span between start and goal.
        double span = Math.sqrt(groundedStart.distSqr(goal));
        // For example, a span of 100 gives 100 * 1.4 + 32 = 172. A span of 50 gives 102, which is
        // raised to the 128 floor.
        double radius = Math.max(MAX_SEARCH_RADIUS, span * 1.4 + 32);
        double radiusSq = radius * radius;
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Double> gScore = new HashMap<>();
        Set<BlockPos> closed = new HashSet<>();

        PriorityQueue<Node> open = new PriorityQueue<>();
        gScore.put(groundedStart, 0.0);
        open.add(new Node(groundedStart, heuristic(groundedStart, goal)));

        int expanded = 0;
        BlockPos best = groundedStart;
        double bestH = heuristic(groundedStart, goal);
        long deadline = System.nanoTime() + budgetNanos;

        while (!open.isEmpty() && expanded < MAX_NODES) {
            // The clock is checked every 256 nodes so the search yields the
            // thread once its share of the tick is spent.
            if ((expanded & 0xFF) == 0 && System.nanoTime() > deadline) break;
            Node current = open.poll();
            // A position can be queued several times with different f values. Only its first poll
            // counts and later copies are dropped here.
            if (!closed.add(current.pos)) continue;
            expanded++;
            lastExpanded = expanded;

            double h = heuristic(current.pos, goal);
            if (h < bestH) {
                bestH = h;
                best = current.pos;
            }
            // Being within one block in a straight line counts as arrival, so a returned path may
            // end beside the goal instead of on it.
            if (current.pos.equals(goal) || h <= 1.0) {
                return reconstruct(cameFrom, current.pos);
            }

            double currentG = gScore.getOrDefault(current.pos, Double.MAX_VALUE);
            for (BlockPos next : neighbours(current.pos)) {
                if (closed.contains(next)) continue;
                // The radius is measured from the grounded start, not from the current node.
                if (groundedStart.distSqr(next) > radiusSq) continue;
                double stepCost = moveCost(current.pos, next);
                double tentative = currentG + stepCost;
                if (tentative < gScore.getOrDefault(next, Double.MAX_VALUE)) {
                    cameFrom.put(next, current.pos);
                    gScore.put(next, tentative);
                    open.add(new Node(next, tentative + heuristic(next, goal)));
                }
            }
        }

        // No full route: head for the closest point reached so far, but only
        // if it differs from the start, so a stuck bot gets an empty path.
        if (!best.equals(groundedStart)) {
            // best is the expanded node with the smallest straight-line distance to the goal, not
            // the cheapest one to reach.
            return reconstruct(cameFrom, best);
        }
        return List.of();
    }

    private List<BlockPos> neighbours(BlockPos from) {
        List<BlockPos> out = new ArrayList<>(12);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos horizontal = from.relative(dir);
            addVerticalVariants(out, from, horizontal);
            addJumpVariants(out, from, dir);
        }

        // Bridging straight up is offered when the bot is boxed in near the
        // start height, or when the goal is above it.
        boolean enclosed = out.isEmpty() && from.getY() <= searchStartY + 2;
        if (allowBridging && (enclosed || (searchGoal != null && searchGoal.getY() > from.getY()))) {
            BlockPos up = from.above();
            // The new feet cell, the new head cell and one more cell above must all be open.
            if (isPassable(up) && isPassable(up.above()) && isPassable(up.above(2))) {
                out.add(up);
            }
        }

        // Diagonal moves are only allowed when both side columns are open and
        // have a floor, so the bot never cuts through walls or corners.
        for (Direction a : Direction.Plane.HORIZONTAL) {
            for (Direction b : Direction.Plane.HORIZONTAL) {
                // Same-axis pairs are skipped and each remaining pair is taken once, which yields
                // exactly the four diagonals.
                if (a.getAxis() == b.getAxis() || a.ordinal() > b.ordinal()) continue;
                BlockPos sideA = from.relative(a);
                BlockPos sideB = from.relative(b);
                if (isPassableColumn(sideA) && isPassableColumn(sideB)
                        && hasSolidFloor(sideA) && hasSolidFloor(sideB)) {
                    // A diagonal can step up or fall, but never bridges, because isBridgeable
                    // accepts only axis-aligned single steps.
                    addVerticalVariants(out, from, from.relative(a).relative(b));
                }
            }
        }
        return out;
    }

    /** Walk, step up, or fall at a horizontal candidate. */
    private void addVerticalVariants(List<BlockPos> out, BlockPos from, BlockPos horizontal) {
        if (isStandable(horizontal)) {
            out.add(horizontal);
            return;
        }
        // Step up: the block above is standable and we have headroom.
        BlockPos up = horizontal.above();
        // Headroom is checked two blocks above the current feet, where the head passes during the
        // step up.
        if (isStandable(up) && isPassable(from.above().above())) {
            out.add(up);
            return;
        }
        // Fall: drop up to MAX_FALL blocks onto standable ground.
        if (!isPassableColumn(horizontal)) return;
        for (int drop = 1; drop <= MAX_FALL; drop++) {
            BlockPos down = horizontal.below(drop);
            if (isStandable(down)) {
                out.add(down);
                return;
            }
            // A non-passable cell stops the drop, so the bot never falls through a block to a
            // floor farther down.
            if (!isPassable(down)) return; // would land in solid.
        }
        // No landing within reach: offer bridging the step instead, if it
        // brings the bot closer to the goal.
        if (allowBridging && movesTowardGoal(from, horizontal)
                && isBridgeable(from, horizontal)) {
            out.add(horizontal);
        }
    }

    /** Whether a step brings the bot horizontally closer to the search goal. */
    private boolean movesTowardGoal(BlockPos from, BlockPos to) {
        if (searchGoal == null) return true;
        double fromDist = horizontalDistanceSq(from, searchGoal);
        double toDist = horizontalDistanceSq(to, searchGoal);
        return toDist < fromDist;
    }

    private static double horizontalDistanceSq(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * A flat, axis-aligned step onto an open column whose support block is
     * replaceable: the bot places the support block as it walks.
     */
    public boolean isBridgeable(BlockPos from, BlockPos target) {
        if (target.getY() != from.getY()) return false;
        int dx = Math.abs(target.getX() - from.getX());
        int dz = Math.abs(target.getZ() - from.getZ());
        if (dx + dz != 1) return false;
        if (!isPassableColumn(target)) return false;
        BlockPos support = target.below();
        // The support cell must be replaceable, so that a block can be placed into it.
        return level.getBlockState(support).canBeReplaced();
    }

    /** True when walking onto {@code pos} requires placing blocks first. */
    public boolean requiresBridging(BlockPos pos) {
        // A column that is open but has no floor is exactly a cell that needs a placed block
        // first.
        return !hasSolidFloor(pos) && isPassableColumn(pos);
    }

    /**
     * A gap of up to MAX_JUMP_GAP blocks can be jumped when the crossed
     * columns are open with no floor and there is headroom at takeoff. The
     * landing may be level or one block lower.
     */
    private void addJumpVariants(List<BlockPos> out, BlockPos from, Direction dir) {
        // A standable first step is a plain walk, not a jump.
        BlockPos firstStep = from.relative(dir);
        if (isStandable(firstStep)) return;

        // Takeoff needs headroom.
        if (!isPassable(from.above().above())) return;

        // With MAX_JUMP_GAP at 1, only distance 2 is tried, which crosses exactly one column.
        for (int distance = 2; distance <= MAX_JUMP_GAP + 1; distance++) {
            BlockPos landing = from.relative(dir, distance);

            // Every block crossed must be open air full height, with no floor
            // beneath it.
            boolean clear = true;
            for (int step = 1; step < distance; step++) {
                BlockPos over = from.relative(dir, step);
                if (!isPassableColumn(over) || !isPassable(over.above().above())) {
                    clear = false;
                    break;
                }
                if (hasSolidFloor(over)) {
                    clear = false;
                    break;
                }
            }
            // Once a crossed column is blocked, no longer jump in this direction can clear it
            // either.
            if (!clear) return;

            if (isStandable(landing)) {
                out.add(landing);
                return;
            }
            BlockPos lower = landing.below();
            if (isStandable(lower)) {
                out.add(lower);
                return;
            }
        }
    }

    /** True when the step from→to crosses a gap and should execute as a jump. */
    public boolean isJumpGap(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        if (dx != 0 && dz != 0) return false; // must be axis-aligned
        int distance = Math.abs(dx) + Math.abs(dz);
        // With MAX_JUMP_GAP at 1, only a distance of exactly 2 qualifies.
        if (distance < 2 || distance > MAX_JUMP_GAP + 1) return false;
        Direction dir = dx != 0 ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        for (int step = 1; step < distance; step++) {
            // Only the crossed floors are checked here. Headroom is judged when the neighbour is
            // generated.
            if (hasSolidFloor(from.relative(dir, step))) return false;
        }
        return true;
    }

    /** Whether a position has solid ground under it. */
    public boolean hasFloor(BlockPos pos) {
        return hasSolidFloor(pos);
    }

    private double moveCost(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        int dy = to.getY() - from.getY();
        double cost = horizontal;
        // Climbing costs a fixed toll, not a height-dependent one; descending
        // is priced per block.
        if (dy > 0) cost += 1.6;
        else if (dy < 0) cost += 0.35 * -dy;

        // A straight-up move costs extra the farther the goal is horizontally,
        // up to a cap at twenty blocks.
        if (horizontal == 0 && dy > 0 && searchGoal != null) {
            // For example, a goal 10 blocks away horizontally adds 2.0 * 0.5 = 1.0. At 20 blocks
            // or more the extra reaches its cap of 2.0.
            cost += 2.0 * Math.min(1.0, Math.sqrt(horizontalDistanceSq(from, searchGoal)) / 20.0);
        }

        // A cell that needs bridging takes only the bridge cost, never the jump cost as well.
        if (requiresBridging(to)) cost += BRIDGE_COST * bridgeCostScale;
        else if (isJumpGap(from, to)) cost += JUMP_COST;

        if (avoidCentre && centrePos != null) {
            double cx = to.getX() - centrePos.getX();
            double cz = to.getZ() - centrePos.getZ();
            if (cx * cx + cz * cz < centreAvoidRadius * centreAvoidRadius) {
                // This is a flat toll for any move whose target lies strictly inside the radius,
                // measured horizontally.
                cost += 6.0;
            }
        }
        return cost;
    }

    private double heuristic(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        // This straight-line distance over all three axes is used both to order the queue and for
        // the best-point and arrival tests.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private List<BlockPos> reconstruct(Map<BlockPos, BlockPos> cameFrom, BlockPos end) {
        List<BlockPos> path = new ArrayList<>();
        BlockPos cursor = end;
        path.add(cursor);
        int guard = 0;
        // guard limits the walk back to MAX_NODES steps.
        while (cameFrom.containsKey(cursor) && guard++ < MAX_NODES) {
            cursor = cameFrom.get(cursor);
            path.add(cursor);
        }
        // The first element is the grounded start itself, which has no cameFrom entry.
        Collections.reverse(path);
        return path;
    }

    /** True when a player can stand with feet and head at {@code pos}. */
    public boolean isStandable(BlockPos pos) {
        return hasSolidFloor(pos) && isPassableColumn(pos);
    }

    private boolean hasSolidFloor(BlockPos pos) {
        // Nothing below the lethal height counts as ground.
        if (pos.getY() < lethalBelowY) return false;

        long key = pos.asLong();
        HashMap<Long, Boolean> cache = FLOOR_CACHE.computeIfAbsent(level, l -> new HashMap<>());
        Boolean hit = cache.get(key);
        if (hit != null) return hit;

        BlockPos below = pos.below();
        // A floor block underneath, or a thin block (slab, carpet) in the cell itself.
        boolean solid = isFloor(level, below) || isThinFloor(pos);
        cache.put(key, solid);
        return solid;
    }

    /** Ground that is at most a quarter block tall. */
    private boolean isThinFloor(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        return shape.max(Direction.Axis.Y) <= 0.25;
    }

    /** Whether the bot can stand on this block. */
    public static boolean isFloor(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        // Anything rendered as solid carries the bot; otherwise the collision
        // shape must reach at least half a block high.
        if (Compat.solidRender(state, level, pos)) return true;
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        // Without a solid render, the shape must reach at least 0.5, so a block whose collision
        // top is below half height is no floor.
        return shape.max(Direction.Axis.Y) >= 0.5;
    }

    /**
     * True when the column is open enough for a player to stand in: the cell
     * itself may be passable or a thin floor, and the cell above passable.
     */
    public boolean isPassableColumn(BlockPos pos) {
        // A thin floor in the cell itself still leaves room to stand, so it counts as open here.
        return (isPassable(pos) || isThinFloor(pos)) && isPassable(pos.above());
    }

    private boolean isPassable(BlockPos pos) {
        // Within a single server tick the first answer stands.
        long key = pos.asLong();
        HashMap<Long, Boolean> cache = PASSABLE_CACHE.computeIfAbsent(level, l -> new HashMap<>());
        Boolean hit = cache.get(key);
        if (hit != null) return hit;

        BlockState state = level.getBlockState(pos);
        boolean open = state.isAir();
        if (!open) {
            // Anything whose collision box is confined to a quarter of the
            // block's footprint lets a player through.
            VoxelShape shape = state.getCollisionShape(level, pos);
            // For example, a box spanning 0.0 to 0.25 on X lets a player through, while a centred
            // post from 0.375 to 0.625 blocks.
            open = shape.isEmpty()
                    || shape.max(Direction.Axis.X) <= 0.25
                    || shape.min(Direction.Axis.X) >= 0.75
                    || shape.max(Direction.Axis.Z) <= 0.25
                    || shape.min(Direction.Axis.Z) >= 0.75;
        }
        cache.put(key, open);
        return open;
    }

    /** Resolves the cell a player can actually stand on at or near {@code pos}. */
    public BlockPos resolveGoal(BlockPos pos) {
        return groundOf(pos);
    }

    /**
     * Snaps a position to the nearest cell the bot can stand in. Returns null
     * when nothing within reach is standable.
     */
    private BlockPos groundOf(BlockPos pos) {
        if (isStandable(pos)) return pos;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Rings of growing radius, each scanned three blocks up and down.
        for (int radius = 1; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only the outer shell of each square is scanned, because inner rings were
                    // already tried. The first ring also takes the column itself, so the cell
                    // straight below or above beats a side column.
                    if (radius > 1 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    // The comparison below is strict, so among candidates at equal distance the
                    // higher one found first is kept.
                    for (int dy = 3; dy >= -3; dy--) {
                        BlockPos candidate = pos.offset(dx, dy, dz);
                        if (isStandable(candidate)) {
                            double d = candidate.distSqr(pos);
                            if (d < bestDist) {
                                bestDist = d;
                                best = candidate;
                            }
                        }
                    }
                }
            }
            // A nearer ring wins over any farther one.
            if (best != null) return best;
        }
        // Fall back to the same column, up to four blocks below or above.
        for (int dy = 1; dy <= 4; dy++) {
            if (isStandable(pos.below(dy))) return pos.below(dy);
            if (isStandable(pos.above(dy))) return pos.above(dy);
        }
        return null;
    }

    /** True when no floor exists at {@code pos} or in the six cells below it. */
    public boolean isVoidStep(BlockPos pos) {
        // i runs from 1 to MAX_FALL + 2, which tests pos and the six cells below it, deeper than
        // any fall neighbours would take.
        for (int i = 1; i <= MAX_FALL + 2; i++) {
            if (hasSolidFloor(pos.below(i - 1))) return false;
        }
        return true;
    }

    private record Node(BlockPos pos, double f) implements Comparable<Node> {
        @Override
        public int compareTo(Node other) {
            // Nodes with equal f have no defined order between them.
            return Double.compare(f, other.f);
        }
    }
}
