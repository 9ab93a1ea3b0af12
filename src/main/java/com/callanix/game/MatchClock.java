/*
 * Divides match time into four acts by fixed second marks and gives a linear urgency from 0 to 1
 * over the first ten minutes. Both take elapsed seconds, so they follow the game's tick clock
 * rather than the wall clock.
 */
package com.callanix.game;

/**
 * The shape of a match over time. Acts mark what the match is about; urgency is how hard the
 * clock pushes teams to act rather than build.
 */
public final class MatchClock {
    private MatchClock() { }

    /**
     * I: opening, the first two minutes (assaults ramp in until 2:00).
     * II: build-up, to the five-minute mark (guards rise around incomplete shells).
     * III: the mid game, to ten minutes.
     * IV: the end game, when engineers put the tools down.
     */
    public enum Act { I, II, III, IV }

    private static final double ACT_II_AT = 120.0;
    private static final double ACT_III_AT = 300.0;
    private static final double ACT_IV_AT = 600.0;

    public static Act actAt(double elapsedSeconds) {
        // Boundaries belong to the later act: exactly 120 seconds is already Act II.
        if (elapsedSeconds < ACT_II_AT) return Act.I;
        if (elapsedSeconds < ACT_III_AT) return Act.II;
        if (elapsedSeconds < ACT_IV_AT) return Act.III;
        return Act.IV;
    }

    /** 0 at kickoff, rising linearly to 1 at the start of Act IV and staying there. */
    public static double urgency(double elapsedSeconds) {
        // At 300 seconds this gives 0.5; negative times clamp to 0 and anything past 600 stays 1.
        return Math.max(0.0, Math.min(1.0, elapsedSeconds / ACT_IV_AT));
    }
}
