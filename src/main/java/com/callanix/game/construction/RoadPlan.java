package com.callanix.game.construction;

import com.callanix.bot.motor.Navigator;
import com.callanix.game.Arena;
import com.callanix.game.Team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * A straight bridge from a team's island towards the arena centre: the rim
 * it starts at, the landing it reaches, and the walk cells over the gap
 * between them.
 */
public final class RoadPlan {

    /** Unit step from the rim towards the landing. */
    public final Direction forward;
    /** Clockwise of {@link #forward}; the rails sit on either side. */
    public final Direction side;
    /** Standing spot on the home side, where the walk starts. */
    public final BlockPos rim;
    /** Standing spot at the far end of the walk. */
    public final BlockPos landing;
    /** Standing cells over the gap, from the rim towards the landing. */
    public final List<BlockPos> walk;

    private RoadPlan(Direction forward, BlockPos rim, BlockPos landing, List<BlockPos> walk) {
        this.forward = forward;
        this.side = forward.getClockWise();
        this.rim = rim;
        this.landing = landing;
        this.walk = Collections.unmodifiableList(walk);
    }

    public int length() {
        return walk.size();
    }

    /**
     * Steps along the road from the rim for a position on or near it, or -1
     * when the position is off the road.
     */
    public int indexAt(BlockPos feet) {
        // along is signed so that it grows towards the landing whatever the axis direction. Facing
        // WEST from a rim at x=10, feet at x=7 give (7-10)*-1 = 3.
        int along = coord(feet, forward.getAxis()) - coord(rim, forward.getAxis());
        along *= forward.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1;
        // Only its magnitude is used, so the sign of side's axis does not matter.
        int lateral = coord(feet, side.getAxis()) - coord(rim, side.getAxis());
        // More than one block sideways or two vertically is off the road.
        if (Math.abs(lateral) > 1) return -1;
        if (along < 0 || along > walk.size() + 1) return -1;
        // Height is measured against the rim only, since the walk lies at the rim's height.
        if (Math.abs(feet.getY() - rim.getY()) > 2) return -1;
        return along; // 0 rim, 1..N on the bridge, N+1 landed
    }

    /** Semantics of {@link #indexAt}: the span only, never rim or landing. */
    public boolean onSpan(BlockPos feet) {
        int i = indexAt(feet);
        return i >= 1 && i <= walk.size();
    }

    /** {@code walk[index - 1]}, with 0 or less meaning the rim and anything
     *  past the end meaning the landing. */
    public BlockPos walkAt(int index) {
        // Out-of-range indexes clamp instead of throwing, so callers may ask for i-1 at i=1 or for
        // steps past the end.
        if (index <= 0) return rim;
        if (index > walk.size()) return landing;
        return walk.get(index - 1);
    }

    /** Number of walk cells with a block under them. */
    public int floorBuilt(ServerLevel level) {
        int n = 0;
        // Any non-air block counts, whoever placed it.
        for (BlockPos w : walk) if (!level.getBlockState(w.below()).isAir()) n++;
        return n;
    }

    /** Whether every walk cell has a block under it. */
    public boolean floorComplete(ServerLevel level) {
        return floorBuilt(level) == walk.size();
    }

    /** The two rail cells beside one step of the walk. */
    public BlockPos[] railsAt(int index) {
        // Through walkAt, index 0 gives the rails beside the rim, and anything past the end gives
        // those beside the landing.
        BlockPos w = walkAt(index);
        return new BlockPos[]{w.relative(side), w.relative(side.getOpposite())};
    }

    private static int coord(BlockPos p, Direction.Axis axis) {
        // Only horizontal axes reach here; anything but X is read as Z.
        return axis == Direction.Axis.X ? p.getX() : p.getZ();
    }

    /**
     * Plan the road from {@code team}'s spawn (or island centre) towards the
     * arena centre, or null when there is none.
     */
    public static RoadPlan plan(ServerLevel level, Arena arena, Team team) {
        // The spawn takes precedence over the island centre.
        BlockPos home = team.spawnPos != null ? team.spawnPos : team.islandCentre;
        if (home == null || arena.centre == null) return null;

        BlockPos centre = arena.centre;
        int dx = centre.getX() - home.getX();
        int dz = centre.getZ() - home.getZ();
        // Head along the axis with the larger offset to the centre.
        Direction forward = Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        Direction side = forward.getClockWise();

        // A home more than ten blocks off the centre's line has no straight road.
        int lateralHome = coord(home, side.getAxis());
        int lateralCentre = coord(centre, side.getAxis());
        if (Math.abs(lateralHome - lateralCentre) > 10) return null;

        int span = Math.abs(coord(centre, forward.getAxis()) - coord(home, forward.getAxis()));
        // Heights are searched around home's height.
        int baseY = home.getY();

        // Try lines up to four blocks either side of the centre; prefer more
        // floor already built, then lines near the centre and near home.
        RoadPlan best = null;
        double bestScore = Double.MAX_VALUE;
        for (int off = -4; off <= 4; off++) {
            int lateral = lateralCentre + off;
            RoadPlan cand = trace(level, arena, forward, side, lateral, centre, span, baseY);
            if (cand == null) continue;
            int built = cand.floorBuilt(level);
            // Lower wins, and each built floor block outweighs two unbuilt ones. A 12-cell walk
            // with 4 built, one line off centre and two from home, scores 12 - 8 + 0.3 + 0.2 =
            // 4.5.
            double score = cand.walk.size() - 2.0 * built
                    + 0.3 * Math.abs(off) + 0.1 * Math.abs(lateral - lateralHome);
            // Strict < keeps the earlier line on a tie, the one further to the negative side.
            if (score < bestScore) {
                bestScore = score;
                best = cand;
            }
        }
        return best;
    }

    /**
     * Walk one line from the centre back towards home. The last standable
     * column before the gap is the landing, the first standable one after it
     * the rim. Null when the gap is too short or too long, the ends differ in
     * height by more than one, the landing is far from the centre, or the
     * walk is blocked.
     */
    private static RoadPlan trace(ServerLevel level, Arena arena, Direction forward, Direction side,
                                  int lateral, BlockPos centre, int span, int baseY) {
        Direction back = forward.getOpposite();
        // The line keeps the centre's forward coordinate, takes lateral on the side axis, and sits
        // at home's height.
        BlockPos start = side.getAxis() == Direction.Axis.X
                ? new BlockPos(lateral, baseY, centre.getZ())
                : new BlockPos(centre.getX(), baseY, lateral);

        BlockPos landing = null;
        BlockPos rim = null;
        int voidRun = 0;
        boolean inVoid = false;
        // Columns run from the centre outwards towards home, so the landing is found before the
        // rim.
        for (int k = 0; k <= span; k++) {
            BlockPos col = start.relative(back, k);
            BlockPos stand = standableNear(level, col, baseY);
            // Blocks that cannot be stood on still count as not void.
            boolean solid = stand != null || anythingSolid(level, col, baseY);
            if (!inVoid) {
                if (stand != null) {
                    landing = stand;
                } else if (!solid) {
                    if (landing == null) return null; // gap before any landing
                    inVoid = true;
                    voidRun = 1;
                } else {
                    // The landing must be the column right at the gap's edge, so a blocked column
                    // in between resets it.
                    landing = null; // solid but not standable
                }
            } else if (stand != null) {
                rim = stand;
                break;
            } else if (!solid) {
                voidRun++;
            } else {
                return null; // unstandable ground inside the gap
            }
        }
        // A gap still open when the span ends leaves rim null. Gaps of one column or of more than
        // 80 are rejected.
        if (landing == null || rim == null || voidRun < 2 || voidRun > 80) return null;
        if (Math.abs(landing.getY() - rim.getY()) > 1) return null;
        // The landing must be near the centre.
        double centreReach = Math.max(16.0, 16.0 * Arena.scale);
        // closerThan is strict and three-dimensional; the radius never drops below 16, even when
        // scale is below 1.
        if (!landing.closerThan(centre, centreReach)) return null;

        List<BlockPos> walk = new ArrayList<>(voidRun);
        for (int i = 1; i <= voidRun; i++) {
            // Walk cells run from the rim at the rim's height, so the landing may sit one block
            // above or below the walk.
            BlockPos w = rim.relative(forward, i);
            // Each walk cell needs two blocks of air to stand in.
            if (!level.getBlockState(w).isAir()
                    || !level.getBlockState(w.above()).isAir()) return null;
            walk.add(w);
        }
        return new RoadPlan(forward, rim, landing, walk);
    }

    /** A standing spot in the column within three blocks of {@code baseY},
     *  searched from the top down. */
    private static BlockPos standableNear(ServerLevel level, BlockPos col, int baseY) {
        // The search runs top-down, so the highest spot within three of baseY wins.
        for (int dy = 3; dy >= -3; dy--) {
            BlockPos p = new BlockPos(col.getX(), baseY + dy, col.getZ());
            // Room is judged by collision shape, so non-colliding blocks count as room to stand
            // in. anythingSolid instead counts any non-air block.
            if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    && level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()
                    && Navigator.isFloor(level, p.below())) return p;
        }
        return null;
    }

    private static boolean anythingSolid(ServerLevel level, BlockPos col, int baseY) {
        // This scans from 2 above to 4 below baseY, a different range from standableNear's three
        // either way.
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos p = new BlockPos(col.getX(), baseY + dy, col.getZ());
            if (!level.getBlockState(p).isAir()) return true;
        }
        return false;
    }
}
