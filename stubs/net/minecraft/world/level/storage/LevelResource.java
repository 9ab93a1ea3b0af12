// Stand-in for Minecraft's world folder names (host API; not the real game).
package net.minecraft.world.level.storage;

/** A file or folder inside the world directory. */
public record LevelResource(String id) {
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
}
