package com.callanix.bot.brain;

import com.callanix.bot.Bot;
import com.callanix.bot.motor.Navigator;
import com.callanix.diag.MatchLog;
import com.callanix.game.Arena;
import com.callanix.game.BedDefence;
import com.callanix.game.BedWarsGame;
import com.callanix.game.Team;
import com.callanix.shop.Currency;
import com.callanix.shop.Shop;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * A longer-running arc for a bot rather than a single action: the campaign has phases whose transitions depend
 * on the bot's own experience (deaths, failed bed attempts, gear, the state of the map).
 *
 * <p>The campaign is soft guidance: it feeds a desired strategy, a shopping profile, an optional step override
 * and target biases.</p>
 */
public final class Campaign {
    public enum Type { RUSH_BLITZ, MID_LOCK, SIEGE_ENGINEER, FORT_AND_SNIPE }

    private final Type type;
    private int phase;
    private double phaseClock;
    private double clock;
    /** Consecutive failed break attempts (we reached the bed but it lived) this campaign. */
    private int failedAttempts;
    private String contactTeam;
    private int deathsThisCampaign;
    private int bedsBroken;
    // mid-lock gathering
    private boolean midTouched;
    // rusher flank approach memory
    private BlockPos flankSpot;
    private String flankVictim;
    private boolean flankReached;
    /** 0 = derive the flank side from the bot's name, else the fixed side (+1/-1). */
    private double flankSide;
    // proactive-rail window after being volleyed
    private double railsUntil;
    private String lastBrokenTeam;
    private double lastBrokenAt = -999;

    public Campaign(Type type) { this.type = type; }

    public Type type() { return type; }

    public void tick(double dt, Bot bot, BedWarsGame game, Team team) {
        clock += dt;
        phaseClock += dt;

        // Two arrow hits within 25 seconds open a 60-second rail window. While the condition holds
        // it is re-armed every tick, so the window keeps sliding forward.
        if (bot.memory().arrowHitsWithin(25) >= 2) railsUntil = clock + 60; // volleyed — rails until it passes
        // A squared distance of 144 or less means within 12 blocks of the arena centre. noteDeath
        // clears this flag.
        if (bot.entity.blockPosition().distSqr(game.arena.centre) <= 144) midTouched = true;

        // Attempt tracking: leaving a bed's vicinity while the bed still stands = a failed attempt.
        if (contactTeam != null) {
            Team victim = null;
            // No break, so if names repeat, the last matching team wins.
            for (Team t : game.arena.teams) if (t.name.equals(contactTeam)) victim = t;
            boolean stillClose = victim != null && victim.bedPos != null
                    && bot.entity.blockPosition().closerThan(victim.bedPos, 12);
            // A broken bed or an unknown team ends the contact without counting a failure.
            if (victim == null || !victim.bedAlive) {
                contactTeam = null; // broken (or unknown)
            } else if (!stillClose) {
                // Contact is cleared right after counting, so each contact adds at most one
                // failure.
                failedAttempts++;
                if (MatchLog.isRecording()) MatchLog.get().event("ATTEMPT_FAILED",
                        "%s left %s's bed standing (hp=%.0f failed=%d)".formatted(
                                bot.entity.getName().getString(), contactTeam, bot.entity.getHealth(), failedAttempts));
                contactTeam = null;
            }
        }

        int before = phase;
        switch (type) {
            case RUSH_BLITZ -> tickRushBlitz(bot);
            case MID_LOCK -> tickMidLock(bot, game, team);
            case SIEGE_ENGINEER -> tickSiege(bot, game, team);
            case FORT_AND_SNIPE -> tickFort(bot, game, team);
        }
        // Any phase change restarts phaseClock, which the transition rules rely on for time spent
        // in the phase.
        if (phase != before) {
            phaseClock = 0;
            if (MatchLog.isRecording()) MatchLog.get().event("CAMPAIGN",
                    "%s %s -> %s (deaths=%d failed rushes=%d, t+%.0fs)".formatted(
                            bot.entity.getName().getString(), type, phaseName(), deathsThisCampaign,
                            failedAttempts, clock));
        }
    }

    // ========== arc transitions ==========

    private void tickRushBlitz(Bot bot) {
        switch (phase) {
            case 0 -> { // BLITZ: move on after 100s or two failed attempts; straight to WARPATH after three deaths
                if (phaseClock > 100 || failedAttempts >= 2) phase = 1;
                // This is checked after the line above, so three deaths move phase 0 straight to
                // phase 2 in the same tick. Phase 2 is final.
                if (deathsThisCampaign >= 3) phase = 2;
            }
            case 1 -> { // TOOLED: WARPATH after three deaths or 150s in this phase
                if (deathsThisCampaign >= 3 || phaseClock > 150) phase = 2;
            }
            default -> { }
        }
    }

    private void tickMidLock(Bot bot, BedWarsGame game, Team team) {
        double midDist = bot.entity.blockPosition().distSqr(game.arena.centre);
        boolean hasBow = bot.bow().hasBow();
        int gold = Shop.count(bot, Currency.GOLD.item);
        switch (phase) {
            case 0 -> { // RACE to mid, from wherever we are
                // Squared distance 100 means within 10 blocks.
                if (midDist <= 100) phase = 1;
            }
            case 1 -> { // HOLD mid
                // Owning a bow outranks the gold rule.
                if (hasBow) { phase = 3; break; }
                if (gold >= 3) { phase = 2; break; }
                // 900 means beyond 30 blocks. The 8-second guard stops an immediate bounce back to
                // racing.
                if (midDist > 900 && phaseClock > 8) phase = 0; // pushed out — re-race
            }
            case 2 -> { // GOLD RUN: take the gold to the shop
                if (hasBow) { phase = 3; break; }
                if (gold < 3) phase = 1;
            }
            case 3 -> { // TERROR: bow bought
                // Conversion is tested before bow loss; phase 4 is final.
                if (convertTime(game, team)) phase = 4;
                else if (!hasBow) phase = 1; // the bow is gone — back to holding mid
            }
            default -> { }
        }
    }

    private void tickSiege(Bot bot, BedWarsGame game, Team team) {
        switch (phase) {
            case 0 -> { // KIT: armed with enough blocks, or out of patience
                boolean armed = Shop.hasAnyWeapon(bot) && bot.placer().countBlocks() >= 24;
                if (armed || phaseClock > 50) phase = 1;
            }
            case 1 -> { // APPROACH: switch to cleanup once an enemy team has lost its bed
                if (bedlessEnemyExists(game, team)) phase = 2;
            }
            // Phase 2 falls back to APPROACH once no bedless enemy remains.
            default -> { if (!bedlessEnemyExists(game, team)) phase = 1; }
        }
    }

    private void tickFort(Bot bot, BedWarsGame game, Team team) {
        switch (phase) {
            case 0 -> { // FORT: get our own bed-protection shell up before leaving
                boolean walled = ownShellFilled(game, team) >= 10;
                // This uses the campaign clock rather than phaseClock. A walled bed (10 or more
                // shell cells) allows leaving after 90 seconds; at 160 seconds the bot leaves
                // regardless.
                if ((walled && clock > 90) || clock > 160) phase = 1;
            }
            case 1 -> { // SORTIE: until a bow is in hand
                if (bot.bow().hasBow()) phase = 2;
            }
            case 2 -> { // OVERWATCH: until the map thins
                if (convertTime(game, team)) phase = 3;
            }
            default -> { } // JOIN
        }
    }

    /** The universal conversion trigger: at most one rival team left, or 330 seconds have passed. */
    private boolean convertTime(BedWarsGame game, Team team) {
        if (clock > 330) return true;
        int enemies = 0;
        // Our own team and eliminated teams are not counted.
        for (Team t : game.arena.teams) if (t != team && !game.isTeamEliminated(t)) enemies++;
        return enemies <= 1;
    }

    private static boolean bedlessEnemyExists(BedWarsGame game, Team team) {
        for (Team t : game.arena.teams) {
            if (t == team || game.isTeamEliminated(t)) continue;
            // A bedless team with no members is skipped.
            if (!t.bedAlive && !t.members().isEmpty()) return true;
        }
        return false;
    }

    /** How many cells of OUR OWN bed-protection shell are filled — the reality test for "the fort exists". */
    private static int ownShellFilled(BedWarsGame game, Team team) {
        int filled = 0;
        for (BlockPos p : BedDefence.shellPlan(team)) {
            // Any non-air block counts as filled, whatever its material.
            if (!game.level().getBlockState(p).isAir()) filled++;
        }
        return filled;
    }

    // ========== injected guidance ==========

    /** The strategy this bot's CURRENT campaign phase prefers. */
    public Strategy desiredStrategy() {
        return switch (type) {
            case RUSH_BLITZ -> phase <= 1 ? Strategy.FAST_RUSH : Strategy.GEAR_THEN_PUSH;
            case MID_LOCK -> phase <= 3 ? Strategy.CONTROL_MID : Strategy.GEAR_THEN_PUSH;
            case SIEGE_ENGINEER -> Strategy.GEAR_THEN_PUSH;
            case FORT_AND_SNIPE -> phase <= 2 ? Strategy.TURTLE_TECH : Strategy.GEAR_THEN_PUSH;
        };
    }

    /** Shopping steering for the current phase. */
    public ShoppingProfile shoppingProfile() {
        return switch (type) {
            case RUSH_BLITZ -> phase == 0 ? ShoppingProfile.RUSH_MINIMAL
                    : phase == 1 ? ShoppingProfile.RUSH_TOOLED : ShoppingProfile.STANDARD;
            case MID_LOCK -> phase == 0 ? ShoppingProfile.MID_RACE : ShoppingProfile.STANDARD;
            case SIEGE_ENGINEER -> ShoppingProfile.STANDARD;
            case FORT_AND_SNIPE -> phase <= 1 ? ShoppingProfile.FORTIFIER : ShoppingProfile.STANDARD;
        };
    }

    /** May this arc pre-empt the brain's step choice this tick (returns the forced step or null). */
    public BotPlan.Step overrideStep(Bot bot, BedWarsGame game, Team team, BotPlan plan) {
        int gold = Shop.count(bot, Currency.GOLD.item);
        boolean hasBow = bot.bow().hasBow();
        return switch (type) {
            case RUSH_BLITZ -> {
                // Standing at our own shop with bronze to spend and few blocks: let the normal shopping happen.
                boolean atCounterWithMoney = team.shopPos != null
                        && bot.entity.blockPosition().closerThan(team.shopPos, 6)
                        && Shop.count(bot, Currency.BRONZE.item) >= 4 && bot.placer().countBlocks() < 40;
                // With 10 or more blocks in phase 0 the rusher is forced out, unless it stands
                // within 6 blocks of the shop with 4 or more bronze and fewer than 40 blocks.
                if (phase == 0 && bot.placer().countBlocks() >= 10 && !atCounterWithMoney) {
                    yield transitViaMid(bot, game, plan) ? BotPlan.Step.GATHER_MID : BotPlan.Step.PUSH_BED;
                }
                yield phase >= 1 && bot.placer().countBlocks() >= 10 && transitViaMid(bot, game, plan)
                        ? BotPlan.Step.GATHER_MID : null;
            }
            // A null result leaves the brain's own step choice in place.
            case MID_LOCK -> phase == 2 && gold >= 3 && !hasBow ? BotPlan.Step.SHOP : null;
            case FORT_AND_SNIPE -> phase == 1 && gold >= 3 && !hasBow ? BotPlan.Step.SHOP
                    : phase == 1 && bot.placer().countBlocks() >= 28 ? BotPlan.Step.GATHER_MID : null;
            default -> null;
        };
    }

    /** Whether this campaign's current phase should care about gold at mid. */
    public boolean caresAboutMidGold() {
        return type == Type.RUSH_BLITZ ? phase >= 2
                : type == Type.FORT_AND_SNIPE ? phase >= 1 : true;
    }

    /** Route via mid when mid has not been touched since the last death and the target island is far away. */
    private boolean transitViaMid(Bot bot, BedWarsGame game, BotPlan plan) {
        if (midTouched || plan == null || plan.targetTeam() == null) return false;
        for (Team t : game.arena.teams) {
            if (t.name.equals(plan.targetTeam()) && t.islandCentre != null) {
                // 70*70 = 4900, so routing via mid needs the bot more than 70 blocks from the
                // target island.
                return bot.entity.blockPosition().distSqr(t.islandCentre) > 70 * 70;
            }
        }
        // An unknown target team never routes via mid.
        return false;
    }

    /** Rushers in BLITZ/TOOLED and mid-lockers before CONVERT skip fortify duty. */
    public boolean skipFortifyDuty() {
        return switch (type) {
            case RUSH_BLITZ -> phase <= 1;
            case MID_LOCK -> phase <= 3;
            default -> false;
        };
    }

    /** True while the rail window opened by repeated arrow hits is still running. */
    public boolean wantsProactiveRails() {
        return clock < railsUntil;
    }

    /** Whether this arc's current phase prefers a high approach. */
    public boolean wantsHighApproach() {
        return switch (type) {
            case RUSH_BLITZ -> phase >= 1;
            case MID_LOCK -> phase >= 4;
            case SIEGE_ENGINEER -> true;
            case FORT_AND_SNIPE -> phase >= 3;
        };
    }

    /** Does this arc approach beds from the side? */
    public boolean wantsFlankApproach() {
        return type == Type.RUSH_BLITZ ? phase >= 1
                : type == Type.SIEGE_ENGINEER && phase >= 1;
    }

    /**
     * A flank spot for an approach: an offset perpendicular to the island→centre line, searched inward from
     * about the island's home radius for a standable cell. {@code sideOverride} ±1.0 pins the side, 0 derives
     * it from the bot's name. Null when reached or when no spot was found.
     */
    public BlockPos flankGoal(Bot bot, Team victim, Arena arena) {
        return flankGoal(bot, victim, arena, 0.0);
    }

    public BlockPos flankGoal(Bot bot, Team victim, Arena arena, double sideOverride) {
        if (victim.islandCentre == null) return null;
        // The spot is searched again for a new victim or a non-zero side different from the stored
        // one. An override of 0 is stored as well, so later calls with 0 reuse the cached spot.
        if (!victim.name.equals(flankVictim) || (sideOverride != 0 && sideOverride != flankSide)) {
            flankSide = sideOverride;
            flankVictim = victim.name;
            flankReached = false;
            double dx = arena.centre.getX() - victim.islandCentre.getX();
            double dz = arena.centre.getZ() - victim.islandCentre.getZ();
            // The floor of 0.001 avoids dividing by zero when the island centre equals the arena
            // centre.
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            double side = sideOverride != 0 ? sideOverride
                    : ((bot.entity.getName().getString().hashCode() & 1) == 0 ? 1 : -1);
            // Example: homeRadius 20 gives an offset of round(18.0) = 18. Small islands still get
            // at least 8.
            int off = (int) Math.round(Math.max(8, victim.homeRadius * 0.9));
            Level level = bot.entity.level();
            BlockPos found = null;
            for (int step = 0; step <= off && found == null; step++) {
                int r = off - step;
                BlockPos c0 = victim.islandCentre.offset(
                        (int) Math.round(-dz / len * r * side), 0, (int) Math.round(dx / len * r * side));
                // Heights from +2 down to -3 are tried. The cell needs two air blocks with a floor
                // beneath.
                for (int dy = 2; dy >= -3 && found == null; dy--) {
                    BlockPos c = c0.above(dy);
                    if (level.getBlockState(c).isAir() && level.getBlockState(c.above()).isAir()
                            && Navigator.isFloor(level, c.below())) {
                        found = c;
                    }
                }
            }
            flankSpot = found;
            // Marking the flank reached keeps a null flankSpot out of the distance check below.
            if (found == null) flankReached = true; // nowhere to stand
        }
        if (flankReached) return null;
        // Within 5 blocks counts as arrival; after that the method returns null until the victim
        // or side changes.
        if (bot.entity.blockPosition().closerThan(flankSpot, 5)) {
            flankReached = true;
            return null;
        }
        return flankSpot;
    }

    /**
     * A per-arc bias on top of the greedy utility target selection.
     * Rushers in their early phases also penalise distance.
     */
    public double targetBias(Team victim, BotMemory mem, boolean hasPickaxe, double distance) {
        double b = 0;
        if (mem.rememberedOpen(victim.name, 120)) b += 14;   // proven soft
        // A walled bed costs 3 with a pickaxe and 12 without.
        if (mem.rememberedWalled(victim.name, 120)) b -= hasPickaxe ? 3 : 12;
        if (mem.deathsNear(victim.name, 90) >= 2) b -= 10;   // we keep dying on their doorstep
        if (type == Type.SIEGE_ENGINEER && phase == 2 && !victim.bedAlive) b += 10; // close out free beds
        // lastBrokenAt starts at -999, so there is no bonus before the first break. It must be on
        // the same clock as mem.clock().
        if (!victim.bedAlive && victim.name.equals(lastBrokenTeam) && mem.clock() - lastBrokenAt < 15) b += 16;
        // Example: a bed 40 blocks away costs 10.
        if (type == Type.RUSH_BLITZ && phase <= 1) b -= distance * 0.25; // reachable beds first
        return b;
    }

    // ========== event notifications ==========

    /** We reached a bed. Returns true if this is a FRESH contact worth recording (not every tick of a bash). */
    public boolean noteBedContact(String victimTeam) {
        // Repeated calls for the same team return false until the contact is cleared.
        boolean fresh = !victimTeam.equals(contactTeam);
        contactTeam = victimTeam;
        return fresh;
    }

    public void noteDeath() {
        deathsThisCampaign++;
        midTouched = false;
        flankVictim = null;
        contactTeam = null;
    }

    public void noteBedBroken(String victimTeam) {
        bedsBroken++;
        // Failures count consecutive misses, so a break resets them.
        failedAttempts = 0;
        lastBrokenTeam = victimTeam;
        lastBrokenAt = 0;
    }

    public void noteBedBroken(String victimTeam, double atClock) {
        noteBedBroken(victimTeam);
        lastBrokenAt = atClock;
    }

    public String phaseName() {
        return switch (type) {
            // phase indexes these arrays. The tick methods only assign indices that exist for each
            // type.
            case RUSH_BLITZ -> new String[]{"BLITZ", "TOOLED", "WARPATH"}[phase];
            case MID_LOCK -> new String[]{"RACE", "HOLD", "GOLD_RUN", "TERROR", "CONVERT"}[phase];
            case SIEGE_ENGINEER -> new String[]{"KIT", "APPROACH", "CLEANUP"}[phase];
            case FORT_AND_SNIPE -> new String[]{"FORT", "SORTIE", "OVERWATCH", "JOIN"}[phase];
        };
    }

    public enum ShoppingProfile { RUSH_MINIMAL, RUSH_TOOLED, MID_RACE, STANDARD, FORTIFIER }
}
