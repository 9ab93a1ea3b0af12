package com.callanix.game;

import com.callanix.CallaNix;
import com.callanix.bot.Bot;
import com.callanix.bot.BotManager;
import com.callanix.bot.FakePlayerFactory;
import com.callanix.diag.MatchLog;
import com.callanix.map.MapValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Process-wide handle on the current match. Owns the {@link BedWarsGame} and
 * pushes it forward from the server tick.
 */
public final class GameManager {

    /**
     * Created eagerly, so get() never returns null and there is one match state per server
     * process.
     */
    private static final GameManager INSTANCE = new GameManager();

    public static GameManager get() {
        return INSTANCE;
    }

    /**
     * Keyed by team name. stop() never clears it, so presets carry over into every later match
     * until they are overwritten.
     */
    private final Map<String, TeamDoctrine> doctrines = new HashMap<>();
    /** Doctrine for the team the human player joins. Balanced is the default. */
    private TeamDoctrine playerTeamDoctrine = TeamDoctrine.BALANCED;

    /** Round presets for the next match: team name -> doctrine. Applies to bot teams. */
    public void setDoctrine(String teamName, TeamDoctrine doctrine) {
        doctrines.put(teamName, doctrine);
    }

    public void setPlayerTeamDoctrine(TeamDoctrine d) { this.playerTeamDoctrine = d; }

    public TeamDoctrine playerTeamDoctrine() { return playerTeamDoctrine; }

    /**
     * The human's team always gets PLAYER_TEAM. Bot teams with no preset fall back to BALANCED.
     */
    public TeamDoctrine doctrineFor(Team team, boolean isPlayerTeam) {
        if (isPlayerTeam) return TeamDoctrine.PLAYER_TEAM;
        return doctrines.getOrDefault(team.name, TeamDoctrine.BALANCED);
    }

    /** Result of the most recent generate + validate, for /bw geometry. */
    private List<String> lastMapCheck = List.of();
    private BlockPos lastArenaCentre;

    public List<String> lastMapCheck() { return lastMapCheck; }

    private final Map<String, String> teamNameByPlayer = new HashMap<>();

    private BedWarsGame game;
    private MinecraftServer server;
    private Sidebar sidebar;
    private int sidebarTick;

    private GameManager() { }

    /** Forward a placed block to the running match, if any. */
    public void notePlaced(BlockPos pos, String teamName) {
        if (game != null) {
            game.notePlaced(pos, teamName);
        }
    }

    public BedWarsGame game() {
        return game;
    }

    public boolean isRunning() {
        return game != null && !game.isFinished();
    }

    public String teamNameOf(String playerName) {
        return teamNameByPlayer.get(playerName);
    }

    public boolean sameTeam(String aName, String bName) {
        String a = teamNameByPlayer.get(aName);
        String b = teamNameByPlayer.get(bName);
        // Names with no team are never on the same team, even as each other.
        return a != null && a.equals(b);
    }

    /** Start a match with a human player taking the first team. The first
     *  team is one bot short so the human drops straight in. */
    public BedWarsGame startWithPlayer(MinecraftServer server,
                                       ServerLevel level,
                                       BlockPos centre, int teamCount, int botsPerTeam,
                                       ServerPlayer player) {
        // One bot seat is left for the human, so 4 bots per team gives team 0 three bots plus the
        // player. With botsPerTeam 1 the player is alone on team 0.
        BedWarsGame g = start(server, level, centre, teamCount, botsPerTeam, botsPerTeam - 1);
        // start() returns null when the map check fails; nothing is registered then.
        if (g == null) return null;
        Team first = g.arena.teams.get(0);
        // Register the player into team 0 by name.
        String pName = player.getName().getString();
        // This must happen after start(), which clears teamNameByPlayer, or the human's entry
        // would be wiped.
        teamNameByPlayer.put(pName, first.name);
        first.addMember(pName);
        g.registerHumanPlayer(pName);
        // Place the player at their base
        placePlayerAtBase(player, first, level);
        g.broadcast("\u00a77You are on " + first.chatColour() + first.name + "\u00a77. Break every other bed to win.");
        g.broadcast("\u00a77A shopkeeper stands on your island (emerald block). Right-click to open the shop, then click any item to buy it instantly.");
        g.broadcast("\u00a77Currencies: \u00a76Bronze \u00a77(bricks, from your base), \u00a7fIron\u00a77, and \u00a7eGold \u00a77- gold only spawns at the middle.");
        return g;
    }

    /** Start a new match. Any running match is torn down first. */
    public BedWarsGame start(MinecraftServer server, ServerLevel level, BlockPos centre,
                             int teamCount, int botsPerTeam) {
        return start(server, level, centre, teamCount, botsPerTeam, botsPerTeam);
    }

    /** Variant allowing a different bot count for the player's team (which
     *  already has a human seat filling one of the slots). */
    public BedWarsGame start(MinecraftServer server, ServerLevel level, BlockPos centre,
                             int teamCount, int botsPerTeam, int firstTeamBots) {
        // stop() must run before lastArenaCentre is replaced, because it unforces chunks around
        // the old centre.
        stop(server);
        this.server = server;
        // Remove any leftover bot players, then clear the entities in the
        // arena volume.
        sweepArena(server, level, centre);
        // Clear last match's arena so they don't stack
        if (lastArenaCentre != null && !lastArenaCentre.equals(centre)) {
            // Only a different centre is demolished; the same centre is rebuilt over in place by
            // generate().
            Arena.demolish(level, lastArenaCentre);
        }
        // stop() reads this value to unforce these chunks. stop() never clears it, so the next
        // start still demolishes this arena.
        lastArenaCentre = centre;

        // Open the match log so this game's play can be studied afterwards.
        try {
            // A failed log does not abort the match; later writes are guarded by
            // MatchLog.isRecording().
            java.nio.file.Path logFile = MatchLog.start();
            CallaNix.LOGGER.info("Match log: {}", logFile.toAbsolutePath());
        } catch (java.io.IOException e) {
            CallaNix.LOGGER.warn("Could not open match log", e);
        }

        // Set noon and stop the day and weather cycles.
        com.callanix.compat.Compat.setDayTime(level, 6000L);
        com.callanix.compat.Compat.setDaylightCycle(level, server, false);
        com.callanix.compat.Compat.setWeatherCycle(level, server, false);
        com.callanix.compat.Compat.clearWeather(level, 6000);

        Arena arena = new Arena(centre);
        // Force-load the arena's chunks
        Arena.setChunksForced(level, centre, true);
        // The chunks stay forced until stop() releases them.
        arena.generate(level, teamCount);

        // The map as built must read the same as the map as planned.
        MapValidator check = new MapValidator(level, arena).run(teamCount);
        lastMapCheck = check.report();
        for (String line : lastMapCheck) {
            CallaNix.LOGGER.info("[MAPCHECK] {}", line);
            if (MatchLog.isRecording()) MatchLog.get().event("MAPCHECK", line);
        }
        // On failure the forced chunks are released by stop(), and game stays null.
        if (!check.playable()) {
            CallaNix.LOGGER.error("[MAPCHECK] map is not playable - match not started");
            server.getPlayerList().broadcastSystemMessage(net.minecraft.network.chat.Component.literal(
                    "\u00a7cMap check failed - see /bw geometry. Match not started."), false);
            stop(server);
            return null;
        }

        game = new BedWarsGame(server, level, arena);

        // The map is rebuilt below from the bots; the human, if any, is added by startWithPlayer
        // after this returns.
        teamNameByPlayer.clear();
        BotManager mgr = BotManager.get();
        // The pools are sized for full teams and read in spawn order by seq. A shorter first team
        // leaves the tail unused, and firstTeamBots above botsPerTeam would run past the end.
        List<Double> lobbySkills = mgr.rollLobbySkills(teamCount * botsPerTeam);
        List<com.callanix.bot.brain.Personality> lobbyPersonalities =
                mgr.rollLobbyPersonalities(teamCount * botsPerTeam);

        int seq = 0;
        for (Team t : arena.teams) {
            int count = (t == arena.teams.get(0)) ? firstTeamBots : botsPerTeam;
            List<Bot> teamBots = new ArrayList<>();
            // Decide which members of this team will be elite: zero to two per team
            java.util.Random eliteRng = new java.util.Random();
            java.util.Set<Integer> eliteIndices = new java.util.HashSet<>();
            // 0 to 2 elites. The loop stops at min(eliteCount, count), so a team of one gets at
            // most one, and a team of zero never calls nextInt(0).
            int eliteCount = eliteRng.nextInt(3);
            while (eliteIndices.size() < Math.min(eliteCount, count)) {
                eliteIndices.add(eliteRng.nextInt(count));
            }
            for (int i = 0; i < count; i++) {
                String name = t.name + "_" + (i + 1);
                BlockPos spawn = t.spawnPos;
                com.callanix.bot.brain.Personality personality = lobbyPersonalities.get(seq);
                // Every bot gets 20% over the lobby roll; elite members another 30%
                double skill = Math.min(0.99,
                        lobbySkills.get(seq) * 1.2 * (eliteIndices.contains(i) ? 1.3 : 1.0));
                seq++;
                // Bots on the human's team keep the same skill scale as everyone else.
                boolean isPlayerTeam = (firstTeamBots < botsPerTeam && t == arena.teams.get(0));
                if (isPlayerTeam) skill = Math.min(0.99, skill * 1.0);
                Bot bot = mgr.spawn(server, level, name,
                        spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5,
                        skill, personality);
                // Rolled personality -> campaign, so the lobby is a cast.
                com.callanix.bot.brain.Campaign.Type arc = mgr.rollCampaign(personality);
                // The team's round preset shapes the cast: who hoards, who hunts,
                // who retreats. This is how a strategy becomes a division of labour.
                TeamDoctrine doctrine = doctrineFor(t,
                        isPlayerTeam);
                // The doctrine sees each bot's index and the team size, so the same arc can be
                // reshaped differently per seat.
                arc = doctrine.shape(arc, i, count);
                bot.assignCampaign(arc);
                game.assign(bot, t);
                // Bots are registered by name so sameTeam() and teamNameOf() cover them.
                teamNameByPlayer.put(name, t.name);
                game.equip(bot, t);
                teamBots.add(bot);
            }
            // Make sure at least one member of this team has MID_LOCK
            boolean hasMidLock = false;
            for (Bot b : teamBots) {
                if (b.campaign() != null && b.campaign().type() == com.callanix.bot.brain.Campaign.Type.MID_LOCK) {
                    hasMidLock = true;
                    break;
                }
            }
            // This can override the doctrine's choice for the last bot. Teams with no bots are
            // skipped.
            if (!hasMidLock && !teamBots.isEmpty()) {
                // Give the mid to the last bot spawned for the team
                teamBots.get(teamBots.size() - 1).assignCampaign(com.callanix.bot.brain.Campaign.Type.MID_LOCK);
            }
        }
        game.wipeAllBots();

        sidebar = new Sidebar(server);
        sidebar.install();
        sidebar.applyTeamColours(game);

        game.broadcast("\u00a76\u00a7lBED WARS \u00a77- " + teamCount + " teams, "
                + botsPerTeam + " bots each.");
        for (Team t : arena.teams) {
            game.broadcast("  " + t.chatColour() + t.name + "\u00a77: " + String.join(", ", t.members()));
        }
        if (MatchLog.isRecording()) {
            for (Bot b : BotManager.get().all()) {
                MatchLog.get().event("BOTS", String.format(
                        "%s skill=%.2f personality=%s",
                        b.entity.getName().getString(), b.skill.skill, b.personality));
            }
        }
        return game;
    }

    /** Place a human player at their team base with an emptied inventory.
     *  Used when the player joins and when they respawn. */
    public void placePlayerAtBase(ServerPlayer player,
                                  Team team, ServerLevel level) {
        // Clear any blocks sitting at spawn so they can't trap the player or
        // block their spawn point. Only erase PLAYER-placed blocks, never the
        // arena's own geometry.
        if (game != null) {
            // Checks the spawn block and the two above it, enough to cover a standing player.
            for (int dy = 0; dy <= 2; dy++) {
                BlockPos c = team.spawnPos.above(dy);
                if (!level.getBlockState(c).isAir() && game.arena.isPlayerBuilt(level, c)) {
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.setBlock(c, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        // Use a safe spot near spawnPos rather than trusting spawnPos itself.
        BlockPos safe = Arena.safeSpawn(level, team.spawnPos);
        // The position is centred on the block (+0.5) so the player does not clip into an edge.
        com.callanix.compat.Compat.teleport(player, level,
                safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, 0f, 0f);
        player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // Mark this as the player's set spawn so a death respawns them at base
        com.callanix.compat.Compat.setRespawn(player, level, safe);
        com.callanix.combat.CombatSettings.apply(player);
        player.setHealth(20);
        player.getFoodData().setFoodLevel(20);
        equipPlayer(player, team);
    }

    /** Clear the player's inventory. */
    public void equipPlayer(ServerPlayer player, Team team) {
        // Armour and offhand are cleared too, so respawns start from nothing.
        player.getInventory().clearContent();
        // No starting kit: every player starts empty-handed and must earn gear in-game.
    }

    /**
     * Handle a human player's respawn. If the player's team still has a bed,
     * place them back at the team base. If not, drop them into spectator
     * mode and announce the final kill.
     */
    public void handlePlayerRespawn(ServerPlayer player) {
        if (game == null) return;
        String pName = player.getName().getString();
        String tName = teamNameByPlayer.get(pName);
        // Players with no team, such as onlookers, are left alone.
        if (tName == null) return;
        for (Team t : game.arena.teams) {
            if (!t.name.equals(tName)) continue;
            // No bed means a final kill; the player is unregistered so serverPlayers() and team
            // counts drop them.
            if (!t.bedAlive) {
                player.setGameMode(net.minecraft.world.level.GameType.SPECTATOR);
                game.broadcast(t.chatColour() + pName + "\u00a77 was eliminated - final kill.");
                // Drop them from the team's living roster so eliminations count them
                teamNameByPlayer.remove(pName);
                // members() is the team's live list, so this shrinks the roster the sidebar
                // counts.
                t.members().remove(pName);
                return;
            }
            placePlayerAtBase(player, t, com.callanix.compat.Compat.serverLevel(player));
            return;
        }
    }

    /** List the online players that are registered to a team. */
    public List<ServerPlayer> serverPlayers() {
        List<ServerPlayer> out = new ArrayList<>();
        // server is null until the first start or buildForEditing.
        if (server == null) return out;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (teamNameByPlayer.containsKey(p.getName().getString())) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Build an empty arena for the map editor, without starting a match.
     * Bots are not spawned; the match log is not opened; day cycle is forced.
     */
    public Arena buildForEditing(MinecraftServer server, ServerLevel level,
                                 BlockPos centre, int teamCount) {
        // This leaves game null, so isRunning() is false. No sweep and no map check run, so
        // lastMapCheck keeps the previous result.
        stop(server);
        this.server = server;
        if (lastArenaCentre != null && !lastArenaCentre.equals(centre)) {
            Arena.demolish(level, lastArenaCentre);
        }
        lastArenaCentre = centre;
        com.callanix.compat.Compat.setDayTime(level, 6000L);
        com.callanix.compat.Compat.setDaylightCycle(level, server, false);
        com.callanix.compat.Compat.setWeatherCycle(level, server, false);
        com.callanix.compat.Compat.clearWeather(level, 6000);
        Arena arena = new Arena(centre);
        Arena.setChunksForced(level, centre, true);
        arena.generate(level, teamCount);
        return arena;
    }

    /**
     * Clean slate before a match.
     *
     * First remove any "ghost" bot players still on the server, then discard
     * every non-player entity inside the arena volume.
     */
    private void sweepArena(MinecraftServer server, ServerLevel level, BlockPos centre) {
        // Iterates a copy, because remove() changes the live player list.
        for (ServerPlayer p
                : new ArrayList<>(server.getPlayerList().getPlayers())) {
            if (FakePlayerFactory.isBotProfile(p)) {
                try {
                    server.getPlayerList().remove(p);
                } catch (Exception e) {
                    CallaNix.LOGGER.warn("Could not remove ghost {}",
                            p.getName().getString(), e);
                }
                // Discarded even when remove() throws, so no ghost entity stays in the world.
                p.discard();
            }
        }
        // The box spans the full build height of the level, not just the arena floor.
        int r = Arena.clearExtent();
        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                centre.getX() - r, com.callanix.compat.Compat.minY(level), centre.getZ() - r,
                centre.getX() + r, com.callanix.compat.Compat.maxBuildHeight(level), centre.getZ() + r);
        for (net.minecraft.world.entity.Entity e : level.getEntities(
                (net.minecraft.world.entity.Entity) null, area,
                entity -> !(entity instanceof ServerPlayer))) {
            e.discard();
        }
    }

    /** Tear down the current match: despawn bots, remove the sidebar. */
    public void stop(MinecraftServer server) {
        // Release the old arena's chunks so they can unload
        if (lastArenaCentre != null && server != null) {
            // stop() is not told the level, so every level is unforced around the old centre.
            for (ServerLevel lvl : server.getAllLevels()) {
                Arena.setChunksForced(lvl, lastArenaCentre, false);
            }
        }
        if (sidebar != null) {
            sidebar.remove();
            sidebar = null;
        }
        // The summary must be written before MatchLog.stop() closes the log.
        if (MatchLog.isRecording()) MatchLog.get().summarise();
        BotManager.get().removeAll(server);
        teamNameByPlayer.clear();
        game = null;
        MatchLog.stop();
    }

    /** Advance the running match and refresh the sidebar. */
    public void tick(MinecraftServer server) {
        if (game == null) return;
        game.tick();
        // Redraws every 20 ticks, about once a second at the normal tick rate. The counter is
        // never reset.
        if (sidebar != null && ++sidebarTick % 20 == 0) {
            sidebar.update(game);
        }
        if (game.isFinished()) {
            // Dropping game ends ticking, but bots, sidebar and team names stay until stop().
            game = null;
        }
    }
}
