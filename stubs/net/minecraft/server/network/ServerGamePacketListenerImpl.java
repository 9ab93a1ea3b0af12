// Stand-in for Minecraft's per-player play connection handler (host API; not the real game).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Links a player to its connection; constructing it sets {@code player.connection}. */
public class ServerGamePacketListenerImpl {
    public final Connection connection;
    public ServerPlayer player;
    /** True when the server ticks this player itself; PlayerList clears it for the mod's fake connections. */
    public boolean tickedByHost = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    /** Nothing is sent: there is no client. */
    public void send(Packet<?> packet) {
    }
}
