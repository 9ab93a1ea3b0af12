// Stand-in for Minecraft's hunger data (host API; not the real game).
package net.minecraft.world.food;

/** A player's hunger (0..20) and saturation. */
public class FoodData {
    public static final int MAX_FOOD = 20;

    private int foodLevel = MAX_FOOD;
    private float saturation = 5f;
    private float exhaustion;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { foodLevel = Math.max(0, Math.min(MAX_FOOD, level)); }
    public float getSaturationLevel() { return saturation; }
    public void setSaturation(float s) { saturation = Math.max(0, Math.min(foodLevel, s)); }
    public boolean needsFood() { return foodLevel < MAX_FOOD; }

    public void eat(int nutrition, float addedSaturation) {
        setFoodLevel(foodLevel + nutrition);
        setSaturation(saturation + addedSaturation);
    }
    public void eat(FoodProperties food) { eat(food.nutrition(), food.saturation()); }

    /** Work done (sprinting, jumping, hits); every 4 points costs saturation, then hunger. */
    public void addExhaustion(float amount) {
        exhaustion += amount;
        while (exhaustion >= 4f) {
            exhaustion -= 4f;
            if (saturation > 0) saturation = Math.max(0, saturation - 1); else setFoodLevel(foodLevel - 1);
        }
    }
}
