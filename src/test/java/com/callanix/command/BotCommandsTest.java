/*
 * Exercises the bot-management commands end to end on the shared TestServer, issuing them from the
 * console or as an op player and checking both the exact reply lines and the world state that
 * results. Each test joins its players through op(), which records them in joined. The per-test
 * cleanup then resets the server, puts combat mode back to 1.8 and disconnects everyone. This
 * matters because the server outlives each test, and leftover bots, a running match or 1.9 attack
 * speed would otherwise leak into the next one.
 */
package com.callanix.command;

import com.callanix.TestServer;
import com.callanix.bot.FakePlayerFactory;
import com.callanix.game.Arena;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The test-bot commands as an operator or the console uses them. */
class BotCommandsTest {

    /**
     * Every player joined through op(). JUnit creates a fresh instance per test by default, so
     * this list only holds the current test's players.
     */
    private final List<ServerPlayer> joined = new ArrayList<>();

    private ServerPlayer op(String name) {
        ServerPlayer p = TestServer.join(name, true);
        joined.add(p);
        return p;
    }

    @AfterEach
    void cleanUp() {
        TestServer.reset();
        // Restores 1.8 mode because one test switches to 1.9, and the mode also applies to bots
        // spawned later, so leaving it would change attack speeds in other tests.
        TestServer.console("bw combat 1.8");
        for (ServerPlayer p : joined) TestServer.leave(p);
    }

    @Test
    void consoleStartsABotsOnlyMatchAndAPlayerSpectatesIt() {
        ServerPlayer watcher = op("Watcher");
        // With no match, tparena only explains and does not move the player.
        assertEquals(List.of("No match running."), TestServer.as(watcher, "/bw tparena"));

        // Makes the following game start build the generated arena rather than a map, which is
        // what places it at 3000, y, 3000.
        TestServer.console("bw map off");
        // The arena sits 80 above the level's minimum build height; for example, a minimum of -64
        // gives 16, the height ServerCommandsTest expects.
        int y = TestServer.level().getMinY() + 80;
        assertEquals(List.of("Arena built at 3000, " + y + ", 3000. Use /bw tparena to spectate."),
                TestServer.console("bw game start 4 1"));
        // "4 1" asks for four teams of one bot each, named by team colour plus an index.
        for (String bot : List.of("Red_1", "Blue_1", "Green_1", "Yellow_1")) {
            assertNotNull(TestServer.online(bot), bot);
        }
        assertEquals(4, com.callanix.bot.BotManager.get().count());

        TestServer.as(watcher, "/bw tparena");
        // A spectator lands at the arena origin's block centre (+0.5 on x and z), 6 blocks above
        // y.
        assertEquals(new Vec3(3000.5, y + 6.0, 3000.5), watcher.position());
    }

    @Test
    void spawnLobbyAndClearManageTestBots() {
        ServerPlayer me = op("Spawner");
        Vec3 at = me.position();
        // Skill 0.9 is reported as elite, and the lower-case word still selects Turtle. The bot
        // spawns exactly at the caller's position.
        assertEquals(List.of("Spawned Alice [elite, Turtle]"), TestServer.as(me, "/bw spawn Alice 0.9 turtle"));
        ServerPlayer alice = TestServer.online("Alice");
        assertNotNull(alice);
        assertEquals(at, alice.position());
        // Bot UUIDs are name-based, built from a fixed prefix plus the name, so the same name
        // always yields the same UUID.
        assertEquals(UUID.nameUUIDFromBytes("CallaNixBot:Alice".getBytes(StandardCharsets.UTF_8)), alice.getUUID());
        // An unknown word silently falls back to Balanced.
        assertEquals(List.of("Spawned Cid [novice, Balanced]"), TestServer.as(me, "/bw spawn Cid 0.1 bogus"));
        // With no skill or personality given, the bot is reported as casual and Balanced.
        assertEquals(List.of("Spawned Dee [casual, Balanced]"), TestServer.as(me, "/bw spawn Dee"));

        assertEquals(List.of("Spawned a mixed-skill lobby of 3."), TestServer.as(me, "/bw lobby 3"));
        for (int i = 1; i <= 3; i++) {
            ServerPlayer b = TestServer.online("Bot_" + i);
            assertNotNull(b);
            // Lobby bots stand on a ring of radius 4 around the caller, measured on x and z only.
            assertEquals(4.0, Math.hypot(b.getX() - at.x, b.getZ() - at.z), 1e-6);
            // isBotProfile tells fake-player bots apart from real players; the op below must
            // report false.
            assertTrue(FakePlayerFactory.isBotProfile(b));
        }
        assertFalse(FakePlayerFactory.isBotProfile(me));

        // Six is Alice, Cid and Dee plus the three lobby bots, so clear removes all of them at
        // once.
        assertEquals(List.of("Removed 6 bot(s)."), TestServer.as(me, "/bw clear"));
        assertNull(TestServer.online("Alice"));
        assertNull(TestServer.online("Bot_2"));
        assertEquals(List.of("No bots active."), TestServer.as(me, "/bw list"));
    }

    @Test
    void giveAndPushActOnEveryBot() {
        ServerPlayer me = op("Giver");
        TestServer.as(me, "/bw spawn Gus");
        ServerPlayer gus = TestServer.online("Gus");
        // give hands white wool to every active bot; here that is only Gus.
        assertEquals(List.of("Gave 64 wool to 1 bot(s)."), TestServer.as(me, "/bw give 64"));
        assertEquals(64, count(gus.getInventory()));
        List<String> debug = TestServer.as(me, "/bw debug");
        assertEquals(1, debug.size());
        // debug prints one line per bot, starting with # and the name, with a blocks= field that
        // matches the wool count.
        assertTrue(debug.get(0).startsWith("#Gus ") && debug.get(0).contains(" blocks=64 "), debug.get(0));

        assertEquals(List.of("Pushed 1 bot(s)."), TestServer.as(me, "/bw push 1.0"));
        // A push of 1.0 takes health from 20 to 19 and leaves a +x velocity above 0.3.
        assertEquals(19.0F, gus.getHealth(), 1e-4);
        assertTrue(gus.getDeltaMovement().x > 0.3, "pushed toward +x: " + gus.getDeltaMovement());
    }

    @Test
    void combatModeSetsAttackSpeedOnBotsAndPlayers() {
        ServerPlayer me = op("Fighter");
        TestServer.as(me, "/bw spawn Cora");
        ServerPlayer cora = TestServer.online("Cora");
        assertEquals(List.of("§aCombat mode: §f1.9+ (attack cooldown)"), TestServer.as(me, "/bw combat 1.9"));
        // Switching to 1.9 sets base attack speed 4.0 on the op and on bots that already exist.
        assertEquals(4.0, me.getAttribute(Attributes.ATTACK_SPEED).getBaseValue());
        assertEquals(4.0, cora.getAttribute(Attributes.ATTACK_SPEED).getBaseValue());
        // A bot spawned later gets the mode too.
        TestServer.as(me, "/bw spawn Cato");
        assertEquals(4.0, TestServer.online("Cato").getAttribute(Attributes.ATTACK_SPEED).getBaseValue());
        assertEquals(List.of("§aCombat mode: §f1.8 (no attack cooldown)"), TestServer.as(me, "/bw combat 1.8"));
        // In 1.8 mode both the player and the bot get a base attack speed of 100, which the reply
        // describes as no attack cooldown.
        assertEquals(100.0, me.getAttribute(Attributes.ATTACK_SPEED).getBaseValue());
        assertEquals(100.0, cora.getAttribute(Attributes.ATTACK_SPEED).getBaseValue());
    }

    /**
     * Sums the counts of white-wool stacks across every slot, so wool split over several stacks
     * still adds up; other items are ignored.
     */
    private static int count(Inventory inv) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() == Items.WOOL.white()) n += inv.getItem(i).getCount();
        }
        return n;
    }
}
