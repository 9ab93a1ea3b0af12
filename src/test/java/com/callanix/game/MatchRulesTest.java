/*
 * Plays matches as a participant would meet them. play() joins the op ME, runs the play command on
 * the generated arena and stores the arena height in static y, which at() uses to turn x and z
 * into positions at that height. Helpers read back state: bots online, teams from GameManager's
 * running game, item entities near a point, the chat and action-bar messages captured on a player,
 * and the sidebar's score owners. The tests rely on the generated layout, with Red's base around x
 * 3044 to 3050 and Blue's bed at x 2950 to 2951, both on z 3000. Cleanup resets the server and
 * disconnects ME if still online.
 */
package com.callanix.game;

import com.callanix.TestServer;
import com.callanix.bot.BotManager;
import com.callanix.compat.Compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.TeamColor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** A match as its players meet it: seating, beds, map protection, damage, deaths, economy, sidebar, the win. */
class MatchRulesTest {

    private static final String ME = "Contender";
    /**
     * Arena height set by play() or by the first test before at() is used. Being static, it keeps
     * the last value set, so at() is only meaningful after one of those has run.
     */
    private static int y;

    @AfterEach
    void cleanUp() {
        TestServer.reset();
        // ME may never have joined or may already be gone, hence the null check.
        ServerPlayer p = TestServer.online(ME);
        if (p != null) TestServer.leave(p);
    }

    /** Joins ME as an op and runs /bw play on the generated arena; returns the seated player. */
    private static ServerPlayer play(int teams, int perTeam) {
        TestServer.console("bw map off");
        ServerPlayer p = TestServer.join(ME, true);
        List<String> reply = TestServer.as(p, "bw play " + teams + " " + perTeam);
        // Only the seating line is required among the reply lines.
        assertTrue(reply.contains("\u00a7aYou are IN the match as a player. Kit given, respawn set to your base."),
                reply.toString());
        // Reads the height the arena was built at, once the match exists.
        y = Arena.preferredHeight(TestServer.level());
        return TestServer.online(ME);
    }

    private static BlockPos at(int x, int z) {
        return new BlockPos(x, y, z);
    }

    private static ServerPlayer bot(String name) {
        ServerPlayer b = TestServer.online(name);
        assertNotNull(b, name + " online");
        return b;
    }

    private static Team team(String name) {
        // Needs a running match: once the match ends, game() is null and this lookup cannot work.
        return GameManager.get().game().teamNamed(name);
    }

    private static List<ItemEntity> items(BlockPos near, double r, Item item) {
        // The box reaches r blocks beyond the block's cell on every side. For example, near x 3044
        // with r = 1 spans x 3043 to 3046.
        AABB box = new AABB(near.getX() - r, near.getY() - r, near.getZ() - r,
                near.getX() + 1 + r, near.getY() + 1 + r, near.getZ() + 1 + r);
        return TestServer.level().getEntitiesOfClass(ItemEntity.class, box).stream()
                .filter(e -> e.getItem().getItem() == item).toList();
    }

    private static boolean heard(ServerPlayer p, String text) {
        // Matches substrings of each chat message's plain text, which still includes any
        // section-sign colour codes written into the text.
        return p.systemMessages.stream().map(Component::getString).anyMatch(s -> s.contains(text));
    }

    private static boolean shown(ServerPlayer p, String text) {
        // Same matching as heard, but over action-bar messages.
        return p.overlayMessages.stream().map(Component::getString).anyMatch(s -> s.contains(text));
    }

    private static List<String> sidebarLines() {
        Scoreboard board = TestServer.get().getScoreboard();
        Objective o = board.getObjective("callanix");
        // Each sidebar line is a score owner name of the objective; with no objective the list is
        // empty.
        return o == null ? List.of() : board.listPlayerScores(o).stream().map(PlayerScoreEntry::owner).toList();
    }

    @Test
    void playSeatsThePlayerAtRedsBaseWithBotsSidebarAndLog() throws Exception {
        ServerPlayer before = TestServer.join(ME, true);
        before.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        TestServer.console("bw map off");
        assertTrue(TestServer.as(before, "bw play 2 2")
                .contains("\u00a7aYou are IN the match as a player. Kit given, respawn set to your base."));
        y = Arena.preferredHeight(TestServer.level());
        ServerPlayer p = TestServer.online(ME);

        GameManager gm = GameManager.get();
        assertTrue(gm.isRunning());
        // A 2-team match has Red then Blue, in that order.
        assertEquals(List.of("Red", "Blue"), gm.game().arena.teams.stream().map(t -> t.name).toList());
        // 2 teams of 2 make 4 seats, one taken by ME, leaving 3 bots.
        assertEquals(3, BotManager.get().count());
        for (String n : List.of("Red_1", "Blue_1", "Blue_2")) bot(n);
        // ME is seated on Red alongside its single bot.
        assertEquals(java.util.Set.of("Red_1", ME), java.util.Set.copyOf(team("Red").members()));
        assertEquals(GameType.SURVIVAL, p.gameMode());
        // Seated within 3.5 blocks of Red's base point 3044.5, y, 3000.5.
        assertTrue(p.position().distanceTo(new Vec3(3044.5, y, 3000.5)) <= 3.5, p.position().toString());
        // The three diamonds added before play are gone, and the inventory is empty when seated.
        assertTrue(p.getInventory().isEmpty(), "seated with an empty inventory");

        ServerLevel level = TestServer.level();
        // Red's bed occupies x 3050 and 3049 and faces west.
        assertInstanceOf(BedBlock.class, level.getBlockState(at(3050, 3000)).getBlock());
        assertInstanceOf(BedBlock.class, level.getBlockState(at(3049, 3000)).getBlock());
        assertEquals(Direction.WEST, level.getBlockState(at(3050, 3000)).getValue(BedBlock.FACING));
        // An emerald block sits one below floor height at 3044, 2996.
        assertEquals(Blocks.EMERALD_BLOCK, level.getBlockState(new BlockPos(3044, y - 1, 2996)).getBlock());
        Objective side = TestServer.get().getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR);
        assertNotNull(side);
        assertEquals("callanix", side.getName());
        TestServer.console("bw game stop"); // the log is buffered; stopping writes it out
        String log = Files.readString(TestServer.dir().resolve("callanix-match.log"));
        assertTrue(log.contains("=== AI Bed Wars match log ==="));
        assertTrue(log.contains("MAPCHECK"));
        assertTrue(log.contains("BOTS"));
    }

    /** Bed breaking and its rule: only an enemy bed falls; one's own stays standing and counts nothing. */
    @Test
    void breakingTheEnemyBedRemovesBothHalvesButOwnBedStays() {
        ServerPlayer p = play(2, 1);
        ServerLevel level = TestServer.level();
        // Breaking one's own bed returns false, leaves both halves and keeps bedAlive true.
        assertFalse(p.gameMode.destroyBlock(at(3050, 3000)));
        assertInstanceOf(BedBlock.class, level.getBlockState(at(3050, 3000)).getBlock(), "own bed stays");
        assertInstanceOf(BedBlock.class, level.getBlockState(at(3049, 3000)).getBlock());
        assertTrue(team("Red").bedAlive);

        // Breaking one half of Blue's bed at 2950 also clears the other half at 2951.
        p.gameMode.destroyBlock(at(2950, 3000));
        assertTrue(level.getBlockState(at(2950, 3000)).isAir());
        assertTrue(level.getBlockState(at(2951, 3000)).isAir());
        assertTrue(TestServer.console("bw game status").stream().anyMatch(s -> s.contains("Blue: bed=BROKEN")));
        assertTrue(TestServer.console("bw game status").stream().anyMatch(s -> s.contains("Red: bed=YES")));
        // The sidebar updates on ticks, so it is checked after 20. Blue's line shows its
        // broken-bed marker and 1 left.
        TestServer.tick(20);
        assertTrue(sidebarLines().stream().anyMatch(s -> s.startsWith("\u00a79Blue\u00a77: \u00a7c\u2718\u00a77 1 left")),
                sidebarLines().toString());
    }

    /** Block rules: the map as built is protected, what a player places can be broken again. */
    @Test
    void mapBlocksAreProtectedButPlacedBlocksBreak() {
        ServerPlayer p = play(2, 1);
        ServerLevel level = TestServer.level();
        BlockPos floor = new BlockPos(3044, y - 1, 3000);
        var original = level.getBlockState(floor).getBlock();
        // A block of the built map refuses to break and explains this on the action bar.
        assertFalse(p.gameMode.destroyBlock(floor));
        assertEquals(original, level.getBlockState(floor).getBlock());
        assertTrue(shown(p, "That is part of the map."));

        BlockPos target = new BlockPos(3046, y - 1, 3002);
        BlockPos placed = target.above();
        assertTrue(level.getBlockState(placed).isAir());
        ItemStack wool = new ItemStack(Items.WOOL.white(), 4);
        // Places wool the way a right-click would, on the top face of a floor block, so it fills
        // the air cell above it.
        p.gameMode.useItemOn(p, level, wool, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(target), Direction.UP, target, false));
        assertFalse(level.getBlockState(placed).isAir(), "wool placed");
        int overlays = p.overlayMessages.size();
        assertTrue(p.gameMode.destroyBlock(placed));
        assertTrue(level.getBlockState(placed).isAir(), "a placed block breaks");
        // Breaking a placed block adds no new action-bar message.
        assertEquals(overlays, p.overlayMessages.size());
    }

    /** Friendly fire: a team-mate takes no damage from you, an enemy does and the hit is logged. */
    @Test
    void friendlyFireIsOffAndEnemyHitsAreLogged() throws Exception {
        ServerPlayer p = play(2, 2);
        ServerPlayer mate = bot("Red_1");
        ServerPlayer enemy = bot("Blue_1");
        TestServer.tick(20);
        float mateHealth = mate.getHealth();
        p.attack(mate);
        // The team-mate's health is exactly unchanged.
        assertEquals(mateHealth, mate.getHealth());
        TestServer.tick(20);
        float enemyHealth = enemy.getHealth();
        p.attack(enemy);
        assertTrue(enemy.getHealth() < enemyHealth, "enemy hurt");
        TestServer.tick(10);
        TestServer.console("bw game stop");
        List<String> log = Files.readAllLines(TestServer.dir().resolve("callanix-match.log"));
        // An enemy hit leaves a HIT line with attacker, target and dmg, plus a KNOCKBACK line; a
        // team-mate hit leaves no HIT line.
        assertTrue(log.stream().anyMatch(l -> l.matches(".*HIT +" + ME + " -> Blue_1  dmg=.*")), log.toString());
        assertFalse(log.stream().anyMatch(l -> l.contains(ME + " -> Red_1")));
        assertTrue(log.stream().anyMatch(l -> l.matches(".*KNOCKBACK +Blue_1 moved .*")), log.toString());
    }

    /**
     * Death, respawn and the final-kill rule: a death with the bed standing drops nothing and seats the player
     * again; a bot's death is the game's; without a bed the next death is final.
     */
    @Test
    void deathRespawnsAtBaseUntilTheBedIsGoneThenItIsFinal() {
        ServerPlayer p = play(2, 2);
        ServerLevel level = TestServer.level();
        p.getInventory().add(new ItemStack(Items.DIAMOND, 1));
        TestServer.tick(2);
        // 1000 damage is lethal from full health.
        p.hurt(p.damageSources().generic(), 1000f);
        TestServer.tick(1);
        // Nothing dropped within 40 blocks of the base, and no bot picked up the diamond either.
        assertTrue(items(at(3044, 3000), 40, Items.DIAMOND).isEmpty(), "no drops in a match");
        for (var b : BotManager.get().all()) assertEquals(0, b.entity.getInventory().countItem(Items.DIAMOND));
        // Fetched again because respawning gives a new ServerPlayer object.
        ServerPlayer back = TestServer.online(ME);
        assertTrue(back.isAlive());
        assertEquals(GameType.SURVIVAL, back.gameMode());
        assertTrue(back.getInventory().isEmpty());
        assertEquals(20f, back.getHealth());
        assertTrue(back.position().distanceTo(new Vec3(3044.5, y, 3000.5)) <= 3.5, back.position().toString());

        ServerPlayer blue2 = bot("Blue_2");
        blue2.hurt(blue2.damageSources().generic(), 1000f);
        // The bot is not allowed to die: it turns spectator and stays on its team while its bed
        // stands.
        assertTrue(blue2.isAlive(), "the game takes a bot's death over");
        assertEquals(GameType.SPECTATOR, blue2.gameMode());
        assertTrue(team("Blue").members().contains("Blue_2"), "bed stands: Blue_2 waits to respawn");

        // Blue_1 breaks Red's bed as a player would.
        bot("Blue_1").gameMode.destroyBlock(at(3050, 3000));
        // A bot breaking Red's bed the way a player does clears bedAlive.
        assertFalse(team("Red").bedAlive);
        back.hurt(back.damageSources().generic(), 1000f);
        TestServer.tick(1);
        ServerPlayer out = TestServer.online(ME);
        // Without a bed the death is final: spectator mode, an elimination message, removal from
        // the team, and no team name left.
        assertEquals(GameType.SPECTATOR, out.gameMode());
        assertTrue(heard(out, ME + "\u00a77 was eliminated - final kill."));
        assertFalse(team("Red").members().contains(ME));
        assertNull(GameManager.get().teamNameOf(ME));
        // The match continues while Red_1 is alive.
        assertTrue(GameManager.get().isRunning(), "Red_1 still stands");
    }

    /** The win rule: once every other team is out the match finishes (GameManager.tick) and announces the winner. */
    @Test
    void lastTeamStandingWins() {
        ServerPlayer p = play(2, 1);
        p.gameMode.destroyBlock(at(2950, 3000));
        TestServer.tick(1);
        assertTrue(GameManager.get().isRunning(), "bedless but Blue_1 still plays");
        ServerPlayer blue1 = bot("Blue_1");
        // The player-attack damage source credits the kill to p, who then hears the elimination.
        blue1.hurt(p.damageSources().playerAttack(p), 1000f);
        assertTrue(heard(p, "Blue_1\u00a77 was eliminated - final kill."));
        assertTrue(GameManager.get().game().isTeamEliminated(team("Blue")));
        // The win is found on the next tick, not at the kill; after it the game is gone.
        TestServer.tick(1);
        assertFalse(GameManager.get().isRunning());
        assertNull(GameManager.get().game());
        assertTrue(heard(p, "Red\u00a77 wins! (" + ME + ")"), p.systemMessages.toString());
    }

    /** Downs every bot: the game keeps it as a hovering spectator for 100 ticks, so none picks up a drop meanwhile. */
    private static void downBots() {
        // Hits every bot with lethal damage, so each one enters the game's down state.
        for (var b : BotManager.get().all()) b.entity.hurt(b.entity.damageSources().generic(), 1000f);
    }

    /** Generators: bricks at each base generator, iron at the iron and side generators, gold in the middle; the chest is real. */
    @Test
    void generatorsDropTheirCurrencyAndTheChestIsAContainer() {
        TestServer.console("bw map off");
        TestServer.console("bw game start 2 1");
        BedWarsGame g = GameManager.get().game();
        // Bots are downed first so none collects generator drops while this is checked.
        downBots();
        TestServer.tick(20);
        for (Team t : g.arena.teams) {
            assertFalse(items(t.generatorPos, 1, Items.BRICK).isEmpty(), t.name + " bricks");
            // After 20 ticks bricks are present but no iron yet.
            assertTrue(items(t.ironGeneratorPos, 1, Items.IRON_INGOT).isEmpty(), "iron not before 100 ticks");
        }
        // At 100 ticks in total, iron appears at each team's iron generator and at both side
        // generators.
        TestServer.tick(80);
        for (Team t : g.arena.teams) assertFalse(items(t.ironGeneratorPos, 1, Items.IRON_INGOT).isEmpty(), t.name + " iron");
        assertEquals(2, g.arena.sideGenerators.size());
        for (BlockPos s : g.arena.sideGenerators) assertFalse(items(s, 1, Items.IRON_INGOT).isEmpty(), "side iron");
        // Downing is repeated every 100 ticks, matching how long a downed bot is held, so bots
        // stay out of the way until the check at 300 ticks.
        downBots();
        TestServer.tick(100);
        downBots();
        TestServer.tick(100);
        assertEquals(4, g.arena.diamondGenerators.size());
        for (BlockPos d : g.arena.diamondGenerators) assertFalse(items(d, 1, Items.GOLD_INGOT).isEmpty(), "gold at " + d);
        for (Team t : g.arena.teams) {
            // No gold within 3 blocks of either base generator.
            assertTrue(items(t.generatorPos, 3, Items.GOLD_INGOT).isEmpty(), "no gold at a base");
            assertInstanceOf(net.minecraft.world.Container.class, TestServer.level().getBlockEntity(t.chestPos));
        }

        // A bot whose pack is full takes nothing out of the chest, and nothing is lost.
        Team red = team("Red");
        var bot = BotManager.get().all().stream().filter(b -> b.entity.getName().getString().equals("Red_1"))
                .findFirst().orElseThrow();
        // Fills all 36 main slots with full stacks, so the bot has no room left.
        for (int i = 0; i < 36; i++) bot.entity.getInventory().setItem(i, new ItemStack(Items.SANDSTONE, 64));
        var chest = (net.minecraft.world.Container) TestServer.level().getBlockEntity(red.chestPos);
        chest.setItem(0, new ItemStack(Items.IRON_INGOT, 5));
        // Nothing is taken, withdraw reports false, and all 5 ingots stay in the chest.
        assertEquals(0, ChestBank.withdrawItem(TestServer.level(), bot, red, Items.IRON_INGOT, 5));
        assertFalse(ChestBank.withdraw(TestServer.level(), bot, red));
        assertEquals(5, chest.getItem(0).getCount());

        // A chestplate taken out while none is worn is put on and leaves the chest.
        int chestSlot = Compat.armourSlot(Items.IRON_CHESTPLATE);
        // Empties the chest armour slot so the chestplate can be worn.
        Compat.setArmorStack(bot.entity.getInventory(), chestSlot, ItemStack.EMPTY);
        chest.setItem(1, new ItemStack(Items.IRON_CHESTPLATE));
        assertTrue(ChestBank.withdraw(TestServer.level(), bot, red));
        // The chestplate is worn and its chest slot is empty.
        assertEquals(Items.IRON_CHESTPLATE, Compat.armorStack(bot.entity.getInventory(), chestSlot).getItem());
        assertTrue(chest.getItem(1).isEmpty());
    }

    /** The sidebar: its lines and the nametag teams appear with the match and the objective goes at stop. */
    @Test
    void sidebarAndTeamColoursFollowTheMatch() {
        TestServer.console("bw map off");
        TestServer.console("bw game start 2 1");
        TestServer.tick(20);
        List<String> lines = sidebarLines();
        // The Red line starts with its colour code and name followed by its bed marker, and a time
        // line is shown too.
        assertTrue(lines.stream().anyMatch(s -> s.startsWith("\u00a7cRed\u00a77: \u00a7a\u2714")), lines.toString());
        assertTrue(lines.stream().anyMatch(s -> s.startsWith("\u00a78Time: ")), lines.toString());
        // The nametag team for red has red colour, contains Red_1 and has friendly fire off.
        PlayerTeam red = TestServer.get().getScoreboard().getPlayerTeam("bw_red");
        assertEquals(Optional.of(TeamColor.RED), red.getColor());
        assertTrue(red.getPlayers().contains("Red_1"));
        assertFalse(red.isAllowFriendlyFire());
        TestServer.console("bw game stop");
        // Stopping removes the sidebar objective.
        assertNull(TestServer.get().getScoreboard().getObjective("callanix"));
    }
}
