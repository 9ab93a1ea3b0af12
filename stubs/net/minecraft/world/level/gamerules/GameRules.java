// Stand-in for Minecraft's game rules (host API; not the real game).
package net.minecraft.world.level.gamerules;

import net.minecraft.server.MinecraftServer;

/** A level's game-rule values. */
public class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);
    public static final GameRule<Integer> RESPAWN_RADIUS = new GameRule<>("respawn_radius", 10);

    /**
     * Stores nothing here; the game changes the rule's value.
     */
    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) {}
}
