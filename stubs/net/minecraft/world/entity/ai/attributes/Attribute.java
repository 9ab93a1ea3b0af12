// Stand-in for Minecraft's entity attribute type (host API; not the real game).
package net.minecraft.world.entity.ai.attributes;

/** An attribute with a valid range. */
public class Attribute {
    private final double min;
    private final double max;

    public Attribute(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double sanitizeValue(double v) { return Double.isNaN(v) ? min : Math.max(min, Math.min(max, v)); }
}
