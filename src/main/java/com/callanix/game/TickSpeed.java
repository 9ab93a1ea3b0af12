/*
 * Holds a single static, mutable tick interval shared by everything on the server, not kept per
 * match.
 */
package com.callanix.game;

/**
 * The live server tick interval, set by {@code /bw speed} and read by the server mixin in place
 * of the vanilla 50 ms.
 */
public final class TickSpeed {
    private TickSpeed() { }

    /** Milliseconds per tick: 50 is real time, 1 is fifty times faster. */
    public static int millisPerTick = 50;
}
