/*
 * Holds one assault's fixed plan (target, approach, timings) and the changing record of how it
 * goes. The commander reads and writes that record directly through the public fields. finished()
 * turns true once the squad is aborted or has succeeded. members keeps the order in which members
 * were added, and describe prints them in that order.
 */
package com.callanix.game.strategy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One assault on one enemy bed: who goes, by which approach, and how it went. Formed, staged,
 * departed and finished by the TeamCommander.
 */
public final class Squad {

    // Running number across the process, so squad numbers in a log are never reused.
    private static int nextId = 1;

    /**
     * Taken from nextId in the constructor, so ids count up from 1 in the order squads are built.
     */
    public final int id;
    public final String target;
    public final Approach approach;
    public final double formedAt;
    /** Clock time by which the squad must leave, ready or not. */
    public final double departDeadline;
    /** Clock time after which the squad is retired as timed out. */
    public final double deadline;

    /** Member name to squad role, in insertion order: the first leads from the front. */
    public final Map<String, Assignment.Role> members = new LinkedHashMap<>();

    public boolean departed;
    public double departAt;
    public int deaths;
    /** Members that reached the target's bed. */
    public int reached;
    /** Negative until the first member reaches the bed. */
    public double firstContactAt = -1;
    /**
     * aborted and succeeded are separate flags, and finished() treats either one as the end.
     */
    public boolean aborted;
    public String abortReason;
    public boolean succeeded;
    /** The enemy the squad fights together, until focusUntil. */
    public String focusTarget;
    public double focusUntil;

    /**
     * The deadlines are absolute clock times, not durations from formedAt.
     */
    public Squad(String target, Approach approach, double formedAt, double departDeadline, double deadline) {
        this.id = nextId++;
        this.target = target;
        this.approach = approach;
        this.formedAt = formedAt;
        this.departDeadline = departDeadline;
        this.deadline = deadline;
    }

    /**
     * Membership is checked by member name, which is the key of members.
     */
    public boolean contains(String name) {
        return members.containsKey(name);
    }

    public boolean finished() {
        return aborted || succeeded;
    }

    /** A copy, so the caller may change members while iterating. */
    public Iterable<String> memberNames() {
        return new ArrayList<>(members.keySet());
    }

    /** e.g. {@code squad#3 on Blue via FLANK_L [Red_1 ATTACK_FRONT, Red_2 ATTACK_FLANK]}. */
    public String describe() {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Assignment.Role> e : members.entrySet()) {
            parts.add(e.getKey() + " " + e.getValue());
        }
        return "squad#" + id + " on " + target + " via " + approach + " " + parts;
    }
}
