package com.callanix.map;

import com.callanix.bot.motor.Navigator;
import com.callanix.game.Arena;
import com.callanix.game.Team;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Checks a map against the things that must hold for it to be playable.
 * Every "fatal" finding makes the map unplayable; warnings and info lines are
 * only reported.
 *
 * <p>Walkability here reuses {@link Navigator#isFloor}, the same predicate that
 * decides what a bot is allowed to stand on.</p>
 */
public final class MapValidator {

    public enum Severity { FATAL, WARN, INFO }

    public record Issue(Severity severity, String text) {
        @Override public String toString() { return severity + " " + text; }
    }

    private final ServerLevel level;
    private final Arena arena;
    private final List<Issue> issues = new ArrayList<>();

    public MapValidator(ServerLevel level, Arena arena) {
        this.level = level;
        this.arena = arena;
    }

    public List<Issue> issues() { return issues; }

    /** True when no fatal issue was found. */
    public boolean playable() {
        // Warnings and info lines never affect the result.
        for (Issue i : issues) if (i.severity() == Severity.FATAL) return false;
        return true;
    }

    private void fatal(String text) { issues.add(new Issue(Severity.FATAL, text)); }
    private void warn(String text)  { issues.add(new Issue(Severity.WARN, text)); }
    private void info(String text)  { issues.add(new Issue(Severity.INFO, text)); }

    /**
     * Findings are appended to the existing list, so a second run reports everything again.
     */
    public MapValidator run(int expectedTeams) {
        BlockPos centre = arena.centre;
        int voidY = arena.voidLevel();

        info(String.format("map=%s scale=%.2f centre=%s voidLevel=%d clearExtent=%d",
                Arena.mapFile == null ? "generated" : Arena.mapFile, Arena.scale,
                centre.toShortString(), voidY, Arena.clearExtent()));

        if (arena.teams.size() != expectedTeams) {
            fatal(String.format("expected %d teams, map produced %d",
                    expectedTeams, arena.teams.size()));
        }

        // At least one gold generator must lie within the centre radius.
        if (arena.diamondGenerators.isEmpty()) {
            fatal("no gold generators at all");
        } else {
            // Example: scale 0.5 still gives 12; scale 2 gives 24.
            double centreRadius = Math.max(12, 12 * Arena.scale);
            int far = 0;
            for (BlockPos g : arena.diamondGenerators) {
                double d = horizontal(g, centre);
                if (d > centreRadius) far++;
                if (!standable(g)) warn("gold generator at " + g.toShortString() + " is not standable");
            }
            info(String.format("gold generators: %d (centre radius %.0f), %d outside it",
                    arena.diamondGenerators.size(), centreRadius, far));
            // This is fatal only when every generator is outside; an empty list was already
            // reported above.
            if (far == arena.diamondGenerators.size()) {
                fatal("every gold generator lies outside the centre radius");
            }
        }

        for (BlockPos s : arena.sideGenerators) {
            if (!standable(s)) warn("side iron generator at " + s.toShortString() + " is not standable");
        }
        info("side iron generators: " + arena.sideGenerators.size());

        Set<BlockPos> generatorsSeen = new HashSet<>();
        List<Double> bedDistances = new ArrayList<>();

        for (Team team : arena.teams) {
            String t = team.name;

            // Bed: must be a real bed sitting more than 3 blocks above the void level.
            // Without a bed position the rest of this team's checks are skipped.
            if (team.bedPos == null) {
                fatal(t + ": no bed position");
                continue;
            }
            BlockState foot = level.getBlockState(team.bedPos);
            BlockState head = level.getBlockState(team.bedPos.relative(team.bedFacing));
            if (!(foot.getBlock() instanceof BedBlock) || !(head.getBlock() instanceof BedBlock)) {
                fatal(String.format("%s: bed blocks missing at %s / %s (facing %s)",
                        t, team.bedPos.toShortString(),
                        team.bedPos.relative(team.bedFacing).toShortString(), team.bedFacing));
            }
            // Example: with void level 0, a bed at y=3 is fatal and y=4 passes. The spawn check
            // below uses the same margin.
            if (team.bedPos.getY() <= voidY + 3) {
                fatal(String.format("%s: bed at y=%d is within 3 of the void level %d",
                        t, team.bedPos.getY(), voidY));
            }
            // The distance is recorded even when the bed blocks are missing; only a null bed
            // position skips the team.
            bedDistances.add(horizontal(team.bedPos, centre));

            checkStandable(t + " spawn", team.spawnPos, true);
            checkStandable(t + " bronze generator", team.generatorPos, true);
            checkStandable(t + " iron generator", team.ironGeneratorPos, false);
            checkStandable(t + " shop", team.shopPos, false);
            if (team.chestPos != null
                    && !(level.getBlockEntity(team.chestPos) instanceof Container)) {
                warn(t + ": no chest container at " + team.chestPos.toShortString());
            }

            if (team.spawnPos != null) {
                if (team.spawnPos.getY() <= voidY + 3) {
                    fatal(String.format("%s: spawn at y=%d is within 3 of the void level %d",
                            t, team.spawnPos.getY(), voidY));
                }
                // How much ground there is between the spawn and the centre;
                // too little means a sprint jump from spawn lands in the void.
                int tongue = groundTowardCentre(team.spawnPos, centre, 12);
                // With max 12 the count lies in 0..12.
                if (tongue < 5) {
                    warn(String.format("%s: only %d blocks of ground from the spawn toward the centre"
                            + " - a sprint jump from spawn lands in the void", t, tongue));
                }
                // -1 marks a distance whose end point is absent.
                info(String.format("%s: spawn->centre ground %d blocks, spawn->bed %.1f,"
                                + " bronze->bed %.1f, iron->bed %.1f, shop->bronze %.1f,"
                                + " chest->bronze %.1f, bed->centre %.1f",
                        t, tongue,
                        horizontal(team.spawnPos, team.bedPos),
                        team.generatorPos == null ? -1 : horizontal(team.generatorPos, team.bedPos),
                        team.ironGeneratorPos == null ? -1 : horizontal(team.ironGeneratorPos, team.bedPos),
                        team.shopPos == null || team.generatorPos == null
                                ? -1 : horizontal(team.shopPos, team.generatorPos),
                        team.chestPos == null || team.generatorPos == null
                                ? -1 : horizontal(team.chestPos, team.generatorPos),
                        horizontal(team.bedPos, centre)));

                // Reachability: everything this team's bots must touch has to be
                // reachable on foot from the spawn.
                Set<BlockPos> reach = walkable(team.spawnPos, 6000);
                // The bed target is a spot beside the bed, not the bed itself.
                // The walkable set is capped at 6000, so on a large island a far target can be
                // reported unreachable; the warning prints the set size, so a capped search shows
                // about 6000.
                for (BlockPos p : new BlockPos[] {
                        team.generatorPos, team.ironGeneratorPos, team.shopPos,
                        team.chestPos, standingSpotBeside(team.bedPos) }) {
                    if (p != null && !reachable(reach, p)) {
                        warn(String.format("%s: %s is not reachable on foot from the spawn"
                                + " (within %d walkable blocks)", t, p.toShortString(), reach.size()));
                    }
                }
                info(String.format("%s: %d walkable blocks reachable from spawn without bridging", t, reach.size()));
            }

            // Generators must not be shared, and each must be nearest its own
            // team's bed.
            for (BlockPos g : new BlockPos[] {team.generatorPos, team.ironGeneratorPos}) {
                if (g == null) continue;
                // The set spans all teams in loop order, so the later team to claim a block is the
                // one reported.
                if (!generatorsSeen.add(g)) {
                    fatal(t + ": generator " + g.toShortString() + " is shared with another team");
                }
                Team nearest = null;
                double best = Double.MAX_VALUE;
                // Teams without a bed are ignored. The comparison is strict, so on equal distances
                // the earlier team in arena.teams wins.
                for (Team other : arena.teams) {
                    if (other.bedPos == null) continue;
                    double d = horizontal(g, other.bedPos);
                    if (d < best) { best = d; nearest = other; }
                }
                if (nearest != null && nearest != team) {
                    fatal(String.format("%s: generator %s is nearer to %s's bed",
                            t, g.toShortString(), nearest.name));
                }
            }
        }

        // Symmetry of the bases: the spread of beds' distances from the centre
        // should be small.
        if (bedDistances.size() >= 2) {
            double min = bedDistances.stream().mapToDouble(d -> d).min().orElse(0);
            double max = bedDistances.stream().mapToDouble(d -> d).max().orElse(0);
            // Example: a nearest bed at 40 allows up to 46. A bed at the centre makes min 0, so
            // any other positive distance warns.
            if (max > min * 1.15) {
                warn(String.format("bed distances from centre are asymmetric: %.1f .. %.1f", min, max));
            }
        }

        return this;
    }

    private void checkStandable(String what, BlockPos pos, boolean fatalIfMissing) {
        if (pos == null) {
            if (fatalIfMissing) fatal(what + ": missing");
            else warn(what + ": missing");
            return;
        }
        // Neither standable nor with a floor under it.
        if (!standable(pos) && !hasFloor(pos)) {
            if (fatalIfMissing) fatal(what + " at " + pos.toShortString() + " has no floor");
            else warn(what + " at " + pos.toShortString() + " has no floor");
        }
    }

    private static double horizontal(BlockPos a, BlockPos b) {
        // Y is ignored; this is the distance in the X-Z plane.
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean passable(BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        // Blocks without collision count as open space, not only air.
        return s.isAir() || s.getCollisionShape(level, pos).isEmpty();
    }

    /** Delegates to {@link Navigator#isFloor} - the predicate the pathfinder itself uses. */
    private boolean hasFloor(BlockPos pos) {
        return Navigator.isFloor(level, pos.below());
    }

    /** ONE criterion for the whole validator: a 2-high body with a floor under it, above the void. */
    private boolean standable(BlockPos pos) {
        // The Y test is strict, so a spot exactly at the void level is not standable.
        return hasFloor(pos) && passable(pos) && passable(pos.above())
                && pos.getY() > arena.voidLevel();
    }

    /** Blocks of standable ground from {@code from} toward {@code toward}, horizontally. */
    private int groundTowardCentre(BlockPos from, BlockPos toward, int max) {
        double dx = toward.getX() - from.getX(), dz = toward.getZ() - from.getZ();
        // Clamping the length avoids dividing by zero when the spawn is straight above or below
        // the centre. The direction is then zero and every step tests the spawn's own column.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        dx /= len; dz /= len;
        int count = 0;
        for (int i = 1; i <= max; i++) {
            // Offsets are rounded per step. For a diagonal (0.707, 0.707), steps 1 and 2 both land
            // on offset (1,1) and step 3 on (2,2), so one column can be counted twice.
            int x = from.getX() + (int) Math.round(dx * i);
            int z = from.getZ() + (int) Math.round(dz * i);
            boolean any = false;
            // Floor is searched from one block above the spawn's feet down to two below, so a
            // small step up or down still counts as ground.
            for (int dy = 1; dy >= -2; dy--) {
                if (hasFloor(new BlockPos(x, from.getY() + dy, z))) { any = true; break; }
            }
            // Counting stops at the first gap, so the result is the unbroken run of ground, from 0
            // to max.
            if (!any) break;
            count++;
        }
        return count;
    }

    /**
     * Flood-fill of standable blocks from {@code start}, stepping like a bot:
     * sideways, up onto a 1-high ledge, or down up to three blocks. No bridging.
     */
    private Set<BlockPos> walkable(BlockPos start, int limit) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        BlockPos s = resolve(start);
        // With no standable spot near the spawn the set is empty, and every target is then
        // reported unreachable.
        if (s == null) return seen;
        queue.add(s); seen.add(s);
        // The cap is checked only before each poll, so up to four positions beyond the limit can
        // still be added.
        while (!queue.isEmpty() && seen.size() < limit) {
            BlockPos cur = queue.poll();
            for (var dir : Direction.Plane.HORIZONTAL) {
                BlockPos side = cur.relative(dir);
                BlockPos next = null;
                if (standable(side)) {
                    next = side;
                } else if (standable(side.above()) && passable(cur.above().above())) {
                    next = side.above();
                } else {
                    // A drop stops at the first block with collision, so it never passes through
                    // solid ground. A drop of more than three blocks is treated as no path.
                    for (int drop = 1; drop <= 3; drop++) {
                        BlockPos down = side.below(drop);
                        if (standable(down)) { next = down; break; }
                        if (!passable(down)) break;
                    }
                }
                if (next != null && seen.add(next)) queue.add(next);
            }
        }
        return seen;
    }

    /**
     * The nearest standable spot at {@code pos} or up to three blocks above it,
     * else up to three blocks below it; null when there is none.
     */
    private BlockPos resolve(BlockPos pos) {
        // Spots at or above the position win over spots below it.
        for (int dy = 0; dy <= 3; dy++) {
            if (standable(pos.above(dy))) return pos.above(dy);
        }
        for (int dy = 1; dy <= 3; dy++) {
            if (standable(pos.below(dy))) return pos.below(dy);
        }
        return null;
    }

    /**
     * A target counts as reached when a reached standing spot is within one block horizontally
     * (diagonals included) and two blocks vertically. So a block next to or under a standing spot
     * counts.
     */
    private boolean reachable(Set<BlockPos> reach, BlockPos target) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = -2; dy <= 2; dy++)
                    if (reach.contains(target.offset(dx, dy, dz))) return true;
        return false;
    }

    private BlockPos standingSpotBeside(BlockPos bed) {
        if (bed == null) return null;
        for (var dir : Direction.Plane.HORIZONTAL) {
            BlockPos c = bed.relative(dir);
            // This uses passable and hasFloor rather than standable, so head height and the void
            // level are not checked. Neighbours are tried in the fixed order of
            // Direction.Plane.HORIZONTAL.
            if (passable(c) && hasFloor(c)) return c;
        }
        // With no open side, the top of the bed becomes the target.
        return bed.above();
    }

    /** Full report as one string per issue. */
    public List<String> report() {
        List<String> out = new ArrayList<>();
        for (Issue i : issues) out.add(i.toString());
        return out;
    }
}
