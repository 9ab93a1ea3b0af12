/*
 * Names the four bot temperaments, each with a readable label in displayName.
 */
package com.callanix.bot.brain;

/**
 * A bot's temperament. It decides which campaign the bot rolls (BotManager.rollCampaign) and,
 * on a BALANCED team, how the team commander leans (TeamProfile).
 *
 * <p>Exactly four constants: BotManager's switch over them has no default.</p>
 */
public enum Personality {
    RUSHER("Rusher"),
    BALANCED("Balanced"),
    ECONOMIST("Economist"),
    TURTLE("Turtle");

    /**
     * The constant's name in title case, for display.
     */
    public final String displayName;

    Personality(String displayName) {
        this.displayName = displayName;
    }
}
