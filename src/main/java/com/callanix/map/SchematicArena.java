package com.callanix.map;

import com.callanix.CallaNix;
import com.callanix.game.Arena;
import com.callanix.game.Team;
import com.callanix.shop.ShopTrader;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * Pastes a schematic into the world and derives a playable BedWars map from marker blocks in it.
 *
 * <pre>
 *   ice pairs    one pair marks a bed; its facing follows the pair, one team per pair
 *   white wool   team spawn (only wool with no other white wool within 3 blocks counts)
 *   bricks       the team's bronze generator (the nearest one to the bed)
 *   iron block   an iron generator - the nearest one within 40 blocks belongs to a base; the rest
 *                become side generators
 *   gold block   a diamond generator
 * </pre>
 *
 * Without ice markers the teams are taken from the beds in the schematic instead. Everything is
 * anchored so the beds land on the configured arena centre.
 */
public final class SchematicArena {
    private SchematicArena() {}

    /** Distances from a team bed, used when a marker is missing. */
    private static final int BRONZE_OFFSET = 5;
    private static final int IRON_OFFSET   = 7;
    private static final int COUNTER_OFFSET = 2;

    /** Builds the arena from a schematic file. */
    public static String build(ServerLevel level, Arena arena, File file, int teamCount) throws Exception {
        return build(level, arena, Schematic.load(level, file), teamCount);
    }

    /** Builds the arena from a schematic stream, with the same markers as a file on disk. */
    public static String build(ServerLevel level, Arena arena, InputStream stream,
                                int teamCount) throws Exception {
        return build(level, arena, Schematic.load(level, stream), teamCount);
    }

    /**
     * Both entry points end here. Paired ice markers take priority, and the bed-based path runs
     * only when no two ice blocks pair up. Returns a one-line report. teamCount caps the number of
     * teams made, and a value of zero or less makes none.
     */
    private static String build(ServerLevel level, Arena arena, Schematic schem,
                                 int teamCount) throws Exception {
        // ---- find the bed spots -------------------------------------------------------

        List<BlockPos> iceMarkers = schem.findAll("minecraft:ice");
        List<BlockPos> bedMarkers = pairUp(iceMarkers);
        if (bedMarkers.isEmpty()) {
            // No ice markers: derive the teams from the beds the schematic carries.
            return buildFromBeds(level, arena, schem, teamCount);
        }

        // The build is centred on the bed markers, not on the whole footprint; the highest
        // bed marker lands at the arena centre's height.
        long sumX = 0, sumZ = 0;
        int bedY = 0;
        for (BlockPos b : bedMarkers) {
            sumX += b.getX();
            sumZ += b.getZ();
            bedY = Math.max(bedY, b.getY());
        }
        // The mean X and Z of the bed markers map onto the centre. The integer division truncates,
        // so markers at x 10 and 31 sum to 41 and average 20, and the origin x becomes centre x
        // minus 20.
        BlockPos origin = new BlockPos(
                arena.centre.getX() - (int) (sumX / bedMarkers.size()),
                arena.centre.getY() - bedY,
                arena.centre.getZ() - (int) (sumZ / bedMarkers.size()));
        // ---- paste ---------------------------------------------------------------------

        int placed = schem.paste(level, origin);

        // Markers are looked up in the schematic's own coordinates, so blocks set later in the
        // world, such as the chest or the bed, never count as markers.
        List<BlockPos> bronzeLocals = schem.findAll("minecraft:bricks");
        List<BlockPos> ironLocals   = schem.findAll("minecraft:iron_block");
        List<BlockPos> goldLocals   = schem.findAll("minecraft:gold_block");
        List<BlockPos> spawnLocals  = isolated(schem.findAll("minecraft:white_wool"));

        List<BlockPos> bronze = toWorld(bronzeLocals, origin);
        List<BlockPos> iron   = toWorld(ironLocals, origin);
        List<BlockPos> gold   = toWorld(goldLocals, origin);
        List<BlockPos> spawns = toWorld(spawnLocals, origin);

        StringBuilder report = new StringBuilder();
        report.append(String.format("pasted %d blocks (%dx%dx%d) from markers; ",
                placed, schem.width, schem.height, schem.length));

        // ---- one team per bed ------------------------------------------------------------

        int made = 0;
        // Filled in team order, so an earlier team gets first pick of an iron block two bases
        // could reach. Iron left unclaimed becomes side generators below.
        Set<BlockPos> claimedIron = new HashSet<>();
        // Each bed marker becomes a team, coloured by the dominant wool around it.
        for (BlockPos localBed : bedMarkers) {
            if (made >= teamCount) break;
            BlockPos bed = origin.offset(localBed.getX(), localBed.getY(), localBed.getZ());

            // Counts coloured wool in a square reaching 45 blocks each way from the marker, at any
            // height.
            DyeColor colour = dominantColourNear(schem, localBed, 45);
            // Picked by team index and cycling after eight, so a ninth base without nearby wool
            // repeats red.
            if (colour == null) colour = FALLBACK[made % FALLBACK.length];

            Team team = new Team(nameFor(colour), colour);
            team.bedPos = bed;
            team.islandCentre = bed;
            // Searches all ice blocks, so the facing runs from the kept marker toward an adjacent
            // one.
            BlockPos partner = partnerOf(localBed, iceMarkers);
            team.bedFacing = partner == null ? facingToward(bed, arena.centre)
                                             : facingBetween(localBed, partner);

            // A single axis direction toward the centre. The fallback spots are laid out along it,
            // 2, 5 and 7 blocks from the bed.
            Direction inward = facingToward(bed, arena.centre);
            // A marker is lifted one block so the player stands on it. The fallback is used only
            // when there is no spawn marker at all, since nearestOr has no distance limit.
            team.spawnPos = nearestOr(spawns, bed, standable(level, bed.relative(inward, 2)));

            team.generatorPos = nearestOr(bronze, bed, standable(level, bed.relative(inward, BRONZE_OFFSET)));
            // Only iron strictly under 40 blocks counts, measured in three dimensions, so an iron
            // block exactly 40 away is not taken.
            BlockPos teamIron = nearestWithin(iron, bed, 40, claimedIron);
            team.ironGeneratorPos = teamIron != null
                    ? teamIron.above()
                    : standable(level, bed.relative(inward, IRON_OFFSET));
            if (teamIron != null) claimedIron.add(teamIron);

            // Shop and chest flank the bronze generator.
            team.shopPos = standable(level, team.generatorPos.relative(inward.getClockWise(), COUNTER_OFFSET));
            team.chestPos = standable(level, team.generatorPos.relative(inward.getCounterClockWise(), COUNTER_OFFSET));
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(team.chestPos, Blocks.CHEST.defaultBlockState(), 3);

            // The furniture distances, logged for checking the layout.
            CallaNix.LOGGER.info("{} furniture: shop {} blocks from bronze, chest {}, bronze {} from bed",
                    team.name,
                    Math.round(Math.sqrt(team.shopPos.distSqr(team.generatorPos))),
                    Math.round(Math.sqrt(team.chestPos.distSqr(team.generatorPos))),
                    Math.round(Math.sqrt(team.generatorPos.distSqr(team.bedPos))));

            // The pasted build has ice where the bed goes, so the bed is placed over it.
            placeBed(level, team);
            ShopTrader.spawn(level, team);
            arena.teams.add(team);
            report.append(team.name).append(' ');
            made++;
        }

        // ---- centre and neutrals ----------------------------------------------------------

        // Iron generators no base claimed become side generators.
        for (BlockPos p : iron) {
            if (!claimedIron.contains(p)) {
                arena.sideGenerators.add(p.above());
            }
        }

        // Gold blocks mark the diamond generators.
        for (BlockPos g : gold) {
            arena.diamondGenerators.add(g.above());
        }

        report.append(String.format("| gold x%d, side iron x%d",
                arena.diamondGenerators.size(), arena.sideGenerators.size()));
        return report.toString();
    }

    /**
     * Colours for bed markers with no coloured wool nearby, chosen by team index.
     */
    private static final DyeColor[] FALLBACK =
            {DyeColor.RED, DyeColor.YELLOW, DyeColor.BLUE, DyeColor.PURPLE,
             DyeColor.GREEN, DyeColor.ORANGE, DyeColor.CYAN, DyeColor.PINK};

    /**
     * Places the team's bed: the foot at the bed position, the head one block toward the bed's facing.
     */
    private static void placeBed(ServerLevel level, Team team) {
        // The head sits one block along the facing from the foot, and the foot is set first.
        BlockPos head = team.bedPos.relative(team.bedFacing);
        level.setBlock(team.bedPos, team.bedBlock().defaultBlockState()
                .setValue(BedBlock.FACING, team.bedFacing)
                .setValue(BedBlock.PART, BedPart.FOOT), 3);
        level.setBlock(head, team.bedBlock().defaultBlockState()
                .setValue(BedBlock.FACING, team.bedFacing)
                .setValue(BedBlock.PART, BedPart.HEAD), 3);
    }

    /**
     * Pairs ice blocks into beds. A bed is 2 blocks; the ice markers of one bed sit adjacent
     * and on the same level.
     */
    private static List<BlockPos> pairUp(List<BlockPos> all) {
        // Each ice block is used at most once. The first block of each pair in list order stands
        // for the bed, and ice with no free neighbour on its level is dropped, so three in a row
        // give one bed.
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> used = new HashSet<>();
        for (BlockPos a : all) {
            if (used.contains(a)) continue;
            for (BlockPos b : all) {
                if (a.equals(b) || used.contains(b)) continue;
                // A Manhattan distance of 1 at the same Y means one step along X or Z.
                if (a.distManhattan(b) == 1 && a.getY() == b.getY()) {
                    used.add(a);
                    used.add(b);
                    out.add(a);
                    break;
                }
            }
        }
        return out;
    }

    /** The other half of the bed this marker belongs to, if there is one. */
    private static BlockPos partnerOf(BlockPos a, List<BlockPos> all) {
        // Returns the first adjacent ice in list order, whether or not pairUp used it.
        for (BlockPos b : all) {
            if (!a.equals(b) && a.distManhattan(b) == 1 && a.getY() == b.getY()) return b;
        }
        return null;
    }

    /**
     * Only called with neighbours one step apart on one axis, so the last case covers a partner to
     * the north.
     */
    private static Direction facingBetween(BlockPos from, BlockPos to) {
        if (to.getX() > from.getX()) return Direction.EAST;
        if (to.getX() < from.getX()) return Direction.WEST;
        if (to.getZ() > from.getZ()) return Direction.SOUTH;
        return Direction.NORTH;
    }

    /**
     * Filters out wool that has another wool block within 3 (Manhattan distance).
     */
    private static List<BlockPos> isolated(List<BlockPos> all) {
        // Two white wool blocks within 3 of each other both drop out, so clusters never count as
        // spawns while a lone block survives. Empty input gives an empty list.
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos a : all) {
            boolean crowded = false;
            for (BlockPos b : all) {
                if (!a.equals(b) && a.distManhattan(b) <= 3) {
                    crowded = true;
                    break;
                }
            }
            if (!crowded) out.add(a);
        }
        return out;
    }

    /**
     * The dominant non-white wool colour within a square around a bed marker, or null if there is none.
     */
    private static DyeColor dominantColourNear(Schematic schem, BlockPos local, int radius) {
        // Ties go to the colour earlier in DyeColor order, because only a strictly higher count
        // replaces the best. Each colour runs a full findAll over the schematic.
        DyeColor best = null;
        int bestCount = 0;
        for (DyeColor dye : DyeColor.values()) {
            if (dye == DyeColor.WHITE) continue; // white wool marks spawns
            int count = 0;
            for (BlockPos p : schem.findAll("minecraft:" + dye.getName() + "_wool")) {
                if (Math.abs(p.getX() - local.getX()) <= radius
                        && Math.abs(p.getZ() - local.getZ()) <= radius) count++;
            }
            if (count > bestCount) {
                bestCount = count;
                best = dye;
            }
        }
        return best;
    }

    private static List<BlockPos> toWorld(List<BlockPos> local, BlockPos origin) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : local) out.add(origin.offset(p.getX(), p.getY(), p.getZ()));
        return out;
    }

    /** The marker nearest to a point, lifted to stand on it; the fallback when there are none. */
    private static BlockPos nearestOr(List<BlockPos> markers, BlockPos to, BlockPos fallback) {
        // On equal distances the marker earlier in the list wins.
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos m : markers) {
            double d = m.distSqr(to);
            if (d < bestDist) {
                bestDist = d;
                best = m;
            }
        }
        return best == null ? fallback : best.above();
    }

    /** The nearest marker within range that is not taken yet, or null. */
    private static BlockPos nearestWithin(List<BlockPos> markers, BlockPos to, double range,
                                           Set<BlockPos> taken) {
        BlockPos best = null;
        // Starting from the squared range means only markers strictly inside it can win. Taken
        // markers are skipped.
        double bestDist = range * range;
        for (BlockPos m : markers) {
            if (taken.contains(m)) continue;
            double d = m.distSqr(to);
            if (d < bestDist) {
                bestDist = d;
                best = m;
            }
        }
        return best;
    }

    // ---- fallback: build with no markers -------------------------------------------------

    /**
     * For builds that carry their own beds: one team per bed colour, with the other positions
     * taken from the build's markers or placed around the bed.
     */
    private static String buildFromBeds(ServerLevel level, Arena arena, Schematic schem,
                                        int teamCount) throws Exception {
        // colour -> the foot halves of its beds, and the facing of the first one, the bed the team
        // takes.
        Map<DyeColor, List<BlockPos>> localBeds = new LinkedHashMap<>();
        Map<DyeColor, Direction> bedFacings = new LinkedHashMap<>();
        // Only foot halves are kept, so each bed is recorded once. The maps keep discovery order,
        // which becomes the team order.
        for (BlockPos local : schem.findAllWhere(id -> id.endsWith("_bed"))) {
            String name = schem.nameAt(local.getX(), local.getY(), local.getZ());
            DyeColor colour = colourOf(name);
            if (colour == null) continue;
            if (!name.contains("part=foot")) continue;
            localBeds.computeIfAbsent(colour, c -> new ArrayList<>()).add(local);
            bedFacings.putIfAbsent(colour, facingFromState(name));
        }
        if (localBeds.isEmpty()) {
            return "no beds found in the schematic - cannot derive teams";
        }

        // Same rule as the marker path: the beds land on the arena centre, and everything
        // else rides along, so one offset moves the whole build as a unit.
        long sumX = 0, sumZ = 0;
        // count is the number of colours, and only each colour's first bed enters the average, so
        // extra beds of one colour do not shift the centre.
        int bedY = 0, count = 0;
        for (List<BlockPos> beds : localBeds.values()) {
            BlockPos bed = beds.get(0);
            sumX += bed.getX();
            sumZ += bed.getZ();
            bedY = Math.max(bedY, bed.getY());
            count++;
        }
        BlockPos origin = new BlockPos(
                arena.centre.getX() - (int) (sumX / count),
                arena.centre.getY() - bedY,
                arena.centre.getZ() - (int) (sumZ / count));
        int placed = schem.paste(level, origin);

        List<BlockPos> bronze = toWorld(schem.findAll("minecraft:bricks"), origin);
        List<BlockPos> iron   = toWorld(schem.findAll("minecraft:iron_block"), origin);
        List<BlockPos> gold   = toWorld(schem.findAll("minecraft:gold_block"), origin);
        List<BlockPos> spawns = toWorld(isolated(schem.findAll("minecraft:white_wool")), origin);

        // Each iron generator is claimed by at most one base.
        Set<BlockPos> claimedIron = new HashSet<>();
        Map<DyeColor, List<BlockPos>> bedsByColour = new LinkedHashMap<>();
        for (Map.Entry<DyeColor, List<BlockPos>> entry : localBeds.entrySet()) {
            List<BlockPos> world = new ArrayList<>();
            for (BlockPos local : entry.getValue()) {
                world.add(origin.offset(local.getX(), local.getY(), local.getZ()));
            }
            bedsByColour.put(entry.getKey(), world);
        }

        StringBuilder report = new StringBuilder();
        report.append(String.format("pasted %d blocks (%dx%dx%d); ",
                placed, schem.width, schem.height, schem.length));

        int made = 0;
        for (Map.Entry<DyeColor, List<BlockPos>> entry : bedsByColour.entrySet()) {
            if (made >= teamCount) break;
            // Only the first foot of a colour becomes the team bed, and further beds of that
            // colour stay as pasted.
            BlockPos bed = entry.getValue().get(0); // foot half
            Team team = new Team(nameFor(entry.getKey()), entry.getKey());
            team.bedPos = bed;
            team.islandCentre = bed;
            Direction inward = facingToward(bed, arena.centre);
            Direction recorded = bedFacings.get(entry.getKey());
            // Without a recorded facing, the bed points away from the centre.
            team.bedFacing = recorded != null ? recorded : inward.getOpposite();
            team.spawnPos = nearestOr(spawns, bed, standable(level, bed.relative(inward, 2)));
            team.generatorPos = nearestOr(bronze, bed, standable(level, bed.relative(inward, BRONZE_OFFSET)));
            BlockPos teamIron = nearestWithin(iron, bed, 40, claimedIron);
            team.ironGeneratorPos = teamIron != null
                    ? teamIron.above()
                    : standable(level, bed.relative(inward, IRON_OFFSET));
            if (teamIron != null) claimedIron.add(teamIron);

            team.shopPos = standable(level, team.generatorPos.relative(inward.getClockWise(), COUNTER_OFFSET));
            team.chestPos = standable(level, team.generatorPos.relative(inward.getCounterClockWise(), COUNTER_OFFSET));
            level.setBlock(team.chestPos, Blocks.CHEST.defaultBlockState(), 3);

            CallaNix.LOGGER.info("{} furniture: shop {} blocks from bronze, chest {}, bronze {} from bed",
                    team.name,
                    Math.round(Math.sqrt(team.shopPos.distSqr(team.generatorPos))),
                    Math.round(Math.sqrt(team.chestPos.distSqr(team.generatorPos))),
                    Math.round(Math.sqrt(team.generatorPos.distSqr(team.bedPos))));

            ShopTrader.spawn(level, team);
            arena.teams.add(team);
            report.append(team.name).append('@').append(bed.getX()).append(',').append(bed.getZ()).append(' ');
            made++;
        }

        // Gold markers become diamond generators; without any, four are placed around the centre.
        arena.measureScale();
        if (!gold.isEmpty()) {
            for (BlockPos g : gold) {
                arena.diamondGenerators.add(g.above());
            }
        } else {
            // The spread grows with the arena scale.
            int spread = Math.max(3, (int) Math.round(4.0 * Arena.scale));
            // Four diagonal points, each spread blocks off the centre on both X and Z.
            int[][] corners = {{spread, spread}, {-spread, spread}, {spread, -spread}, {-spread, -spread}};
            for (int[] corner : corners) {
                arena.diamondGenerators.add(standable(level, arena.centre.offset(corner[0], 0, corner[1])));
            }
        }
        report.append("| gold x").append(arena.diamondGenerators.size())
              .append(gold.isEmpty() ? " at centre" : " from markers");

        for (BlockPos p : iron) {
            if (!claimedIron.contains(p)) arena.sideGenerators.add(p.above());
        }
        // Without unclaimed iron, the loot chests away from the bases become side generators.
        if (arena.sideGenerators.isEmpty()) {
            for (BlockPos chest : findLootChests(level, arena, schem, origin)) {
                arena.sideGenerators.add(chest);
            }
        }
        report.append(", iron x").append(arena.sideGenerators.size()).append(" on side islands");
        return report.toString();
    }

    /**
     * Chests in the build that are not within 24 blocks of any bed, one per 8-block cluster,
     * each lifted to a standable spot above it.
     */
    private static List<BlockPos> findLootChests(ServerLevel level, Arena arena, Schematic schem, BlockPos origin) {
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos local : schem.findAll("minecraft:chest")) {
            BlockPos world = origin.offset(local);
            boolean nearBase = false;
            for (Team team : arena.teams) {
                // Strictly closer than 24 blocks, in three dimensions.
                if (team.bedPos != null && world.closerThan(team.bedPos, 24.0)) {
                    nearBase = true;
                    break;
                }
            }
            // The check compares against the lifted positions already kept, so a chest within 8
            // blocks of one of them is dropped.
            if (!nearBase && out.stream().noneMatch(p -> p.closerThan(world, 8.0))) {
                out.add(standable(level, world.above()));
            }
        }
        return out;
    }

    /** The facing recorded in a block state string; null if it is not there. */
    private static Direction facingFromState(String blockName) {
        // Takes the value up to the next comma or closing bracket, so "[facing=east,part=foot]"
        // gives "east". Vertical or unknown values give null.
        int at = blockName.indexOf("facing=");
        if (at < 0) return null;
        String rest = blockName.substring(at + "facing=".length());
        int end = rest.indexOf(',');
        if (end < 0) end = rest.indexOf(']');
        if (end >= 0) rest = rest.substring(0, end);
        return switch (rest) {
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "east"  -> Direction.EAST;
            case "west"  -> Direction.WEST;
            default      -> null;
        };
    }

    /** "minecraft:lime_bed[facing=north]" -> LIME, or null if it is not a bed. */
    private static DyeColor colourOf(String blockName) {
        // Without a namespace, indexOf returns -1 and the whole string is kept.
        String id = blockName.substring(blockName.indexOf(':') + 1);
        int bracket = id.indexOf('[');
        if (bracket >= 0) id = id.substring(0, bracket);
        if (!id.endsWith("_bed")) return null;
        String colour = id.substring(0, id.length() - "_bed".length());
        for (DyeColor dye : DyeColor.values()) {
            if (dye.getName().equals(colour)) return dye;
        }
        return null;
    }

    private static String nameFor(DyeColor dye) {
        // "light_blue" becomes "Light blue".
        String n = dye.getName().replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /**
     * Scans from 3 above down to 6 below and returns the highest spot with a non-air block under
     * it and two air blocks for a player. If none qualifies, the position comes back unchanged.
     */
    private static BlockPos standable(ServerLevel level, BlockPos near) {
        for (int dy = 3; dy >= -6; dy--) {
            BlockPos p = near.above(dy);
            if (!level.getBlockState(p.below()).isAir()
                    && level.getBlockState(p).isAir()
                    && level.getBlockState(p.above()).isAir()) return p;
        }
        return near;
    }

    private static Direction facingToward(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        // Ties go to east or west, and equal positions give EAST.
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
