package com.callanix.map;

import com.callanix.game.Team;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decorative structures built around the map: the stone mass under the island, a keep for every
 * base, and a landmark tower at the centre.
 *
 * The keeps never build over a team's vital positions ({@link #isReserved}).
 */
public final class Showpiece {
    private Showpiece() {}

    // ── the keel ────────────────────────────────────────────────────────

    /** How far stone reaches below the centre. */
    private static final int KEEL_DEPTH = 14;

    /**
     * Stone under the field, narrowing with depth to nothing toward the bottom.
     */
    public static void keel(ServerLevel level, BlockPos centre, int half) {
        // Layers 1 to 3 below the centre are never filled. With half 20, the width at depth 4 is
        // min(18, round(20 × 0.918)) = 18, and at depth 14 it reaches 0 and the loop stops. A half
        // of 2 or less builds nothing.
        for (int d = 4; d <= KEEL_DEPTH; d++) {
            // taper from the field's own radius down to a point, on a curve
            double t = d / (double) KEEL_DEPTH;
            int w = Math.min(half - 2, (int) Math.round(half * (1.0 - t * t)));
            if (w <= 0) break;
            for (int x = -w; x <= w; x++) {
                for (int z = -w; z <= w; z++) {
                    // The Manhattan limit trims the square's corners into a diamond reaching one
                    // block past w.
                    if (Math.abs(x) + Math.abs(z) <= w + 1) {
                        BlockPos p = centre.offset(x, -d, z);
                        // only ever stone in air: existing blocks are left alone
                        if (level.getBlockState(p).isAir()) {
                            // Deepslate goes below depth 9. Above that, andesite fills depths 4
                            // and 8 and stone fills the rest.
                            BlockState stone = d > 9 ? Blocks.DEEPSLATE.defaultBlockState()
                                    : ((d % 4 == 0) ? Blocks.ANDESITE : Blocks.STONE).defaultBlockState();
                            // UPDATE_CLIENTS alone sends the change without neighbour updates.
                            level.setBlock(p, stone, Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }
    }

    // ── the keeps ───────────────────────────────────────────────────────

    /** How far behind the base position the keep's rear wall stands. */
    private static final int KEEP_SETBACK = 11;

    /**
     * A hollow keep behind the base, roofed in the team's wool, with a tower on each side.
     *
     * Blocks near the team's vital positions are skipped.
     */
    public static void keep(ServerLevel level, Team team, BlockPos c, Direction inward) {
        Direction behind = inward.getOpposite();
        // The rear wall stands 11 blocks behind c, and the side walls run 4 blocks forward from
        // it.
        BlockPos rear = c.relative(behind, KEEP_SETBACK);
        BlockState wall = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState trim = Blocks.POLISHED_ANDESITE.defaultBlockState();
        BlockState dye = team.woolBlock().defaultBlockState();

        int half = 5, wallHeight = 6;

        // ── the rear wall, trimmed on top
        for (int s = -half; s <= half; s++) {
            for (int y = 0; y < wallHeight; y++) {
                // The rear wall is 11 blocks wide and 6 high, with its top row in trim.
                BlockPos p = rear.relative(inward.getClockWise(), s).above(y);
                if (isReserved(team, p)) continue;
                level.setBlock(p, y == wallHeight - 1 ? trim : wall, Block.UPDATE_CLIENTS);
            }
        }

        // ── the side walls
        for (int d = 0; d <= 4; d++) {
            for (int y = 0; y < wallHeight; y++) {
                for (int side = -1; side <= 1; side += 2) {
                    // Leaves a gap at height 3 on every other block along the wall, forming
                    // windows.
                    if (y == 3 && d % 2 == 0) continue; // window gaps
                    BlockPos p = rear.relative(inward, d).relative(inward.getClockWise(), side * half).above(y);
                    if (isReserved(team, p)) continue;
                    level.setBlock(p, y == wallHeight - 1 ? trim : wall, Block.UPDATE_CLIENTS);
                }
            }
        }

        // ── the roof: stepping inward to a ridge
        for (int step = 0; step <= half; step++) {
            // Each step moves both roof rows one block toward the middle and one block up. The
            // rows reach one block past the walls at front and back, and at the last step both
            // sides meet on the ridge line.
            for (int d = -1; d <= 5; d++) {
                for (int side = -1; side <= 1; side += 2) {
                    BlockPos p = rear.relative(inward, d)
                            .relative(inward.getClockWise(), side * (half - step))
                            .above(wallHeight - 1 + step);
                    if (isReserved(team, p)) continue;
                    level.setBlock(p, dye, Block.UPDATE_CLIENTS);
                }
            }
        }

        // ── the towers: two, capped in the team's colour
        int towerHeight = wallHeight + 5;
        for (int side = -1; side <= 1; side += 2) {
            // The towers stand one block outside each side wall and are 11 blocks tall.
            spire(level, team, rear.relative(inward.getClockWise(), side * (half + 1)), towerHeight, dye);
        }

        // ── lanterns at the front ends of the side walls
        for (int side = -1; side <= 1; side += 2) {
            // The lantern replaces the side-wall block one row below the trim, unless that spot is
            // reserved.
            BlockPos lamp = rear.relative(inward, 4).relative(inward.getClockWise(), side * half).above(wallHeight - 2);
            if (isReserved(team, lamp)) continue;
            level.setBlock(lamp, Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public static void spire(ServerLevel level, Team team, BlockPos base, int height, BlockState cap) {
        // A plus of five columns, with polished andesite every fifth layer, the cap on the top
        // layer and a lantern one block above the middle column. A height of 11 gives andesite on
        // layers 4 and 9.
        for (int y = 0; y < height; y++) {
            for (int s = -1; s <= 1; s++) {
                for (int d = -1; d <= 1; d++) {
                    if (Math.abs(s) + Math.abs(d) > 1) continue; // a plus, not a square
                    BlockState state = y == height - 1 ? cap
                            : ((y % 5 == 4) ? Blocks.POLISHED_ANDESITE : Blocks.STONE_BRICKS).defaultBlockState();
                    // Like the keep, the tower leaves the team's vital positions alone.
                    if (isReserved(team, base.offset(s, y, d))) continue;
                    level.setBlock(base.offset(s, y, d), state, Block.UPDATE_CLIENTS);
                }
            }
        }
        if (isReserved(team, base.above(height))) return;
        level.setBlock(base.above(height), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * The centre island's landmark: a stone brick pillar topped with a sea lantern and a gold block.
     */
    public static void centrepiece(ServerLevel level, BlockPos centre) {
        // offset from the exact centre
        BlockPos base = centre.offset(3, 1, 3);
        // Chiseled bricks go on layers 3, 7, 11 and 15. A ring of slabs surrounds the top layer,
        // with the sea lantern and the gold block above it.
        int h = 16;
        for (int y = 0; y < h; y++) {
            BlockState s = y % 4 == 3 ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                                      : Blocks.STONE_BRICKS.defaultBlockState();
            level.setBlock(base.above(y), s, Block.UPDATE_CLIENTS);
        }
        for (int s = -1; s <= 1; s++)
            for (int d = -1; d <= 1; d++)
                if (s != 0 || d != 0)
                    level.setBlock(base.offset(s, h - 1, d), Blocks.STONE_BRICK_SLAB.defaultBlockState(),
                            Block.UPDATE_CLIENTS);
        level.setBlock(base.above(h), Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(base.above(h + 1), Blocks.GOLD_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Whether a position lies within 2 blocks (horizontally) of the team's bed, spawn, generators,
     * shop or chest.
     */
    private static boolean isReserved(Team team, BlockPos pos) {
        // A square check of 2 blocks in X and Z that ignores height, so a whole column near a
        // vital spot is left out. Unset positions are ignored.
        for (BlockPos v : new BlockPos[]{team.bedPos, team.spawnPos, team.generatorPos,
                team.ironGeneratorPos, team.shopPos, team.chestPos}) {
            if (v == null) continue;
            if (Math.abs(pos.getX() - v.getX()) <= 2 && Math.abs(pos.getZ() - v.getZ()) <= 2) return true;
        }
        return false;
    }
}
