package com.callanix.game.construction;

import com.callanix.bot.motor.Navigator;
import com.callanix.game.Arena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/**
 * A small fort just past a road's landing: two low walls flanking the path
 * and, where the ground allows, a watchtower with a platform on one side.
 */
public final class FortPlan {

    /** Blocks to place, in order: wall bottoms, wall tops, then the tower. */
    public final List<BlockPos> cells;
    /** The spot two blocks past the landing, between the walls. */
    public final BlockPos site;
    /** Where a sentry stands on the tower, or null when no tower fits. */
    public final BlockPos towerTop;

    private FortPlan(List<BlockPos> cells, BlockPos site, BlockPos towerTop) {
        this.cells = Collections.unmodifiableList(cells);
        this.site = site;
        this.towerTop = towerTop;
    }

    /**
     * Plan the fort beyond the road's landing, or null when there is no road
     * or the walls do not fit.
     */
    public static FortPlan plan(ServerLevel level, Arena arena, RoadPlan road) {
        // Without a road there is no landing to build past.
        if (road == null) return null;

        BlockPos landing = road.landing;
        Direction forward = road.forward;
        Direction side = road.side;

        // Two walls, two high and three long, two blocks to either side of
        // the path beyond the landing. Any base that is taken, floating or
        // near a generator, or a wall top that is taken, cancels the fort.
        List<BlockPos> wallBottoms = new ArrayList<>();
        List<BlockPos> wallTops = new ArrayList<>();
        for (int sgn : new int[]{1, -1}) {
            for (int k = 1; k <= 3; k++) {
                // k runs 1..3, so each wall covers the three steps past the landing, two out from
                // the path, leaving a three-wide passage between the walls.
                BlockPos base = landing.relative(forward, k).relative(side, 2 * sgn);
                if (!groundCell(level, arena, base)) return null;
                // The top cell only needs to be air, since the base below it carries it.
                if (!level.getBlockState(base.above()).isAir()) return null;
                wallBottoms.add(base);
                wallTops.add(base.above());
            }
        }
        Set<BlockPos> taken = new HashSet<>(wallBottoms);
        taken.addAll(wallTops);
        // Bottoms are listed before tops, so each top comes after the block it rests on.
        List<BlockPos> cells = new ArrayList<>(wallBottoms);
        cells.addAll(wallTops);

        // A tower on whichever side fits first; the fort stands without one
        // if neither does.
        BlockPos towerTop = null;
        // The positive side is tried first, and the first side that fits wins.
        for (int sgn : new int[]{1, -1}) {
            List<BlockPos> t = tower(level, arena, landing, forward, side, sgn, taken);
            if (t != null) {
                cells.addAll(t);
                // The column top is base.above(2), so the sentry's feet go one above it, at the
                // platform's centre. side with 4*sgn reaches the same column as tower's out with
                // 4.
                towerTop = landing.relative(forward, 2).relative(side, 4 * sgn).above(3);
                break;
            }
        }
        BlockPos site = landing.relative(forward, 2);

        return new FortPlan(cells, site, towerTop);
    }

    /**
     * A watchtower four blocks out to one side of the path, or null if any of
     * its cells is unavailable. Cells: a step to climb from, a three-high
     * column, a platform ring around the column's top and a rail one block
     * above the platform's front edge.
     */
    private static List<BlockPos> tower(ServerLevel level, Arena arena, BlockPos landing,
                                        Direction forward, Direction side, int sgn, Set<BlockPos> taken) {
        Direction out = sgn > 0 ? side : side.getOpposite();
        BlockPos base = landing.relative(forward, 2).relative(out, 4);
        // The step sits one past the wall's far end, in line with the wall on this side.
        BlockPos step = landing.relative(forward, 4).relative(out, 2);
        if (!groundCell(level, arena, base) || !groundCell(level, arena, step)) return null;
        // Headroom over the step for the climb.
        if (!level.getBlockState(step.above()).isAir()) return null;
        if (!level.getBlockState(step.above(2)).isAir()) return null;
        List<BlockPos> cells = new ArrayList<>();
        // Order is bottom-up: step, then the column, then the platform around its top, then the
        // rail resting on the platform's front row.
        cells.add(step);
        cells.add(base);
        cells.add(base.above());
        cells.add(base.above(2));
        BlockPos top = base.above(2);
        List<BlockPos> edges = List.of(top.relative(forward), top.relative(forward.getOpposite()),
                top.relative(out), top.relative(out.getOpposite()));
        List<BlockPos> corners = List.of(top.relative(forward).relative(out),
                top.relative(forward).relative(out.getOpposite()),
                top.relative(forward.getOpposite()).relative(out),
                top.relative(forward.getOpposite()).relative(out.getOpposite()));
        for (BlockPos p : edges) cells.add(p);
        for (BlockPos p : corners) cells.add(p);
        // The rail along the platform's front edge.
        for (int a = -1; a <= 1; a++) {
            cells.add(top.relative(forward).relative(out, a).above());
        }
        // Every cell must be free air, not part of the walls, and away from
        // generators.
        for (BlockPos p : cells) {
            if (!taken.contains(p) && level.getBlockState(p).isAir()
                    && !tooCloseToGold(arena, p)) continue;
            return null;
        }
        // Two blocks of headroom over the platform's centre and three of its
        // sides.
        for (BlockPos p : List.of(top, top.relative(out), top.relative(out.getOpposite()),
                top.relative(forward.getOpposite()))) {
            if (!level.getBlockState(p.above()).isAir() || !level.getBlockState(p.above(2)).isAir()) return null;
        }
        return cells;
    }

    private static boolean groundCell(ServerLevel level, Arena arena, BlockPos p) {
        if (!level.getBlockState(p).isAir()) return false;
        if (!Navigator.isFloor(level, p.below())) return false;
        return !tooCloseToGold(arena, p);
    }

    /** Within three blocks horizontally of a diamond generator. */
    private static boolean tooCloseToGold(Arena arena, BlockPos p) {
        for (BlockPos gen : arena.diamondGenerators) {
            double dx = gen.getX() - p.getX();
            double dz = gen.getZ() - p.getZ();
            // This uses squared horizontal distance under 9 and ignores height. Offsets (2,2) give
            // 8 and are too close; (3,0) gives 9 and is not.
            if (dx * dx + dz * dz < 9.0) return true;
        }
        return false;
    }
}
