/*
 * Tests the lobby hub on the shared test server: it is built once at start-up, joiners are sent
 * home, tick rules return players during and after a match, the villager comes back after it is
 * removed, a world without a lobby refuses the hub, and the villager's map menu starts a match.
 * joinAt joins players through the real player list and records them, and standOn records the
 * stone it places, so cleanUp can remove both. cleanUp resets the server first, then makes the
 * players leave, then clears the blocks. atHome treats "home" as position (0.5, 101, 0.5) in
 * adventure mode.
 */
package com.callanix.lobby;

import com.callanix.TestServer;
import com.callanix.game.Arena;
import com.callanix.game.GameManager;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The lobby hub and its send-home rules, and the lobby villager's map menu. */
class LobbyTest {
    /**
     * Every player joined by joinAt in this test; cleanUp makes each one leave so the next test
     * starts without them.
     */
    private final List<ServerPlayer> joined = new ArrayList<>();
    /**
     * Support blocks placed by standOn, set back to air after each test so a later test does not
     * find ground where it expects none.
     */
    private final List<BlockPos> placed = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        TestServer.reset();
        for (ServerPlayer p : joined) TestServer.leave(p);
        // Flag 3 makes the removal update neighbours and clients, the same flags standOn uses when
        // placing.
        for (BlockPos b : placed) TestServer.level().setBlock(b, Blocks.AIR.defaultBlockState(), 3);
    }

    /** A person joining {@code server} through its player list, standing at (x, y, z) with items. */
    private ServerPlayer joinAt(MinecraftServer server, String name, GameType mode, double x, double y, double z) {
        // The UUID comes from "test:" plus the name, so a given name always maps to the same UUID,
        // in every test and every run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("test:" + name).getBytes(StandardCharsets.UTF_8)), name);
        // Each joiner is an operator at level 4, so commands the tests run as that player are not
        // refused for lack of permission.
        server.setOp(name, 4);
        ClientInformation info = ClientInformation.createDefault();
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile, info);
        p.setGameMode(mode);
        p.setPos(x, y, z);
        // These diamonds are what the tests look for later: the lobby empties both inventories of
        // a survival joiner, while a creative joiner still holds all 3 in slot 0.
        p.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        p.getEnderChestInventory().setItem(0, new ItemStack(Items.DIAMOND));
        // placeNewPlayer runs the real join path, so the lobby's join handling has already acted
        // when joinAt returns. That handling sees the mode and position set above.
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), p,
                new CommonListenerCookie(profile, 0, info, false));
        joined.add(p);
        return p;
    }

    private void standOn(double x, double y, double z) {
        // The stone goes one block below the feet. BlockPos.containing floors each coordinate, so
        // feet at (500.5, 70, 520.5) fill block (500, 69, 520).
        BlockPos b = BlockPos.containing(x, y - 1, z);
        TestServer.level().setBlock(b, Blocks.STONE.defaultBlockState(), 3);
        placed.add(b);
    }

    private static void move(ServerPlayer p, double x, double y, double z) {
        p.teleportTo(x, y, z);
        // Motion is cleared so the player does not keep moving after the teleport and drift off
        // the position the test checks.
        p.setDeltaMovement(0, 0, 0);
    }

    private static boolean atHome(ServerPlayer p) {
        // A tolerance of 0.01 allows for rounding in the stored position. Mode is part of the
        // check, so a player moved home but left in survival does not count.
        return Math.abs(p.getX() - 0.5) < 0.01 && Math.abs(p.getY() - 101) < 0.01 && Math.abs(p.getZ() - 0.5) < 0.01
                && p.gameMode() == GameType.ADVENTURE;
    }

    private static List<Villager> lobbyNpcs() {
        // Only villagers that carry Lobby.NPC_TAG and stand within 13 blocks of the floor block
        // are counted.
        return TestServer.level().getEntitiesOfClass(Villager.class, new AABB(Lobby.FLOOR).inflate(13),
                v -> v.entityTags().contains(Lobby.NPC_TAG));
    }

    /**
     * getString keeps the formatting codes inside the text, so the expected strings in assertions
     * include them.
     */
    private static List<String> texts(List<Component> messages) {
        List<String> out = new ArrayList<>();
        for (Component c : messages) out.add(c.getString());
        return out;
    }

    @Test
    void hubIsBuiltAtStartAndJoinersAreSentHome() {
        var level = TestServer.level();
        // The floor block and one tagged villager at (0.5, 102, 6.5) show that the hub was built
        // when the shared server first started.
        assertSame(Blocks.POLISHED_ANDESITE, level.getBlockState(Lobby.FLOOR).getBlock());
        List<Villager> npcs = lobbyNpcs();
        assertEquals(1, npcs.size());
        Villager npc = npcs.get(0);
        assertEquals("§6§lBED WARS", npc.getCustomName().getString());
        assertEquals(0.5, npc.getX(), 1e-6);
        assertEquals(102, npc.getY(), 1e-6);
        assertEquals(6.5, npc.getZ(), 1e-6);
        assertEquals(new BlockPos(0, 101, 0), level.getRespawnData().pos());
        // A restart with the hub present builds nothing more.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(TestServer.get());
        // The same single villager is still there, so the second start event neither replaced nor
        // duplicated it.
        assertEquals(List.of(npc), lobbyNpcs());

        // A survival joiner at (50.5, 70, 50.5) is moved home, its inventory and ender chest are
        // emptied, and its respawn point becomes the hub block (0, 101, 0).
        ServerPlayer survivor = joinAt(TestServer.get(), "Joiner", GameType.SURVIVAL, 50.5, 70, 50.5);
        assertTrue(atHome(survivor));
        assertTrue(survivor.getInventory().isEmpty());
        assertTrue(survivor.getEnderChestInventory().getItem(0).isEmpty());
        assertEquals(new BlockPos(0, 101, 0), survivor.getRespawnConfig().respawnData().pos());

        // A creative joiner at the same spot keeps its position, its mode and its 3 diamonds.
        ServerPlayer builder = joinAt(TestServer.get(), "Creative", GameType.CREATIVE, 50.5, 70, 50.5);
        assertEquals(50.5, builder.getX(), 1e-6);
        assertEquals(70, builder.getY(), 1e-6);
        assertEquals(GameType.CREATIVE, builder.gameMode());
        assertEquals(3, builder.getInventory().getItem(0).getCount());

        // /bw hub needs a player.
        assertEquals(List.of("A player is required to run this command here"), TestServer.console("bw hub"));
    }

    @Test
    void tickRulesSendPlayersHome() {
        ServerPlayer hubber = joinAt(TestServer.get(), "Hubber", GameType.SURVIVAL, 0.5, 101, 0.5);
        ServerPlayer far = joinAt(TestServer.get(), "Far", GameType.SURVIVAL, 0.5, 101, 0.5);
        // The ground is placed before the join, so this creative player does not fall and its y of
        // 70 stays a fixed reference.
        standOn(500.5, 70, 520.5);
        ServerPlayer farCreative = joinAt(TestServer.get(), "FarCreative", GameType.CREATIVE, 500.5, 70, 520.5);
        ServerPlayer faller = joinAt(TestServer.get(), "Faller", GameType.SURVIVAL, 0.5, 101, 0.5);
        standOn(-3.5, 75, 3.5);
        ServerPlayer fallerCreative = joinAt(TestServer.get(), "FallerCreative", GameType.CREATIVE, -3.5, 75, 3.5);
        TestServer.console("bw map off");
        TestServer.console("bw game start 2 1");
        assertTrue(GameManager.get().isRunning());
        // far and faller are moved only after the match has started, onto fresh stone, and set to
        // survival explicitly. The tick rules then judge the positions and modes set here.
        standOn(500.5, 70, 500.5);
        move(far, 500.5, 70, 500.5);
        far.setGameMode(GameType.SURVIVAL);
        standOn(3.5, 75, 3.5);
        move(faller, 3.5, 75, 3.5);
        faller.setGameMode(GameType.SURVIVAL);
        TestServer.tick(20);
        // Below y 80 over the hub: back home even during a match; a creative player is left alone.
        assertTrue(atHome(faller));
        assertEquals(75, fallerCreative.getY(), 1e-6);
        // During the match the far player is not moved. Its return is tested only after the match
        // stops.
        assertEquals(500.5, far.getX(), 1e-6);

        // /bw hub stops the match and sends the caller home.
        move(hubber, 3000.5, 40, 3000.5);
        // hubber was first sent to (3000.5, 40, 3000.5), so atHome afterwards shows that the
        // command itself moved it.
        TestServer.as(hubber, "bw hub");
        assertFalse(GameManager.get().isRunning());
        assertTrue(atHome(hubber));

        // Far-away players are returned exactly 200 ticks after the match stopped, creative ones never.
        TestServer.tick(180);
        assertEquals(500.5, far.getX(), 1e-6);
        // 180 + 20 ticks: the far player is moved on exactly the 200th tick after the stop and not
        // before.
        TestServer.tick(20);
        assertTrue(atHome(far));
        assertTrue(texts(far.systemMessages)
                .contains("§7Back to the lobby. Talk to the §6Bed Wars§7 villager to play again."));
        // The far creative player stays where it is and keeps creative mode after the same 200
        // ticks.
        assertEquals(500.5, farCreative.getX(), 1e-6);
        assertEquals(GameType.CREATIVE, farCreative.gameMode());
    }

    @Test
    void missingNpcComesBackAfterSomeoneStaysFiveSeconds() {
        // Every tagged lobby villager is removed, so the only way one can appear is a respawn.
        lobbyNpcs().forEach(Villager::discard);
        TestServer.tick(20); // nobody at the hub: the stay counter starts from zero
        joinAt(TestServer.get(), "Visitor", GameType.SURVIVAL, 0.5, 101, 0.5);
        // After 80 ticks (4 s) with a visitor at the hub there is still no villager.
        TestServer.tick(80);
        assertTrue(lobbyNpcs().isEmpty());
        TestServer.tick(20);
        // Another 20 ticks brings the stay to 100 ticks (5 s), and exactly one villager comes
        // back.
        assertEquals(1, lobbyNpcs().size());
    }

    @Test
    void nonLobbyWorldBuildsNothingAndRefusesHub() throws Exception {
        // The shared server is made to exist before the second one starts. The finally block
        // points the Fabric game directory back at TestServer.dir().
        TestServer.get();
        Path dir = Files.createTempDirectory("callanix-plain");
        try {
            // A separate server in a fresh temp directory has no lobby. The floor position is air
            // there, and a joiner keeps its place and survival mode.
            MinecraftServer plain = MinecraftServer.start(dir);
            assertTrue(plain.overworld().getBlockState(Lobby.FLOOR).isAir());
            ServerPlayer p = joinAt(plain, "Plain", GameType.SURVIVAL, 50.5, 70, 50.5);
            assertEquals(50.5, p.getX(), 1e-6);
            assertEquals(GameType.SURVIVAL, p.gameMode());
            // Only messages added after this index are compared, so output from the join cannot
            // mix into the command's reply.
            int before = p.systemMessages.size();
            plain.getCommands().performPrefixedCommand(p.createCommandSourceStack(), "bw hub");
            assertEquals(List.of("This world has no lobby - create a world with the Bed Wars world type."),
                    texts(p.systemMessages.subList(before, p.systemMessages.size())));
            assertEquals(50.5, p.getX(), 1e-6);
        } finally {
            FabricLoaderImpl.INSTANCE.setGameDir(TestServer.dir());
            try (var files = Files.walk(dir)) {
                // Reverse path order visits files before the directories that hold them, so each
                // directory is already empty when it is deleted.
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    @Test
    void villagerOpensMapMenuAndAClickStartsAMatch() {
        ServerPlayer p = joinAt(TestServer.get(), "Picker", GameType.SURVIVAL, 0.5, 101, 0.5);
        Villager npc = lobbyNpcs().get(0);
        // A right-click on the hub villager opens a MapMenu in place of trading.
        assertEquals(InteractionResult.SUCCESS, p.interactOn(npc, InteractionHand.MAIN_HAND));
        MapMenu menu = assertInstanceOf(MapMenu.class, p.containerMenu);
        // Both approved maps ship bundled, so they sit on 12 and 14 around the centre slot.
        assertSame(Items.GRASS_BLOCK, menu.slots.get(12).getItem().getItem());
        assertEquals("§a§lClassic Isles", menu.slots.get(12).getItem().getHoverName().getString());
        assertSame(Items.CHERRY_SAPLING, menu.slots.get(14).getItem().getItem());
        assertSame(Items.ENDER_EYE, menu.slots.get(22).getItem().getItem());
        // A pane click does nothing and an icon cannot be taken.
        menu.clicked(13, 0, ContainerInput.PICKUP, p);
        // After clicking a pane, the same menu is still open and the cursor holds nothing.
        assertSame(menu, p.containerMenu);
        assertTrue(menu.getCarried().isEmpty());

        // mapFile is cleared here, so finding "small2.schem" later shows that the click chose the
        // map.
        Arena.mapFile = null;
        // Clicking the Classic Isles icon closes the menu at once. The match itself starts only on
        // the next tick, with the assertions placed after tick(1).
        menu.clicked(12, 0, ContainerInput.PICKUP, p);
        assertNotSame(menu, p.containerMenu);
        assertTrue(menu.getCarried().isEmpty());
        TestServer.tick(1);
        assertTrue(texts(p.systemMessages).contains("§6Starting Bed Wars on §aClassic Isles§6..."));
        assertEquals("small2.schem", Arena.mapFile);
        assertTrue(GameManager.get().isRunning());
        assertEquals(GameType.SURVIVAL, p.gameMode());
        BlockPos spawn = GameManager.get().game().arena.teams.get(0).spawnPos;
        // The picker ends up within 4 blocks of the first team's spawn, in survival.
        assertTrue(p.position().distanceTo(TestServer.centre(spawn)) < 4, p.position() + " vs " + spawn);
        // The bot count is noted here so the refused second pick below can be shown to add none.
        assertEquals(15, com.callanix.bot.BotManager.get().count());

        // A second pick while the match runs is refused when the queued start runs.
        p.interactOn(npc, InteractionHand.MAIN_HAND);
        // The menu is read from p.containerMenu again because the second right-click opened a new
        // one.
        p.containerMenu.clicked(12, 0, ContainerInput.PICKUP, p);
        TestServer.tick(1);
        // The refusal is the last system message the player got, and the bot count stays at 15.
        assertEquals("A match is already running.", p.systemMessages.get(p.systemMessages.size() - 1).getString());
        assertEquals(15, com.callanix.bot.BotManager.get().count());
    }
}
