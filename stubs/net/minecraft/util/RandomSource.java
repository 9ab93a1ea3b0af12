// Stand-in for Minecraft's random source (host API; not the real game).
package net.minecraft.util;

import java.util.Random;

/** A random number source backed by java.util.Random. */
public interface RandomSource {
    int nextInt(int bound);

    static RandomSource create() {
        Random r = new Random(System.nanoTime());
        return new RandomSource() {
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
        };
    }
}
