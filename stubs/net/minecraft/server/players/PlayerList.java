// Stand-in for Minecraft's list of online players (host API; not the real game).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelData;

/** Joins, leaves and respawns players; system messages go to every player and the console. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /**
     * Wires the connection, puts the player in the list and its level and fires JOIN. A connection
     * on an embedded channel is one of the mod's fake players, which the mod ticks itself.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        ServerGamePacketListenerImpl listener = player.connection != null ? player.connection
                : new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        player.level().addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, null, server);
    }

    public void remove(ServerPlayer player) {
        // Nothing is saved or broadcast here, unlike Minecraft, which saves the player's data and
        // drops it from other clients' player lists.
        players.remove(player);
        player.level().removePlayerImmediately(player);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) {
            if (overlay) p.sendOverlayMessage(message);
            else p.sendSystemMessage(message);
        }
    }

    /**
     * Replaces the player by a new one (same profile, connection and game mode) at its respawn
     * point, or the world spawn, and fires AFTER_RESPAWN. The inventory is not carried over; alive
     * (a dimension change) is only passed on to the event.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean alive) {
        ServerPlayer.RespawnConfig config = old.getRespawnConfig();
        LevelData.RespawnData at = config != null ? config.respawnData() : server.overworld().getRespawnData();
        ServerLevel level = server.getLevel(at.dimension());
        if (level == null) level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        fresh.connection = old.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.setRespawnPosition(config, false);
        fresh.setGameMode(old.gameMode.getGameModeForPlayer());
        BlockPos pos = at.pos();
        fresh.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, at.yaw(), at.pitch());
        old.level().removePlayerImmediately(old);
        old.discard();
        int index = players.indexOf(old);
        if (index >= 0) players.set(index, fresh);
        else players.add(fresh);
        level.addNewPlayer(fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, alive);
        return fresh;
    }
}
