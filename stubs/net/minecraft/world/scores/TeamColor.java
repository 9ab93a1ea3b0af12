// Stand-in for Minecraft's scoreboard team colours (host API; not the real game).
package net.minecraft.world.scores;

/** Named like the colour constants of ChatFormatting, which the mod maps by name. */
public enum TeamColor {
    GOLD, GRAY,
    DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE
}
