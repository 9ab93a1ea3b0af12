// Stand-in for Minecraft's dye colours (host API; not the real game).
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

/** The 16 dye colours in their usual order; getName() is the id part ("light_blue"). */
public enum DyeColor implements StringRepresentable {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    @Override public String toString() { return getName(); }
}
