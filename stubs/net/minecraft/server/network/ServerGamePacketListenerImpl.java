// Stand-in for Minecraft's per-player play connection handler (host API; not the real game).
package net.minecraft.server.network;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Links a player to its connection; constructing it sets {@code player.connection}. */
public class ServerGamePacketListenerImpl {
    public final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    /** True when the server ticks this player itself: not for the mod's fake connections on an embedded channel. */
    public boolean tickedByHost() {
        // Minecraft has no such method; there the listener's own tick calls doTick for every
        // player.
        return !(connection.channel() instanceof EmbeddedChannel);
    }
}
