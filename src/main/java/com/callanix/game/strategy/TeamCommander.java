package com.callanix.game.strategy;

import com.callanix.bot.Bot;
import com.callanix.bot.BotManager;
import com.callanix.bot.human.HumanRandom;
import com.callanix.game.Arena;
import com.callanix.game.BedWarsGame;
import com.callanix.game.GameManager;
import com.callanix.game.MatchClock;
import com.callanix.game.Team;
import com.callanix.game.TeamCoordinator;
import com.callanix.game.TeamIntel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Commander for one team. Reads {@link TeamKnowledge}, chooses a posture,
 * forms at most one {@link Squad}, and assigns a role to every living member.
 *
 * Role rules enforced here:
 *  - the bed gets a DEFENDER when enemies are known near it, or a baseline
 *    guard once the match is underway;
 *  - the gold holder carries the team's savings and is not made an engineer;
 *  - the centre is contested by 2-3 members when the posture calls for it;
 *  - roles also change on events (deaths, bed destroyed), not only on a timer.
 */
public final class TeamCommander {

    /** Strategic posture - what we are trying to do with the match. */
    public enum Posture { OPEN, CONTEST_MID, HOLD_MID, BUILD_UP, ASSAULT, FINISH, DEFEND, SURVIVE }

    private static final double DECIDE_INTERVAL = 2.0;
    private static final double STRATEGY_LOG_INTERVAL = 30.0;
    /**
     * Time is in seconds of accumulated dt.
     */
    private static final double ROLE_MIN_HOLD = 15.0; // don't re-role a member faster than this
    private static final double BED_THREAT_RADIUS = 11.0;

    private final Team team;
    private final TeamKnowledge knowledge;
    private final TeamProfile profile;
    private final HumanRandom rng;

    private Posture posture = Posture.OPEN;
    private double postureSince;
    private String postureReason = "opening";
    private String assaultTarget;
    private Squad squad;

    private double decideTimer;
    private double strategyLogTimer;
    private double clock;

    /**
     * Both maps are keyed by bot name. roleSince holds the clock time of each member's last real
     * role change.
     */
    private final java.util.Map<String, Assignment> assignments = new java.util.HashMap<>();
    private final java.util.Map<String, Double> roleSince = new java.util.HashMap<>();

    /** Compatibility view of {@link #assignments} as legacy {@link TeamCoordinator.Role}s. */
    private final java.util.Map<String, TeamCoordinator.Role> legacyRoles = new java.util.HashMap<>();
    private final java.util.Map<String, String> rushTargets = new java.util.HashMap<>();

    // pacing memory: recent deaths, bed kills, failed assaults
    private final List<Double> recentDeaths = new ArrayList<>();
    private int bedsBroken;
    // no new assault is favoured before this clock time after an abort
    private double noAssaultBefore = -999;

    private double lastGoldNeed = 0.0;

    // Failed assaults per target team; raises the kit demand for the next squad.
    private final java.util.Map<String, Integer> assaultFailures =
            new java.util.HashMap<>();

    /**
     * A null target counts as zero failures.
     */
    private int failuresOn(String target) {
        return target == null ? 0 : assaultFailures.getOrDefault(target, 0);
    }

    public TeamCommander(Team team, TeamProfile profile, HumanRandom rng) {
        this.team = team;
        this.profile = profile;
        this.rng = rng;
        this.knowledge = new TeamKnowledge(team);
    }

    public TeamKnowledge knowledge() {
        return knowledge;
    }

    /* ----- facts from elsewhere in the game ----- */

    /** Shared sighting store kept by the team's knowledge. */
    public TeamIntel intel() {
        return knowledge.intel();
    }

    public TeamProfile profile() {
        return profile;
    }

    public Posture posture() {
        return posture;
    }

    public TeamCoordinator.Role roleOf(String botName) {
        return legacyRoles.get(botName);
    }

    public String rushTargetOf(String botName) {
        return rushTargets.get(botName);
    }

    public Assignment assignmentOf(String botName) {
        return assignments.get(botName);
    }

    public Squad squad() {
        return squad;
    }

    /** True when an enemy has been known within BED_THREAT_RADIUS of our bed recently. */
    public boolean bedThreatened() {
        if (team.bedPos == null) {
            return false;
        }
        return knowledge.enemyKnownNear(team.bedPos, BED_THREAT_RADIUS);
    }

    public double centreHold() {
        return knowledge.centreHold();
    }

    public static double centreRadius() {
        return TeamCoordinator.centreRadius();
    }

    /* ----- events routed in by the orchestrator ----- */

    public void noteMemberDeath(String name, String killerTeam, BedWarsGame game) {
        recentDeaths.add(clock);
        knowledge.noteMemberKilled(killerTeam);
        Assignment a = assignments.get(name);

        // A death while the squad is still staging just frees the slot. A death
        // after departure counts against the route and the squad; two deaths,
        // or a wiped squad, abort the attack.
        if (squad != null && squad.contains(name) && !squad.departed) {
            squad.members.remove(name);
        } else if (a != null && a.isAttacker() && a.targetTeam != null) {
            knowledge.routes().noteDeathEnRoute(a.targetTeam, a.approach, clock, false);
            if (squad != null && squad.contains(name)) {
                squad.deaths++;
                squad.members.remove(name);
                boolean wiped = squad.members.isEmpty();
                if ((squad.deaths >= 2 || wiped) && !squad.finished()) {
                    squad.aborted = true;
                    // A wipe that also reached two deaths is reported as "two dead". "wiped"
                    // appears only when the last member falls with fewer than two deaths.
                    squad.abortReason = wiped && squad.deaths < 2 ? "wiped" : "two dead";
                    // A death abort pauses new assaults for 20 s. Timeouts and failed staging
                    // pause them for 30 s.
                    noAssaultBefore = clock + 20;
                    // This count raises the kit demand, the squad size (capped at three) and the
                    // staging deadline for the next squad against this target.
                    assaultFailures.merge(squad.target, 1, Integer::sum);
                    log("ATTACK", String.format("%s squad#%d ABORTED on %s via %s: %s (reached=%d)",
                            team.name, squad.id, squad.target, squad.approach, squad.abortReason, squad.reached));
                    // Name the lesson: the next squad's demand and what the route memory holds.
                    log("ADAPT", String.format(
                            "%s: attack on %s via %s failed (%s) - next squad needs %s; routes: %s",
                            team.name, squad.target, squad.approach, squad.abortReason,
                            kitDemand(failuresOn(squad.target)),
                            knowledge.routes().describe(squad.target, clock)));
                }
            }
        }
        // Without an entry, since falls back to -999, so the member's next role is not held back
        // by the minimum-hold rule.
        roleSince.remove(name);
        // Taking the minimum moves the next re-plan to within half a second, but never postpones
        // one that was already due sooner.
        decideTimer = Math.min(decideTimer, 0.5);
    }

    public void noteArrowHit(String name) {
        Assignment a = assignments.get(name);

        if (a == null || !a.isAttacker() || a.targetTeam == null) {
            return;
        }
        // Only hits taken by members of a squad that has departed count against the route.
        if (squad == null || !squad.departed || !squad.contains(name)) {
            return;
        }
        knowledge.routes().noteArrowHit(a.targetTeam, a.approach, clock);
    }

    public void noteMemberKill(String victimTeam) {
        knowledge.noteMemberKill(victimTeam);
    }

    public void noteAttemptReached(String name, String victimTeam) {
        // They proved they can get there: ease the demand for the next attempt.
        assaultFailures.computeIfPresent(victimTeam,
                (k, v) -> v <= 1 ? null : v - 1);
        Assignment a = assignments.get(name);
        // A reacher with no attacker assignment is credited to the FRONT route.
        Approach approach = a != null && a.isAttacker() ? a.approach : Approach.FRONT;
        knowledge.routes().noteReached(victimTeam, approach, clock);
        if (squad != null && squad.contains(name) && squad.target.equals(victimTeam)) {
            squad.reached++;
            // A negative value means no contact yet. Only the first reach is timestamped.
            if (squad.firstContactAt < 0) {
                squad.firstContactAt = clock;
            }
        }
    }

    public void noteBedBroken(String victimTeam, String breakerTeam) {
        // Failures against the victim are cleared whichever team broke the bed.
        assaultFailures.remove(victimTeam); // it worked - stop holding back
        knowledge.noteBedDestroyed(victimTeam);
        if (team.name.equals(breakerTeam)) {
            bedsBroken++;
            // Without a squad on this victim, the success is credited to FRONT.
            Approach approach = squad != null && squad.target.equals(victimTeam)
                    ? squad.approach : Approach.FRONT;
            knowledge.routes().noteSuccess(victimTeam, approach, clock);
            if (squad != null && squad.target.equals(victimTeam)) {
                squad.succeeded = true;
                log("ATTACK", String.format("%s squad#%d SUCCESS: %s's bed via %s after %.0fs (deaths=%d)",
                        team.name, squad.id, victimTeam, squad.approach, clock - squad.formedAt, squad.deaths));
            }
        }
        // Zero forces a full decision on the next tick, unlike the 0.5 s used after a death.
        decideTimer = 0; // immediate re-plan on phase changes
    }

    public void noteFinalKill(String victimTeam, int remaining) {
        knowledge.noteFinalKill(victimTeam, remaining);
    }

    /** Primary evidence gatherer - feeds a member's sighting into the team's knowledge. */
    public void observe(Bot observer, com.callanix.bot.human.Perception.Sighting sighting,
                        BedWarsGame game) {
        knowledge.observe(observer, sighting, game, rng.range(0.0, 1.0));
        // remember where enemies came onto our island, not just that they were near
        if (team.islandCentre != null && sighting.target != null) {
            // A sighting counts as an approach only if the target belongs to another known team
            // and is within max(24, homeRadius × 1.5) blocks. For example, a home radius of 20
            // gives 30 blocks, and 10 gives 24.
            String theirTeam = GameManager.get().teamNameOf(sighting.target.getName().getString());
            if (theirTeam != null && !theirTeam.equals(team.name)
                    && sighting.target.blockPosition().closerThan(team.islandCentre,
                            Math.max(24, team.homeRadius * 1.5))) {
                lastApproachPos = sighting.target.position();
                lastApproachAt = clock;
            }
        }
    }

    /// Where an enemy was last seen on our island, and when.
    private Vec3 lastApproachPos;
    /**
     * The -999 start keeps lastApproach null until the first recorded approach.
     */
    private double lastApproachAt = -999;

    /** Most recent sighting of an enemy actually on our island, if recent. */
    public Vec3 lastApproach() {
        // An approach older than 90 s is no longer reported.
        return clock - lastApproachAt < 90 ? lastApproachPos : null;
    }

    /// Has an enemy been seen on or near our island recently?
    public boolean approachKnown() {
        if (team.islandCentre == null) {
            return false;
        }
        return knowledge.nearestKnownEnemy(team.islandCentre,
                Math.max(24, team.homeRadius * 1.5)) != null
                || lastApproach() != null;
    }

    /** Does one of our members currently hold the DEFENDER role? */
    public boolean hasDefender() {
        return anyRole(Assignment.Role.DEFENDER);
    }

    /// Records how much of an enemy team's bed shell was seen filled.
    public void observeShell(String enemyTeam, int filled) {
        knowledge.observeShell(enemyTeam, filled);
    }

    /* ----- the loop ----- */

    public void tick(double dt, BedWarsGame game) {
        clock += dt;
        knowledge.tick(dt);
        // Centre hold is accumulated every tick, not only on decision ticks, so the hold timer
        // tracks real time.
        updateCentreHold(dt, game);
        // Deaths older than 90 s are pruned, so "recent" means the last 90 s everywhere below.
        recentDeaths.removeIf(t -> clock - t > 90);

        decideTimer -= dt;
        strategyLogTimer -= dt;

        // Emergency re-plan: an enemy known at our bed with nobody assigned to
        // defend it must not wait out the decision clock.
        boolean emergency = team.bedAlive && bedThreatened() && !anyRole(Assignment.Role.DEFENDER);
        if (decideTimer > 0 && !emergency) {
            return;
        }
        // The timer is reset before the member check, so a team with nobody alive retries only
        // after the next full interval.
        decideTimer = DECIDE_INTERVAL;

        List<Bot> members = livingMembers();
        if (members.isEmpty()) {
            return;
        }
        knowledge.forgetStaleBows();

        Posture before = posture;
        decidePosture(game, members);
        if (posture != before) {
            postureSince = clock;
            log("STRATEGY", String.format("%s %s -> %s: %s",
                    team.name, before, posture, postureReason));
        }
        manageSquad(game, members);
        assignRoles(game, members);

        if (strategyLogTimer <= 0) {
            strategyLogTimer = STRATEGY_LOG_INTERVAL;
            log("STRATEGY", String.format(
                    "%s posture=%s(%.0fs) profile=%s hold=%.0f alive=%d bed=%s gold=%d/%s deaths90s=%d | %s",
                    team.name, posture, clock - postureSince, profile.preset,
                    knowledge.centreHold(), members.size(), team.bedAlive ? "up" : "GONE",
                    com.callanix.game.ChestBank.countInChest(game.level(), team,
                            com.callanix.shop.Currency.GOLD.item),
                    team.goldTarget == null ? "-" : team.goldTarget,
                    recentDeaths.size(), knowledge.summary()));
        }
    }

    /* ----- centre hold ----- */

    private void updateCentreHold(double dt, BedWarsGame game) {
        double radius = centreRadius();
        int mine = 0;
        int bestOther = 0;
        int othersTotal = 0;
        java.util.Map<String, Integer> byTeam = new java.util.HashMap<>();
        for (Bot bot : BotManager.get().all()) {
            if (!bot.entity.isAlive() || bot.entity.isSpectator()) {
                continue;
            }
            if (!bot.entity.blockPosition().closerThan(game.arena.centre, radius)) {
                continue;
            }
            Team owner = game.teamOf(bot);
            // Bots with no team are not counted for anyone.
            if (owner == null) {
                continue;
            }
            if (owner == team) {
                mine++;
            } else {
                // merge returns the new per-team count. bestOther is the largest single enemy team
                // at the centre, and othersTotal is all enemies there combined.
                int n = byTeam.merge(owner.name, 1, Integer::sum);
                bestOther = Math.max(bestOther, n);
                othersTotal++;
            }
        }
        // With none of ours inside the radius, the update is fed one enemy against us even if the
        // centre is empty. The hold timer then never grows while we are absent.
        if (mine > 0) {
            knowledge.updateCentreHold(dt, mine, othersTotal, bestOther);
        } else {
            // we left the centre - surrender the timer honestly
            knowledge.updateCentreHold(dt, 0, 1, 1);
        }
    }

    /* ----- posture ----- */

    private void decidePosture(BedWarsGame game, List<Bot> members) {
        double t = game.elapsedSeconds();
        game.act();
        double urgency = MatchClock.urgency(t);
        int alive = members.size();
        int bedsStanding = 0;
        for (Team other : game.arena.teams) {
            if (other == team || game.isTeamEliminated(other)) {
                continue;
            }
            if (other.bedAlive) {
                bedsStanding++;
            }
        }

        // Hard rules first.
        if (!team.bedAlive) {
            posture = Posture.SURVIVE;
            postureReason = "bedless: consolidate, gear from the bank, move as a group";
            // With no target, manageSquad forms no new squad while bedless.
            assaultTarget = null;
            return;
        }
        if (bedThreatened() && !anyRole(Assignment.Role.DEFENDER)) {
            posture = Posture.DEFEND;
            postureReason = "enemy known at our bed and nobody defending";
            return;
        }

        double ourGear = teamGear(members);
        int bows = 0;
        for (Bot b : members) {
            if (b.bow().hasBow()) {
                bows++;
            }
        }
        double hold = knowledge.centreHold();
        int deaths = recentDeaths.size();
        // Worked numbers: 3 deaths with 2 alive gives 3/4 = 0.75. 4 or more deaths with 2 alive
        // caps at 1.0. With nobody alive the divisor stays 2.
        double bleeding = Math.min(1.0, deaths / (2.0 * Math.max(1, alive))); // deaths per member per 90s

        java.util.Map<Posture, Double> scores = new java.util.LinkedHashMap<>();
        java.util.Map<Posture, String> why = new java.util.LinkedHashMap<>();

        // OPEN: strong at kickoff, fading out over the first minute.
        double open = t < 60 ? 1.5 - t / 60.0 : 0.0;
        scores.put(Posture.OPEN, open);
        why.put(Posture.OPEN, "opening");

        // CONTEST_MID: an unsaved gold plan, no bows or a ranged profile give a
        // reason to be at the centre.
        double goldNeed = 0;
        if (team.goldTarget != null && team.goldPrice > 0) {
            int carried = 0;
            for (Bot b : livingMembers()) {
                carried += com.callanix.shop.Shop.count(b, com.callanix.shop.Currency.GOLD.item);
            }
            // Only gold carried by living members counts, not gold in the bank. For example, price
            // 7 with 3 carried gives 4/7 ≈ 0.57, and carrying more than the price clamps to 0.
            goldNeed = Math.max(0.0, Math.min(1.0, (team.goldPrice - carried) / (double) team.goldPrice));
        }
        lastGoldNeed = goldNeed;
        double contest = 0.55 + goldNeed * 0.25
                + (bows == 0 ? 0.1 : 0) + profile.ranged * 0.25 + profile.economy * 0.1
                - bleeding * 0.2;
        scores.put(Posture.CONTEST_MID, contest);
        why.put(Posture.CONTEST_MID, String.format("bows=%d ranged=%.2f bleeding=%.2f", bows, profile.ranged, bleeding));

        // HOLD_MID: if we already own centre, holding it is cheaper than anything else.
        double holdScore = hold > 8
                ? 0.55 + Math.min(0.35, hold / 120.0) + bows * 0.08 + profile.ranged * 0.2
                : 0.0;
        scores.put(Posture.HOLD_MID, holdScore);
        why.put(Posture.HOLD_MID, String.format("hold=%.0fs bows=%d", hold, bows));

        // BUILD_UP: cautious/economy profiles, or low gear + recent deaths.
        double build = 0.25 + profile.caution * 0.3 + profile.economy * 0.2
                + bleeding * 0.45 + (ourGear < 1 ? 0.2 : 0)
                - urgency * 0.3 - Math.min(0.35, ourGear * 0.12);
        scores.put(Posture.BUILD_UP, build);
        why.put(Posture.BUILD_UP, String.format("gear=%.1f bleeding=%.2f caution=%.2f",
                ourGear, bleeding, profile.caution));

        // ASSAULT: pick the soft, reachable, valuable bed.
        String bestTarget = null;
        double bestAssault = 0.0;
        String assaultWhy = "";
        double assaultRamp = Math.min(1.0, Math.max(0, (t - 30) / 90.0)); // ramps in from 0:30 to 2:00
        boolean assaultPaused = clock < noAssaultBefore;
        for (Team other : game.arena.teams) {
            if (other == team || game.isTeamEliminated(other) || !other.bedAlive) {
                continue;
            }
            // an active squad owns our attention: no competing offensives
            if (squad != null && !squad.finished() && !squad.target.equals(other.name)) {
                continue;
            }
            EnemyEstimate est = knowledge.enemy(other.name);
            double vulnerability = est.vulnerability(knowledge.clock());
            double threat = est.threat(knowledge.clock());
            // learned, not just scouted: what the routes to this bed have cost us
            double routePenalty = knowledge.routes().totalPenalty(other.name, knowledge.clock());
            // Worked numbers: our gear 3 against their 0 gives +1.0, and 1.5 against 3 gives -0.5.
            // The difference is divided by 3 and clamped to ±1.
            double gearEdge = Math.max(-1, Math.min(1, (ourGear - est.effectiveGear(knowledge.clock())) / 3.0));
            double distance = Math.sqrt(other.islandCentre.distSqr(team.islandCentre));
            // With Arena.scale at 1, islands 110 blocks apart score 0 and 55 apart score 0.5.
            double near = 1.0 - Math.min(1.0, distance / (Arena.ISLAND_RADIUS * Arena.scale * 2.5));

            double value = 0.35 + vulnerability * 0.5 + profile.aggression * 0.35
                    + urgency * 0.3 + gearEdge * 0.25 + near * 0.15
                    + profile.opportunism * (est.seenFighting != null ? 0.2 : 0.0)
                    - threat * 0.3 - Math.min(0.5, routePenalty * 0.12) - bleeding * 0.35
                    + (t < 240 ? profile.aggression * 0.25 : 0.0)   // early rush pressure
                    + (alive >= 3 ? 0.1 : -0.2);
            // Ramping multiplies the whole sum, so before 0:30 every target scores 0. Because
            // bestAssault starts at 0, a target is picked only if its value is positive. If none
            // is, ASSAULT scores 0 and bestTarget stays null.
            value *= assaultRamp;
            // The post-abort pause only damps the score to 30%. It does not forbid a new target,
            // and it does not touch a squad that is still live.
            if (assaultPaused && (squad == null || squad.finished())) {
                value *= 0.30;
            }
            // Strict comparison keeps the earlier team in arena order on a tie.
            if (value > bestAssault) {
                bestAssault = value;
                bestTarget = other.name;
                assaultWhy = String.format("target=%s vuln=%.2f threat=%.2f gearEdge=%.2f route=%.1f near=%.2f",
                        other.name, vulnerability, threat, gearEdge, routePenalty, near);
            }
        }
        scores.put(Posture.ASSAULT, bestAssault);
        why.put(Posture.ASSAULT, assaultWhy);

        // FINISH: someone is bedless.
        String finishTarget = null;
        double finish = 0.0;
        for (Team other : game.arena.teams) {
            if (other == team || game.isTeamEliminated(other) || other.bedAlive) {
                continue;
            }
            // v is at least 0.5, so any bedless, non-eliminated enemy makes FINISH a candidate
            // with a positive score.
            double v = 0.5 + profile.opportunism * 0.3
                    + (other.members().size() <= 1 ? 0.2 : 0.0)
                    + (bedsStanding == 0 ? 0.3 : 0.0);
            if (v > finish) {
                finish = v;
                finishTarget = other.name;
            }
        }
        scores.put(Posture.FINISH, finish);
        why.put(Posture.FINISH, finishTarget == null ? "" : "target=" + finishTarget);

        // hysteresis: a little weight for staying put, so the team does not
        // flip between scores that are 5% apart
        Posture current = posture;
        // DEFEND and SURVIVE are never put into scores, so they get no bonus here. Only a posture
        // from this table, held for under 60 s, gets the extra 0.15.
        if (current != null && scores.containsKey(current) && clock - postureSince < 60) {
            scores.put(current, scores.get(current) + 0.15);
        }
        // This stacks with the 0.15 above. In its first minute, a live assault gets +0.45 over its
        // raw score.
        if (current == Posture.ASSAULT && squad != null && !squad.finished()) {
            // a live squad is inertia: the assault posture holds until the
            // squad breaks, finishes or times out
            scores.put(Posture.ASSAULT, scores.get(Posture.ASSAULT) + 0.30);
        }

        // Scores are read in insertion order and a later posture must be strictly higher to win. A
        // tie therefore goes to the posture listed first: OPEN, then CONTEST_MID, HOLD_MID,
        // BUILD_UP, ASSAULT, FINISH.
        Posture best = Posture.CONTEST_MID;
        double bestScore = Double.NEGATIVE_INFINITY;
        StringBuilder table = new StringBuilder();
        for (var e : scores.entrySet()) {
            table.append(e.getKey()).append('=').append(String.format("%.2f", e.getValue())).append(' ');
            if (e.getValue() > bestScore) {
                bestScore = e.getValue();
                best = e.getKey();
            }
        }
        // assaultTarget always follows the winning posture and is cleared for every other posture.
        // manageSquad forms squads only from it.
        if (best == Posture.ASSAULT) {
            assaultTarget = bestTarget;
        } else if (best == Posture.FINISH) {
            assaultTarget = finishTarget;
        } else {
            assaultTarget = null;
        }
        posture = best;
        postureReason = why.getOrDefault(best, "") + " | " + table.toString().trim();
    }

    private double teamGear(List<Bot> members) {
        double sum = 0;
        for (Bot b : members) {
            sum += EnemyEstimate.visibleGear(b.entity) + com.callanix.shop.Shop.chestplateTier(b) * 0.3;
        }
        // An empty list averages to 0 instead of dividing by zero.
        return members.isEmpty() ? 0 : sum / members.size();
    }

    /* ----- squad lifecycle ----- */

    /**
     * Form, hold, release and retire the assault squad.
     *
     * A squad forms, then stages: it leaves once every member meets the kit
     * demand for its target, or when the departure deadline passes. At the
     * deadline, fewer than two ready members (or fewer than the whole squad,
     * if it is smaller) abort the attack instead.
     */
    private void manageSquad(BedWarsGame game, List<Bot> members) {
        // A squad ends when it reports finished or when its overall deadline passes. A timeout
        // pauses assaults for 30 s but does not raise assaultFailures, so the next squad's kit
        // demand stays the same.
        if (squad != null && (squad.finished() || clock > squad.deadline)) {
            if (!squad.finished()) {
                // timed out without touching the bed
                squad.aborted = true;
                squad.abortReason = "timed out";
                noAssaultBefore = clock + 30;
                log("ATTACK", String.format("%s squad#%d ended: timed out on %s via %s (reached=%d deaths=%d)",
                        team.name, squad.id, squad.target, squad.approach, squad.reached, squad.deaths));
            }
            squad = null;
        }
        // target gone before we left, or nobody is left
        if (squad != null && !squad.departed) {
            Team victim = game.teamNamed(squad.target);
            if (victim == null || game.isTeamEliminated(victim) || squad.members.isEmpty()) {
                squad = null;
            }
        }
        if ((posture == Posture.ASSAULT || posture == Posture.FINISH)
                && assaultTarget != null && squad == null) {
            formSquad(game, members);
        }

        if (squad != null && !squad.departed) {
            // Readiness is judged against the demand for this target.
            List<String> ready = new ArrayList<>();
            for (String name : squad.memberNames()) {
                Bot b = byName(members, name);
                if (b != null && kittedForAssault(b, failuresOn(squad.target))) {
                    ready.add(name);
                }
            }
            boolean everyone = ready.size() == squad.members.size();

            if (everyone || clock >= squad.departDeadline) {
                // A one-member squad needs its one member ready, and any larger squad needs two.
                // Otherwise the attack is aborted here without adding to assaultFailures.
                int needed = Math.min(2, squad.members.size());
                if (ready.size() < needed) {
                    squad.aborted = true;
                    squad.abortReason = "not ready by the deadline";
                    noAssaultBefore = clock + 30;
                    log("ATTACK", String.format(
                            "%s squad#%d ABORTED before leaving: %d/%d kitted for %s",
                            team.name, squad.id, ready.size(), squad.members.size(),
                            squad.target));
                    log("ADAPT", String.format(
                            "%s: could not kit a squad for %s in time - building up first",
                            team.name, squad.target));
                    // Returning here skips the focus expiry below for this decision.
                    return;
                }

                // Unready members leave the squad at departure. In the same decision they receive
                // ordinary roles in assignRoles.
                squad.members.keySet().retainAll(ready);
                squad.departed = true;
                squad.departAt = clock;
                log("ATTACK", String.format("%s squad#%d DEPARTS for %s via %s with %d (%s)",
                        team.name, squad.id, squad.target, squad.approach, ready.size(),
                        everyone ? "everyone kitted" : "deadline"));
            }
        }

        // expire the squad's focus target once its window has passed
        if (squad != null && squad.focusTarget != null && clock > squad.focusUntil) {
            squad.focusTarget = null;
        }
    }

    /**
     * How much the target's bows should push us toward covered approaches:
     * weighted by bows seen on that team within the last two minutes.
     */
    private double archerWeight(String target) {
        // Worked numbers: one bow seen gives 0.5, and two or more give 1.0. Nothing counts if the
        // last bow was seen more than 120 s ago.
        EnemyEstimate est = knowledge.enemy(target);
        if (est == null || est.bowsSeen <= 0 || clock - est.lastBowSeenAt > TeamKnowledge.BOW_MEMORY) {
            return 0.0;
        }
        return Math.min(1.0, est.bowsSeen * 0.5);
    }

    private double flankBiasFor(String target) {
        // The result ranges from 0.15 to 0.65.
        return 0.15 + profile.opportunism * 0.25 + archerWeight(target) * 0.25;
    }

    private double heightBiasFor(String target) {
        // The result ranges from 0.20 to 0.85.
        return 0.20 + profile.ranged * 0.30 + archerWeight(target) * 0.35;
    }

    private void formSquad(BedWarsGame game, List<Bot> members) {
        Team victim = game.teamNamed(assaultTarget);
        if (victim == null) {
            return;
        }

        // who goes
        int size = !victim.bedAlive ? 1
                : members.size() >= 4 && profile.aggression > 0.7 ? 3
                : 2;
        if (victim.bedAlive) {
            // each failed attack on this target adds a member, up to three
            size = Math.min(3, size + failuresOn(victim.name));
        }
        // small teams send one
        if (members.size() <= 2) {
            size = 1;
        }

        // Where from: route memory picks among front, flanks and high ground.
        EnumSet<Approach> allowed = EnumSet.of(Approach.FRONT, Approach.FLANK_L,
                Approach.FLANK_R, Approach.HIGH);
        Approach approach = victim.bedAlive
                ? knowledge.routes().choose(victim.name, allowed, clock, rng,
                        flankBiasFor(victim.name),
                        heightBiasFor(victim.name),
                        0.0)
                : Approach.FRONT;
        double penalty = knowledge.routes().penalty(victim.name, approach, clock);
        double frontPenalty = knowledge.routes().penalty(victim.name, Approach.FRONT, clock);
        // The log is written only when a non-front route was chosen and the front's penalty
        // exceeds it by more than 0.5.
        if (approach != Approach.FRONT && frontPenalty > penalty + 0.5) {
            // Say why we are not going through the front door, so the route
            // memory being read shows up in the log.
            log("ADAPT", String.format(
                    "%s: front door on %s has cost us (pen=%.1f) - going %s instead [%s]",
                    team.name, victim.name, frontPenalty, approach,
                    knowledge.routes().describe(victim.name, clock)));
        }

        // The base is quiet when no enemy is known at the bed or on the island
        // and pressure is low.
        boolean quiet = !bedThreatened() && !approachKnown()
                && knowledge.totalPressure() < 8.0;
        // Does any non-defender already meet the demand for this target?
        int demand = failuresOn(victim.name);
        boolean otherMeetsDemand = false;
        for (Bot b : members) {
            Assignment a = assignments.get(name(b));
            boolean isGuard = a != null && a.role == Assignment.Role.DEFENDER;
            if (!isGuard && kittedForAssault(b, demand)) {
                otherMeetsDemand = true;
                break;
            }
        }

        List<Bot> candidates = new ArrayList<>();
        for (Bot b : members) {
            Assignment a = assignments.get(name(b));
            boolean isGuard = a != null && a.role == Assignment.Role.DEFENDER;
            // on teams of three or more a defender stays home, unless this is a
            // repeat attack on a quiet base where only he meets the demand
            if (isGuard && members.size() >= 3
                    && (demand < 1 || !quiet || otherMeetsDemand
                            || !kittedForAssault(b, demand))) {
                continue;
            }
            candidates.add(b);
        }
        // Candidates are sorted by readiness, highest first, so the first placed leads as
        // ATTACK_FRONT.
        candidates.sort((a, b) -> Double.compare(readiness(b), readiness(a)));

        // Keep one member in reserve when the team is large, well kitted and
        // this target has not beaten us yet.
        int survivable = 0;
        int guards = 0;
        for (Bot b : members) {
            if (survivableAtMid(b)) {
                survivable++;
            }
            Assignment a = assignments.get(name(b));
            if (a != null && a.role == Assignment.Role.DEFENDER) {
                guards++;
            }
        }
        // The reserve applies only against a standing bed, with four or more members, at least
        // three survivable at the centre, no failures on this target, and at most one guard.
        int reserve = victim.bedAlive && members.size() >= 4 && survivable >= 3
                && demand == 0 && guards <= 1 ? 1 : 0;
        // defenders and the reserve don't count toward the squad
        size = Math.max(1, Math.min(size, members.size() - guards - reserve));

        // repeat attacks get longer to kit up before leaving
        double departDeadline = clock + 40.0 + 20.0 * demand;

        Squad s = new Squad(victim.name, approach, clock, departDeadline, clock + 180);

        // best-prepared members first; the first leads from the front
        int placed = 0;
        for (Bot b : candidates) {
            if (placed >= size) {
                break;
            }
            Assignment.Role r;
            if (!victim.bedAlive) {
                r = Assignment.Role.FINISHER;
            } else if (placed == 0) {
                r = Assignment.Role.ATTACK_FRONT;
            } else if (placed == 1) {
                // second member covers with a bow in a full squad, else takes the flank
                r = b.bow().hasBow() && size >= 3
                        ? Assignment.Role.SUPPORT_ARCHER
                        : Assignment.Role.ATTACK_FLANK;
            } else {
                r = b.bow().hasBow()
                        ? Assignment.Role.SUPPORT_ARCHER
                        : Assignment.Role.ATTACK_FLANK;
            }
            s.members.put(name(b), r);
            placed++;
        }
        // Nothing is recorded for an empty squad. squad stays null, so the next decision tries
        // again.
        if (s.members.isEmpty()) {
            return;
        }

        squad = s;
        // The attempt is recorded only once a squad actually exists.
        knowledge.routes().noteAttempt(victim.name, approach, clock);
        log("ATTACK", String.format("%s formed %s (posture=%s)", team.name, s.describe(), posture));
    }

    /** Squad event from live combat: someone in the squad just hit/was hit by this enemy. */
    public void noteSquadContact(String memberName, String enemyName) {
        if (squad == null || !squad.contains(memberName)) {
            return;
        }
        // A new focus is taken only when there is none or it has expired. Any contact, even with
        // another enemy, extends the current focus window to 6 s from now.
        if (squad.focusTarget == null || clock > squad.focusUntil) {
            squad.focusTarget = enemyName;
        }
        squad.focusUntil = clock + 6.0;
    }

    /** The enemy the squad is currently fighting together, if any. */
    public String focusTargetFor(String memberName) {
        if (squad == null || !squad.contains(memberName) || squad.focusTarget == null) {
            return null;
        }
        return clock <= squad.focusUntil ? squad.focusTarget : null;
    }

    /* ----- role assignment ----- */

    /**
     * Could this bot fight at a contested centre without feeding? Needs a
     * weapon, at least eight blocks and some armour: a chestplate, or before
     * the five-minute mark a helmet as well.
     */
    public static boolean survivableAtMid(Bot bot) {
        GameManager gm = GameManager.get();
        // With no running game, the match counts as not late, so a helmet alone still satisfies
        // the armour check.
        boolean late = gm.isRunning() && gm.game() != null
                && gm.game().elapsedSeconds() > 300.0;
        boolean worn = com.callanix.shop.Shop.chestplateTier(bot) >= 1
                || !late && !com.callanix.compat.Compat.armorStack(
                        bot.entity.getInventory(), 3).isEmpty();
        return com.callanix.shop.Shop.hasAnyWeapon(bot)
                && bot.placer().countBlocks() >= 8
                && worn;
    }

    /**
     * Is this bot equipped and supplied for an assault right now? The staging
     * gate: a squad leaves when its members pass this, or at its deadline.
     */
    private boolean kittedForAssault(Bot bot) {
        return kittedForAssault(bot, 0);
    }

    /**
     * The assault kit check, tightened by the number of failed attacks on the
     * target: any armour and 16 blocks at first, then a chestplate and 24
     * blocks, then chain II or a chestplate with a bow.
     *
     * When nobody on the team holds the iron for chain II and nobody already
     * wears it, the demand steps down to the one-failure level so it stays
     * attainable.
     */
    private boolean kittedForAssault(Bot bot, int failures) {
        // The step-down applies only at two or more failures, and only when living members
        // together hold fewer than 3 iron and none has chestplate tier 2 or higher.
        if (failures >= 2) {
            int iron = 0;
            for (Bot b : livingMembers()) {
                iron += com.callanix.shop.Shop.count(b, com.callanix.shop.Currency.IRON.item);
            }
            boolean anyChainII = false;
            for (Bot b : livingMembers()) {
                if (com.callanix.shop.Shop.chestplateTier(b) >= 2) {
                    anyChainII = true;
                }
            }
            if (iron < 3 && !anyChainII) {
                // Nobody can be asked for armour they cannot be given.
                failures = 1;
            }
        }
        int chest = com.callanix.shop.Shop.chestplateTier(bot);
        boolean helmet = !com.callanix.compat.Compat.armorStack(
                bot.entity.getInventory(), 3).isEmpty();
        // With no failures, any chestplate or the slot read as helmet is enough. After one failure
        // a chestplate is required. After two or more it takes tier 2, or tier 1 together with a
        // bow.
        boolean armoured = failures <= 0
                ? chest >= 1 || helmet
                : failures == 1
                        ? chest >= 1
                        : chest >= 2 || (chest >= 1 && bot.bow().hasBow());
        // repeat attacks need a bigger stack of blocks
        int blocks = failures <= 0 ? 16 : 24;
        return com.callanix.shop.Shop.hasAnyWeapon(bot)
                && com.callanix.shop.Shop.hasAnyPickaxe(bot)
                && bot.placer().countBlocks() >= blocks
                && armoured;
    }

    /// What the squad is asked to carry, for the ADAPT log line.
    /// Kept beside `kittedForAssault`, the rule it describes.
    private static String kitDemand(int failures) {
        // These texts follow the unadjusted failure count, so they show the higher demand even
        // when the check has stepped it down.
        return failures <= 0
                ? "weapon, pickaxe, 16 blocks, any armour"
                : failures == 1
                        ? "weapon, 24 blocks, a chestplate, one more member"
                        : "weapon, 24 blocks, chain II or chest+bow, a full squad";
    }

    /**
     * Worked example: 40 or more blocks (capped at 40), a weapon (20), chestplate tier 2 (20), a
     * bow (15), a pickaxe (8) and 20 health score 123.
     */
    private double readiness(Bot bot) {
        double r = Math.min(40, bot.placer().countBlocks());
        if (com.callanix.shop.Shop.hasAnyWeapon(bot)) {
            r += 20;
        }
        r += com.callanix.shop.Shop.chestplateTier(bot) * 10;
        if (bot.bow().hasBow()) {
            r += 15;
        }
        if (com.callanix.shop.Shop.hasAnyPickaxe(bot)) {
            r += 8;
        }
        r += bot.entity.getHealth();
        return r;
    }

    private void assignRoles(BedWarsGame game, List<Bot> members) {
        java.util.Map<String, Assignment> next = new java.util.HashMap<>();
        List<Bot> free = new ArrayList<>(members);
        double t = game.elapsedSeconds();

        // 0) members of a live squad are not drafted as guards
        List<Bot> guardPool = new ArrayList<>(members);
        if (squad != null && !squad.finished()) {
            guardPool.removeIf(b -> squad.contains(name(b)));
        }

        // 1) DEFENDER - one standing guard once the match is underway, two when
        //    the bed is threatened or an approach is known; more with an
        //    incomplete shell, during build-up or under heavy pressure.
        int defenders = 0;
        if (team.bedAlive) {
            boolean seen = approachKnown();
            if (!bedThreatened() && !seen) {
                // A solo team gets no standing guard, and a guard is only posted after 25 s of
                // match time.
                if (members.size() >= 2 && t > 25.0) {
                    defenders = 1;
                }
            } else {
                // A threat or a known approach asks for two guards, limited by team size.
                defenders = Math.min(2, members.size());
            }
            if (members.size() >= 3 && game.act().ordinal() >= MatchClock.Act.II.ordinal()
                    && game.skinIncomplete(team)) {
                defenders = Math.max(defenders, 2);
            }
            if (posture == Posture.BUILD_UP && members.size() >= 2) {
                defenders = Math.max(defenders, 1);
            }
            // heavy pressure forces a garrison even while a squad is out
            if (members.size() >= 4 && knowledge.totalPressure() > 8.0) {
                defenders = Math.max(defenders, 2);
            }
        }
        // pickFor returns null only for an empty list, and the loop stops before that can happen.
        for (int i = 0; i < defenders && !guardPool.isEmpty(); i++) {
            Bot pick = pickFor(guardPool, Assignment.Role.DEFENDER, team.bedPos);
            guardPool.remove(pick);
            Assignment a = fresh(pick, Assignment.Role.DEFENDER);
            a.holdPos = team.bedPos;
            // The leash is at least 14 blocks, or the home radius if that is larger.
            a.leash = Math.max(14, team.homeRadius);
            a.reason = bedThreatened() ? "bed threatened" : "standing guard";
            next.put(name(pick), a);
            free.remove(pick);
        }

        // 1b) the squad members take their squad roles
        if (squad != null && !squad.finished()) {
            for (var e : squad.members.entrySet()) {
                // Squad members who are not alive now are skipped. They keep their squad slot but
                // get no assignment this round.
                Bot b = byName(free, e.getKey());
                if (b == null) {
                    continue;
                }
                Assignment a = fresh(b, e.getValue());
                a.targetTeam = squad.target;
                a.approach = squad.approach;
                a.squad = squad;
                // squad members may chase and take risks
                a.chaseAllowed = true;
                a.riskAversion = 0.0;
                a.reason = "squad#" + squad.id;
                next.put(e.getKey(), a);
                free.remove(b);
            }
        }

        // 1c) ENGINEER - one member for roads and forts while the works are open.
        boolean worksWanted = team.bedAlive && t > 35 && members.size() >= 3
                && posture != Posture.DEFEND && posture != Posture.SURVIVE
                && game.act().ordinal() < MatchClock.Act.IV.ordinal()
                && !bedThreatened() && free.size() >= 2
                && game.worksOpen(team);
        if (worksWanted) {
            Bot pick = pickFor(free, Assignment.Role.ENGINEER, team.islandCentre);
            // If the best engineer is the gold holder while a gold target is set, nobody is made
            // engineer this round. There is no fallback to the next candidate.
            if (pick != null && (team.goldHolder == null || !team.goldHolder.equals(name(pick))
                    || team.goldTarget == null)) {
                Assignment a = fresh(pick, Assignment.Role.ENGINEER);
                a.reason = "roads and forts";
                next.put(name(pick), a);
                free.remove(pick);
            }
        }

        // 2) MID_HOLDER - how many hold the centre depends on the posture.
        int holders;
        switch (posture) {
            // OPEN asks for at most one centre holder.
            case OPEN -> holders = Math.min(1, free.size());
            case CONTEST_MID, HOLD_MID -> {
                int survivableNow = 0;
                for (Bot b : members) {
                    if (survivableAtMid(b)) {
                        survivableNow++;
                    }
                }
                // Three holders need at least three members survivable at the centre and a team of
                // four or more. Otherwise two are asked for, limited by the free members.
                holders = Math.min(survivableNow >= 3 && members.size() >= 4 ? 3 : 2, free.size());
            }
            // SURVIVE asks for no holders here, but kitted members still become MID_HOLDER in step
            // 3.
            case SURVIVE -> holders = 0;
            default -> holders = free.isEmpty() ? 0 : 1;
        }

        for (int i = 0; i < holders && !free.isEmpty(); i++) {
            Bot pick = pickFor(free, Assignment.Role.MID_HOLDER, game.arena.centre);
            Assignment a = fresh(pick, Assignment.Role.MID_HOLDER);
            a.holdPos = game.arena.centre;
            a.leash = centreRadius() + 6;
            a.reason = posture == Posture.HOLD_MID ? "holding the centre" : "contesting the centre";
            next.put(name(pick), a);
            free.remove(pick);
        }

        // 3) remaining bodies: CARRIER if they carry the fund, else by posture.
        for (Bot b : free) {
            Assignment.Role r;
            if (team.goldHolder != null && team.goldHolder.equals(name(b)) && team.goldTarget != null) {
                r = Assignment.Role.CARRIER;
            } else if (posture == Posture.SURVIVE) {
                // Bedless: kitted members hold the centre, the rest gather.
                boolean kitted = com.callanix.shop.Shop.hasAnyWeapon(b)
                        && com.callanix.shop.Shop.chestplateTier(b) >= 1
                        && b.placer().countBlocks() >= 10;
                r = kitted ? Assignment.Role.MID_HOLDER
                        : Assignment.Role.GATHERER;
            } else if (posture == Posture.BUILD_UP || posture == Posture.OPEN) {
                // In OPEN every remaining member gathers whatever its kit. In BUILD_UP, members
                // kitted for an assault are set FREE.
                r = kittedForAssault(b)
                        ? (posture == Posture.OPEN
                                ? Assignment.Role.GATHERER
                                : Assignment.Role.FREE)
                        : Assignment.Role.GATHERER;
            } else {
                // For the first 45 s, members who are not survivable at the centre are still set
                // FREE.
                r = clock > 45 && !survivableAtMid(b)
                        ? Assignment.Role.GATHERER
                        : Assignment.Role.FREE;
            }
            Assignment a = fresh(b, r);
            if (r == Assignment.Role.MID_HOLDER) {
                a.holdPos = game.arena.centre;
                a.leash = centreRadius() + 6;
            }
            a.reason = posture.name().toLowerCase();
            next.put(name(b), a);
        }

        // 4) commit the plan, honouring the minimum-hold rule for role changes
        boolean changed = false;
        for (var e : next.entrySet()) {
            Assignment old = assignments.get(e.getKey());
            Assignment a = e.getValue();

            // A recent role is kept unless the squad or posture changed since,
            // the new role is DEFENDER, or either role is an attacker.
            double since = roleSince.getOrDefault(e.getKey(), -999.0);
            // Worked case: a role set at clock 100 is kept at 110 and may change from 115 on. A
            // posture change after 100 lifts the hold at once, because postureSince then exceeds
            // since. The kept Assignment is the old object, so its own since is unchanged.
            if (old != null && !old.sameAs(a) && clock - since < ROLE_MIN_HOLD
                    && old.squad == a.squad && a.role != Assignment.Role.DEFENDER
                    && postureSince <= since
                    && !a.isAttacker() && !old.isAttacker()) {
                a = old;
            }
            // since and roleSince are reset only on a real change. A kept old role keeps its
            // original clock.
            if (old == null || !old.sameAs(a)) {
                changed = true;
                // reset the clock whenever the role actually changes, so the
                // minimum-hold rule above protects the new role too
                roleSince.put(e.getKey(), clock);
                a.since = clock;
            }
            assignments.put(e.getKey(), a);
        }
        // drop bots that left the team or are gone
        assignments.keySet().retainAll(next.keySet());

        // legacy compatibility view
        legacyRoles.clear();
        rushTargets.clear();
        for (var e : assignments.entrySet()) {
            Assignment a = e.getValue();
            // Every role not listed, including all attacker roles, maps to RUSH.
            legacyRoles.put(e.getKey(), switch (a.role) {
                case DEFENDER -> TeamCoordinator.Role.DEFEND;
                case MID_HOLDER, FREE -> TeamCoordinator.Role.MID;
                case GATHERER, CARRIER, ENGINEER -> TeamCoordinator.Role.ECONOMY;
                default -> TeamCoordinator.Role.RUSH;
            });
            if (a.isAttacker() && a.targetTeam != null) {
                rushTargets.put(e.getKey(), a.targetTeam);
            }
        }

        if (changed) {
            log("ROLES", team.name + ": " + describe());
        }

        // 5) choose what the team saves gold for and who carries it
        planGold(game, members);
    }

    private Assignment fresh(Bot bot, Assignment.Role role) {
        Assignment a = new Assignment();
        a.role = role;
        a.since = clock;
        return a;
    }

    /**
     * Continuity outweighs position: a former defender earns 60 points, about 171 blocks of
     * distance at 0.35 each. Any other kept role earns 25 points, about 71 blocks. The result is
     * null only for an empty list.
     */
    private Bot pickFor(List<Bot> free, Assignment.Role role, BlockPos anchor) {
        Bot best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Bot b : free) {
            double score = 0;
            // people stay where they are: continuity comes first
            Assignment old = assignments.get(name(b));
            if (old != null && old.role == role) {
                score += role == Assignment.Role.DEFENDER ? 60 : 25;
            }
            if (anchor != null) {
                score -= Math.sqrt(b.entity.blockPosition().distSqr(anchor)) * 0.35;
            }
            switch (role) {
                case DEFENDER -> {
                    score += Math.min(30, b.placer().countBlocks()) * 0.5;
                    if (b.bow().hasBow()) {
                        score += 10;
                    }
                }
                case MID_HOLDER -> {
                    if (b.bow().hasBow()) {
                        score += 20;
                    }
                    score += com.callanix.shop.Shop.chestplateTier(b) * 5;
                    if (com.callanix.shop.Shop.hasAnyWeapon(b)) {
                        score += 15;
                    }
                    if (b.placer().countBlocks() >= 10) {
                        score += 10;
                    }
                    if (!survivableAtMid(b)) {
                        score -= 25;
                    }
                    // the mid_lock campaign already wants the mid
                    if (b.campaign() != null && b.campaign().type()
                            == com.callanix.bot.brain.Campaign.Type.MID_LOCK) {
                        score += 8;
                    }
                }
                case ENGINEER -> {
                    score += Math.min(40, b.placer().countBlocks()) * 0.4;
                    // The skill term adds up to 12 points as b.skill.skill falls toward 0.
                    score += (1.0 - b.skill.skill) * 12; // the weakest hands do the building
                    if (b.bow().hasBow()) {
                        score -= 15;
                    }
                    if (clock > 240 && com.callanix.shop.Shop.chestplateTier(b) >= 1) {
                        score += 10;
                    }
                }
                default -> {
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = b;
            }
        }
        return best;
    }

    /**
     * This reads committed assignments, not the plan being built.
     */
    private boolean anyRole(Assignment.Role role) {
        for (Assignment a : assignments.values()) {
            if (a.role == role) {
                return true;
            }
        }
        return false;
    }

    private void planGold(BedWarsGame game, List<Bot> members) {
        boolean anyBow = false;
        boolean anyIronSword = false;
        boolean anyStrength = false;
        boolean anyPower = false;
        boolean anyTop = false;
        for (Bot bot : members) {
            if (bot.bow().hasBow()) {
                anyBow = true;
            }
            net.minecraft.world.entity.player.Inventory inv = bot.entity.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack s = inv.getItem(i);
                if (s.getItem() == net.minecraft.world.item.Items.IRON_SWORD) {
                    anyIronSword = true;
                }
                if (s.getItem() == net.minecraft.world.item.Items.BOW) {
                    int power = com.callanix.compat.Compat.level(s, com.callanix.compat.Compat.POWER);
                    if (power >= 1) {
                        anyPower = true;
                    }
                    if (power >= 3) {
                        anyTop = true;
                    }
                }
                if (s.getItem() == net.minecraft.world.item.Items.POTION
                        && com.callanix.compat.Compat.potionHasEffect(s,
                        com.callanix.compat.Compat.STRENGTH_EFFECT)) {
                    anyStrength = true;
                }
            }
        }

        String target;
        int price;
        // The first missing item on this ladder becomes the target, so later items are saved for
        // only once every earlier one is owned by someone.
        if (!anyBow) {
            target = "Bow I";
            price = 3;
        } else if (!anyIronSword) {
            target = "Iron Sword";
            price = 5;
        } else if (!anyStrength) {
            target = "Strength";
            price = 7;
        } else if (!anyPower) {
            target = "Bow II";
            price = 7;
        } else if (!anyTop) {
            target = "Bow III";
            price = 13;
        } else {
            target = "Golden Apple";
            price = 2;
        }

        Bot holder = byName(members, team.goldHolder == null ? "" : team.goldHolder);
        // A holder is elected only when the current one is not among the living members. The score
        // is readiness plus 15 for a MID_HOLDER.
        if (holder == null) {
            double best = Double.NEGATIVE_INFINITY;
            for (Bot bot : members) {
                Assignment a = assignments.get(name(bot));
                double score = readiness(bot) + (a != null
                        && a.role == Assignment.Role.MID_HOLDER ? 15 : 0);
                if (score > best) {
                    best = score;
                    holder = bot;
                }
            }
        }
        String holderName = holder == null ? null : name(holder);
        // The plan is logged only when the target or the holder changes. The team fields are
        // rewritten every decision.
        boolean changed = !target.equals(team.goldTarget)
                || !java.util.Objects.equals(holderName, team.goldHolder);
        team.goldTarget = target;
        team.goldPrice = price;
        team.goldHolder = holderName;
        if (changed) {
            log("GOLDPLAN", String.format("%s saving for %s (%d gold), holder=%s, banked=%d",
                    team.name, target, price, holderName == null ? "-" : holderName,
                    com.callanix.game.ChestBank.countInChest(
                            game.level(), team, com.callanix.shop.Currency.GOLD.item)));
        }
    }

    /* ----- helpers ----- */

    private List<Bot> livingMembers() {
        List<Bot> out = new ArrayList<>();
        for (Bot bot : BotManager.get().all()) {
            if (team.isMember(name(bot)) && bot.entity.isAlive() && !bot.entity.isSpectator()) {
                out.add(bot);
            }
        }
        return out;
    }

    /**
     * This is a linear scan that returns the first bot whose name matches.
     */
    private static Bot byName(List<Bot> bots, String name) {
        for (Bot b : bots) {
            if (name(b).equals(name)) {
                return b;
            }
        }
        return null;
    }

    private static String name(Bot bot) {
        return bot.entity.getName().getString();
    }

    /**
     * Nothing is written unless a match log is recording.
     */
    private static void log(String kind, String text) {
        if (com.callanix.diag.MatchLog.isRecording()) {
            com.callanix.diag.MatchLog.get().event(kind, text);
        }
    }

    /**
     * HashMap iteration order is unspecified, so the order of entries can differ between calls.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (var e : assignments.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append(' ');
        }
        return sb.toString().trim();
    }
}
