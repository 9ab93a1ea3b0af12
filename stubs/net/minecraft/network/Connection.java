// Stand-in for Minecraft's network connection, shipped as if the mod's ConnectionAccessor mixin were already applied (host API; not the real game).
package net.minecraft.network;

import com.callanix.mixin.ConnectionAccessor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * A connection without networking. Implementing ConnectionAccessor here stands for the accessor
 * mixin Fabric would merge into this class, so the mod's cast in FakeConnection holds.
 */
public class Connection implements ConnectionAccessor {
    /** Named exactly as the accessor's target; only a fake connection ever sets it. */
    private Channel channel;

    /** The direction only matters to real networking, which the stand-in lacks. */
    public Connection(PacketFlow receiving) {
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, ChannelFutureListener listener) {
        send(packet, listener, true);
    }

    /** No client is attached, so every packet is dropped. */
    public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {
    }

    public Channel channel() {
        return channel;
    }

    @Override
    public void callanix$setChannel(Channel channel) {
        this.channel = channel;
    }
}
