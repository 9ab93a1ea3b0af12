// Stand-in for Minecraft's maths helpers (host API; not the real game).
package net.minecraft.util;

/** Small maths helpers for the host's physics. */
public final class Mth {
    /** Wraps an angle to [-180, 180). */
    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    private Mth() {}
}
