// Stand-in for Minecraft's network packet type (host API; not the real game).
package net.minecraft.network.protocol;

/** A packet to a client; the stand-in host never sends any. */
public interface Packet<T> {
}
