/*
 * Holds one immutable reading of a bot's fight and renders it as a log line; the record adds no
 * checks, so whoever builds it keeps the ranges.
 */
package com.callanix.bot.brain;

/**
 * One snapshot of the fight around a bot, built by {@link SituationAssessor#assess}.
 *
 * @param odds      believed advantage in [-1, 1], with skill-scaled noise
 * @param trueOdds  the same without noise
 * @param threat    danger in [0, 1]
 * @param stakes    what losing would cost, in [0, 1]
 * @param press     readiness to push, in [0, 1]
 * @param escape    a retreat is possible
 * @param pillar    standing on narrow footing
 * @param blocks    carrying placeable blocks
 * @param allies    living teammates within 16 blocks
 * @param enemies   visible enemies within 16 blocks
 * @param distHome  blocks to the home island centre (0 when unset)
 */
public record Situation(double odds, double trueOdds, double threat, double stakes, double press,
                        boolean escape, boolean pillar, boolean blocks,
                        int allies, int enemies, double distHome) {

    /** One compact line for the match log's STATE entries. */
    public String summary() {
        // allies + 1 counts the bot itself, so a lone bot facing two visible enemies prints 1v2;
        // odds print signed with two decimals, e.g. +0.35(+0.20).
        return String.format("odds=%+.2f(%+.2f) threat=%.2f stakes=%.2f press=%.2f %dv%d esc=%s pillar=%s blocks=%s home=%.0f",
                odds, trueOdds, threat, stakes, press, allies + 1, enemies,
                escape ? "y" : "n", pillar ? "y" : "n", blocks ? "y" : "n", distHome);
    }
}
