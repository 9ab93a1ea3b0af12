/*
 * Adds up the nanosecond costs reported during a server tick, then endTick folds those sums into
 * window totals. On every hundredth tick it freezes a summary line and starts a new window. All
 * state is static with no locking and is shared by every caller.
 */
package com.callanix.diag;

import java.util.HashMap;
import java.util.Map;

/**
 * Where server-tick time goes: the game (with the lobby) against the bots, one by one.
 *
 * <p>Costs are summed per tick and folded into running totals at {@link #endTick}; the totals
 * restart every {@link #WINDOW} ticks, so the summary describes the last few seconds rather than
 * the whole uptime.</p>
 */
public final class TickProfile {
    private TickProfile() { }

    /** 100 ticks is 5 s at the normal tick rate. */
    private static final int WINDOW = 100;

    private static long gameThisTick;
    private static long botsThisTick;
    /**
     * Costs per bot within the current tick; merge sums several adds under one name.
     */
    private static final Map<String, Long> botThisTick = new HashMap<>();

    // The window being filled.
    private static int ticks;
    private static long gameTotal;
    private static long botsTotal;
    private static long worstTick;
    private static final Map<String, Long> botTotals = new HashMap<>();

    // The last complete window, shown once the first window has filled.
    private static String lastSummary;

    public static void addGame(long nanos) {
        gameThisTick += nanos;
    }

    public static void addBot(String botName, long nanos) {
        botsThisTick += nanos;
        botThisTick.merge(botName, nanos, Long::sum);
    }

    /** Closes the current tick. Must come after every add for that tick. */
    public static void endTick() {
        ticks++;
        gameTotal += gameThisTick;
        botsTotal += botsThisTick;
        // The worst tick compares game plus bots for one tick, not the averages.
        worstTick = Math.max(worstTick, gameThisTick + botsThisTick);
        botThisTick.forEach((name, n) -> botTotals.merge(name, n, Long::sum));
        gameThisTick = 0;
        botsThisTick = 0;
        botThisTick.clear();
        // Worked: on the 100th endTick describe sees ticks = 100, so a bot total of 50,000,000 ns
        // reports 0.50 ms per tick; then the window is zeroed.
        if (ticks >= WINDOW) {
            lastSummary = describe();
            ticks = 0;
            gameTotal = 0;
            botsTotal = 0;
            worstTick = 0;
            botTotals.clear();
        }
    }

    /** One line: average ms per tick for the game and for all bots, the worst tick, the costliest bot. */
    public static String summary() {
        if (lastSummary != null) return lastSummary;
        // Before the first window closes, the partial window is described from its running totals;
        // ticks == 0 is checked first to avoid dividing by zero.
        return ticks == 0 ? "cost: no ticks profiled yet" : describe();
    }

    private static String describe() {
        String top = "-";
        long topNanos = 0;
        for (Map.Entry<String, Long> e : botTotals.entrySet()) {
            // Strict greater-than keeps the first entry met on a tie, and HashMap order decides
            // which one that is; with no bots the name stays "-".
            if (e.getValue() > topNanos) {
                topNanos = e.getValue();
                top = e.getKey();
            }
        }
        return String.format("cost/tick over %d ticks: game %.2fms, bots %.2fms (costliest %s %.2fms), worst %.2fms",
                ticks, ms(gameTotal) / ticks, ms(botsTotal) / ticks, top, ms(topNanos) / ticks, ms(worstTick));
    }

    private static double ms(long nanos) {
        return nanos / 1_000_000.0;
    }
}
