// Stand-in for Minecraft's packet direction (host API; not the real game).
package net.minecraft.network.protocol;

public enum PacketFlow {
    /**
     * Unlike the game, there is no CLIENTBOUND.
     */
    SERVERBOUND
}
