/*
 * Turns one skill rating into six fixed sense and motor limits at construction. Each limit lies on
 * a straight line between its skill-0 and skill-1 values, and tierName sorts the same rating into
 * a label.
 */
package com.callanix.bot.human;

/**
 * One bot's human limits, all derived from a single rating in 0..1.
 *
 * <p>Every limit moves linearly with the rating: a weak bot hears less, sees a narrower cone,
 * forgets sooner, reacts later and more erratically, and turns slower. The values at 0.68 (the
 * centre of the lobby roll) sit near an ordinary player: about 250 ms to react.</p>
 */
public final class SkillProfile {
    /** The rating itself, 0..1. */
    public final double skill;

    /** Blocks within which a moving enemy is heard: 8 at skill 0, 16 at skill 1. */
    public final double hearingRange;
    /** Full horizontal view cone: 100 degrees at skill 0, 140 at skill 1. */
    public final double fieldOfViewDegrees;
    /** Sighting certainty halves every this many ms: 2 s at skill 0, 6 s at skill 1. */
    public final long memoryHalfLifeMs;
    /** Mean reaction delay: 420 ms at skill 0, 170 ms at skill 1 (250 ms at 0.68). */
    public final double reactionMeanMs;
    /** Spread of the reaction delay: 90 ms at skill 0, 40 ms at skill 1. */
    public final double reactionStdDevMs;
    /** Aim speed limit: 120 deg/s at skill 0, 360 deg/s at skill 1. */
    public final double maxTurnSpeedDegPerSec;

    public SkillProfile(double skillRating) {
        // Ratings outside 0..1 are clamped, so every limit stays within its documented range.
        double s = Math.max(0.0, Math.min(1.0, skillRating));
        this.skill = s;
        this.hearingRange = 8.0 + 8.0 * s;
        this.fieldOfViewDegrees = 100.0 + 40.0 * s;
        // Rounded to whole milliseconds; 0.68 gives 2000 + 2720 = 4720.
        this.memoryHalfLifeMs = Math.round(2000 + 4000 * s);
        // At 0.68: mean 420 - 170 = 250 ms, spread 90 - 34 = 56 ms, hearing 8 + 5.44 = 13.44
        // blocks, turning 120 + 163.2 = 283.2 deg/s.
        this.reactionMeanMs = 420.0 - 250.0 * s;
        this.reactionStdDevMs = 90.0 - 50.0 * s;
        this.maxTurnSpeedDegPerSec = 120.0 + 240.0 * s;
    }

    /** Display label: novice below 0.4, casual below 0.6, skilled below 0.8, veteran below 0.9, else elite. */
    public String tierName() {
        // Checked in rising order, so each bound is exclusive: exactly 0.6 is skilled and exactly
        // 0.9 is elite.
        if (skill < 0.4) return "novice";
        if (skill < 0.6) return "casual";
        if (skill < 0.8) return "skilled";
        if (skill < 0.9) return "veteran";
        return "elite";
    }
}
