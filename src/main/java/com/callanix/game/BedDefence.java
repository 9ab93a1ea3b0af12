package com.callanix.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The team-level bed-protection state: recently broken blocks, per-bot build cadence, and the
 * block layouts the builders place around the bed.
 */
public final class BedDefence {

    /** How long a broken block keeps counting as contested. */
    private static final double CONTESTED_SECONDS = 25.0;

    /** Per-bot cadence between defence blocks. */
    private static final double BUILD_INTERVAL = 1.6;

    /**
     * Block position to seconds left before it stops counting as contested.
     */
    private final Map<BlockPos, Double> contested = new HashMap<>();
    /**
     * Bot name to seconds left before it may build again. A bot with no entry may build.
     */
    private final Map<String, Double> buildCooldowns = new HashMap<>();

    /**
     * The longer-horizon breach memory: broken blocks, each with the seconds left before it is
     * forgotten.
     */
    private final Map<BlockPos, Double> breached = new HashMap<>();
    private static final double BREACH_MEMORY_SECONDS = 60.0;

    /** Ages out breached and contested blocks and per-bot build cadence. */
    public void tick(double dt) {
        // Each entry counts down by dt and is dropped once it reaches zero or below. The maps
        // therefore hold only live entries, and membership alone answers every query below.
        breached.entrySet().removeIf(e -> {
            double left = e.getValue() - dt;
            e.setValue(left);
            return left <= 0.0;
        });
        contested.entrySet().removeIf(e -> {
            double left = e.getValue() - dt;
            e.setValue(left);
            return left <= 0.0;
        });
        buildCooldowns.entrySet().removeIf(e -> {
            double left = e.getValue() - dt;
            e.setValue(left);
            return left <= 0.0;
        });
    }

    /** A breach happened at {@code pos} -- treat that block as contested and remember it. */
    public void noteBroken(BlockPos pos) {
        // Keys are stored as immutable copies, because a mutable position used as a key would stop
        // matching once it changed. Breaking the same block again resets both timers to full.
        contested.put(pos.immutable(), CONTESTED_SECONDS);
        breached.put(pos.immutable(), BREACH_MEMORY_SECONDS);
    }

    /** True when {@code pos} was broken recently and should be treated as live contact. */
    public boolean isContested(BlockPos pos) {
        return contested.containsKey(pos);
    }

    // -- Longer-horizon breach memory --

    /** True when this exact block was broken within the breach memory window. */
    public boolean isBreached(BlockPos pos) {
        return breached.containsKey(pos);
    }

    /**
     * True when any remembered block was broken within the last {@code seconds}. Cheap: the
     * breach set is small and self-expiring.
     */
    public boolean breachedWithin(double seconds) {
        for (double left : breached.values()) {
            // Seconds since the break are the memory length minus the time left. For example, 50
            // left means it was broken 10 s ago, so breachedWithin(15) is true. Any argument of 60
            // or more is true whenever anything is remembered.
            if (BREACH_MEMORY_SECONDS - left <= seconds) {
                return true;
            }
        }
        return false;
    }

    /** True when the bot's build cadence allows another defence block. */
    public boolean canBuild(String botName) {
        return !buildCooldowns.containsKey(botName);
    }

    /** Reserve this bot for the standard pace after building a defence block. */
    public void noteBuilt(String botName) {
        buildCooldowns.put(botName, BUILD_INTERVAL);
    }

    /** Reserve this bot for {@code interval} seconds after building a defence block. */
    public void noteBuilt(String botName, double interval) {
        // An interval of zero or below still blocks canBuild until the next tick removes the
        // entry.
        buildCooldowns.put(botName, interval);
    }

    /**
     * Concentric rings around the bed, {@code layers} deep. Each ring is two blocks tall; the
     * first also covers the top of the bed. With {@code toward} given, each ring is ordered
     * nearest-first, and from the second ring on the column farthest from {@code toward} is
     * left open.
     */
    public static List<BlockPos> layeredPlan(Team team, int layers, BlockPos toward) {
        List<BlockPos> plan = new ArrayList<>();
        if (team.bedPos == null || layers <= 0) {
            return plan;
        }
        BlockPos foot = team.bedPos;
        BlockPos head = foot.relative(team.bedFacing);
        int minX = Math.min(foot.getX(), head.getX());
        int maxX = Math.max(foot.getX(), head.getX());
        int minZ = Math.min(foot.getZ(), head.getZ());
        int maxZ = Math.max(foot.getZ(), head.getZ());
        int y = foot.getY();
        for (int layer = 1; layer <= layers; layer++) {
            List<BlockPos> ring = new ArrayList<>();
            for (int x = minX - layer; x <= maxX + layer; x++) {
                for (int z = minZ - layer; z <= maxZ + layer; z++) {
                    // Horizontal distance from the bed's footprint.
                    int d = Math.max(Math.max(minX - x, x - maxX), Math.max(minZ - z, z - maxZ));
                    // Cells inside the footprint give a negative distance. Clamping puts them at
                    // 0, so they never belong to a ring.
                    if (d < 0) {
                        d = 0;
                    }
                    // Every ring has two heights: the bed's level and one above it.
                    for (int dy = 0; dy <= Math.min(layer, 1); dy++) {
                        // Only ring 1 counts height. The raised cells over the footprint reach
                        // distance 1 and form the bed's top, while the bed-level footprint stays
                        // at 0. For a bed lying along X, ring 1 gives 10 cells per height plus 2
                        // on top, which is 22. Ring 2 gives 18 x 2 = 36.
                        int cheb = layer == 1 ? Math.max(d, dy) : d;
                        if (cheb != layer) {
                            continue;
                        }
                        BlockPos spot = new BlockPos(x, y + dy, z);
                        if (!spot.equals(foot) && !spot.equals(head)) {
                            ring.add(spot);
                        }
                    }
                }
            }
            if (toward != null) {
                // The sort is stable, so equally distant cells keep the scan order (x, then z,
                // then height). That order decides which column ends up last.
                ring.sort((first, second) -> Double.compare(first.distSqr(toward), second.distSqr(toward)));
                if (layer >= 2 && !ring.isEmpty()) {
                    BlockPos far = ring.get(ring.size() - 1);
                    // Both heights of the farthest column are removed, which leaves a one-column
                    // gap.
                    ring.removeIf(spot -> spot.getX() == far.getX() && spot.getZ() == far.getZ());
                }
            }
            plan.addAll(ring);
        }
        return plan;
    }

    // -- Shell plan --

    /**
     * The fixed layout of a shell around the bed. Geometry comes from the team's bed cell and
     * facing; the ground-level ring is listed before the raised blocks.
     */
    public static List<BlockPos> shellPlan(Team team) {
        return shellPlan(team, false);
    }

    /**
     * The shell layout. With {@code extended} a second ring is added two cells out from each
     * bed half, plus one corner cell per direction.
     */
    public static List<BlockPos> shellPlan(Team team, boolean extended) {
        List<BlockPos> plan = new ArrayList<>();
        if (team.bedPos == null) {
            return plan;
        }
        BlockPos foot = team.bedPos;
        BlockPos head = foot.relative(team.bedFacing);
        // Faces, sides and a roof -- corner spaces are left open.
        for (BlockPos part : new BlockPos[] {foot, head}) {
            for (Direction dir : Direction.values()) {
                if (dir == Direction.DOWN) {
                    continue;
                }
                BlockPos spot = part.relative(dir);
                // Direction.values() lists UP before the horizontals, so each half's roof block
                // comes before its side blocks. The step toward the other half lands on the bed
                // and is skipped. That gives 4 blocks per half, 8 in all.
                if (spot.equals(foot) || spot.equals(head) || plan.contains(spot)) {
                    continue;
                }
                plan.add(spot);
            }
        }
        // A raised lip: the block one up from every horizontal neighbour of each bed half.
        for (BlockPos part : new BlockPos[] {foot, head}) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // Toward the other half this is that half's roof, which is already listed. Each
                // half therefore adds 3 new blocks, for 14 in the default shell.
                BlockPos upper = part.relative(dir).above();
                if (!plan.contains(upper)) {
                    plan.add(upper);
                }
            }
        }
        if (extended) {
            for (BlockPos part : new BlockPos[] {foot, head}) {
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    // The first cell is already in the main ring; add the second one out.
                    BlockPos outer = part.relative(dir, 2);
                    if (outer.equals(foot) || outer.equals(head)) continue;
                    // Along the bed axis, the second cell out is the other half's end block, which
                    // is already listed. The contains() check keeps the plan free of duplicates.
                    if (!plan.contains(outer)) plan.add(outer);
                    // Corner cell: two out, one step clockwise.
                    BlockPos corner = part.relative(dir, 2).relative(dir.getClockWise());
                    if (!corner.equals(foot) && !corner.equals(head) && !plan.contains(corner)) {
                        plan.add(corner);
                    }
                }
            }
        }
        return plan;
    }

    /**
     * Archer Nest: an elevated structure five cells out from the island centre along
     * {@link Team#bedFacing}. Returns a deterministic list of blocks to build:
     *   1. a support block behind the foot, the foot and a stem block above it
     *   2. a 3-wide, 3-deep platform at stem height
     *   3. a raised 3-block lip on the platform's outer row
     * The first blocks are the low ones, so each placement has something to rest on.
     *
     * <p>Outward {@code Direction out} = {@link Team#bedFacing}. Lateral {@code side} = the
     * clockwise rotation of {@code out}.
     */
    public static List<BlockPos> archerNestPlan(Team team) {
        List<BlockPos> plan = new ArrayList<>();
        // Both a bed and an island centre are required, although only the centre and the facing
        // position the blocks.
        if (team.bedPos == null || team.islandCentre == null) {
            return plan;
        }
        Direction out = team.bedFacing;
        Direction side = out.getClockWise();
        // The nest's foot sits 5 cells out from the island centre along the facing axis.
        BlockPos foot = team.islandCentre.relative(out, 5);
        plan.add(foot.relative(out.getOpposite())); // support block behind the foot, anchors the stem
        // Foot.
        plan.add(foot);
        // Stem block -- one above the foot.
        plan.add(foot.above());
        // Platform -- 3 wide (lateral ±1) by 3 deep (forward 0..2), at stem height.
        BlockPos top = foot.above();
        for (int a = -1; a <= 1; a++) {
            for (int b = 0; b <= 2; b++) {
                // The middle of the near row is the stem, already listed.
                if (a == 0 && b == 0) continue;
                plan.add(top.relative(side, a).relative(out, b));
            }
        }
        // Raised lip: three blocks one up on the platform's outermost row.
        BlockPos lip = top.relative(out, 2).above();
        for (int a = -1; a <= 1; a++) {
            plan.add(lip.relative(side, a));
        }
        return plan;
    }

    /**
     * Approach Wall: a two-block-tall wall 8 cells out from the island centre along
     * {@link Team#bedFacing}, spanning 3 cells to each side with the centre column left open.
     */
    public static List<BlockPos> approachWallPlan(Team team) {
        List<BlockPos> plan = new ArrayList<>();
        // Only the island centre is needed here; the wall does not depend on the bed position.
        if (team.islandCentre == null) return plan;
        Direction out = team.bedFacing;
        Direction side = out.getClockWise();
        BlockPos anchor = team.islandCentre.relative(out, 8);
        // Wall sits 3 cells +/-- along the lateral axis, two layers tall. {@code a != 0} keeps an
        // open lane on the centre axis.
        for (int a = -3; a <= 3; a++) {
            if (a == 0) continue;
            BlockPos column = anchor.relative(side, a);
            // Each base is listed right before its upper block, so every upper block has its
            // support placed first. Six columns give 12 blocks.
            plan.add(column);              // base
            plan.add(column.above());      // upper
        }
        return plan;
    }

    /**
     * Forgets all breach memory and every bot's build cadence at once.
     */
    public void clear() {
        breached.clear();
        contested.clear();
        buildCooldowns.clear();
    }
}
