/*
 * Keeps a decaying penalty for each enemy team and approach, with counts of tries, arrivals and
 * wins. Each note method folds one event in at the given clock time, and decays the stored value
 * to that time first. penalty and totalPenalty read the value back, decayed to the asked time.
 * choose turns the penalties into a weighted random pick, and describe prints one team's history.
 * A pair's entry is made the first time that pair is noted and is never removed.
 */
package com.callanix.game.strategy;

import com.callanix.bot.human.HumanRandom;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * What each way into each enemy base has cost the team. Deaths and arrow hits on the way add to
 * a route's penalty, reaching the bed takes some off, and a broken bed clears it. Penalties halve
 * every two minutes, so an old lesson fades and the route is tried again.
 *
 * <p>All times are on the commander's clock, in seconds.</p>
 */
public final class RouteMemory {

    // A death weighs as much as four arrow hits; reaching the bed takes back half a death. One
    // fresh death divides the route's weight by 3 in choose(), and by 2 two minutes later.
    private static final double HALF_LIFE = 120.0;
    /** A death on the way to the bed; a death at the bed itself counts half. */
    private static final double DEATH_COST = 2.0;
    private static final double ARROW_COST = 0.5;
    private static final double REACHED_CREDIT = 1.0;

    /**
     * Holds a penalty together with the time it was stored (at). Reads compute the current value
     * from these two and never write it back.
     */
    private static final class Route {
        double penalty;
        double at;
        int tries;
        int reached;
        int won;

        double penalty(double clock) {
            // Halves once per HALF_LIFE: 2.0 stored at 100 s reads 1.0 at 220 s and 0.5 at 340 s.
            // A clock earlier than at reads the stored value undecayed.
            return penalty * Math.pow(0.5, Math.max(0, clock - at) / HALF_LIFE);
        }

        /** Decays the stored value to now before changing it; never below zero. */
        void add(double amount, double clock) {
            // Example: an arrow hit leaves 0.5, and reaching the bed right after gives max(0, 0.5
            // - 1.0) = 0. Arrivals cannot bank credit below zero for later deaths to use up.
            penalty = Math.max(0, penalty(clock) + amount);
            at = clock;
        }
    }

    // Keyed by target team name.
    private final Map<String, Map<Approach, Route>> routes = new HashMap<>();

    /**
     * Creates the team's map and the route entry on first use. Only the note methods come through
     * here, so reads never add empty entries.
     */
    private Route route(String target, Approach a) {
        return routes.computeIfAbsent(target, k -> new EnumMap<>(Approach.class))
                .computeIfAbsent(a, k -> new Route());
    }

    /** A squad set off against {@code target} this way. */
    public void noteAttempt(String target, Approach a, double clock) {
        route(target, a).tries++;
    }

    public void noteReached(String target, Approach a, double clock) {
        Route r = route(target, a);
        r.reached++;
        r.add(-REACHED_CREDIT, clock);
    }

    /** The bed fell this way: the route is clean again. */
    public void noteSuccess(String target, Approach a, double clock) {
        Route r = route(target, a);
        r.won++;
        // Set directly rather than through add, so the old penalty is dropped whatever its age,
        // while the counters stay.
        r.penalty = 0;
        r.at = clock;
    }

    /** @param atBed the member died at the bed itself rather than on the way there */
    public void noteDeathEnRoute(String target, Approach a, double clock, boolean atBed) {
        route(target, a).add(atBed ? DEATH_COST / 2 : DEATH_COST, clock);
    }

    public void noteArrowHit(String target, Approach a, double clock) {
        route(target, a).add(ARROW_COST, clock);
    }

    public double penalty(String target, Approach a, double clock) {
        // Looks up without creating anything, so an unseen target or approach reads 0 and
        // describe's output stays unchanged.
        Map<Approach, Route> m = routes.get(target);
        Route r = m == null ? null : m.get(a);
        return r == null ? 0 : r.penalty(clock);
    }

    /** Sum over every approach to {@code target}. */
    public double totalPenalty(String target, double clock) {
        double sum = 0;
        // An approach with no entry adds 0.
        for (Approach a : Approach.values()) {
            sum += penalty(target, a, clock);
        }
        return sum;
    }

    /**
     * A weighted draw among the allowed approaches. FRONT weighs 1, the two flanks share
     * {@code flankBias}, HIGH weighs {@code heightBias}; {@code extra} is added to every weight.
     * Each weight is divided by 1 + the route's penalty, so a costly route is still tried now and
     * then. With nothing allowed, FRONT.
     */
    public Approach choose(String target, EnumSet<Approach> allowed, double clock, HumanRandom rng,
                           double flankBias, double heightBias, double extra) {
        Map<Approach, Double> weights = new EnumMap<>(Approach.class);
        double total = 0;
        for (Approach a : allowed) {
            // Example with no penalties and flankBias 0.6, heightBias 0.4, extra 0.1: FRONT weighs
            // 1.1, each flank 0.4 and HIGH 0.5, for a total of 2.4.
            double base = switch (a) {
                case FRONT -> 1.0;
                case FLANK_L, FLANK_R -> flankBias / 2;
                case HIGH -> heightBias;
            };
            // When base plus extra is at or below zero, the weight is 0, and that approach can
            // then come only through the fallbacks below.
            double w = Math.max(0, base + extra) / (1 + penalty(target, a, clock));
            weights.put(a, w);
            total += w;
        }
        // Reached when nothing is allowed or when every allowed weight is 0.
        if (total <= 0) {
            return allowed.isEmpty() || allowed.contains(Approach.FRONT) ? Approach.FRONT : allowed.iterator().next();
        }
        double roll = rng.range(0, total);
        Approach last = Approach.FRONT;
        // EnumMap iterates in Approach declaration order, so for equal weights the same roll
        // always maps to the same approach.
        for (Map.Entry<Approach, Double> e : weights.entrySet()) {
            last = e.getKey();
            roll -= e.getValue();
            if (roll < 0) {
                return last;
            }
        }
        // Rounding can leave the roll a hair above zero; the last route takes it.
        return last;
    }

    /** e.g. {@code FRONT pen=2.1 tries=2 reached=0 won=0; HIGH pen=0.0 tries=1 reached=1 won=0}. */
    public String describe(String target, double clock) {
        Map<Approach, Route> m = routes.get(target);
        if (m == null || m.isEmpty()) {
            return "no history";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Approach, Route> e : m.entrySet()) {
            Route r = e.getValue();
            if (sb.length() > 0) {
                sb.append("; ");
            }
            // The penalty is shown decayed to the given clock, with one decimal.
            sb.append(String.format("%s pen=%.1f tries=%d reached=%d won=%d",
                    e.getKey(), r.penalty(clock), r.tries, r.reached, r.won));
        }
        return sb.toString();
    }
}
