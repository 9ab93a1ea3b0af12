package com.callanix.bot.brain;

/**
 * A bot's temperament. It decides which campaign the bot rolls (BotManager.rollCampaign) and,
 * on a BALANCED team, how the team commander leans (TeamProfile).
 *
 * <p>Exactly four constants: BotManager's switch over them has no default.</p>
 */
public enum Personality {
    RUSHER("Rusher", 0.3),
    BALANCED("Balanced", 0.5),
    ECONOMIST("Economist", 0.8),
    TURTLE("Turtle", 0.7);

    public final String displayName;
    /** 0..1: how much this temperament values gear over blocks and tempo. */
    public final double gearPriority;

    Personality(String displayName, double gearPriority) {
        this.displayName = displayName;
        this.gearPriority = gearPriority;
    }
}
