/*
 * Wraps one seeded java.util.Random and turns its draws into uniform ranges, yes-or-no chances and
 * normal draws. Every helper draws from the same stream, so for a given seed the order of the
 * calls fixes each result.
 */
package com.callanix.bot.human;

import java.util.Random;

/**
 * The dice behind every human-like choice: reaction delays, skill rolls, hesitations.
 *
 * <p>One instance per bot, seeded, so a bot's behaviour can be replayed from its seed.</p>
 */
public final class HumanRandom {
    private final Random random;

    public HumanRandom(long seed) {
        this.random = new Random(seed);
    }

    /** The underlying source, for library calls such as {@code Collections.shuffle}. */
    public Random raw() {
        return random;
    }

    /** Uniform in [lo, hi). */
    public double range(double lo, double hi) {
        return lo + random.nextDouble() * (hi - lo);
    }

    /** True with probability {@code p}; 0 never, 1 always. */
    public boolean chance(double p) {
        return random.nextDouble() < p;
    }

    public double gaussian(double mean, double stdDev) {
        // Unbounded: about one draw in twenty lands beyond two standard deviations, so callers
        // that need limits use gaussianClamped.
        return mean + random.nextGaussian() * stdDev;
    }

    /**
     * A gaussian draw kept within {@code k} standard deviations of the mean, so a rare tail roll
     * cannot produce an absurd value (a 2 s reaction, a negative skill).
     */
    public double gaussianClamped(double mean, double stdDev, double k) {
        // For example, with k = 2 a raw draw of 3.1 becomes 2, so mean 250 and deviation 40 give
        // 330.
        double z = Math.max(-k, Math.min(k, random.nextGaussian()));
        return mean + z * stdDev;
    }
}
