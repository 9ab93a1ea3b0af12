/*
 * Boots one server lazily and shares it across every test. Helpers run commands as the console or
 * as a player and collect the replies, tick the server, join and remove players, and put match and
 * map settings back between tests. Every helper goes through get(), so whichever helper runs first
 * starts the server.
 */
package com.callanix;

import com.callanix.game.Arena;
import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.phys.Vec3;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The stand-in server as the start command runs it (Bed Wars world preset, mod loaded from
 * fabric.mod.json), booted once per test run because the mod's managers are process-wide.
 */
public final class TestServer {

    /**
     * Null until the first get(), and never shut down here.
     */
    private static MinecraftServer server;
    private static Path dir;

    public static synchronized MinecraftServer get() {
        // synchronized keeps two callers from starting two servers. Each run gets a new temporary
        // directory holding only a server.properties that picks the level type.
        if (server == null) {
            try {
                dir = Files.createTempDirectory("callanix-test");
                Files.writeString(dir.resolve("server.properties"), "level-type=callanix:bedwars\n",
                        StandardCharsets.UTF_8);
                server = MinecraftServer.start(dir);
            } catch (IOException e) {
                // Rethrown unchecked so that callers need not declare IOException.
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /** The server's working folder (game dir: match log, player data). */
    public static Path dir() {
        get();
        // get() ran first, so dir is set even if no test had started the server yet.
        return dir;
    }

    public static ServerLevel level() {
        return get().overworld();
    }

    /** Runs a console command (permission 4, at the world spawn) and returns its replies. */
    public static List<String> console(String command) {
        MinecraftServer s = get();
        List<String> replies = new ArrayList<>();
        // The source stack's callback collects the text of each reply in order.
        s.getCommands().performPrefixedCommand(s.createCommandSourceStack(c -> replies.add(c.getString())), command);
        return replies;
    }

    /** Runs a command as the player and returns the chat lines it got from it. */
    public static List<String> as(ServerPlayer player, String command) {
        // Replies are the player's messages counted from here on, so any other system message that
        // arrives during the command is included too.
        int before = player.systemMessages.size();
        get().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        List<String> replies = new ArrayList<>();
        for (Component c : player.systemMessages.subList(before, player.systemMessages.size())) {
            replies.add(c.getString());
        }
        return replies;
    }

    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) get().tickOnce();
    }

    /** A person joining through the player list; op level 4 when {@code op}. */
    public static ServerPlayer join(String name, boolean op) {
        MinecraftServer s = get();
        // The UUID is derived from the name, so the same name always gets the same UUID, run after
        // run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("test:" + name).getBytes(StandardCharsets.UTF_8)),
                name);
        // Level 0 is set for a non-op, so the name loses any op level it had.
        s.setOp(name, op ? 4 : 0);
        ClientInformation info = ClientInformation.createDefault();
        ServerPlayer player = new ServerPlayer(s, s.overworld(), profile, info);
        s.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player,
                new CommonListenerCookie(profile, 0, info, false));
        return player;
    }

    /** The player currently online under that name (respawns replace the object). */
    public static ServerPlayer online(String name) {
        for (ServerPlayer p : get().getPlayerList().getPlayers()) {
            if (p.getName().getString().equals(name)) return p;
        }
        return null;
    }

    /** Ends any match, removes every bot and puts back the map settings a test may change. */
    public static void reset() {
        console("bw game stop");
        console("bw clear");
        // Put back to these values, because tests may change them.
        Arena.mapFile = "small2.schem";
        Arena.scale = 1.0;
    }

    /** Takes the player off the server, and whatever respawn replaced it under its name. */
    public static void leave(ServerPlayer player) {
        // After a respawn the online object differs from the one the test holds, so both are
        // removed. Null entries are skipped.
        ServerPlayer now = online(player.getName().getString());
        for (ServerPlayer p : new ServerPlayer[] {player, now}) {
            if (p == null) continue;
            get().getPlayerList().remove(p);
            p.discard();
        }
    }

    public static Vec3 centre(BlockPos pos) {
        return Vec3.atBottomCenterOf(pos);
    }

    private TestServer() {}
}
