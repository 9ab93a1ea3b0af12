// Stand-in for Minecraft's maths helpers (host API; not the real game).
package net.minecraft.util;

/** Small maths helpers for the host's physics. */
public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public static float sin(double r) { return (float) Math.sin(r); }
    public static float cos(double r) { return (float) Math.cos(r); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    public static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    public static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    /** Wraps an angle to [-180, 180). */
    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }
    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    private Mth() {}
}
