// Stand-in for Minecraft's server chunk source (host API; not the real game).
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Holds the level's generator; there are no chunks to load or players to send packets to. */
public class ServerChunkCache {
    private final ChunkGenerator generator;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.generator = generator;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    /**
     * Empty here; the game sends the packet to players tracking the entity.
     */
    public void sendToTrackingPlayersAndSelf(Entity entity, Packet<?> packet) {
    }
}
