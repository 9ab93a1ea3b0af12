package com.callanix.command;

import com.callanix.bot.Bot;
import com.callanix.bot.BotManager;
import com.callanix.bot.brain.Personality;
import com.callanix.compat.Compat;
import com.callanix.diag.TickProfile;
import com.callanix.game.Arena;
import com.callanix.game.GameManager;
import com.callanix.game.TickSpeed;
import com.callanix.map.Schematic;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /bw} - spawn, move, list, and remove AI bots to live-test them.
 *
 * <pre>
 * /bw spawn &lt;name&gt; [skill 0..1] [personality]   one bot near you
 * /bw lobby &lt;count&gt;                             a mixed-skill lobby around you
 * /bw goto &lt;pos&gt;                                send the roster to a coordinate
 * /bw come                                         send the roster to you
 * /bw game start [teams] [perTeam]                 start a match (joined by a player, watched from the console)
 * /bw game stop                                    end the match and clean up
 * /bw game status                                  per-team state and members
 * /bw tparena                                      teleport to the arena centre
 * /bw give &lt;count&gt;                              blocks to the whole roster
 * /bw push &lt;strength&gt;                           knock the roster back with a light hit (damage test)
 * /bw list                                         active bots
 * /bw clear                                        remove everything
 * </pre>
 */
public final class BotCommands {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The whole /bw tree is gated by one operator check, so every subcommand below needs it.
        dispatcher.register(Commands.literal("bw")
                .requires(Compat.requireOp())

                // /bw map                          - which map is selected
                // /bw map edit [teams]             - build the arena to edit it by hand
                // /bw map save <name> [<centre> <radius>] - capture a build to maps/
                // /bw map list                     - what is available to play
                // /bw map <file> | off             - pick a map, or go back to generated islands
                .then(Commands.literal("map")
                        .executes(ctx -> {
                            // The field is read once into a local, so the message shows the value
                            // at the moment the command ran.
                            String current = Arena.mapFile;
                            ctx.getSource().sendSuccess(() -> Component.literal(current == null
                                    ? "map: generated islands"
                                    : "map: " + current + String.format(" (%.2fx scale)", Arena.scale)), false);
                            return 1;
                        })
                        // /bw map edit: build the arena and put the player on it in creative
                        // as a builder/editor - no bots, no match.
                        .then(Commands.literal("edit")
                                .executes(ctx -> mapEdit(ctx.getSource(), 4))
                                .then(Commands.argument("teams", IntegerArgumentType.integer(2, 8))
                                        .executes(ctx -> mapEdit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "teams")))))
                        .then(Commands.literal("save")
                                // /bw map save <name> <centre> <radius> - capture a region around a point
                                // you choose; with only a name, the area around the arena anchor is saved.
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .then(Commands.argument("centre", BlockPosArgument.blockPos())
                                                .then(Commands.argument("radius", IntegerArgumentType.integer(16, 512))
                                                        .executes(ctx -> saveArea(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "name"),
                                                                BlockPosArgument.getLoadedBlockPos(ctx, "centre"),
                                                                IntegerArgumentType.getInteger(ctx, "radius")))))
                                        .executes(ctx -> {
                                            String name = StringArgumentType.getString(ctx, "name");
                                            // A name that already ends in .schem is kept as is, so
                                            // "foo" and "foo.schem" both save to maps/foo.schem.
                                            String file = name.endsWith(".schem") ? name : name + ".schem";
                                            BlockPos centre = Arena.anchor(ctx.getSource().getLevel());
                                            int extent = Arena.clearExtent();
                                            // With only a name, the span is fixed at 48 below to
                                            // 160 above the anchor, 209 blocks tall. It is as wide
                                            // as Arena.clearExtent on each side.
                                            BlockPos from = centre.offset(-extent, -48, -extent);
                                            BlockPos to = centre.offset(extent, 160, extent);
                                            try {
                                                String report = Schematic.save(ctx.getSource().getLevel(), from, to,
                                                        new java.io.File("maps", file));
                                                ctx.getSource().sendSuccess(() -> Component.literal(
                                                        "saved maps/" + file + " (" + report + ") - use it with /bw map " + name), true);
                                                return 1;
                                            } catch (Exception e) {
                                                ctx.getSource().sendFailure(Component.literal("could not save: " + e.getMessage()));
                                                return 0;
                                            }
                                        })))
                        .then(Commands.literal("list")
                                .executes(ctx -> {
                                    StringBuilder sb = new StringBuilder("maps: ginko (bundled)");
                                    java.io.File dir = new java.io.File("maps");
                                    java.io.File[] found = dir.listFiles((d, n) -> n.endsWith(".schem"));
                                    // listFiles returns null when maps/ does not exist, and then
                                    // only the bundled entry is listed. The bundled name is
                                    // written in the string and is not looked up.
                                    if (found != null) for (java.io.File f : found) sb.append(", ").append(f.getName().replace(".schem", ""));
                                    ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                                    return 1;
                                }))
                        .then(Commands.argument("file", StringArgumentType.word())
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "file");
                                    if (name.equalsIgnoreCase("off")) {
                                        // Turning the map off also resets the scale to 1.0.
                                        // Picking a file leaves the scale as it is.
                                        Arena.mapFile = null;
                                        Arena.scale = 1.0;
                                        ctx.getSource().sendSuccess(() -> Component.literal("map: back to generated islands"), true);
                                        return 1;
                                    }
                                    String file = name.endsWith(".schem") ? name : name + ".schem";
                                    // A player map lives in maps/ on disk; the shipped one is a bundled resource.
                                    java.io.File onDisk = new java.io.File("maps", file);
                                    // Either a file in maps/ or a classpath resource under maps/
                                    // is accepted. Both are checked so the bundled map can be
                                    // picked without a copy on disk.
                                    boolean bundled = Arena.class.getClassLoader().getResource("maps/" + file) != null;
                                    if (!onDisk.isFile() && !bundled) {
                                        ctx.getSource().sendFailure(Component.literal("no such map: maps/" + file));
                                        return 0;
                                    }
                                    Arena.mapFile = file;
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "map set to " + file + " - starts on the next /bw play"), true);
                                    return 1;
                                })))

                // /bw speed [multiplier] - how fast the match runs in real time.
                .then(Commands.literal("speed")
                        .executes(ctx -> {
                            int ms = TickSpeed.millisPerTick;
                            ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                                    "tick interval %dms (%.1fx real time)", ms, 50.0 / ms)), false);
                            return 1;
                        })
                        .then(Commands.argument("multiplier", IntegerArgumentType.integer(1, 50))
                                .executes(ctx -> {
                                    int mult = IntegerArgumentType.getInteger(ctx, "multiplier");
                                    // Integer division picks the interval, so only some
                                    // multipliers are exact. 3 gives 16ms, which is about 3.1x,
                                    // and 7 gives 7ms. Every multiplier from 26 to 50 lands on
                                    // 1ms. With the 1..50 argument range the result is already at
                                    // least 1; the max keeps that floor, because 1000f / ms and 50
                                    // / ms below must never divide by zero.
                                    int ms = Math.max(1, 50 / mult);
                                    TickSpeed.millisPerTick = ms;
                                    // Also set the server's own tick rate to match.
                                    ctx.getSource().getServer().tickRateManager().setTickRate(1000f / ms);
                                    ctx.getSource().sendSuccess(() -> Component.literal(String.format(
                                            "tick interval now %dms (~%dx real time)", ms, 50 / ms)), true);
                                    return 1;
                                })))

                // /bw spawn <name> [skill 0..1] [personality]
                .then(Commands.literal("spawn")
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> spawnOne(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "name"), 0.5, Personality.BALANCED))
                                .then(Commands.argument("skill", DoubleArgumentType.doubleArg(0, 1))
                                        .executes(ctx -> spawnOne(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "name"),
                                                DoubleArgumentType.getDouble(ctx, "skill"), Personality.BALANCED))
                                        .then(Commands.argument("personality", StringArgumentType.word())
                                                .executes(ctx -> spawnOne(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "name"),
                                                        DoubleArgumentType.getDouble(ctx, "skill"),
                                                        parsePersonality(StringArgumentType.getString(ctx, "personality"))))))))

                // /bw lobby <count>
                .then(Commands.literal("lobby")
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 15))
                                .executes(ctx -> spawnLobby(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "count")))))

                // /bw hub - stop any running match and send yourself home to the lobby.
                .then(Commands.literal("hub")
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayerOrException();
                            // The lobby check is made on the server's overworld, not on the level
                            // the player is standing in.
                            if (!com.callanix.lobby.Lobby.isLobbyWorld(p.level().getServer().overworld())) {
                                ctx.getSource().sendFailure(Component.literal(
                                        "This world has no lobby - create a world with the Bed Wars world type."));
                                return 0;
                            }
                            // A running match is stopped before the player is sent home.
                            if (GameManager.get().isRunning()) GameManager.get().stop(p.level().getServer());
                            com.callanix.lobby.Lobby.sendHome(p);
                            return 1;
                        }))

                // /bw goto <pos> - send the roster to a position; /bw come - send it to you
                .then(Commands.literal("goto")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(ctx -> sendAllTo(ctx.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(ctx, "pos")))))
                .then(Commands.literal("come")
                        .executes(ctx -> sendAllTo(ctx.getSource(),
                                BlockPos.containing(ctx.getSource().getPosition()))))

                // /bw play [teams] [perTeam] - build the arena and drop YOU into your own base as a player.
                .then(Commands.literal("play")
                        .executes(ctx -> play(ctx.getSource(), 4, 4))
                        .then(Commands.argument("teams", IntegerArgumentType.integer(2, 8))
                                .executes(ctx -> play(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "teams"), 4))
                                .then(Commands.argument("perTeam", IntegerArgumentType.integer(1, 4))
                                        .executes(ctx -> play(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "teams"),
                                                IntegerArgumentType.getInteger(ctx, "perTeam"))))))

                // /bw game start [teams] [perTeam] - a player joins the match; from the console it is only watched.
                // /bw game stop
                // /bw game status
                .then(Commands.literal("game")
                        .then(Commands.literal("start")
                                .executes(ctx -> startGame(ctx.getSource(), 4, 4))
                                .then(Commands.argument("teams", IntegerArgumentType.integer(2, 8))
                                        .executes(ctx -> startGame(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "teams"), 4))
                                        .then(Commands.argument("perTeam", IntegerArgumentType.integer(1, 4))
                                                .executes(ctx -> startGame(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "teams"),
                                                        IntegerArgumentType.getInteger(ctx, "perTeam"))))))
                        .then(Commands.literal("stop")
                                .executes(ctx -> stopGame(ctx.getSource())))
                        .then(Commands.literal("status")
                                .executes(ctx -> gameStatus(ctx.getSource()))))

                // /bw give <count>
                .then(Commands.literal("give")
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 512))
                                .executes(ctx -> giveBlocks(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "count")))))

                // /bw tparena - teleport yourself above the arena centre
                .then(Commands.literal("tparena")
                        .executes(ctx -> tpArena(ctx.getSource())))

                // /bw push <strength>
                .then(Commands.literal("push")
                        .then(Commands.argument("strength", DoubleArgumentType.doubleArg(0.1, 3.0))
                                .executes(ctx -> push(ctx.getSource(),
                                        DoubleArgumentType.getDouble(ctx, "strength")))))

                // /bw combat 1.8 | 1.9 - toggle the attack cooldown for every bot and player.
                .then(Commands.literal("combat")
                        .then(Commands.literal("1.8")
                                .executes(ctx -> setCombat(ctx.getSource(), com.callanix.combat.CombatSettings.Mode.LEGACY_1_8)))
                        .then(Commands.literal("1.9")
                                .executes(ctx -> setCombat(ctx.getSource(), com.callanix.combat.CombatSettings.Mode.MODERN_1_9))))

                // /bw log - show the current match log file to send. Matches record automatically.
                .then(Commands.literal("log")
                        .executes(ctx -> logInfo(ctx.getSource())))

                // /bw stats - tick health and per-bot results from the running match
                .then(Commands.literal("stats")
                        .executes(ctx -> stats(ctx.getSource())))

                // /bw geometry - print the result of the last map check. Run after a start.
                .then(Commands.literal("geometry")
                        .executes(ctx -> geometry(ctx.getSource())))

                // /bw path <from> <to> - run the navigator between two points and report what happens
                .then(Commands.literal("path")
                        .then(Commands.argument("from", BlockPosArgument.blockPos())
                                .then(Commands.argument("to", BlockPosArgument.blockPos())
                                        .executes(ctx -> pathProbe(ctx.getSource(),
                                                BlockPosArgument.getLoadedBlockPos(ctx, "from"),
                                                BlockPosArgument.getLoadedBlockPos(ctx, "to"))))))

                // /bw debug
                .then(Commands.literal("debug")
                        .executes(ctx -> debug(ctx.getSource())))

                // /bw list
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx.getSource())))

                // /bw clear
                .then(Commands.literal("clear")
                        .executes(ctx -> clear(ctx.getSource()))));
    }

    /**
     * /bw map save &lt;name&gt; &lt;centre&gt; &lt;radius&gt; - capture a square region around a point you choose,
     * from 64 below to 128 above it, clamped to the world's build limits.
     */
    private static int saveArea(CommandSourceStack src, String name, BlockPos centre, int radius) {
        String file = name.endsWith(".schem") ? name : name + ".schem";
        // The box runs from 64 below to 128 above the centre, clamped to the world. The top limit
        // is treated as one past the highest block, hence the -1. For a centre at y=64 with radius
        // 16, the box is x-16..x+16 and z-16..z+16, 33 blocks square, and y 0..192.
        int minY = Math.max(Compat.minY(src.getLevel()), centre.getY() - 64);
        int maxY = Math.min(Compat.maxBuildHeight(src.getLevel()) - 1, centre.getY() + 128);
        BlockPos from = new BlockPos(centre.getX() - radius, minY, centre.getZ() - radius);
        BlockPos to = new BlockPos(centre.getX() + radius, maxY, centre.getZ() + radius);
        try {
            String report = Schematic.save(src.getLevel(), from, to, new java.io.File("maps", file));
            src.sendSuccess(() -> Component.literal("saved maps/" + file + " (" + report
                    + ") around " + centre.toShortString() + " r=" + radius
                    + " - use it with /bw map " + name), true);
            return 1;
        } catch (Exception e) {
            src.sendFailure(Component.literal("could not save: " + e.getMessage()));
            return 0;
        }
    }

    private static Personality parsePersonality(String raw) {
        for (Personality p : Personality.values()) {
            // Both the enum name and the display name match, ignoring case. An unknown word falls
            // back to BALANCED without any warning.
            if (p.name().equalsIgnoreCase(raw) || p.displayName.equalsIgnoreCase(raw)) return p;
        }
        return Personality.BALANCED;
    }

    private static int spawnOne(CommandSourceStack src, String name, double skill, Personality personality) {
        Vec3 at = src.getPosition();
        Bot bot = BotManager.get().spawn(src.getServer(), src.getLevel(), name, at.x, at.y, at.z, skill, personality);
        src.sendSuccess(() -> Component.literal("Spawned " + name + " [" + bot.skill.tierName()
                + ", " + personality.displayName + "]"), false);
        return 1;
    }

    private static int spawnLobby(CommandSourceStack src, int count) {
        Vec3 at = src.getPosition();
        BotManager mgr = BotManager.get();
        // rollLobbySkills must return at least count values, because get(i) reads one per bot.
        List<Double> skills = mgr.rollLobbySkills(count);
        for (int i = 0; i < count; i++) {
            // Fan them out in a circle so they do not spawn stacked on the same block.
            double angle = 2 * Math.PI * i / count;
            double x = at.x + Math.cos(angle) * 4;
            double z = at.z + Math.sin(angle) * 4;
            // Names run Bot_1..Bot_count on every call, so a second lobby repeats them.
            mgr.spawn(src.getServer(), src.getLevel(), "Bot_" + (i + 1), x, at.y, z,
                    skills.get(i), mgr.rollPersonality());
        }
        src.sendSuccess(() -> Component.literal("Spawned a mixed-skill lobby of " + count + "."), false);
        return count;
    }

    private static int sendAllTo(CommandSourceStack src, BlockPos pos) {
        BotManager mgr = BotManager.get();
        // Every bot gets the same goal. The count returned is the roster size, whether or not any
        // bot can reach the goal.
        for (Bot b : mgr.all()) b.setRoamGoal(pos);
        src.sendSuccess(() -> Component.literal("Sent " + mgr.count() + " bot(s) to " + pos.toShortString()), false);
        return mgr.count();
    }

    /** /bw map edit: build the arena for editing by hand. */
    private static int mapEdit(CommandSourceStack src, int teams) {
        BlockPos centre = Arena.anchor(src.getLevel());
        GameManager.get().buildForEditing(src.getServer(), src.getLevel(), centre, teams);
        // Edit creatively so you can place freely and clear whatever you do not want.
        if (src.getEntity() instanceof ServerPlayer p) {
            p.setGameMode(GameType.CREATIVE);
            // The +0.5 puts the player in the middle of the centre block, and +2 places them above
            // the floor.
            Compat.teleport(p, src.getLevel(), centre.getX() + 0.5, centre.getY() + 2.0, centre.getZ() + 0.5,
                    p.getYRot(), p.getXRot());
        }
        String name = Arena.mapFile == null ? "the generated arena" : Arena.mapFile;
        src.sendSuccess(() -> Component.literal("\u00a7aEditing " + name
                + " - no bots, no match. Change what you like, then \u00a7f/bw map save <name>"), true);
        return 1;
    }

    /** /bw play: you join the match as one of the players. */
    private static int play(CommandSourceStack src, int teams, int perTeam) throws CommandSyntaxException {
        // From the console this throws, and Brigadier reports it as a command failure.
        ServerPlayer player = src.getPlayerOrException();
        BlockPos centre = Arena.anchor(src.getLevel());
        com.callanix.game.BedWarsGame started =
                GameManager.get().startWithPlayer(
                        src.getServer(), src.getLevel(), centre, teams, perTeam, player);
        // A null game means the map check refused the arena. The check's lines are kept for /bw
        // geometry.
        if (started == null) {
            src.sendFailure(Component.literal("Map check failed - see /bw geometry."));
            return 0;
        }
        src.sendSuccess(() -> Component.literal(
                "\u00a7aYou are IN the match as a player. Kit given, respawn set to your base."), false);
        return 1;
    }

    /** /bw game start: from the console a match is watched, not joined. */
    private static int startGame(CommandSourceStack src, int teams, int perTeam) {
        // A player source is seated in the match through play. Any other source, such as the
        // console, gets a match with nobody seated.
        if (src.getEntity() instanceof ServerPlayer) {
            try {
                // The source was just checked to be a player, so getPlayerOrException in play is
                // not expected to throw. The catch is there for the checked exception.
                return play(src, teams, perTeam);
            } catch (CommandSyntaxException e) {
                src.sendFailure(Component.literal("Could not seat you: " + e.getMessage()));
                return 0;
            }
        }
        return startSpectatedGame(src, teams, perTeam);
    }

    /** Build the arena and start a match without seating anyone. Works from the console. */
    private static int startSpectatedGame(CommandSourceStack src, int teams, int perTeam) {
        BlockPos centre = Arena.anchor(src.getLevel());
        com.callanix.game.BedWarsGame started =
                GameManager.get().start(src.getServer(), src.getLevel(), centre, teams, perTeam);
        if (started == null) {
            src.sendFailure(Component.literal("Map check failed - see /bw geometry."));
            return 0;
        }
        src.sendSuccess(() -> Component.literal(
                "Arena built at " + centre.toShortString() + ". Use /bw tparena to spectate."), false);
        return 1;
    }

    /**
     * Diagnose the navigator between two points without needing a bot to hit the problem live.
     * Reports how the navigator sees each endpoint and how long the path search took.
     */
    private static int pathProbe(CommandSourceStack src, BlockPos from, BlockPos to) {
        ServerLevel level = src.getLevel();

        // Allow bridging; during a match also cheapen it and steer around the centre.
        com.callanix.bot.motor.Navigator nav = new com.callanix.bot.motor.Navigator(level);
        // The probe runs from a command rather than from a bot's tick, so the tick start is
        // signalled here before the first navigator query.
        com.callanix.bot.motor.Navigator.beginServerTick();
        nav.setAllowBridging(true);

        GameManager gm = GameManager.get();
        if (gm.isRunning()) {
            // Bridging costs 0.2 of its normal price only while a match runs. The centre avoidance
            // zone is the coordinator's centre radius plus 8 blocks, and outside a match neither
            // is applied.
            nav.setBridgeCostScale(0.2);
            nav.setAvoidCentre(true, gm.game().arena.centre,
                    com.callanix.game.TeamCoordinator.centreRadius() + 8.0);
        }

        StringBuilder sb = new StringBuilder();
        for (BlockPos p : new BlockPos[] { from, to }) {
            sb.append(p.toShortString())
              .append(": block=").append(level.getBlockState(p).getBlock().getName().getString())
              .append(" above=").append(level.getBlockState(p.above()).getBlock().getName().getString())
              .append(" below=").append(level.getBlockState(p.below()).getBlock().getName().getString())
           .append(" floor=").append(com.callanix.bot.motor.Navigator.isFloor(level, p.below()))
              .append(" passable=").append(nav.isPassableColumn(p))
              .append(" standable=").append(nav.isStandable(p))
              .append(" resolves=").append(nav.resolveGoal(p) == null ? "null" : nav.resolveGoal(p).toShortString())
              .append('\n');
        }
        // The timer starts after the endpoint report, so it measures only the path search.
        long t0 = System.nanoTime();
        List<BlockPos> path = nav.findPath(from, to);
        sb.append(String.format("path: %d nodes in %.2f ms", path.size(), (System.nanoTime() - t0) / 1e6));
        // An empty path means no route was found. In that case only the node count and time are
        // printed, and the command returns 0.
        if (!path.isEmpty()) sb.append(" first=").append(path.get(0).toShortString())
                              .append(" last=").append(path.get(path.size() - 1).toShortString());
        // Reply one line per message.
        for (String line : sb.toString().split("\n")) {
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return path.size();
    }

    /** Print the lines of the last map check. */
    private static int geometry(CommandSourceStack src) {
        List<String> lines = GameManager.get().lastMapCheck();
        // The list is empty until a match has started at least once.
        if (lines.isEmpty()) {
            src.sendSuccess(() -> Component.literal("No map check yet - start a match first."), false);
            return 0;
        }
        for (String line : lines) src.sendSuccess(() -> Component.literal(line), false);
        return lines.size();
    }

    private static int stopGame(CommandSourceStack src) {
        GameManager.get().stop(src.getServer());
        src.sendSuccess(() -> Component.literal("Match stopped and bots removed."), false);
        return 1;
    }

    private static int gameStatus(CommandSourceStack src) {
        GameManager gm = GameManager.get();
        if (!gm.isRunning()) {
            src.sendSuccess(() -> Component.literal("No match running."), false);
            return 0;
        }
        com.callanix.game.BedWarsGame g = gm.game();
        src.sendSuccess(() -> Component.literal(String.format("Match running, %.0fs elapsed", g.elapsedSeconds())), false);
        // The alive count is the size of the member list, and the list itself is joined with
        // commas after it.
        for (com.callanix.game.Team t : g.arena.teams) {
            String line = String.format("%s%s: bed=%s alive=%d %s",
                    t.chatColour(), t.name, t.bedAlive ? "YES" : "BROKEN",
                    t.members().size(), String.join(",", t.members()));
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private static int tpArena(CommandSourceStack src) throws CommandSyntaxException {
        GameManager gm = GameManager.get();
        if (!gm.isRunning()) {
            src.sendFailure(Component.literal("No match running."));
            return 0;
        }
        BlockPos c = gm.game().arena.centre;
        // This uses the player's current dimension and puts them 6 blocks above the centre block's
        // middle.
        src.getPlayerOrException().teleportTo(c.getX() + 0.5, c.getY() + 6.0, c.getZ() + 0.5);
        return 1;
    }

    private static int countOf(Bot bot, net.minecraft.world.item.Item item) {
        int total = 0;
        Inventory inv = bot.entity.getInventory();
        // Sums the stack counts of the given item over every slot the inventory reports.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() == item) total += inv.getItem(i).getCount();
        }
        return total;
    }

    private static int giveBlocks(CommandSourceStack src, int count) {
        BotManager mgr = BotManager.get();
        for (Bot b : mgr.all()) {
            // Every bot gets the same amount of white wool, from 1 to 512.
            b.placer().giveBlocks(Compat.whiteWool(), count);
        }
        src.sendSuccess(() -> Component.literal("Gave " + count + " wool to " + mgr.count() + " bot(s)."), false);
        return mgr.count();
    }

    /** Hit every bot for one point of damage and knock it back with the given strength. */
    private static int push(CommandSourceStack src, double strength) {
        BotManager mgr = BotManager.get();
        for (Bot b : mgr.all()) {
            // This is one point of damage, half a heart, from a generic source.
            b.entity.hurt(b.entity.damageSources().generic(), 1.0F);
            // Fixed knockback direction along the x axis; any impulse works for the physics test.
            Compat.knockback(b.entity, strength, -1.0, 0.0);
            // Marking happens after the knockback, so the velocity being marked is the new one.
            Compat.markHurt(b.entity);
        }
        src.sendSuccess(() -> Component.literal("Pushed " + mgr.count() + " bot(s)."), false);
        return mgr.count();
    }

    /** Switch the combat mode and apply it to every bot and every online player. */
    private static int setCombat(CommandSourceStack src,
            com.callanix.combat.CombatSettings.Mode mode) {
        // The mode is set before apply runs, because apply takes only the entity and so must read
        // the new mode from the settings.
        com.callanix.combat.CombatSettings.setMode(mode);
        for (Bot b : BotManager.get().all()) {
            com.callanix.combat.CombatSettings.apply(b.entity);
        }
        // Only players online now are updated. Nothing here reaches players who join later.
        for (ServerPlayer p : src.getServer().getPlayerList().getPlayers()) {
            com.callanix.combat.CombatSettings.apply(p);
        }
        String label = mode == com.callanix.combat.CombatSettings.Mode.LEGACY_1_8
                ? "1.8 (no attack cooldown)" : "1.9+ (attack cooldown)";
        src.sendSuccess(() -> Component.literal("§aCombat mode: §f" + label), false);
        return 1;
    }

    /**
     * /bw log - flush the match log and print where it is. A log starts automatically with each match,
     * so there is nothing to start here.
     */
    private static int logInfo(CommandSourceStack src) {
        // Returns 0 when no match log is recording. The log only starts with a match.
        if (!com.callanix.diag.MatchLog.isRecording()) {
            src.sendSuccess(() -> Component.literal(
                    "Not recording. A log starts automatically with each match."), false);
            return 0;
        }
        // The log is flushed before its path is printed, so the file on disk holds everything
        // recorded so far.
        com.callanix.diag.MatchLog.get().flush();
        String path = com.callanix.diag.MatchLog.get().file().toAbsolutePath().toString();
        src.sendSuccess(() -> Component.literal("§aMatch log: §f" + path), false);
        src.sendSuccess(() -> Component.literal("§7Flushed. Send this file for diagnosis."), false);
        return 1;
    }

    /** Show server tick health and each bot's standing in the running match. */
    private static int stats(CommandSourceStack src) {
        GameManager gm = GameManager.get();
        if (!gm.isRunning()) {
            src.sendFailure(Component.literal("No match running."));
            return 0;
        }

        // --- Tick health: how long the server takes per tick, against the 50ms budget. ---
        long[] raw = src.getServer().getTickTimesNanos();
        long[] nanos = new long[raw.length];
        int samples = 0;
        // Zero entries are tick slots that have not been filled yet. Only positive times are
        // packed to the front of the array, and samples counts them. The values stay in
        // nanoseconds until they are divided by 1e6.
        for (long t : raw) if (t > 0) nanos[samples++] = t;
        if (samples == 0) {
            src.sendSuccess(() -> Component.literal("tick: no samples yet"), false);
        } else {
            long[] sorted = java.util.Arrays.copyOf(nanos, samples);
            java.util.Arrays.sort(sorted);
            // samples / 2 takes the upper middle element when the count is even. With 100 samples
            // that is index 50.
            double median = sorted[samples / 2] / 1e6;
            // This is the 95th percentile index, capped at the last sample so the float product
            // can never step past the end. With 100 samples it is index 95. With 10 samples it is
            // index 9, the worst tick. With 1 sample it is index 0.
            double p95 = sorted[Math.min(samples - 1, (int) (samples * 0.95))] / 1e6;
            double worst = sorted[samples - 1] / 1e6;
            int overBudget = 0;
            // 50_000_000 nanoseconds is the 50ms tick budget.
            for (int i = 0; i < samples; i++) if (sorted[i] > 50_000_000L) overBudget++;
            // Health is judged by the 95th percentile tick time.
            String health = p95 < 25 ? "healthy" : p95 < 50 ? "loaded" : "STUTTERING";
            // These are effectively final copies so the lambda below can capture them.
            int ob = overBudget;
            int shown = samples;
            src.sendSuccess(() -> Component.literal(String.format(
                    "tick median %.1f  p95 %.1f  worst %.1f ms (of 50) - %s | %d/%d ticks over budget | %d bots",
                    median, p95, worst, health, ob, shown,
                    BotManager.get().all().size())), false);
        }

        // Per-subsystem cost summary.
        src.sendSuccess(() -> Component.literal(TickProfile.summary()), false);

        // --- Per-bot standings. ---
        src.sendSuccess(() -> Component.literal("name        skill  personality  K  D  void  beds"), false);
        for (Bot b : BotManager.get().all()) {
            String n = b.entity.getName().getString();
            // Stats are looked up by the bot's display name, so a bot's name must match the name
            // the game recorded it under.
            com.callanix.game.BedWarsGame.Stats st = gm.game().statsFor(n);
            // The name is padded to 11 characters to line up under the header row above.
            String line = String.format("%-11s %.2f  %-11s %2d %2d  %3d  %3d",
                    n, b.skill.skill, b.personality.displayName,
                    st.kills, st.deaths, st.voidDeaths, st.bedsBroken);
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    private static int debug(CommandSourceStack src) {
        BotManager mgr = BotManager.get();
        for (Bot b : mgr.all()) {
            // The plan columns come from the game only while a match runs, and show "-" otherwise.
            String line = String.format(
                    "#%s pos=%.2f,%.2f,%.2f zza=%.2f xxa=%.2f ground=%s goal=%s path=%d/%d target=%s vel=%.3f blocks=%d bridging=%s iron=%d gold=%d kb=%s plan=%s/%s",
                    b.entity.getName().getString(),
                    b.entity.getX(), b.entity.getY(), b.entity.getZ(),
                    b.entity.zza, b.entity.xxa,
                    b.entity.onGround(),
                    b.movement().goal() == null ? "none" : b.movement().goal().toShortString(),
                    b.movement().pathIndex(), b.movement().pathLength(),
                    b.currentTarget() == null ? "none" : b.currentTarget().getName().getString(),
                    b.entity.getDeltaMovement().length(),
                    b.placer().countBlocks(),
                    b.movement().isBridging(),
                    countOf(b, net.minecraft.world.item.Items.IRON_INGOT),
                    countOf(b, net.minecraft.world.item.Items.GOLD_INGOT),
                    b.isBeingKnockedBack(),
                    GameManager.get().isRunning()
                            ? GameManager.get().game().strategyOf(b.entity.getName().getString()) : "-",
                    GameManager.get().isRunning()
                            ? GameManager.get().game().goalKindOf(b.entity.getName().getString()) : "-");
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return mgr.count();
    }

    private static int list(CommandSourceStack src) {
        BotManager mgr = BotManager.get();
        if (mgr.count() == 0) {
            src.sendSuccess(() -> Component.literal("No bots active."), false);
            return 0;
        }
        for (Bot b : mgr.all()) {
            String line = String.format("%s - %s (%.2f) - %s",
                    b.entity.getName().getString(), b.skill.tierName(), b.skill.skill, b.personality.displayName);
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return mgr.count();
    }

    private static int clear(CommandSourceStack src) {
        // The count is read before removeAll, so the message reports how many bots there were
        // before removal.
        int n = BotManager.get().count();
        BotManager.get().removeAll(src.getServer());
        src.sendSuccess(() -> Component.literal("Removed " + n + " bot(s)."), false);
        return n;
    }

    private BotCommands() {}
}
