/*
 * Collects one team's view of the match. Member sightings go through observe into the shared
 * TeamIntel, the short-lived seen map and one EnemyEstimate per enemy team. Kill, death, bed and
 * final-kill events update the same estimates. tick must run once per commander step: it advances
 * the clock that every timestamp here uses, turns recent sightings near our island into pressure,
 * and drops sightings and fights that have aged out. The centre hold and route memory are kept
 * here for the commander to read and update.
 */
package com.callanix.game.strategy;

import com.callanix.bot.Bot;
import com.callanix.bot.human.Perception;
import com.callanix.game.BedWarsGame;
import com.callanix.game.GameManager;
import com.callanix.game.Team;
import com.callanix.game.TeamIntel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Everything one team knows: the shared sighting store, what it believes of each enemy team, how
 * long it has held the centre, and what each route into each enemy base has cost.
 *
 * <p>Its clock advances only through {@link #tick}, called by the commander with the same dt as
 * the commander's own clock, so the two stay equal.</p>
 */
public final class TeamKnowledge {

    /** The centre hold is capped, so a long hold cannot bank unlimited time. */
    private static final double HOLD_CAP = 120.0;
    /** A sighting keeps pressing our base for this long after it was made. */
    private static final double PRESENCE_WINDOW = 3.0;
    /** Pressure one member's death adds against the killing team. */
    private static final double DEATH_PRESSURE = 3.0;
    /** A fight between two enemy teams is believed for this long. */
    private static final double FIGHT_MEMORY = 20.0;
    /** Bows not seen again for this long are forgotten. */
    static final double BOW_MEMORY = 120.0;
    /** Another team's player this close to the sighted enemy is taken for a fight between them. */
    private static final double FIGHT_RANGE = 6.0;

    /** The last sighting of one enemy player: whose team, where, and when. */
    private record Seen(String team, Vec3 pos, double at) {}

    /**
     * Supplies our name, island centre and home radius, all of which are read here.
     */
    private final Team team;
    private final TeamIntel intel = new TeamIntel();
    private final RouteMemory routes = new RouteMemory();
    // Keyed by enemy team name.
    private final Map<String, EnemyEstimate> enemies = new HashMap<>();
    // Keyed by enemy player name.
    private final Map<String, Seen> seen = new HashMap<>();

    /**
     * Seconds since construction, summed only from tick's dt; starts at 0.
     */
    private double clock;
    /**
     * Seconds, kept within 0..HOLD_CAP by updateCentreHold.
     */
    private double centreHold;
    private int kills;
    private int deaths;

    public TeamKnowledge(Team team) {
        this.team = team;
    }

    public TeamIntel intel() {
        return intel;
    }

    public RouteMemory routes() {
        return routes;
    }

    public double clock() {
        return clock;
    }

    public void tick(double dt) {
        clock += dt;
        intel.tick(dt);
        // Enemies seen on or near our island in the last few seconds press us for as long as they
        // stay: one point per enemy per second, so the rate does not depend on how often they
        // are reported.
        if (team.islandCentre != null) {
            // TeamCommander's approach radius: 24, or 30 for a home radius of 20.
            double radius = Math.max(24, team.homeRadius * 1.5);
            // Measured from the island centre block's horizontal centre at its bottom face.
            Vec3 home = Vec3.atBottomCenterOf(team.islandCentre);
            // seen holds one entry per enemy player. An enemy reported by three members in one
            // tick therefore adds pressure once, at dt.
            for (Seen s : seen.values()) {
                if (clock - s.at() <= PRESENCE_WINDOW && s.pos().distanceTo(home) <= radius) {
                    enemy(s.team()).addPressure(dt, clock);
                }
            }
        }
        // Runs after the pressure pass, so a sighting exactly PRESENCE_WINDOW old still presses
        // during this tick before it is dropped.
        seen.values().removeIf(s -> clock - s.at() > PRESENCE_WINDOW);
        for (EnemyEstimate e : enemies.values()) {
            // A belief older than FIGHT_MEMORY is cleared. A later observe sets it again with a
            // fresh time.
            if (e.seenFighting != null && clock - e.seenFightingAt > FIGHT_MEMORY) {
                e.seenFighting = null;
            }
        }
    }

    /* ----- centre hold ----- */

    public double centreHold() {
        return centreHold;
    }

    /**
     * Presence, not sole control: +dt while we are at the centre alone, +dt/2 while we outnumber
     * the largest single enemy team there, -dt while enemies are there and we are not ahead.
     * Clamped to 0..120 s.
     */
    public void updateCentreHold(double dt, int mine, int othersTotal, int bestOther) {
        // Examples with dt 1: two of ours alone gives +1. Two of ours against three enemies from
        // three teams (bestOther 1) gives +0.5. One against one gives -1. Nobody there leaves the
        // hold unchanged.
        if (mine > 0 && othersTotal == 0) {
            centreHold += dt;
        } else if (mine > 0 && mine > bestOther) {
            centreHold += dt * 0.5;
        } else if (othersTotal > 0) {
            centreHold -= dt;
        }
        centreHold = Math.max(0, Math.min(HOLD_CAP, centreHold));
    }

    /* ----- enemies ----- */

    /** The estimate for an enemy team, made empty on first use; never null. */
    public EnemyEstimate enemy(String teamName) {
        // EnemyEstimate::new receives the team name as its key.
        return enemies.computeIfAbsent(teamName, EnemyEstimate::new);
    }

    public boolean enemyKnownNear(BlockPos where, double radius) {
        return intel.enemyKnownNear(where, radius);
    }

    /** Closest known enemy within {@code radius}, or null. */
    public Vec3 nearestKnownEnemy(BlockPos where, double radius) {
        return intel.nearestKnown(where, radius);
    }

    /**
     * A member's sighting of a player. Teammates and players with no team are ignored. An enemy
     * is called out to the team (delayed by {@code spread}, see TeamIntel.report), and its gear,
     * bow and whereabouts feed its team's estimate. Another team's player close to it, seen by
     * the same member, means the two teams are fighting.
     */
    public void observe(Bot observer, Perception.Sighting s, BedWarsGame game, double spread) {
        // The sighting may carry no player, and then nothing is recorded.
        if (s.target == null) {
            return;
        }
        String name = s.target.getName().getString();
        String theirs = GameManager.get().teamNameOf(name);
        // Skips players with no team, players on our own team, and teams the match does not know.
        if (theirs == null || theirs.equals(team.name) || game.teamNamed(theirs) == null) {
            return;
        }

        // The call-out goes through intel with its spread delay, but seen and the estimate take
        // the current clock at once.
        intel.report(name, s.lastKnownPos, spread);
        seen.put(name, new Seen(theirs, s.lastKnownPos, clock));
        EnemyEstimate est = enemy(theirs);
        est.noteSeen(name, EnemyEstimate.visibleGear(s.target),
                s.target.getMainHandItem().getItem() == Items.BOW, clock);

        // Searches only this observer's own visible sightings, so a fight is inferred only when
        // one member sees both players.
        for (Perception.Sighting other : observer.perception().visible()) {
            if (other.target == null || other.target == s.target) {
                continue;
            }
            String otherTeam = GameManager.get().teamNameOf(other.target.getName().getString());
            // Needs a third team, neither ours nor the sighted player's, within FIGHT_RANGE of the
            // sighted player. If several match, the last one in the visible list is kept.
            if (otherTeam != null && !otherTeam.equals(theirs) && !otherTeam.equals(team.name)
                    && other.lastKnownPos.distanceTo(s.lastKnownPos) <= FIGHT_RANGE) {
                est.seenFighting = otherTeam;
                est.seenFightingAt = clock;
            }
        }
    }

    /** How many cells of {@code enemyTeam}'s bed shell a member saw filled. */
    public void observeShell(String enemyTeam, int filled) {
        enemy(enemyTeam).noteShell(filled, clock);
    }

    /** Bows not seen for two minutes no longer count. */
    public void forgetStaleBows() {
        for (EnemyEstimate e : enemies.values()) {
            // Compares against the team's newest bow sighting. All its holders stay while any bow
            // was seen within BOW_MEMORY seconds, and all go together after that.
            if (e.bowsSeen > 0 && clock - e.lastBowSeenAt > BOW_MEMORY) {
                e.bowHolders.clear();
                e.bowsSeen = 0;
            }
        }
    }

    /** Sum of every enemy team's pressure on us; above 8 is heavy. */
    public double totalPressure() {
        double sum = 0;
        // Each estimate gives its pressure as of the current clock.
        for (EnemyEstimate e : enemies.values()) sum += e.pressure(clock);
        return sum;
    }

    /* ----- events ----- */

    /** One of ours was killed; {@code killerTeam} is null for a death nobody caused. */
    public void noteMemberKilled(String killerTeam) {
        // Counts every death, including one with no killer or a teammate as killer. Only an enemy
        // killer gets the kill and DEATH_PRESSURE added to its estimate.
        deaths++;
        if (killerTeam != null && !killerTeam.equals(team.name)) {
            EnemyEstimate e = enemy(killerTeam);
            e.killsOnUs++;
            e.addPressure(DEATH_PRESSURE, clock);
        }
    }

    /** One of ours killed a member of {@code victimTeam}. */
    public void noteMemberKill(String victimTeam) {
        // Our kill count rises even when the victim team is unknown.
        kills++;
        if (victimTeam != null) {
            enemy(victimTeam).noteKilledByUs(clock);
        }
    }

    public void noteBedDestroyed(String victimTeam) {
        // Facts about our own team are never written into an enemy estimate.
        if (victimTeam != null && !victimTeam.equals(team.name)) {
            enemy(victimTeam).bedGone = true;
        }
    }

    public void noteFinalKill(String victimTeam, int remaining) {
        if (victimTeam != null && !victimTeam.equals(team.name)) {
            enemy(victimTeam).remaining = remaining;
        }
    }

    /** e.g. {@code k/d=3/2 pressure=4.2 known=1 | Blue gear=1.5 vuln=0.50 threat=0.20 bows=1 k/d=2/1}. */
    public String summary() {
        StringBuilder sb = new StringBuilder(String.format("k/d=%d/%d pressure=%.1f known=%d",
                kills, deaths, totalPressure(), intel.known().size()));
        for (EnemyEstimate e : enemies.values()) {
            // Our own team's name is left out of the per-team list.
            if (!e.team.equals(team.name)) {
                sb.append(" | ").append(e.summary(clock));
            }
        }
        return sb.toString();
    }
}
