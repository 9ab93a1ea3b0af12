package com.callanix.lobby;

import com.callanix.bot.FakePlayerFactory;
import com.callanix.compat.Compat;
import com.callanix.game.GameManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.phys.AABB;

/** The pre-game lobby hub, built once in a void world and used as the players' home between matches. */
public final class Lobby {
    /**
     * Centre of the hub floor. onServerStarted treats air here as "hub not built yet", and every
     * other hub position is an offset from it.
     */
    public static final BlockPos FLOOR = new BlockPos(0, 100, 0);
    /** Tagged on the lobby villager so a missing one can be detected and respawned. */
    public static final String NPC_TAG = "callanix_lobby";
    /**
     * Floor radius in blocks. The villager search box in tick is this plus four.
     */
    private static final int RADIUS = 9;
    /** Ticks without a running match after which players away from the lobby are sent home. */
    private static final int RETURN_DELAY = 200;

    /**
     * Both counters count server ticks but step by 20 per call, since tick only does work on every
     * 20th tick.
     */
    private static int idleTicks;
    private static int nearbyTicks;

    private Lobby() {}

    /** A flat world with no layers and the void biome hosts the lobby. */
    public static boolean isLobbyWorld(ServerLevel level) {
        return level.getChunkSource().getGenerator() instanceof FlatLevelSource flat
                && flat.settings().getLayersInfo().isEmpty()
                && flat.settings().getBiome().is(Biomes.THE_VOID);
    }

    /** Where players spawn: one block above the floor centre. */
    public static BlockPos spawn() {
        return FLOOR.above();
    }

    public static void onServerStarted(MinecraftServer server) {
        ServerLevel level = server.overworld();
        if (!isLobbyWorld(level)) return;
        // Radius 0 puts every spawn exactly on the lobby spawn rather than scattered around it.
        Compat.setSpawnRadius(level, server, 0);
        Compat.setWorldSpawn(level, spawn());
        // Build only once: a solid floor block means the hub already exists.
        if (level.getBlockState(FLOOR).isAir()) {
            build(level);
            spawnNpc(level);
            // Fixed at noon with the daylight and weather cycles off, so the hub always looks the
            // same.
            Compat.setDayTime(level, 6000L);
            Compat.setDaylightCycle(level, server, false);
            Compat.setWeatherCycle(level, server, false);
        }
    }

    /** Sends a joining player home when no match is running. */
    public static void onJoin(ServerPlayer player) {
        // The overworld is checked, not the player's own level, since the lobby is only ever
        // there.
        ServerLevel level = player.level().getServer().overworld();
        if (!isLobbyWorld(level) || GameManager.get().isRunning()) return;
        if (FakePlayerFactory.isBotProfile(player)) return;
        if (player.isCreative()) return;
        sendHome(player);
    }

    /** Strip and park a player at the lobby spawn in adventure mode. */
    public static void sendHome(ServerPlayer player) {
        ServerLevel level = player.level().getServer().overworld();
        player.getInventory().clearContent();
        // The ender chest is cleared too, so nothing carries over from a match.
        player.getEnderChestInventory().clearContent();
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.setExperienceLevels(0);
        player.setExperiencePoints(0);
        // Cleared so a player sent home mid-fall takes no landing damage.
        player.fallDistance = 0;
        player.setDeltaMovement(0, 0, 0);
        player.setGameMode(GameType.ADVENTURE);
        BlockPos at = spawn();
        // The half-block offsets centre the player on the spawn block.
        Compat.teleport(player, level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        // Deaths while in the lobby respawn here as well.
        Compat.setRespawn(player, level, at);
        // Pushes the emptied inventory to the client straight away.
        player.containerMenu.broadcastChanges();
    }

    /** Players who fall below the lobby are brought back, and once a match has been over for a while anyone away from the lobby is sent home. */
    public static void tick(MinecraftServer server) {
        // Runs once every 20 ticks. The counters below step by 20 to stay in tick units.
        if (server.getTickCount() % 20 != 0) return;
        ServerLevel level = server.overworld();
        if (!isLobbyWorld(level)) return;
        boolean running = GameManager.get().isRunning();
        // Reset while a match runs, so the delay counts from the moment it ends.
        idleTicks = running ? 0 : idleTicks + 20;
        boolean anyoneHere = false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (FakePlayerFactory.isBotProfile(p) || p.level() != level) continue;
            double dx = p.getX() - FLOOR.getX();
            double dz = p.getZ() - FLOOR.getZ();
            // Within 64 blocks horizontally. The squares are compared to avoid a square root.
            boolean nearLobby = dx * dx + dz * dz < 64.0 * 64.0;
            // Set before the creative skip, so creative players also count as present for the
            // villager check.
            if (nearLobby && p.getY() > FLOOR.getY() - 10) anyoneHere = true;
            if (p.isCreative()) continue;
            // More than 20 blocks below the floor (below y 80) while over the hub.
            if (nearLobby && p.getY() < FLOOR.getY() - 20) {
                sendHome(p); // fell through the build somehow
            } else if (!running && !nearLobby && idleTicks == RETURN_DELAY) {
                p.sendSystemMessage(Component.literal(
                        "§7Back to the lobby. Talk to the §6Bed Wars§7 villager to play again."));
                sendHome(p);
            }
        }
        // Respawn the villager if it is missing once someone has been at the lobby for five seconds.
        nearbyTicks = anyoneHere ? nearbyTicks + 20 : 0;
        // Equality means one check per continuous stay, and leaving resets the count.
        if (nearbyTicks == 20 * 5
                && level.getEntitiesOfClass(Villager.class,
                                new AABB(FLOOR).inflate(RADIUS + 4),
                                v -> Compat.hasTag(v, NPC_TAG))
                        .isEmpty()) {
            spawnNpc(level);
        }
    }

    /** The stationary, invulnerable villager NPC of the lobby. */
    private static void spawnNpc(ServerLevel level) {
        Villager npc = new Villager(EntityTypes.VILLAGER, level);
        // Two above the floor puts the villager on top of the dais, which is built at floor+1 over
        // z 5 to 7.
        BlockPos at = FLOOR.offset(0, 2, 6);
        // Yaw 180 faces north, towards the hub centre.
        Compat.moveTo(npc, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 180f, 0f);
        npc.setYHeadRot(180f);
        npc.setYBodyRot(180f);
        // No AI plus required persistence keeps it standing in place and stops it despawning.
        npc.setNoAi(true);
        Compat.setInvulnerable(npc, true);
        npc.setSilent(true);
        npc.setPersistenceRequired();
        Compat.makeCartographer(npc);
        npc.setCustomName(Component.literal("§6§lBED WARS"));
        npc.setCustomNameVisible(true);
        npc.addTag(NPC_TAG);
        level.addFreshEntity(npc);
    }

    /** Stamp the whole hub: a round floor with an inlay ring and a tapered stone underside, a wall on the rim, team-colour wool at the compass points, fence posts with lanterns at the corners, a blackstone dais with two beds and lanterns, and potted tulips on the rim wall. */
    private static void build(ServerLevel level) {
        BlockState floor = Blocks.POLISHED_ANDESITE.defaultBlockState();
        BlockState inlay = Blocks.SMOOTH_STONE.defaultBlockState();
        BlockState rim = Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();
        BlockState wall = Blocks.STONE_BRICK_WALL.defaultBlockState();
        BlockState under = Blocks.STONE.defaultBlockState();
        // Round floor with a stone underside that thins towards the edge.
        for (int x = -RADIUS - 1; x <= RADIUS + 1; x++) {
            for (int z = -RADIUS - 1; z <= RADIUS + 1; z++) {
                double d = Math.sqrt(x * x + z * z);
                if (d > RADIUS + 0.5) continue;
                BlockPos p = FLOOR.offset(x, 0, z);
                // The outer band, 8.5 < d ≤ 9.5, gets the log rim and the wall on top.
                boolean edge = d > RADIUS - 0.5;
                // Inlay where 4 < d < 5.
                boolean ring = Math.abs(d - 4.5) < 0.5;
                set(level, p, edge ? rim : ring ? inlay : floor);
                // Deepest at the centre and thinnest at the edge: d = 0 gives round(7.6) + 1 = 9
                // layers, d = 9.5 gives 1. The bottom layer is cobblestone.
                int depth = (int) Math.round((RADIUS + 0.5 - d) * 0.8) + 1;
                for (int dy = 1; dy <= depth; dy++) {
                    set(level, p.below(dy), dy == depth ? Blocks.COBBLESTONE.defaultBlockState() : under);
                }
                if (edge) set(level, p.above(), wall);
            }
        }
        // Team-colour wool set into the floor at the compass points.
        Block[] wool = {
            Blocks.WOOL.red(), Blocks.WOOL.blue(), Blocks.WOOL.lime(), Blocks.WOOL.yellow()
        };
        // North is negative z. At distance 8 the wool sits just inside the rim band.
        int[][] dirs = {{0, -8}, {8, 0}, {-8, 0}, {0, 8}}; // north, east, west, south
        for (int i = 0; i < 4; i++) {
            BlockPos at = FLOOR.offset(dirs[i][0], 0, dirs[i][1]);
            set(level, at, wool[i].defaultBlockState());
        }
        // Corner posts with dark-oak fences and lanterns.
        for (int[] c : new int[][] {{6, 6}, {-6, 6}, {6, -6}, {-6, -6}}) {
            // At (±6, ±6), d ≈ 8.49, just inside the rim band. Each post is two fences with a
            // lantern on top.
            BlockPos base = FLOOR.offset(c[0], 1, c[1]);
            set(level, base, Blocks.DARK_OAK_FENCE.defaultBlockState());
            set(level, base.above(), Blocks.DARK_OAK_FENCE.defaultBlockState());
            set(level, base.above(2), Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, false));
        }
        // Blackstone dais the villager stands on.
        for (int x = -1; x <= 1; x++) {
            for (int z = 5; z <= 7; z++) {
                set(level, FLOOR.offset(x, 1, z), Blocks.POLISHED_BLACKSTONE.defaultBlockState());
            }
        }
        // Red and blue beds on either side of the dais, both facing south.
        placeBed(level, FLOOR.offset(-3, 1, 6), Blocks.BED.red());
        placeBed(level, FLOOR.offset(3, 1, 6), Blocks.BED.blue());
        // Lanterns on the dais and potted tulips on the rim wall.
        set(level, FLOOR.offset(-1, 2, 7), Blocks.LANTERN.defaultBlockState());
        set(level, FLOOR.offset(1, 2, 7), Blocks.LANTERN.defaultBlockState());
        // Distance 9 is in the rim band, so the pots sit on top of the wall at floor+2.
        for (int[] c : new int[][] {{0, -9}, {9, 0}, {-9, 0}}) {
            set(level, FLOOR.offset(c[0], 2, c[1]), Blocks.POTTED_RED_TULIP.defaultBlockState());
        }
    }

    /**
     * Writes both halves, with the head one block in the facing direction, so these beds cover z 6
     * and 7.
     */
    private static void placeBed(ServerLevel level, BlockPos foot, Block bed) {
        Direction facing = Direction.SOUTH;
        BlockState state = bed.defaultBlockState().setValue(BedBlock.FACING, facing);
        set(level, foot, state.setValue(BedBlock.PART, BedPart.FOOT));
        set(level, foot.relative(facing), state.setValue(BedBlock.PART, BedPart.HEAD));
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Only notifies clients, with no neighbour updates, so placed blocks keep exactly the
        // states given here.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }
}
