/*
 * Keeps a bot's time-stamped recollections on a private clock in seconds. Arrow hits and deaths go
 * into queues in the order they are recorded, and each team's latest open or walled bed sighting
 * goes into one of two maps. Recording stamps the current clock, so advance must run for ages to
 * grow. Recall counts or checks the entries whose age, clock minus stamp, is within the asked
 * window.
 */
package com.callanix.bot.brain;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * What one bot remembers of the match beyond what it can see: arrow hits taken, enemy beds found
 * open or walled, and where it died. Campaign reads it to steer targets and rails.
 *
 * <p>Times are on this memory's own clock, in seconds, advanced only by {@link #advance}. The bot
 * records, the campaign asks "within the last n seconds".</p>
 */
public final class BotMemory {

    /** Nothing the campaign asks about reaches further back than this. */
    private static final double KEEP_FOR = 300.0;

    /**
     * Keeps the team whose island the death was near, and its clock time, so deathsNear can filter
     * on both.
     */
    private record Death(String team, double at) {}

    private double clock;
    private final Deque<Double> arrowHits = new ArrayDeque<>();
    private final Deque<Death> deaths = new ArrayDeque<>();
    // Keyed by team name, valued by the clock time of the latest sighting. A bed is remembered in
    // one state only: seeing it open forgets that it was walled, and back.
    private final Map<String, Double> bedOpenAt = new HashMap<>();
    private final Map<String, Double> bedWalledAt = new HashMap<>();

    /** Moves the clock on by {@code dt} seconds and drops records older than five minutes. */
    public void advance(double dt) {
        // Entries are appended with the current clock, so while dt is not negative the oldest sits
        // at the head and pruning can stop at the first young one. For example, at clock 310 a hit
        // stamped 5 is 305 old and dropped, while one stamped 20 is 290 old and kept.
        clock += dt;
        while (!arrowHits.isEmpty() && clock - arrowHits.peekFirst() > KEEP_FOR) arrowHits.pollFirst();
        while (!deaths.isEmpty() && clock - deaths.peekFirst().at() > KEEP_FOR) deaths.pollFirst();
    }

    /** Seconds since this memory was made. */
    public double clock() {
        return clock;
    }

    /* ----- recording ----- */

    /** The bot was hit by an arrow just now. */
    public void noteArrowHit() {
        arrowHits.addLast(clock);
    }

    /** The bot saw {@code team}'s bed with an open side. */
    public void noteBedOpen(String team) {
        bedWalledAt.remove(team);
        bedOpenAt.put(team, clock);
    }

    /** The bot saw {@code team}'s bed walled in. */
    public void noteBedWalled(String team) {
        bedOpenAt.remove(team);
        bedWalledAt.put(team, clock);
    }

    /** The bot died on or near {@code team}'s island. */
    public void noteDeathNear(String team) {
        deaths.addLast(new Death(team, clock));
    }

    /* ----- recall ----- */

    public int arrowHitsWithin(double seconds) {
        int n = 0;
        for (double at : arrowHits) {
            // The bound is inclusive, so a hit exactly that many seconds old still counts, and a
            // window of 0 counts only hits stamped at the current clock.
            if (clock - at <= seconds) n++;
        }
        return n;
    }

    public boolean rememberedOpen(String team, double seconds) {
        Double at = bedOpenAt.get(team);
        // Null when the bed was never seen open or a later walled sighting replaced it; either way
        // the answer is false.
        return at != null && clock - at <= seconds;
    }

    public boolean rememberedWalled(String team, double seconds) {
        Double at = bedWalledAt.get(team);
        return at != null && clock - at <= seconds;
    }

    public int deathsNear(String team, double seconds) {
        int n = 0;
        for (Death d : deaths) {
            // Linear scan over the deaths kept by advance; the team is matched with equals.
            if (d.team().equals(team) && clock - d.at() <= seconds) n++;
        }
        return n;
    }
}
