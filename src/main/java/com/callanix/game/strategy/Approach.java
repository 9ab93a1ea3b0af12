package com.callanix.game.strategy;

/** The way a squad comes at an enemy bed. FRONT is the default when nothing is known. */
public enum Approach {
    /** Straight from our island to theirs. */
    FRONT,
    /** Around the left side of the direct line. */
    FLANK_L,
    /** Around the right side of the direct line. */
    FLANK_R,
    /** From above, over their defences. */
    HIGH
}
