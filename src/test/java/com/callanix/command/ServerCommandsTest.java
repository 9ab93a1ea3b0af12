/*
 * Covers the server-level commands: a real server launch in a child process, match stop and
 * status, the match log file, the list, debug and stats diagnostics, and tick speed. Most tests
 * drive the console through TestServer, start bots-only matches with startBotsOnly and read the
 * log from the server directory. Cleanup resets the server, restores speed 1 and a 50 ms tick, and
 * disconnects the non-op player if one joined. This is needed because tick speed and the match are
 * shared state that would otherwise carry into later tests.
 */
package com.callanix.command;

import com.callanix.TestServer;
import com.callanix.bot.BotManager;
import com.callanix.game.Arena;
import com.callanix.game.GameManager;
import com.callanix.game.TickSpeed;
import com.callanix.shop.ShopCatalogue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Bootstrap, stop, status, match log, diagnostics and speed. */
class ServerCommandsTest {
    /**
     * The non-op player joined by the startup test; it is null in other tests, so cleanup only
     * disconnects it when it is set.
     */
    private ServerPlayer pleb;

    @AfterEach
    void cleanUp() {
        TestServer.reset();
        TestServer.console("bw speed 1");
        // Also writes the static field directly, so it is back at 50 whatever state the command
        // left it in.
        TickSpeed.millisPerTick = 50;
        if (pleb != null) TestServer.leave(pleb);
    }

    private static List<String> startBotsOnly(int teams, int perTeam) {
        // Switches to the generated arena and returns game start's console reply, e.g. the "Arena
        // built at" line.
        TestServer.console("bw map off");
        return TestServer.console("bw game start " + teams + " " + perTeam);
    }

    private static List<String> logLines() throws Exception {
        // The log has a fixed name in the server directory and is read whole as UTF-8.
        // Files.readAllLines throws if no match has created the file yet.
        return Files.readAllLines(TestServer.dir().resolve("callanix-match.log"), StandardCharsets.UTF_8);
    }

    private static long count(List<String> lines, String part) {
        // Counts lines that contain the text anywhere, not only as a leading tag.
        return lines.stream().filter(l -> l.contains(part)).count();
    }

    @Test
    void startCommandLoadsTheModAndRegistersBw() throws Exception {
        // The start command, as a person runs it: Main in a folder with the Bed Wars world type.
        Path dir = Files.createTempDirectory("callanix-main");
        // Selects the Bed Wars world type, so the launched server loads the mod's world
        // generation.
        Files.writeString(dir.resolve("server.properties"), "level-type=callanix:bedwars\n");
        String javaBin = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Starts a fresh JVM with this test's classpath on the vanilla server entry point, working
        // in the temp folder so its world lands there. Standard error is merged into the output so
        // all of it can be searched.
        Process proc = new ProcessBuilder(javaBin, "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Commands go in over stdin: list maps, then stop, so the process exits on its own.
        proc.getOutputStream().write("bw map list\nstop\n".getBytes(StandardCharsets.UTF_8));
        proc.getOutputStream().flush();
        // The 60-second wait fails the test instead of hanging it. The output is read only after
        // exit, so readAllBytes reaches the end of the stream.
        assertTrue(proc.waitFor(60, TimeUnit.SECONDS), "server did not stop");
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try (var files = Files.walk(dir)) {
            // Reverse order deletes the deepest paths first, so each directory is already empty
            // when its turn comes.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        assertTrue(out.contains("AI Bed Wars ready"), out);
        assertTrue(out.contains("maps: ginko (bundled)"), out);

        // Every subcommand is a child of /bw (a missing one is an "Incorrect argument").
        assertTrue(TestServer.console("bw nosuch").get(0).startsWith("Incorrect argument 'nosuch'"));
        // Each subcommand is run bare. Any reply passes except the dispatcher's "Incorrect
        // argument", which would mean it is not registered under bw.
        for (String child : List.of("map", "speed", "spawn", "lobby", "hub", "goto", "come", "play", "game", "give",
                "tparena", "push", "combat", "log", "stats", "geometry", "path", "debug", "list", "clear")) {
            List<String> r = TestServer.console("bw " + child);
            assertTrue(r.stream().noneMatch(l -> l.startsWith("Incorrect argument")), child + " -> " + r);
        }
        pleb = TestServer.join("Pleb", false);
        TestServer.as(pleb, "bw spawn Sneak");
        // A non-op is refused, which shows as the bot never appearing.
        assertNull(TestServer.online("Sneak"), "a non-op cannot run /bw");

        assertEquals(39, ShopCatalogue.all().size());
        // Rebuilding must leave exactly the same 39 entries, not add duplicates.
        ShopCatalogue.rebuild();
        assertEquals(39, ShopCatalogue.all().size());
    }

    @Test
    void gameStopTearsTheMatchDown() throws Exception {
        assertEquals(List.of("Arena built at 3000, 16, 3000. Use /bw tparena to spectate."), startBotsOnly(2, 1));
        TestServer.tick(20);
        assertNotNull(TestServer.online("Red_1"));
        // The sidebar objective exists only while a match runs; stop removes it.
        assertNotNull(TestServer.get().getScoreboard().getObjective("callanix"));
        assertEquals(List.of("Match stopped and bots removed."), TestServer.console("bw game stop"));
        assertFalse(GameManager.get().isRunning());
        assertEquals(0, BotManager.get().count());
        assertNull(TestServer.online("Red_1"));
        assertNull(TestServer.get().getScoreboard().getObjective("callanix"));
        List<String> log = logLines();
        // Stopping closes the log, and the close marker is the file's last line.
        assertTrue(log.get(log.size() - 1).matches(".*=== log closed .* ===$"), log.get(log.size() - 1));
        // The arena's chunks are no longer forced (unforcing an unforced chunk changes nothing).
        assertFalse(TestServer.level().setChunkForced(3000 >> 4, 3000 >> 4, false));
        // Stopping again is harmless.
        assertEquals(List.of("Match stopped and bots removed."), TestServer.console("bw game stop"));
    }

    @Test
    void gameStatusListsTeams() {
        assertEquals(List.of("No match running."), TestServer.console("bw game status"));
        startBotsOnly(2, 2);
        List<String> status = TestServer.console("bw game status");
        // One header line plus one line per team: 2 teams give 3 lines.
        assertEquals(3, status.size(), status.toString());
        assertTrue(status.get(0).matches("Match running, \\d+s elapsed"), status.get(0));
        // Each team line carries its colour code, bed state, alive count and members in order.
        assertEquals("§cRed: bed=YES alive=2 Red_1,Red_2", status.get(1));
        assertEquals("§9Blue: bed=YES alive=2 Blue_1,Blue_2", status.get(2));
    }

    @Test
    void matchLogRecordsTheMatch() throws Exception {
        assertEquals(List.of("Not recording. A log starts automatically with each match."),
                TestServer.console("bw log"));
        startBotsOnly(2, 1);
        TestServer.tick(40);
        List<String> reply = TestServer.console("bw log");
        Path file = TestServer.dir().resolve("callanix-match.log").toAbsolutePath();
        // During a match, the reply gives the absolute log path and flushes the file, which is
        // what lets logLines see content before stop.
        assertEquals(List.of("§aMatch log: §f" + file, "§7Flushed. Send this file for diagnosis."), reply);
        List<String> log = logLines();
        assertTrue(log.get(0).endsWith("=== AI Bed Wars match log ==="), log.get(0));
        assertTrue(count(log, "MAPCHECK") > 0);
        // One BOTS line per bot, with skill to two decimals and a personality word.
        assertTrue(log.stream().anyMatch(l -> l.matches(".*BOTS +Red_1 skill=0\\.\\d\\d personality=\\w+")), log.toString());
        // With bots Red_1 and Blue_1 there are 2 BOTS lines, minus Red_1's 1, giving 1. So each
        // bot is logged exactly once and nothing else mentions BOTS.
        assertEquals(1, count(log, "BOTS") - count(log, "Red_1 skill="));
        // After 40 ticks each bot has at least two STATE snapshots, so state is logged repeatedly
        // and not just once.
        assertTrue(log.stream().filter(l -> l.contains("STATE") && l.contains("Red_1")).count() >= 2, log.toString());
        assertTrue(log.stream().filter(l -> l.contains("STATE") && l.contains("Blue_1")).count() >= 2);
        TestServer.console("bw game stop");
        log = logLines();
        // Stop adds a match summary before writing the close marker.
        assertTrue(count(log, "=== MATCH SUMMARY") > 0);
        assertTrue(log.get(log.size() - 1).contains("=== log closed "));
    }

    @Test
    void diagnosticsListBots() {
        assertEquals(List.of("No bots active."), TestServer.console("bw list"));
        assertEquals(List.of("No match running."), TestServer.console("bw stats"));
        // With no bots, debug replies with no lines at all.
        assertEquals(List.of(), TestServer.console("bw debug"));
        TestServer.console("bw spawn Ada 0.8 rusher");
        // A list line reads name, skill tier word, skill to two decimals, then personality.
        assertTrue(TestServer.console("bw list").get(0).matches("Ada - \\w+ \\(0\\.80\\) - Rusher"));
        List<String> debug = TestServer.console("bw debug");
        assertEquals(1, debug.size());
        // A bot spawned outside a match has no plan, which debug shows as -/-.
        assertTrue(debug.get(0).startsWith("#Ada pos=") && debug.get(0).endsWith(" plan=-/-"), debug.get(0));

        startBotsOnly(2, 1);
        TestServer.tick(5);
        List<String> stats = TestServer.console("bw stats");
        // The first stats line gives tick-time median, p95 and worst against the 50 ms budget, a
        // health word, the over-budget tick count and the bot count.
        assertTrue(stats.get(0).matches("tick median [0-9.]+  p95 [0-9.]+  worst [0-9.]+ ms \\(of 50\\) - "
                + "(healthy|loaded|STUTTERING) \\| \\d+/\\d+ ticks over budget \\| 2 bots"), stats.get(0));
        // The per-bot table follows this fixed header with one row per bot. header > 0 means
        // summary lines come before it.
        int header = stats.indexOf("name        skill  personality  K  D  void  beds");
        assertTrue(header > 0, stats.toString());
        assertEquals(2, stats.size() - header - 1, stats.toString());
        assertTrue(stats.get(header + 1).matches("(Red|Blue)_1 +0\\.\\d\\d  \\w+ +\\d+ +\\d+ +\\d+ +\\d+"), stats.get(header + 1));
        // Inside a match every bot has a plan after 5 ticks, so no debug line ends in -/-.
        assertTrue(TestServer.console("bw debug").stream().noneMatch(l -> l.endsWith(" plan=-/-")));
    }

    @Test
    void speedSetsTheTickInterval() {
        var rate = TestServer.get().tickRateManager();
        // Speed 2 halves the interval, 50 / 2 = 25 ms, and applies it to the server's tick rate
        // manager as 25,000,000 ns.
        assertEquals(List.of("tick interval now 25ms (~2x real time)"), TestServer.console("bw speed 2"));
        assertEquals(25, TickSpeed.millisPerTick);
        assertEquals(25_000_000L, rate.nanosecondsPerTick());
        assertEquals(List.of("tick interval 25ms (2.0x real time)"), TestServer.console("bw speed"));
        // A value above 50 is rejected by the argument's bounds, and the interval stays at 25.
        assertTrue(TestServer.console("bw speed 51").get(0).startsWith("Integer must not be more than 50, found 51"));
        assertEquals(25, TickSpeed.millisPerTick);
    }
}
