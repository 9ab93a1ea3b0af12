/*
 * Defines four fixed plans, each a set of timings and kit wishes read through public final fields
 * that never change at run time.
 */
package com.callanix.bot.brain;

/**
 * A bot's top-level plan for the next stretch of the match: how long it holds, how long the bot
 * may gather before acting on it, and the kit it wants first. Campaign phases pick one
 * (Campaign.desiredStrategy); BotPlan adopts it.
 */
public enum Strategy {
    /** Few blocks and no gear: go now. */
    FAST_RUSH(90, 15, 16, false, false, false),
    /** Sword, armour and a bridge's worth of blocks, then push. */
    GEAR_THEN_PUSH(150, 60, 32, true, true, false),
    /** Armed and armoured for the centre; a bow holds it. */
    CONTROL_MID(120, 45, 24, true, true, true),
    /** Blocks to fort with, armour and a bow to snipe from the fort. */
    TURTLE_TECH(180, 90, 48, false, true, true);

    /** Seconds the strategy stays adopted before it is reconsidered. */
    public final double durationSeconds;
    /** Seconds of gathering after which the bot stops gathering and acts. */
    public final double maxGatherSeconds;
    /** Placeable blocks wanted in the kit. */
    public final int woolWanted;
    /**
     * The three wants are independent flags: FAST_RUSH sets none and asks only for its 16 blocks,
     * while TURTLE_TECH skips the sword but wants armour and a bow.
     */
    public final boolean wantsBetterSword;
    public final boolean wantsArmour;
    public final boolean wantsBow;

    /**
     * Arguments follow the constant lists above: duration, gather limit, blocks, sword, armour,
     * bow.
     */
    Strategy(double durationSeconds, double maxGatherSeconds, int woolWanted,
             boolean wantsBetterSword, boolean wantsArmour, boolean wantsBow) {
        this.durationSeconds = durationSeconds;
        this.maxGatherSeconds = maxGatherSeconds;
        this.woolWanted = woolWanted;
        this.wantsBetterSword = wantsBetterSword;
        this.wantsArmour = wantsArmour;
        this.wantsBow = wantsBow;
    }
}
