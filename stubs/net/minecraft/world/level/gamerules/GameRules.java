// Stand-in for Minecraft's game rules (host API; not the real game).
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

/** A level's game-rule values; unset rules read as their defaults. */
public class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = new GameRule<>("advance_weather", true);
    public static final GameRule<Integer> RESPAWN_RADIUS = new GameRule<>("respawn_radius", 10);
    public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fall_damage", true);
    public static final GameRule<Boolean> NATURAL_HEALTH_REGENERATION = new GameRule<>("natural_health_regeneration", true);
    public static final GameRule<Boolean> IMMEDIATE_RESPAWN = new GameRule<>("immediate_respawn", true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    public <T> void set(GameRule<T> rule, T value, MinecraftServer server) { values.put(rule, value); }

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }
}
