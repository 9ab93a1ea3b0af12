// Stand-in for Minecraft's sound categories (host API; not the real game).
package net.minecraft.sounds;

/** Sound categories. */
public enum SoundSource {
    /**
     * Minecraft has many more categories.
     */
    PLAYERS
}
