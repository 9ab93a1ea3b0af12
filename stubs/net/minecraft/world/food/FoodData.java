// Stand-in for Minecraft's hunger data (host API; not the real game).
package net.minecraft.world.food;

/** A player's hunger (0..20) and saturation. */
public class FoodData {
    public static final int MAX_FOOD = 20;

    private int foodLevel = MAX_FOOD;

    public int getFoodLevel() { return foodLevel; }
    /**
     * Clamps to 0..20, unlike Minecraft, which stores the value as given.
     */
    public void setFoodLevel(int level) { foodLevel = Math.max(0, Math.min(MAX_FOOD, level)); }
}
