// Stand-in for Minecraft's client settings of a player (host API; not the real game).
package net.minecraft.server.level;

/**
 * Holds only two of the game's client settings.
 */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
