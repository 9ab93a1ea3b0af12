/*
 * Drives bots end to end on the shared test server. The tests cover a path probe command, a bot
 * walking and bridging on a hand-built floor, a bot hitting back, and a full console match checked
 * through block changes, error output and the match log. Each test records the players it joins
 * and the blocks it sets. cleanUp stops any match, removes those players and blocks, and clears
 * the build strip so the next test starts on bare ground.
 */
package com.callanix.bot;

import com.callanix.TestServer;
import com.callanix.bot.motor.Navigator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Bots moving, fighting and playing a match on their own (with path probes and the rules under them). */
class BotPlayTest {

    /**
     * Players joined by this test, removed in cleanUp.
     */
    private final List<ServerPlayer> joined = new ArrayList<>();
    /**
     * Blocks this test set, turned back to air in cleanUp.
     */
    private final List<BlockPos> built = new ArrayList<>();

    private ServerPlayer op(String name) {
        ServerPlayer p = TestServer.join(name, true);
        joined.add(p);
        return p;
    }

    /** A stone floor at y=63 (standing height 64), z -2..2, far from the hub and the arena. */
    private void floor(int fromX, int toX) {
        for (int x = fromX; x <= toX; x++) {
            for (int z = -2; z <= 2; z++) {
                BlockPos p = new BlockPos(x, 63, z);
                // Flag 3 updates neighbours and also sends the change to clients.
                TestServer.level().setBlock(p, Blocks.STONE.defaultBlockState(), 3);
                built.add(p);
            }
        }
    }

    @AfterEach
    void cleanUp() {
        // Resets first, so the match and the bots are gone before players leave and blocks are
        // cleared.
        TestServer.reset();
        for (ServerPlayer p : joined) TestServer.leave(p);
        // Also clears a fixed strip at floor height around the test floors. This catches blocks
        // the bots placed, such as the wool bridge, which built does not list.
        for (int x = 195; x <= 235; x++) {
            for (int z = -3; z <= 3; z++) built.add(new BlockPos(x, 63, z));
        }
        for (BlockPos p : built) TestServer.level().setBlock(p, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void pathProbeReportsBothEndsAndTheRoute() {
        floor(200, 220);
        List<String> r = TestServer.console("bw path 200 64 0 220 64 0");
        // Expects three replies: the start cell, the end cell, then the path line.
        assertEquals(3, r.size(), r.toString());
        assertTrue(r.get(0).startsWith("200, 64, 0: block=Air above=Air below=Stone floor=true passable=true standable=true resolves=200, 64, 0"), r.get(0));
        assertTrue(r.get(1).startsWith("220, 64, 0:") && r.get(1).contains("floor=true") && r.get(1).contains("standable=true"), r.get(1));
        var m = java.util.regex.Pattern.compile("path: (\\d+) nodes in [\\d.]+ ms first=(.+) last=(-?\\d+), (-?\\d+), (-?\\d+)").matcher(r.get(2));
        assertTrue(m.matches(), r.get(2));
        // Start and end are 20 blocks apart, so a walked route needs at least 19 nodes.
        assertTrue(Integer.parseInt(m.group(1)) >= 19, r.get(2));
        BlockPos last = new BlockPos(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
        // The last node may stop one block short of the goal or beside it.
        assertTrue(last.distManhattan(new BlockPos(220, 64, 0)) <= 1, r.get(2));

        // Same point, or a start hanging in the void: no route, no first/last.
        assertTrue(TestServer.console("bw path 200 64 0 200 64 0").get(2).matches("path: 0 nodes in [\\d.]+ ms"));
        // y=80 has nothing under it, so there is no floor to start from.
        List<String> fromVoid = TestServer.console("bw path 200 80 0 220 64 0");
        assertTrue(fromVoid.get(0).contains("floor=false") && fromVoid.get(0).contains("standable=false"), fromVoid.get(0));
        assertTrue(fromVoid.get(2).matches("path: 0 nodes in [\\d.]+ ms"), fromVoid.get(2));

        // Within one tick, a second level's navigator is not answered from the first level's blocks.
        Navigator.beginServerTick();
        assertTrue(new Navigator(TestServer.level()).isStandable(new BlockPos(200, 64, 0)));
        // A second level with flat generation: its navigator must answer from its own blocks, not
        // from the main level's stone floor at the same position.
        ServerLevel other = new ServerLevel(TestServer.get(), Level.OVERWORLD,
                new FlatLevelSource(FlatLevelGeneratorSettings.getDefault()));
        assertFalse(new Navigator(other).isStandable(new BlockPos(200, 64, 0)));
    }

    @Test
    void sentBotsWalkThereAndBridgeAGapWithGivenWool() {
        floor(200, 220);
        floor(225, 230);
        ServerPlayer me = op("Walker");
        // Creative: out of the lobby's reach and no target for the bot.
        me.setGameMode(GameType.CREATIVE);
        me.teleportTo(200.5, 64, 0.5);
        TestServer.as(me, "/bw spawn Walt");
        ServerPlayer walt = TestServer.online("Walt");
        // The reply names the goal block.
        assertEquals(List.of("Sent 1 bot(s) to 215, 64, 0"), TestServer.as(me, "/bw goto 215 64 0"));
        TestServer.tick(300);
        // Block centres sit at .5, and the bot gets 1.5 blocks of slack.
        assertEquals(0, walt.position().distanceTo(new net.minecraft.world.phys.Vec3(215.5, 64, 0.5)), 1.5,
                "walked to the goal: " + walt.position());

        // A 4-block void gap (221..224) that only bridging crosses.
        TestServer.as(me, "/bw give 64");
        TestServer.as(me, "/bw goto 228 64 0");
        TestServer.tick(400);
        // A respawn replaces the player object, so the same object here means the bot never died
        // on the way.
        assertSame(walt, TestServer.online("Walt"));
        // Y within 0.01 of 64 means the bot stands on the far floor and is not falling.
        assertTrue(walt.getX() > 225 && Math.abs(walt.getY() - 64) < 0.01, "crossed the gap: " + walt.position());
        int placed = 0;
        // Counts white wool at floor height across the gap, three blocks wide (z -1..1).
        for (int x = 221; x <= 224; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockState s = TestServer.level().getBlockState(new BlockPos(x, 63, z));
                if (s.getBlock() == Blocks.WOOL.white()) placed++;
            }
        }
        assertTrue(placed >= 3, "wool bridge blocks: " + placed);

        me.teleportTo(202.5, 64, 0.5);
        // The bot is sent to the player's block, so x 202.5 is reported as 202.
        assertEquals(List.of("Sent 1 bot(s) to 202, 64, 0"), TestServer.as(me, "/bw come"));
    }

    @Test
    void aBotHitsBackOnlyWhoHitIt() throws InterruptedException {
        ServerPlayer me = op("Bully");
        TestServer.as(me, "/bw spawn Vic 0.8");
        ServerPlayer vic = TestServer.online("Vic");
        // Steps two blocks along x to stand near the bot.
        me.teleportTo(me.getX() + 2, me.getY(), me.getZ());
        // Reactions run on wall-clock time, so the ticks are paced.
        for (int i = 0; i < 40; i++) {
            TestServer.tick(1);
            Thread.sleep(10);
        }
        assertEquals(20.0F, me.getHealth(), "a bot outside a match leaves a peaceful player alone");
        // This hit is the only provocation the bot gets.
        me.attack(vic);
        assertTrue(vic.getHealth() < 20.0F);
        // The loop ends early once the player is hurt, after at most 200 paced ticks.
        for (int i = 0; i < 200 && me.getHealth() >= 20.0F; i++) {
            TestServer.tick(1);
            Thread.sleep(10);
        }
        assertTrue(me.getHealth() < 20.0F, "the bot fought back");
    }

    @Test
    void botsPlayAConsoleMatchOnTheirOwn() throws Exception {
        ServerPlayer me = op("Miner");
        TestServer.console("bw map off");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Tees stderr so the test can search what was printed while it still shows on the console;
        // autoflush keeps the copy current.
        System.setErr(new PrintStream(new Tee(err, captured), true));
        Map<BlockPos, BlockState> before;
        try {
            TestServer.console("bw game start 2 1");
            // Snapshot taken before the bots have had any ticks.
            before = scanArena();
            // 1200 ticks is one minute of game time at 20 ticks per second.
            TestServer.tick(1200);
            // Bots build: some block now stands where the built arena had none, and a player may break it.
            BlockPos botBuilt = null;
            for (Map.Entry<BlockPos, BlockState> e : scanArena().entrySet()) {
                // Keeps any position that was air in the snapshot and now holds a block; the last
                // one found wins.
                if (before.get(e.getKey()) == null) botBuilt = e.getKey();
            }
            assertNotNull(botBuilt, "no block placed by a bot in 1200 ticks");
            assertTrue(com.callanix.game.GameManager.get().isRunning());
            // Breaking the block as the player checks that bot-placed blocks can be broken.
            assertTrue(me.gameMode.destroyBlock(botBuilt), "bot-built block at " + botBuilt + " is breakable");
            assertTrue(TestServer.level().getBlockState(botBuilt).isAir());
            TestServer.tick(1200);
            TestServer.console("bw game stop");
        } finally {
            // Restored even when an assertion fails, so later tests print to the real stream.
            System.setErr(err);
        }
        String log = captured.toString();
        int threw = log.indexOf("threw during tick");
        // On failure, the message shows the log from 100 characters before the first error to 1500
        // after it.
        assertTrue(threw < 0, log.substring(Math.max(0, threw - 100), Math.min(log.length(), threw + 1500)));

        // The match log is written in the server's working folder.
        List<String> lines = Files.readAllLines(TestServer.dir().resolve("callanix-match.log"));
        for (String bot : List.of("Red_1", "Blue_1")) {
            assertTrue(has(lines, " DECISION ", bot), bot + " decided nothing");
            boolean moved = false;
            for (String l : lines) {
                // A single STATE line with moved at 1.0 or more is enough to count as movement.
                var m = java.util.regex.Pattern.compile(" STATE +" + bot + " .* moved=([\\d.]+)").matcher(l);
                if (m.find() && Double.parseDouble(m.group(1)) >= 1.0) moved = true;
            }
            assertTrue(moved, bot + " never moved");
        }
        // Needs at least one BUY line that records a purchase.
        assertTrue(lines.stream().anyMatch(l -> l.contains(" BUY ") && l.contains(" bought ")), "nobody shopped");
    }

    private static boolean has(List<String> lines, String kind, String bot) {
        for (String l : lines) if (l.contains(kind) && l.contains(bot)) return true;
        return false;
    }

    /** Non-air blocks in the band between the two generated islands (Red east, Blue west). */
    private static Map<BlockPos, BlockState> scanArena() {
        Map<BlockPos, BlockState> m = new HashMap<>();
        // The band holds 121 × 33 × 41 = 163,713 positions. It is read once before the first
        // minute and once after.
        for (int x = 2940; x <= 3060; x++) {
            for (int y = 8; y <= 40; y++) {
                for (int z = 2980; z <= 3020; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = TestServer.level().getBlockState(p);
                    if (!s.isAir()) m.put(p, s);
                }
            }
        }
        return m;
    }

    /** Writes to the real stream and keeps a copy. */
    private static final class Tee extends OutputStream {
        private final OutputStream real, copy;
        Tee(OutputStream real, OutputStream copy) { this.real = real; this.copy = copy; }
        /**
         * Every write goes to both streams in the same order, with the copy kept in memory.
         */
        @Override public void write(int c) throws java.io.IOException { real.write(c); copy.write(c); }
        @Override public void write(byte[] buf, int off, int len) throws java.io.IOException {
            real.write(buf, off, len);
            copy.write(buf, off, len);
        }
    }
}
