/*
 * Builds a team commander's five leanings, either from a fixed table per doctrine or, for
 * BALANCED, from the personalities of the team's bots. The leanings travel as a five-element array
 * in a fixed order, and the constructor unpacks that array into the public fields.
 */
package com.callanix.game.strategy;

import com.callanix.bot.Bot;
import com.callanix.bot.BotManager;
import com.callanix.bot.brain.Personality;
import com.callanix.game.Team;
import com.callanix.game.TeamDoctrine;

/**
 * How a team's commander leans, each leaning in 0..1: toward bows and height ({@code ranged}),
 * toward gold and the centre ({@code economy}), toward building up and guarding
 * ({@code caution}), toward assaults ({@code aggression}), and toward striking teams that are busy
 * elsewhere ({@code opportunism}).
 */
public final class TeamProfile {

    /** The doctrine the leanings come from. */
    public final TeamDoctrine preset;
    public final double ranged;
    public final double economy;
    public final double caution;
    public final double aggression;
    public final double opportunism;

    /**
     * The array must follow the order ranged, economy, caution, aggression, opportunism, with at
     * least five values.
     */
    private TeamProfile(TeamDoctrine preset, double[] lean) {
        this.preset = preset;
        this.ranged = lean[0];
        this.economy = lean[1];
        this.caution = lean[2];
        this.aggression = lean[3];
        this.opportunism = lean[4];
    }

    /**
     * The profile for a team. A doctrine with an opinion fixes the leanings. BALANCED has none
     * ("whatever the rolls produce"), so the leanings are the average of the team's bots'
     * personalities, or all 0.5 for a team with no bots. Call it once the members are assigned.
     */
    public static TeamProfile of(TeamDoctrine doctrine, Team team) {
        if (doctrine != TeamDoctrine.BALANCED) {
            return new TeamProfile(doctrine, leaningsOf(doctrine));
        }
        double[] sum = new double[5];
        int n = 0;
        // Checks every bot the manager knows, and decides membership by the bot entity's name.
        for (Bot bot : BotManager.get().all()) {
            if (!team.isMember(bot.entity.getName().getString())) {
                continue;
            }
            double[] p = leaningsOf(bot.personality);
            for (int i = 0; i < sum.length; i++) sum[i] += p[i];
            n++;
        }
        if (n == 0) {
            // preset stays BALANCED; only the leanings come from the neutral personality.
            return new TeamProfile(doctrine, leaningsOf(Personality.BALANCED));
        }
        // Example: one RUSHER and one TURTLE give ranged 0.5, economy 0.35, caution 0.55,
        // aggression 0.5, opportunism 0.45.
        for (int i = 0; i < sum.length; i++) sum[i] /= n;
        return new TeamProfile(doctrine, sum);
    }

    // Order: ranged, economy, caution, aggression, opportunism.
    private static double[] leaningsOf(TeamDoctrine d) {
        // The switch expression has no default, so a new TeamDoctrine constant fails to compile
        // until it gets a row here.
        return switch (d) {
            case BALANCED -> new double[] {0.5, 0.5, 0.5, 0.5, 0.5};
            // Everyone rushes.
            case RUSH -> new double[] {0.3, 0.3, 0.2, 0.9, 0.6};
            // Fort up and snipe.
            case TURTLE -> new double[] {0.8, 0.5, 0.9, 0.2, 0.3};
            // Live on the centre and its gold.
            case MID -> new double[] {0.6, 0.8, 0.4, 0.4, 0.5};
            // Engineers that break beds when others are busy.
            case SIEGE -> new double[] {0.4, 0.5, 0.4, 0.7, 0.7};
        };
    }

    private static double[] leaningsOf(Personality p) {
        // Same rule as above: a new Personality constant needs its own row here before the code
        // compiles.
        return switch (p) {
            case RUSHER -> new double[] {0.2, 0.2, 0.2, 0.9, 0.6};
            case BALANCED -> new double[] {0.5, 0.5, 0.5, 0.5, 0.5};
            case ECONOMIST -> new double[] {0.5, 0.9, 0.6, 0.3, 0.4};
            case TURTLE -> new double[] {0.8, 0.5, 0.9, 0.1, 0.3};
        };
    }
}
