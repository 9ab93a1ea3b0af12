package com.callanix.game;

import com.callanix.CallaNix;
import com.callanix.compat.Compat;
import com.callanix.map.SchematicArena;
import com.callanix.map.Showpiece;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Builds the arena: either an imported schematic map, or a generated layout of a central island with
 * four diamond generators, a small side island between each pair of teams, and one home island per team
 * holding its bed, generators, chest and shop spot.
 */
public final class Arena {

    /** Base horizontal clear radius around the centre, before scaling. */
    public static final int CLEAR_EXTENT = 66;
    /** Vertical range cleared and snapshotted, relative to the centre. */
    public static final int CLEAR_BELOW = 16;
    public static final int CLEAR_ABOVE = 28;

    /** Fixed X/Z column the arena is built at. */
    public static final int ANCHOR_X = 3000;
    public static final int ANCHOR_Z = 3000;

    /** Distance from the centre to each generated team island. */
    public static final int ISLAND_RADIUS = 44;

    /** Horizontal radius of the island under each spawn, along both axes. */
    public static final int ISLAND_HALF = 10;

    /** Half-width of the central island; diamond generators sit one block inside it. */
    public static final int CENTRE_HALF = 6;

    /** How far out the side islands sit, as a radius from the centre. */
    public static final int SIDE_RADIUS = 40;

    public final BlockPos centre;
    private final java.util.Set<BlockPos> originalBlocks = new java.util.HashSet<>();
    public final List<Team> teams = new ArrayList<>();
    /** The four diamond-generator positions on the central island. */
    public final List<BlockPos> diamondGenerators = new ArrayList<>();
    /** One side-island generator per team (generated arena only). */
    public final List<BlockPos> sideGenerators = new ArrayList<>();

    /** Team colours, assigned in order as teams are created. */
    private static final DyeColor[] TEAM_COLOURS = {
            DyeColor.RED, DyeColor.BLUE, DyeColor.GREEN, DyeColor.YELLOW,
            DyeColor.LIGHT_BLUE, DyeColor.PINK, DyeColor.WHITE, DyeColor.ORANGE};
    private static final String[] TEAM_NAMES = {"Red", "Blue", "Green", "Yellow", "Aqua", "Pink", "White", "Orange"};

    public Arena(BlockPos centre) {
        this.centre = centre;
    }

    /** True if this block was part of the arena as first built. */
    public boolean isOriginal(BlockPos pos) {
        // Filled by snapshotOriginalBlocks and emptied at the start of each generate call.
        return originalBlocks.contains(pos);
    }

    /** True if there is a non-air block at this position that was not part of the arena as first built. */
    public boolean isPlayerBuilt(ServerLevel level, BlockPos pos) {
        // Air is never counted as player-built, even where an original block used to be.
        if (level.getBlockState(pos).isAir()) {
            return false;
        }
        return !originalBlocks.contains(pos);
    }

    /**
     * A schematic to build the arena from ({@code null} = the generated arena). Looked up in {@code maps/}
     * on disk first, then in the bundled resources.
     */
    public static String mapFile = "small2.schem";

    /**
     * How far an imported map's beds sit out compared to the generated arena's island distance, measured
     * in {@link #measureScale}. 1.0 for generated arenas.
     */
    public static double scale = 1.0;

    /** Where a team's island sits, at the current scale. */
    public double islandDistance() {
        return ISLAND_RADIUS * scale;
    }

    /**
     * Clears the area around the centre, then builds the arena there and snapshots its original blocks.
     *
     * @param teamCount how many teams are playing; team names and colours repeat past the available
     *                  eight. Also passed to the schematic builder when a map file is set.
     */
    public void generate(ServerLevel level, int teamCount) {
        teams.clear();
        diamondGenerators.clear();
        sideGenerators.clear();
        originalBlocks.clear();

        // If a map file is set, import it as the arena (from maps/ on disk, else from the bundled
        // resources). If it is missing or fails to build, fall back to the generated island arena.
        demolish(level, centre);
        if (mapFile != null) {
            File onDisk = new File("maps", mapFile);
            boolean loaded;
            try {
                String report;
                if (onDisk.isFile()) {
                    report = SchematicArena.build(level, this, onDisk, teamCount);
                } else {
                    // The stream is closed even when the build throws.
                    try (java.io.InputStream in = Arena.class.getClassLoader()
                            .getResourceAsStream("maps/" + mapFile)) {
                        if (in == null) {
                            // Thrown so that a missing resource reaches the same fallback as a
                            // failed build.
                            throw new java.io.FileNotFoundException("maps/" + mapFile);
                        }
                        report = SchematicArena.build(level, this, in, teamCount);
                    }
                }
                loaded = true;
                CallaNix.LOGGER.info("map {}: {}", mapFile, report);
                // measureScale must come before snapshotOriginalBlocks, which sizes its box from
                // clearExtent() and so from scale. The teams list was emptied above, so everything
                // these three calls read comes from the schematic build.
                measureScale();
                finaliseGeometry();
                snapshotOriginalBlocks(level);
            } catch (Exception e) {
                // An exception from any step, whether the build, the scale, the geometry or the
                // snapshot, drops the map.
                loaded = false;
                CallaNix.LOGGER.error("map {} failed to load, falling back to generated islands", mapFile, e);
                // mapFile is static, so once a map fails, every later generate call builds the
                // generated arena without trying the map again.
                mapFile = null;
                // Whatever the map placed or added before failing goes, so the islands start clean.
                teams.clear();
                diamondGenerators.clear();
                sideGenerators.clear();
                originalBlocks.clear();
                demolish(level, centre);
            }
            if (loaded) {
                return;
            }
            // Fall through: the map is dropped and the generated arena is built instead.
        }

        // Reset before building, so the snapshot below uses the base extent of 82.
        scale = 1.0;
        buildCentreIsland(level);
        Showpiece.keel(level, centre, CENTRE_HALF);
        Showpiece.centrepiece(level, centre);

        // Side islands, then each team's home island.
        buildSideIslands(level, teamCount);
        for (int i = 0; i < teamCount; i++) {
            // Teams are spaced evenly round a circle of radius 44. With four teams, i = 1 gives an
            // angle of pi/2, so that island sits 0 blocks east and 44 blocks south of the centre.
            double angle = 2 * Math.PI * i / teamCount;
            int cx = centre.getX() + (int) Math.round(Math.cos(angle) * ISLAND_RADIUS);
            int cz = centre.getZ() + (int) Math.round(Math.sin(angle) * ISLAND_RADIUS);
            // Past eight teams, names and colours wrap round, so the ninth team is Red again.
            Team team = new Team(TEAM_NAMES[i % TEAM_NAMES.length], TEAM_COLOURS[i % TEAM_COLOURS.length]);
            team.islandCentre = new BlockPos(cx, centre.getY(), cz);
            buildTeamIsland(level, team);
            com.callanix.shop.ShopTrader.spawn(level, team);
            teams.add(team);
        }

        finaliseGeometry();
        snapshotOriginalBlocks(level);
    }

    /**
     * Sets each team's home radius from how far its bed, generators, shop, chest and spawn sit from its
     * island centre.
     */
    void finaliseGeometry() {
        for (Team team : teams) {
            // Teams without an island centre keep whatever home radius they already had.
            if (team.islandCentre == null) {
                continue;
            }
            double furthest = 0;
            for (BlockPos p : new BlockPos[]{team.bedPos, team.generatorPos, team.ironGeneratorPos,
                    team.shopPos, team.chestPos, team.spawnPos}) {
                if (p == null) {
                    continue;
                }
                double dx = p.getX() - team.islandCentre.getX();
                double dz = p.getZ() - team.islandCentre.getZ();
                furthest = Math.max(furthest, Math.sqrt(dx * dx + dz * dz));
            }
            // At least 14 blocks, otherwise the furthest feature plus a 6-block margin.
            team.homeRadius = Math.max(14.0, furthest + 6.0);
        }
    }

    /**
     * Works out how far the beds sit from the centre, relative to the generated arena's island distance,
     * and stores that as {@link #scale} (never below 1.0).
     */
    public void measureScale() {
        double furthest = 0;
        for (Team team : teams) {
            if (team.bedPos == null) {
                continue;
            }
            double dx = team.bedPos.getX() - centre.getX();
            double dz = team.bedPos.getZ() - centre.getZ();
            furthest = Math.max(furthest, Math.sqrt(dx * dx + dz * dz));
        }
        // Example: a bed 66 blocks out gives 66 / 44 = 1.5. Beds nearer than 44 blocks give 1.0,
        // and with no beds furthest stays 0, which also gives 1.0.
        scale = furthest > 1 ? Math.max(1.0, furthest / ISLAND_RADIUS) : 1.0;
        CallaNix.LOGGER.info("map scale {}x (islands {} blocks out, generated arena uses {})",
                String.format("%.2f", scale), Math.round(furthest), ISLAND_RADIUS);
    }

    /** Records every non-air block the arena was built with. */
    private void snapshotOriginalBlocks(ServerLevel level) {
        // Walks the same box that demolish clears, so every block the build placed inside that box
        // is recorded.
        int extent = clearExtent();
        for (int x = -extent; x <= extent; x++) {
            for (int z = -extent; z <= extent; z++) {
                for (int y = -CLEAR_BELOW; y <= CLEAR_ABOVE; y++) {
                    BlockPos pos = centre.offset(x, y, z);
                    if (!level.getBlockState(pos).isAir()) {
                        originalBlocks.add(pos.immutable());
                    }
                }
            }
        }
    }

    /** How far out to clear around the centre, at the current scale. */
    public static int clearExtent() {
        // Scales the base radius without ever shrinking it, then adds a 16-block margin. At scale
        // 1.0 this is 66 + 16 = 82; at scale 1.5 it is round(99) + 16 = 115. It is static and
        // reads the shared scale, so demolish and setChunksForced follow whichever arena was
        // measured last.
        return (int) Math.round(CLEAR_EXTENT * Math.max(1.0, scale)) + 16;
    }

    public static void demolish(ServerLevel level, BlockPos centre) {
        BlockState air = Blocks.AIR.defaultBlockState();
        int extent = clearExtent();
        for (int x = -extent; x <= extent; x++) {
            for (int z = -extent; z <= extent; z++) {
                for (int y = -CLEAR_BELOW; y <= CLEAR_ABOVE; y++) {
                    BlockPos pos = centre.offset(x, y, z);
                    if (!level.getBlockState(pos).isAir()) {
                        // Flag 2: send the change to clients, without neighbour updates.
                        level.setBlock(pos, air, 2);
                    }
                }
            }
        }
        // Dropped items in the cleared box go too.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                centre.getX() - extent, centre.getY() - CLEAR_BELOW, centre.getZ() - extent,
                centre.getX() + extent, centre.getY() + CLEAR_ABOVE, centre.getZ() + extent);
        for (net.minecraft.world.entity.Entity e
                : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box)) {
            e.discard();
        }
        // Villagers left from an earlier build are removed as well.
        for (net.minecraft.world.entity.Entity e : Compat.villagersIn(level, box)) {
            e.discard();
        }
    }

    private void buildCentreIsland(ServerLevel level) {
        // A wide diamond platform.
        for (int x = -CENTRE_HALF; x <= CENTRE_HALF; x++) {
            for (int z = -CENTRE_HALF; z <= CENTRE_HALF; z++) {
                // This applies a taxicab limit of 9 inside a 13-by-13 square, so the top layer is
                // a diamond with its tips clipped off: (6,3) is kept and (6,6) is not. The layer
                // below is the full diamond of radius 6.
                if (Math.abs(x) + Math.abs(z) <= CENTRE_HALF + 3) {
                    level.setBlock(centre.offset(x, -1, z), Blocks.QUARTZ_BLOCK.defaultBlockState(), 3);
                    if (Math.abs(x) + Math.abs(z) <= CENTRE_HALF) {
                        level.setBlock(centre.offset(x, -2, z), Blocks.QUARTZ_BRICKS.defaultBlockState(), 3);
                    }
                }
            }
        }
        // A raised centre mound.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Within the 5-by-5, this drops only the four corners, where the taxicab distance
                // is 4.
                if (Math.abs(x) + Math.abs(z) <= 3) {
                    level.setBlock(centre.offset(x, 0, z), Blocks.SMOOTH_QUARTZ.defaultBlockState(), 3);
                }
            }
        }
        // Four diamond-generator positions at the diamond points.
        int arm = CENTRE_HALF - 1;
        int[][] offsets = {{arm, 0}, {-arm, 0}, {0, arm}, {0, -arm}};
        for (int[] off : offsets) {
            BlockPos gen = centre.offset(off[0], 0, off[1]);
            diamondGenerators.add(gen);
            // Generator marker: a block you can see at a glance.
            level.setBlock(gen.below(), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        }
        // Decorative raised corners.
        int[][] pillars = {{4, 4}, {-4, 4}, {4, -4}, {-4, -4}};
        for (int[] p : pillars) {
            BlockPos base = centre.offset(p[0], 0, p[1]);
            level.setBlock(base, Blocks.QUARTZ_PILLAR.defaultBlockState(), 3);
            level.setBlock(base.above(), Blocks.QUARTZ_PILLAR.defaultBlockState(), 3);
        }
    }

    /** Small island radius for the side islands. */
    private static final int SIDE_HALF = 4;

    /**
     * One small side island per team, placed halfway between two adjacent team islands, with an iron-block
     * marker under its generator spot.
     */
    private void buildSideIslands(ServerLevel level, int teamCount) {
        // With fewer than two teams, no side islands are built and sideGenerators stays empty.
        if (teamCount < 2) {
            return; // nobody to sit between
        }
        for (int i = 0; i < teamCount; i++) {
            // The extra half step puts each side island midway in angle between team islands i and
            // i + 1. With four teams the first one sits at 45 degrees, round(cos 45 * 40) = 28
            // blocks out on each axis.
            double angle = 2 * Math.PI * (i + 0.5) / teamCount;
            int cx = centre.getX() + (int) Math.round(Math.cos(angle) * SIDE_RADIUS);
            int cz = centre.getZ() + (int) Math.round(Math.sin(angle) * SIDE_RADIUS);
            BlockPos c = new BlockPos(cx, centre.getY(), cz);

            // Small platform.
            for (int x = -SIDE_HALF; x <= SIDE_HALF; x++) {
                for (int z = -SIDE_HALF; z <= SIDE_HALF; z++) {
                    // Within the 9-by-9 square, a taxicab limit of 5 trims each corner.
                    if (Math.abs(x) + Math.abs(z) <= SIDE_HALF + 1) {
                        level.setBlock(c.offset(x, -1, z), Blocks.CUT_SANDSTONE.defaultBlockState(), 3);
                    }
                }
            }
            // Two small posts for a little texture.
            level.setBlock(c.offset(SIDE_HALF - 1, 0, 0), Blocks.SANDSTONE.defaultBlockState(), 3);
            level.setBlock(c.offset(-(SIDE_HALF - 1), 0, 0), Blocks.SANDSTONE.defaultBlockState(), 3);
            // Iron generator marker.
            level.setBlock(c.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            sideGenerators.add(c);
            Showpiece.keel(level, c, SIDE_HALF);
        }
    }

    /** Builds one team's home island: platform, bed, spawn, generators, chest, shop spot and decoration. */
    private void buildTeamIsland(ServerLevel level, Team team) {
        BlockPos c = team.islandCentre;

        // ---- Island platform: several layers, narrowing with depth. ----
        for (int x = -ISLAND_HALF; x <= ISLAND_HALF; x++) {
            for (int z = -ISLAND_HALF; z <= ISLAND_HALF; z++) {
                // The top layer reaches taxicab distance 14 within the 21-by-21 square, with the
                // ring at 13 and 14 in cut sandstone. The layer below reaches 10 and the bottom
                // layer reaches 5.
                int taxi = Math.abs(x) + Math.abs(z);
                if (taxi <= ISLAND_HALF + 4) {
                    boolean outerRing = taxi > ISLAND_HALF + 2;
                    // Top surface, with a cut-sandstone rim.
                    level.setBlock(c.offset(x, -1, z),
                            (outerRing ? Blocks.CUT_SANDSTONE : Blocks.SANDSTONE).defaultBlockState(), 3);
                    // Subsurface layer.
                    if (taxi <= ISLAND_HALF) {
                        level.setBlock(c.offset(x, -2, z), Blocks.SMOOTH_SANDSTONE.defaultBlockState(), 3);
                    }
                    // Deepest core of the island.
                    if (taxi <= ISLAND_HALF - 5) {
                        level.setBlock(c.offset(x, -3, z), Blocks.CHISELED_SANDSTONE.defaultBlockState(), 3);
                    }
                }
            }
        }

        // ---- Bed: behind the island centre, facing the arena centre. ----
        Direction inward = facingToward(c, centre);
        team.bedFacing = inward;
        // The foot sits 6 blocks behind the island centre. placeBed puts the head one block
        // further toward the arena centre.
        BlockPos bedFoot = c.relative(inward.getOpposite(), ISLAND_HALF - 4);
        placeBed(level, team, bedFoot, inward);
        team.bedPos = bedFoot;

        // Team-colour ground accent around the bed.
        for (Direction side : new Direction[]{inward.getClockWise(), inward.getCounterClockWise()}) {
            // Three blocks, 5 to 7 behind the centre, two blocks to each side of the bed's line.
            for (int back = ISLAND_HALF - 5; back <= ISLAND_HALF - 3; back++) {
                BlockPos accent = c.relative(inward.getOpposite(), back).relative(side, 2);
                level.setBlock(accent.below(), team.woolBlock().defaultBlockState(), 3);
            }
        }

        // ---- Team spawn: on the island centre. ----
        team.spawnPos = c;

        // ---- Team generator: on the inward side, over bricks. ----
        team.generatorPos = c.relative(inward, ISLAND_HALF - 6);
        level.setBlock(team.generatorPos.below(), Blocks.BRICKS.defaultBlockState(), 3);

        // ---- Iron generator: on one side. ----
        team.ironGeneratorPos = c.relative(inward.getClockWise(), ISLAND_HALF - 4);
        level.setBlock(team.ironGeneratorPos.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3);

        // ---- Chest: on the other side, on a ground block. ----
        BlockPos chest = c.relative(inward.getCounterClockWise(), ISLAND_HALF - 6);
        level.setBlock(chest.below(), Blocks.SANDSTONE.defaultBlockState(), 3);
        level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        team.chestPos = chest;

        // ---- Shop spot, marked by an emerald block. ----
        team.shopPos = c.relative(inward.getClockWise(), ISLAND_HALF - 6);
        level.setBlock(team.shopPos.below(), Blocks.EMERALD_BLOCK.defaultBlockState(), 3);

        // ---- Island flair: cover pillars, then the details. ----
        buildIslandCover(level, c);
        // Decoration checks for ground beneath each spot, so it must run after the platform is
        // built. It also reads team.bedPos, which is set above.
        decorateTeamIsland(level, team, c, inward);

        // ---- Keel under the island, then the team's keep. ----
        Showpiece.keel(level, c, ISLAND_HALF);
        Showpiece.keep(level, team, c, inward);
    }

    /**
     * Decoration for a team island: team-colour wool around the bed, a path toward the inward edge, fence
     * posts with lanterns, and a small oak tree off the back.
     */
    private void decorateTeamIsland(ServerLevel level, Team team, BlockPos c, Direction inward) {
        Direction back = inward.getOpposite();
        Direction side = inward.getClockWise();
        BlockPos bedFoot = team.bedPos;

        // Team-colour wool ring around the bed (the outer edge of a 5x5, skipping the inner 3x3).
        for (int a = -2; a <= 2; a++) {
            for (int b = -2; b <= 2; b++) {
                BlockPos t = bedFoot.relative(side, a).relative(inward, b);
                if (t.equals(bedFoot) || t.equals(bedFoot.relative(inward))) {
                    continue;
                }
                if (Math.abs(a) < 2 && Math.abs(b) < 2) {
                    continue;
                }
                // Wool only replaces ground that is already there, so nothing is filled in past
                // the platform's edge.
                if (!level.getBlockState(t.below()).isAir()) {
                    level.setBlock(t.below(), team.woolBlock().defaultBlockState(), 3);
                }
            }
        }

        // Path: a smooth-sandstone strip from near the centre toward the inward edge.
        for (int b = 2; b <= ISLAND_HALF - 1; b++) {
            BlockPos p = c.relative(inward, b);
            // The generator keeps its brick marker.
            if (p.equals(team.generatorPos)) continue;
            if (!level.getBlockState(p.below()).isAir()) {
                level.setBlock(p.below(), Blocks.SMOOTH_SANDSTONE.defaultBlockState(), 3);
            }
        }

        // Four fence posts with lanterns along the path.
        for (int b : new int[]{ISLAND_HALF - 6, ISLAND_HALF - 2}) {
            for (int a : new int[]{-2, 2}) {
                BlockPos post = c.relative(inward, b).relative(side, a);
                if (!level.getBlockState(post.below()).isAir()) {
                    level.setBlock(post, Blocks.OAK_FENCE.defaultBlockState(), 3);
                    level.setBlock(post.above(), Blocks.LANTERN.defaultBlockState(), 3);
                }
            }
        }

        // A shade tree off the back corner: trunk + a small leaf ball.
        BlockPos treeBase = c.relative(back, ISLAND_HALF - 6).relative(side, ISLAND_HALF - 4);
        if (!level.getBlockState(treeBase.below()).isAir()) {
            for (int y = 0; y < 4; y++) {
                level.setBlock(treeBase.above(y), Blocks.OAK_LOG.defaultBlockState(), 3);
            }
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dy = 3; dy <= 5; dy++) {
                        // A taxicab ball of radius 3 centred on the top trunk block. Only air is
                        // filled, so the trunk inside it is kept.
                        if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy - 4) <= 3) {
                            BlockPos leaf = treeBase.offset(dx, dy, dz);
                            if (level.getBlockState(leaf).isAir()) {
                                level.setBlock(leaf, Blocks.OAK_LEAVES.defaultBlockState(), 3);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Two-high cut-sandstone pillars at fixed spots, where there is ground beneath. */
    private void buildIslandCover(ServerLevel level, BlockPos c) {
        int[][] spots = {{8, 3}, {-8, -3}, {3, -8}, {-3, 8}, {6, 6}, {-6, -6}};
        for (int[] spot : spots) {
            BlockPos pillar = c.offset(spot[0], 0, spot[1]);
            if (level.getBlockState(pillar.below()).isAir()) {
                continue;
            }
            level.setBlock(pillar, Blocks.CUT_SANDSTONE.defaultBlockState(), 3);
            level.setBlock(pillar.above(), Blocks.CUT_SANDSTONE.defaultBlockState(), 3);
        }
    }

    private void placeBed(ServerLevel level, Team team, BlockPos foot, Direction facing) {
        BlockState footState = team.bedBlock().defaultBlockState()
                .setValue(BedBlock.FACING, facing).setValue(BedBlock.PART, BedPart.FOOT);
        BlockState headState = team.bedBlock().defaultBlockState()
                .setValue(BedBlock.FACING, facing).setValue(BedBlock.PART, BedPart.HEAD);
        level.setBlock(foot, footState, 3);
        level.setBlock(foot.relative(facing), headState, 3);
    }

    /** The horizontal direction from one position toward another (mostly-axis-aligned). */
    private static Direction facingToward(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        // A tie on a diagonal goes to the X axis, so an island exactly north-east of the centre
        // faces WEST.
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** The Y the arena is built at: 80 above the world's minimum height. */
    public static int preferredHeight(ServerLevel level) {
        return Compat.minY(level) + 80;
    }

    /**
     * Forces the chunks around an arena to stay loaded, or releases them. The radius is the clear extent
     * plus one chunk.
     */
    public static void setChunksForced(ServerLevel level, BlockPos centre, boolean forced) {
        // Shifting right by 4 turns block coordinates into chunk coordinates. At an extent of 82
        // this gives 5 + 1 = 6, so a 13-by-13 square of chunks.
        int radiusChunks = (clearExtent() >> 4) + 1;
        int cx = centre.getX() >> 4;
        int cz = centre.getZ() >> 4;
        for (int x = -radiusChunks; x <= radiusChunks; x++) {
            for (int z = -radiusChunks; z <= radiusChunks; z++) {
                level.setChunkForced(cx + x, cz + z, forced);
            }
        }
    }

    /** Where the arena is built: the fixed anchor column at the preferred height. */
    public static BlockPos anchor(ServerLevel level) {
        return new BlockPos(ANCHOR_X, preferredHeight(level), ANCHOR_Z);
    }

    /**
     * Finds a spot near {@code spawn} with room for a player and solid ground below: first straight up,
     * then in rings around it. Falls back to six blocks above the spawn.
     */
    public static BlockPos safeSpawn(ServerLevel level, BlockPos spawn) {
        for (int up = 0; up <= 6; up++) {
            BlockPos candidate = spawn.above(up);
            if (clearWithFloor(level, candidate)) {
                return candidate;
            }
        }
        // Search rings of radius 1 to 3 around the spawn, a few blocks up.
        for (int r = 1; r <= 3; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the square ring at exactly distance r, skipping cells already
                    // tried at smaller radii.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    for (int dy = 0; dy <= 3; dy++) {
                        BlockPos candidate = spawn.offset(dx, dy, dz);
                        if (clearWithFloor(level, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        // Returned unchecked when no candidate passes.
        return spawn.above(6);
    }

    private static boolean clearWithFloor(ServerLevel level, BlockPos candidate) {
        // An empty collision shape means a player can stand in the block; the floor needs a
        // non-empty shape.
        boolean feetClear = level.getBlockState(candidate).getCollisionShape(level, candidate).isEmpty();
        BlockPos head = candidate.above();
        boolean headClear = level.getBlockState(head).getCollisionShape(level, head).isEmpty();
        boolean floor = !level.getBlockState(candidate.below()).getCollisionShape(level, candidate.below()).isEmpty();
        return feetClear && headClear && floor;
    }

    /** The Y below which a player is in the void (fell off the island). */
    public int voidLevel() {
        // Five blocks below the centre's Y; the generated platforms reach three blocks below it.
        return centre.getY() - 5;
    }
}
