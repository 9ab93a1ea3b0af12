// Stand-in for Minecraft's food component (host API; not the real game).
package net.minecraft.world.food;

/** What eating an item restores: hunger points and saturation. */
public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    /** Ticks of use before the food is eaten. */
    public static final int EAT_TICKS = 32;
}
