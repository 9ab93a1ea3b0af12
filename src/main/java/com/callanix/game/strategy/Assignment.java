/*
 * Carries one member's current job from the commander to the bot: role, hold point and leash,
 * target team, approach, squad and risk settings, all as public mutable fields. isAttacker groups
 * the four squad roles, sameAs decides whether a new assignment counts as a role change, and
 * toString gives the compact token written to the roles line.
 */
package com.callanix.game.strategy;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/**
 * What the commander wants from one member right now. The commander writes the fields; the bot
 * reads them.
 */
public final class Assignment {

    public enum Role {
        DEFENDER, MID_HOLDER, ENGINEER, GATHERER, CARRIER, FREE,
        FINISHER, ATTACK_FRONT, ATTACK_FLANK, SUPPORT_ARCHER
    }

    /**
     * May be null before the commander sets it; toString then prints "null".
     */
    public Role role;
    /** Commander clock time of the last real role change. */
    public double since;
    /** The bed for a DEFENDER, the arena centre for a MID_HOLDER; otherwise null. */
    public BlockPos holdPos;
    /** Blocks the member may stray from holdPos. */
    public double leash;
    public String reason;
    /** The squad's target team, for attackers. */
    public String targetTeam;
    public Approach approach;
    public Squad squad;
    /** Squad members may chase and take risks. */
    public boolean chaseAllowed;
    /** 0 takes every risk, 1 avoids all; squad members are set to 0. */
    public double riskAversion = 0.5;

    /** The squad roles: every role that goes to an enemy bed. */
    public boolean isAttacker() {
        return role == Role.FINISHER || role == Role.ATTACK_FRONT
                || role == Role.ATTACK_FLANK || role == Role.SUPPORT_ARCHER;
    }

    /**
     * Same job: role, target, approach and squad. The reason text and the hold details do not
     * count, so a guard whose reason changes has not changed role.
     */
    public boolean sameAs(Assignment other) {
        // Squads are compared by identity, so two distinct Squad objects with the same members
        // count as different jobs.
        return other != null && role == other.role
                && Objects.equals(targetTeam, other.targetTeam)
                && approach == other.approach && squad == other.squad;
    }

    /** One token for the ROLES line, e.g. {@code ATTACK_FRONT>Blue/FLANK_L}. */
    @Override
    public String toString() {
        // Without a target only the role prints, such as DEFENDER; with one the approach follows
        // the slash and may read null.
        return targetTeam == null ? String.valueOf(role) : role + ">" + targetTeam + "/" + approach;
    }
}
