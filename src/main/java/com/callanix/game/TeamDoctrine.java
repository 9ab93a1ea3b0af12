package com.callanix.game;

import com.callanix.bot.brain.Campaign;

/**
 * A team's strategy for the match. It reshapes which campaign each member's rolled campaign
 * turns into, so teams differ from one another in what they do on the island.
 */
public enum TeamDoctrine {
    /** No opinion. Whatever the rolls produce. */
    BALANCED("balanced"),
    /** Everyone rushes; on teams of three or more the first member holds mid. */
    RUSH("rush"),
    /** The first member holds mid, the rest fort up and snipe. */
    TURTLE("turtle"),
    /** Live on MID; on teams of four or more, members from the third on are siege engineers. */
    MID("mid"),
    /** Siege engineers; on teams of three or more the first member holds mid. */
    SIEGE("siege");

    public final String key;

    TeamDoctrine(String key) {
        this.key = key;
    }

    /**
     * Matches the lowercase key or the constant name, ignoring case; any other input, including
     * null, gives null.
     */
    public static TeamDoctrine byKey(String s) {
        for (TeamDoctrine d : values()) {
            if (d.key.equalsIgnoreCase(s) || d.name().equalsIgnoreCase(s)) return d;
        }
        return null;
    }

    /** Skill multiplier for the player's team. */
    public static final double PLAYER_TEAM_SKILL_BONUS = 1.0;

    /** The player's team always uses BALANCED. */
    public static final TeamDoctrine PLAYER_TEAM = BALANCED;

    /**
     * Reshape the campaign a member rolled into this team's plan.
     *
     * @param index member slot
     * @param teamSize how many members the team actually has
     */
    public Campaign.Type shape(Campaign.Type rolled, int index, int teamSize) {
        // index is zero-based. For MID with four members, slots 0 and 1 hold mid and slots 2 and 3
        // become siege engineers; with three members all hold mid.
        return switch (this) {
            case BALANCED -> rolled;
            case RUSH -> index == 0 && teamSize >= 3 ? Campaign.Type.MID_LOCK : Campaign.Type.RUSH_BLITZ;
            // Slot 0 holds mid whatever the team size, even for a team of one.
            case TURTLE -> index == 0 ? Campaign.Type.MID_LOCK : Campaign.Type.FORT_AND_SNIPE;
            case MID -> index >= 2 && teamSize >= 4 ? Campaign.Type.SIEGE_ENGINEER : Campaign.Type.MID_LOCK;
            case SIEGE -> index == 0 && teamSize >= 3 ? Campaign.Type.MID_LOCK : Campaign.Type.SIEGE_ENGINEER;
        };
    }
}
