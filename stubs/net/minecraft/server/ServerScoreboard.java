// Stand-in for Minecraft's server-side scoreboard (host API; not the real game).
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/** The server's one scoreboard; there are no clients to send its changes to. */
public class ServerScoreboard extends Scoreboard {
    /**
     * The server argument is ignored here.
     */
    public ServerScoreboard(MinecraftServer server) {
    }
}
