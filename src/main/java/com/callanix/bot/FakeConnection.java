/*
 * A connection for fake players that installs an in-memory Netty channel and drops every outgoing
 * packet, so the server can run a bot as a connected player with no socket.
 */
package com.callanix.bot;

import com.callanix.mixin.ConnectionAccessor;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public final class FakeConnection extends Connection {

    public FakeConnection() {
        super(PacketFlow.SERVERBOUND);
        EmbeddedChannel channel = new EmbeddedChannel();
        ((ConnectionAccessor) (Object) this).callanix$setChannel(channel);
    }

    @Override
    public void send(Packet<?> packet) {
        // Packets to a fake player are dropped.
    }

    /**
     * Like the overload above, the packet is dropped and the listener is never called.
     */
    @Override
    public void send(Packet<?> packet, ChannelFutureListener listener) {
    }

    @Override
    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
    }
}
