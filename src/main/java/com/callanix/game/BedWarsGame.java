/*
 * Runs one match from the server tick: each call advances the tick count, drops generator items,
 * ticks every team commander, then handles each bot's respawn countdown or void death before
 * steering its plan, and ends by killing humans below the void and checking for a winner. Bed
 * breaks and fatal damage come in from outside through onBlockBroken and onFatalDamage. These
 * update team state and stats and pass the news to commanders, campaigns and plans. Plans, stats
 * and commanders are made lazily by name or team, and a commander reads the roster once when it is
 * made, so seating and human registration belong before the first tick.
 */
package com.callanix.game;

import com.callanix.bot.Bot;
import com.callanix.bot.brain.BotPlan;
import com.callanix.bot.brain.Campaign;
import com.callanix.bot.brain.Strategy;
import com.callanix.bot.human.HumanRandom;
import com.callanix.bot.motor.Navigator;
import com.callanix.combat.HitLedger;
import com.callanix.compat.Compat;
import com.callanix.diag.MatchLog;
import com.callanix.game.construction.TeamWorks;
import com.callanix.game.strategy.Assignment;
import com.callanix.game.strategy.TeamCommander;
import com.callanix.game.strategy.TeamProfile;
import com.callanix.shop.Currency;
import com.callanix.shop.Shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.AABB;

/**
 * One running match, and its orchestrator. It owns the clock, the roster, the generators, the
 * beds, deaths and respawns, the stats and the win check, plus one {@link BotPlan} per bot and one
 * {@link TeamCommander} and {@link TeamWorks} per team. Bed breaks, deaths and kills are routed
 * from here into the commanders, campaigns and plans. Each tick it steers every living bot's plan:
 * the strategy from its campaign, the step from the campaign, the assignment and the kit. Each bot
 * then ticks its campaign, reports what it sees to its commander and carries out its step and
 * assignment itself.
 */
public final class BedWarsGame {

    /** One player's tallies for /bw stats, keyed by display name. */
    public static final class Stats {
        public int kills;
        public int deaths;
        /**
         * Counted on top of deaths, so a void death raises both tallies.
         */
        public int voidDeaths;
        public int bedsBroken;
    }

    /**
     * Seconds per server tick. The clock counts ticks, so /bw speed speeds the whole match up,
     * generators and respawns included.
     */
    private static final double DT = 0.05;
    // Generator intervals in ticks: bronze every second, iron every five, gold every fifteen.
    private static final int BRONZE_EVERY = 20;
    private static final int IRON_EVERY = 100;
    private static final int GOLD_EVERY = 300;
    /** A generator stops dropping while this many of its items lie uncollected on it. */
    private static final int PILE_CAP = 64;
    /** Ticks a downed bot waits as a spectator before it comes back: five seconds. */
    private static final int RESPAWN_TICKS = 100;

    public final Arena arena;
    private final MinecraftServer server;
    private final ServerLevel level;
    /**
     * One instance shared by every team, emptied by wipeAllBots and advanced once per tick by DT.
     */
    private final BedDefence bedDefence = new BedDefence();
    /**
     * Seeded from the nano clock, so no two matches run alike; each commander's random is seeded
     * from this one.
     */
    private final HumanRandom rng = new HumanRandom(System.nanoTime());

    /** The match's bots by name, in seating order. */
    private final Map<String, Bot> bots = new LinkedHashMap<>();
    /** Kept after a final kill, so an eliminated bot still reads as its team's. */
    private final Map<String, Team> teamOfBot = new HashMap<>();
    /**
     * Names only; humans have no BotPlan and are never steered, but they still get Stats.
     */
    private final Set<String> humans = new HashSet<>();
    private final Map<String, Stats> stats = new HashMap<>();
    /**
     * Keyed by name rather than by Bot, so a plan survives deaths and respawns.
     */
    private final Map<String, BotPlan> plans = new HashMap<>();
    private final Map<Team, TeamCommander> commanders = new HashMap<>();
    private final Map<Team, TeamWorks> works = new HashMap<>();
    /** Player-placed block to the name of the team that placed it, as reported by notePlaced. */
    private final Map<BlockPos, String> builders = new HashMap<>();
    /** Downed bot name to the ticks left before it respawns. */
    private final Map<String, Integer> respawns = new HashMap<>();
    /** Bot name to the memory-clock time until which it stays home: it found no blocks to bridge with. */
    private final Map<String, Double> noBlocksUntil = new HashMap<>();

    /**
     * Counts only ticks played before the match finished, since tick returns early once finished
     * is set.
     */
    private long ticks;
    /**
     * Never reset: once set, tick does nothing more for this game.
     */
    private boolean finished;

    /**
     * TeamWorks is planned here once for each arena team, so worksFor returns null for any team
     * not in arena.teams at construction.
     */
    public BedWarsGame(MinecraftServer server, ServerLevel level, Arena arena) {
        this.server = server;
        this.level = level;
        this.arena = arena;
        // Below the void level nothing is a floor, so no route counts on standing there.
        Navigator.setLethalBelow(arena.voidLevel());
        for (Team t : arena.teams) {
            works.put(t, TeamWorks.plan(level, arena, t));
        }
    }

    public ServerLevel level() {
        return level;
    }

    /* ----- roster ----- */

    /** Seats a bot on a team. This is the only place bots join {@link Team#members()}. */
    public void assign(Bot bot, Team team) {
        // Everything is keyed by the entity's display name, so plan and stats made here are the
        // same ones later found by name from kills and bed breaks.
        String name = name(bot);
        team.addMember(name);
        bots.put(name, bot);
        teamOfBot.put(name, team);
        planFor(name);
        statsFor(name);
    }

    /**
     * Seats the bot at its base the way a human is seated: a safe spot, the respawn point there,
     * survival, full health and nothing in hand. There is no starting kit for anyone.
     */
    public void equip(Bot bot, Team team) {
        GameManager.get().placePlayerAtBase(bot.entity, team, level);
    }

    /** A clean slate once every seat is filled: no items, no effects, no memory of old hits. */
    public void wipeAllBots() {
        // Only seated bots are wiped; humans keep their inventory and effects.
        for (Bot bot : bots.values()) {
            bot.entity.getInventory().clearContent();
            bot.entity.removeAllEffects();
            bot.entity.setHealth(bot.entity.getMaxHealth());
            bot.perception().forgetAll();
        }
        // The hit ledger and bed defence are cleared once, after the loop, not per bot.
        HitLedger.clear();
        bedDefence.clear();
    }

    /** The human is already on the team's member list (GameManager adds them); only remember them. */
    public void registerHumanPlayer(String name) {
        // Must run before the team's commander is first made, because coordinatorFor decides from
        // this set, once only, whether the team gets the player-team doctrine.
        humans.add(name);
        statsFor(name);
    }

    public boolean isHuman(String name) {
        return humans.contains(name);
    }

    /** Null for a bot that was never seated in this match. */
    public Team teamOf(Bot bot) {
        return teamOfBot.get(name(bot));
    }

    public Team teamNamed(String name) {
        for (Team t : arena.teams) {
            // A null name never matches, since equals(null) is false, so callers may pass an
            // unknown killer's team straight in and get null.
            if (t.name.equals(name)) return t;
        }
        return null;
    }

    /** Out of the match: the bed is gone and nobody is left on the member list. */
    public boolean isTeamEliminated(Team t) {
        // Bots leave the member list only in the final-kill branch of onFatalDamage, so a bedless
        // team stays in while any member is still alive.
        return !t.bedAlive && t.members().isEmpty();
    }

    /** Chat to every player on the server; the text carries its own colour codes. */
    public void broadcast(String msg) {
        server.getPlayerList().broadcastSystemMessage(Component.literal(msg), false);
    }

    /* ----- clock ----- */

    public double elapsedSeconds() {
        // For example, 1200 ticks give 60 seconds, whatever /bw speed has done to real time.
        return ticks * DT;
    }

    public MatchClock.Act act() {
        return MatchClock.actAt(elapsedSeconds());
    }

    /** Set by the win check in {@link #tick}, once at most one team is left standing. */
    public boolean isFinished() {
        return finished;
    }

    public void tick() {
        // A finished match stops counting, so elapsedSeconds freezes at the winning moment.
        if (finished) return;
        ticks++;
        // Bed defence and generators move first, then the commanders, so roles are fresh before
        // any bot is steered.
        bedDefence.tick(DT);
        runGenerators();
        // The game ticks before the bots, so they act on this tick's roles and steps.
        for (Team t : arena.teams) {
            coordinatorFor(t).tick(DT, this);
        }
        for (Bot bot : bots.values()) {
            // tickBot runs first, so a bot that respawns this tick is steered in the same tick,
            // and one that fell into the void has just become a spectator and is skipped.
            tickBot(bot);
            Team team = teamOfBot.get(name(bot));
            if (team != null && bot.entity.isAlive() && !bot.entity.isSpectator() && !bot.entity.isRemoved()) steer(bot, team);
        }
        // Void deaths and the winner are checked last, so a final kill or bed break from this tick
        // already counts.
        dropHumansInVoid();
        checkWinner();
    }

    private void checkWinner() {
        List<Team> standing = new ArrayList<>();
        for (Team t : arena.teams) {
            if (!isTeamEliminated(t)) standing.add(t);
        }
        // Two or more teams standing: play on. With four teams and three eliminated, one is left
        // and wins; with none left it is a draw.
        if (standing.size() > 1) return;
        // Set for a draw as well as a win; either way tick does nothing from now on.
        finished = true;
        String text;
        if (standing.isEmpty()) {
            text = "\u00a76\u00a7lBED WARS \u00a77- no team is left standing. It is a draw.";
        } else {
            Team w = standing.get(0);
            text = "\u00a76\u00a7lBED WARS \u00a77- " + w.chatColour() + w.name + "\u00a77 wins! ("
                    + String.join(", ", w.members()) + ")";
        }
        broadcast(text);
        log("WIN", String.format("%s after %.0fs", standing.isEmpty() ? "draw" : standing.get(0).name,
                elapsedSeconds()));
        // The log stays open until the next stop; the outcome should be on disk now.
        if (MatchLog.isRecording()) MatchLog.get().flush();
    }

    /* ----- economy ----- */

    private void runGenerators() {
        // Eliminated teams' generators stop: nobody is left to collect.
        if (ticks % BRONZE_EVERY == 0) {
            // A tick that is a multiple of 300, such as tick 300, is also one of 100 and 20, so
            // bronze, iron and gold all drop together.
            for (Team t : arena.teams) {
                if (!isTeamEliminated(t)) drop(t.generatorPos, Currency.BRONZE.item);
            }
        }
        if (ticks % IRON_EVERY == 0) {
            for (Team t : arena.teams) {
                if (!isTeamEliminated(t)) drop(t.ironGeneratorPos, Currency.IRON.item);
            }
            // Side generators belong to no team and keep dropping whatever is eliminated.
            for (BlockPos p : arena.sideGenerators) drop(p, Currency.IRON.item);
        }
        // The diamond generators are the only gold: gold only spawns at the middle.
        if (ticks % GOLD_EVERY == 0) {
            for (BlockPos p : arena.diamondGenerators) drop(p, Currency.GOLD.item);
        }
    }

    /** Drops one item on the generator's standing cell, unless a full pile already lies there. */
    private void drop(BlockPos at, Item item) {
        // A team or arena without that generator position simply gets nothing.
        if (at == null) return;
        // The 3x3x3 cells around the standing cell, so items nudged a block aside still count.
        AABB box = new AABB(at.getX() - 1, at.getY() - 1, at.getZ() - 1,
                at.getX() + 2, at.getY() + 2, at.getZ() + 2);
        // Sums stack counts, not entities, and ignores items of other kinds; one stack of 40 plus
        // one of 24 already makes a full pile.
        int lying = 0;
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, box)) {
            if (e.getItem().getItem() == item) lying += e.getItem().getCount();
        }
        // With 63 lying, one more drops and makes 64; the next interval then skips until players
        // pick some up.
        if (lying >= PILE_CAP) return;
        // Centred on the cell and 0.2 above its floor.
        ItemEntity e = new ItemEntity(level, at.getX() + 0.5, at.getY() + 0.2, at.getZ() + 0.5,
                new ItemStack(item, 1));
        // Still, so the item stays on its generator instead of scattering into the void.
        e.setDeltaMovement(0, 0, 0);
        level.addFreshEntity(e);
    }

    /* ----- beds and blocks ----- */

    /**
     * Counts a broken block. True only for a standing enemy bed, which then falls: the team is
     * bedless, the breaker is credited and every commander hears of it. One's own bed, a bed of
     * no team and a breaker outside the match give false, and the bed stays. Any other block
     * just drops its builder record.
     */
    public boolean onBlockBroken(BlockPos pos, String breakerName) {
        // Any block that is not a standing team bed, including a bed already marked fallen, only
        // loses its builder record; a bed's half never has its record touched here.
        Team owner = bedAt(pos);
        if (owner == null) {
            builders.remove(pos);
            return false;
        }
        // Looked up through GameManager, so humans count as breakers too; anyone without a team
        // gets null and the bed stays.
        String breakerTeam = GameManager.get().teamNameOf(breakerName);
        if (breakerTeam == null || breakerTeam.equals(owner.name)) return false;
        // The bed flag flips before anything is announced and is never set back here.
        owner.bedAlive = false;
        statsFor(breakerName).bedsBroken++;
        Team by = teamNamed(breakerTeam);
        // The "will not respawn" line is added only while the owner still has members.
        broadcast("\u00a7f\u00a7lBED DESTROYED \u00a77- " + owner.chatColour() + owner.name
                + "\u00a77's bed was broken by " + (by == null ? "" : by.chatColour()) + breakerName
                + "\u00a77." + (owner.members().isEmpty() ? "" : " They will not respawn."));
        // Every commander hears it, the owner's included.
        for (Team t : arena.teams) {
            coordinatorFor(t).noteBedBroken(owner.name, breakerTeam);
        }
        // Null when the breaker is a human, who has no campaign or plan to credit.
        Bot breaker = bots.get(breakerName);
        if (breaker != null) {
            // On the memory's clock, the one Campaign.targetBias compares it with.
            if (breaker.campaign() != null) breaker.campaign().noteBedBroken(owner.name, breaker.memory().clock());
            // A bed break is credited to the plan as a kill.
            planFor(breakerName).noteKill();
        }
        log("BED", String.format("%s broke %s's bed at %s (t=%.0fs)", breakerName, owner.name,
                pos.toShortString(), elapsedSeconds()));
        return true;
    }

    /** The team whose standing bed has a half at {@code pos}, or null. */
    private Team bedAt(BlockPos pos) {
        // The block must still be a bed here, so an already-broken or replaced cell gives null.
        if (!(level.getBlockState(pos).getBlock() instanceof BedBlock)) return null;
        for (Team t : arena.teams) {
            if (t.bedAlive && t.bedPos != null
                    && (pos.equals(t.bedPos) || pos.equals(t.bedPos.relative(t.bedFacing)))) {
                return t;
            }
        }
        return null;
    }

    /** Only what players built may be mined; the map as built never is. */
    public boolean isBreakable(BlockPos pos) {
        return arena.isPlayerBuilt(level, pos);
    }

    public void notePlaced(BlockPos pos, String teamName) {
        // Stored under an immutable copy, so a mutable position passed in cannot shift the key
        // afterwards.
        builders.put(pos.immutable(), teamName);
    }

    /** The team that placed this block, or null when unknown (map blocks, human placements). */
    public String builderOf(BlockPos pos) {
        return builders.get(pos);
    }

    public BedDefence bedDefence() {
        return bedDefence;
    }

    /** True while the team's bed stands and some cell of its shell is still open. */
    public boolean skinIncomplete(Team team) {
        // A bedless team has nothing left to shell, so it never reports work.
        if (!team.bedAlive) return false;
        for (BlockPos p : BedDefence.shellPlan(team)) {
            // Any non-air block counts as filled, whatever it is made of.
            if (level.getBlockState(p).isAir()) return true;
        }
        return false;
    }

    /* ----- deaths ----- */

    /**
     * A bot took fatal damage. Its death is cancelled, so the body is healed at once (or it would
     * die next tick anyway). The death is counted and reported; the bot drops out as a spectator
     * with nothing, and comes back at its base after a wait if its bed stands, or leaves its team
     * for good if it does not.
     */
    public void onFatalDamage(Bot bot, DamageSource source) {
        ServerPlayer body = bot.entity;
        // Healed before the early return, so even an ignored hit on a waiting or unseated bot
        // leaves it at full health.
        body.setHealth(body.getMaxHealth());
        String name = name(bot);
        Team team = teamOfBot.get(name);
        // Not in this match, or already down.
        if (team == null || respawns.containsKey(name) || body.isSpectator()) return;

        // Either the damage source is out-of-world or the body already sits below the void level.
        boolean inVoid = "outOfWorld".equals(source.getMsgId()) || body.getY() < arena.voidLevel();
        // Only another player counts as a killer; mobs, the environment and the bot itself give
        // null.
        String killer = source.getEntity() instanceof ServerPlayer p && p != body ? p.getName().getString() : null;
        String killerTeam = killer == null ? null : GameManager.get().teamNameOf(killer);
        Stats s = statsFor(name);
        s.deaths++;
        if (inVoid) s.voidDeaths++;
        // Any other player is credited with the kill, whatever their team.
        if (killer != null) statsFor(killer).kills++;

        coordinatorFor(team).noteMemberDeath(name, killerTeam, this);
        Team kt = teamNamed(killerTeam);
        // The killer's commander hears of it only for a kill on another team.
        if (kt != null && kt != team) coordinatorFor(kt).noteMemberKill(team.name);
        if (killer != null && bots.containsKey(killer)) planFor(killer).noteKill();
        if (bot.campaign() != null) bot.campaign().noteDeath();
        planFor(name).noteDeath();

        // Emptied before going spectator, so nothing carries over to the respawn.
        body.getInventory().clearContent();
        body.removeAllEffects();
        body.setGameMode(GameType.SPECTATOR);
        hover(body, team);
        String how = (inVoid ? "void" : source.getMsgId()) + (killer == null ? "" : " by " + killer);
        if (team.bedAlive) {
            // Picked up by tickBot; the log reports RESPAWN_TICKS / 20, which is 5 seconds.
            respawns.put(name, RESPAWN_TICKS);
            log("DEATH", String.format("%s died (%s), respawns in %ds", name, how, RESPAWN_TICKS / 20));
            return;
        }
        // No bed: a final kill, the same message a human gets.
        team.members().remove(name);
        broadcast(team.chatColour() + name + "\u00a77 was eliminated - final kill.");
        for (Team t : arena.teams) {
            // The other commanders get the count after the removal, for example 0 when this was
            // the last member.
            if (t != team) coordinatorFor(t).noteFinalKill(team.name, team.members().size());
        }
        log("FINAL_KILL", String.format("%s (%s), %s has %d left", name, how, team.name, team.members().size()));
    }

    /** A waiting spectator hangs above its base, clear of the void. */
    private void hover(ServerPlayer body, Team team) {
        // Eight blocks above the team's spawn, or above the arena centre when the team has none.
        BlockPos above = (team.spawnPos != null ? team.spawnPos : arena.centre).above(8);
        // Fall distance and velocity are zeroed before the teleport so the move starts from rest.
        body.fallDistance = 0;
        body.setDeltaMovement(0, 0, 0);
        Compat.teleport(body, level, above.getX() + 0.5, above.getY(), above.getZ() + 0.5, 0f, 0f);
    }

    /** Falling below the void level is fatal for the humans in the match as well. */
    private void dropHumansInVoid() {
        // A copy: a death respawns the player, which replaces it in the level's list.
        for (ServerPlayer p : new ArrayList<>(level.players())) {
            // Only registered humans who are alive, not spectating and below the void level.
            if (isHuman(p.getName().getString()) && p.isAlive() && !p.isSpectator()
                    && p.getY() < arena.voidLevel()) {
                // More than any health and armour can take, so the fall is always fatal.
                p.hurt(p.damageSources().fellOutOfWorld(), 1000f);
            }
        }
    }

    /* ----- respawns and the void ----- */

    private void tickBot(Bot bot) {
        // A removed body is skipped entirely, its respawn countdown included, until it is back.
        if (bot.entity.isRemoved()) return;
        String name = name(bot);
        Team team = teamOfBot.get(name);
        Integer wait = respawns.get(name);
        if (wait != null) {
            // > 1, not > 0: counting down from RESPAWN_TICKS, the bot is back on the 100th tick.
            if (wait > 1) {
                respawns.put(name, wait - 1);
                // While waiting, a body that has sunk below the void is lifted back to its hover
                // spot.
                if (bot.entity.getY() < arena.voidLevel()) hover(bot.entity, team);
                return;
            }
            respawns.remove(name);
            // Safe spot, respawn point, survival, full health and empty hands, as for a human.
            GameManager.get().placePlayerAtBase(bot.entity, team, level);
            // Cleared after placement so the respawn does not inherit fall damage.
            bot.entity.fallDistance = 0;
            log("RESPAWN", name + " is back at " + team.name + "'s base");
            return;
        }
        // A spectator that is not waiting has been eliminated. Falling below the void is fatal.
        if (team != null && !bot.entity.isSpectator() && bot.entity.getY() < arena.voidLevel()) {
            onFatalDamage(bot, bot.entity.damageSources().fellOutOfWorld());
        }
    }

    /* ----- brains and stats by name ----- */

    /**
     * Never null: a plan is made on first use. The game owns the plans so they outlive a bot's
     * deaths and can be read by name, and {@link #steer} ticks them and picks their steps.
     */
    public BotPlan planFor(String botName) {
        // Any name gets a plan, even a human's, if asked for one.
        return plans.computeIfAbsent(botName, k -> new BotPlan());
    }

    /**
     * Keeps a living bot's plan moving: adopts the campaign's strategy when the plan asks for one,
     * and moves to the step the campaign, the assignment and the kit call for once the current
     * step's commitment has run out. The bot carries the step out in its own tick, after this.
     */
    private void steer(Bot bot, Team team) {
        String name = name(bot);
        BotPlan plan = planFor(name);
        Campaign campaign = bot.campaign();
        // Null when the commander has given this member no assignment yet.
        Assignment role = coordinatorFor(team).assignmentOf(name);
        // The plan's clock advances before any decision, so commitments and strategy requests
        // reflect this tick.
        plan.tick(DT);
        if (plan.needsNewStrategy()) {
            // Without a campaign the bot falls back to GEAR_THEN_PUSH; the victim comes from
            // pickVictim either way.
            plan.adopt(campaign != null ? campaign.desiredStrategy() : Strategy.GEAR_THEN_PUSH, pickVictim(bot, team));
        }
        // An attacker's squad target overrides whatever the plan picked.
        if (role != null && role.isAttacker() && role.targetTeam != null) plan.setTargetTeam(role.targetTeam);
        Team victim = plan.targetTeam() == null ? null : teamNamed(plan.targetTeam());
        // A target that is unknown or eliminated is replaced; pickVictim may give null when no
        // enemy qualifies.
        if (victim == null || isTeamEliminated(victim)) plan.setTargetTeam(pickVictim(bot, team));
        // Stuck at an edge with nothing to bridge with: earn and buy blocks before going out again.
        if (bot.movement().isOutOfBlocks()) {
            // Cleared at once, so one report sets the stay-home window only once.
            bot.movement().clearOutOfBlocks();
            // 25 seconds at the bronze generator buy about 50 sandstone, at 2 for 1 bronze.
            noBlocksUntil.put(name, bot.memory().clock() + 25);
            // Only outward steps lose their commitment, so the check below can pick a new step
            // this tick.
            if (plan.step() == BotPlan.Step.PUSH_BED || plan.step() == BotPlan.Step.GATHER_MID) plan.releaseCommitment();
        }
        boolean defend = role != null && role.role == Assignment.Role.DEFENDER;
        boolean threatened = team.bedAlive && coordinatorFor(team).bedThreatened();
        // A committed step holds, except that a defender drops it when the bed is threatened.
        if (plan.stepIsCommitted() && !(defend && threatened)) return;
        // The campaign's override wins; stepFor is used only when it has none.
        BotPlan.Step next = campaign == null ? null : campaign.overrideStep(bot, this, team, plan);
        if (next == null) next = stepFor(bot, team, plan, role);
        // With a memory clock of 40 when blocks ran out, the window lasts to 65; a PUSH_BED asked
        // for at 50 with 3 blocks becomes GATHER_HOME, while one with 4 blocks goes ahead.
        if ((next == BotPlan.Step.PUSH_BED || next == BotPlan.Step.GATHER_MID)
                && bot.memory().clock() < noBlocksUntil.getOrDefault(name, 0.0)
                && bot.placer().countBlocks() < 4) next = BotPlan.Step.GATHER_HOME;
        // Shopping preempts every other step unless the plan suppresses it or the bed is under
        // threat; SHOP and DEFEND are left as they are.
        if (next != BotPlan.Step.SHOP && next != BotPlan.Step.DEFEND && !plan.shopSuppressed()
                && Shop.wantsToShop(bot) && !threatened) next = BotPlan.Step.SHOP;
        if (next != plan.step()) plan.setStep(next);
    }

    private BotPlan.Step stepFor(Bot bot, Team team, BotPlan plan, Assignment role) {
        Campaign campaign = bot.campaign();
        // A member with no assignment is treated as a gatherer.
        Assignment.Role r = role == null ? Assignment.Role.GATHERER : role.role;
        if (!team.bedAlive && r != Assignment.Role.MID_HOLDER && !attacking(role)) {
            // Bedless, non-attacking members stay home, and go shopping only when the team chest
            // has savings and the bot has no weapon yet.
            return ChestBank.hasSavings(level, team) && !Shop.hasAnyWeapon(bot) ? BotPlan.Step.SHOP : BotPlan.Step.GATHER_HOME;
        }
        if (attacking(role)) {
            // Attackers stage at home until the squad departs.
            return role.squad == null || role.squad.departed ? BotPlan.Step.PUSH_BED : BotPlan.Step.GATHER_HOME;
        }
        return switch (r) {
            // A defender builds only while it may build, has a free shell cell and the bed is not
            // threatened; otherwise it guards.
            case DEFENDER -> bedDefence.canBuild(name(bot)) && bot.nextDefenceCell(this, team) != null
                    && !coordinatorFor(team).bedThreatened() ? BotPlan.Step.BUILD : BotPlan.Step.DEFEND;
            case ENGINEER -> BotPlan.Step.BUILD;
            case MID_HOLDER -> BotPlan.Step.GATHER_MID;
            case CARRIER -> BotPlan.Step.GATHER_MID;
            // A gatherer goes mid only when its campaign wants the gold and the commander judges
            // it can survive there.
            case GATHERER -> campaign != null && campaign.caresAboutMidGold() && TeamCommander.survivableAtMid(bot)
                    ? BotPlan.Step.GATHER_MID : BotPlan.Step.GATHER_HOME;
            // Reached by FREE, and by squad roles that have no target team, since attacking() is
            // false for those.
            default -> {
                Strategy s = plan.strategy();
                boolean ready = plan.kitSatisfied(bot) || plan.gatheredLongEnough() || plan.hasOpportunity();
                if (s == Strategy.TURTLE_TECH && campaign != null && !campaign.skipFortifyDuty()
                        && bot.nextDefenceCell(this, team) != null) yield BotPlan.Step.BUILD;
                if (s == Strategy.CONTROL_MID) yield BotPlan.Step.GATHER_MID;
                // Pushing also needs a target and at least 8 blocks to bridge with; 7 blocks send
                // the bot to gather instead.
                if (ready && plan.targetTeam() != null && bot.placer().countBlocks() >= 8) yield BotPlan.Step.PUSH_BED;
                yield campaign != null && campaign.caresAboutMidGold() ? BotPlan.Step.GATHER_MID : BotPlan.Step.GATHER_HOME;
            }
        };
    }

    private static boolean attacking(Assignment a) {
        return a != null && a.isAttacker() && a.targetTeam != null;
    }

    /** The enemy bed worth most: standing beds first, near ones first, biased by the campaign. */
    private String pickVictim(Bot bot, Team team) {
        Campaign campaign = bot.campaign();
        Team best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Team t : arena.teams) {
            // Own team, eliminated teams and teams without an island centre are never picked; if
            // none remain the result is null.
            if (t == team || isTeamEliminated(t) || t.islandCentre == null) continue;
            double dist = Math.sqrt(bot.entity.blockPosition().distSqr(t.islandCentre));
            // A standing bed's 20 equals 200 blocks at 0.1 each: distance only orders like beds.
            double score = (t.bedAlive ? 20 : 0) - dist * 0.1;
            if (campaign != null) score += campaign.targetBias(t, bot.memory(), Shop.hasAnyPickaxe(bot), dist);
            // Strictly greater, so on a tie the earlier team in arena order keeps the pick.
            if (score > bestScore) { bestScore = score; best = t; }
        }
        return best == null ? null : best.name;
    }

    public String strategyOf(String botName) {
        BotPlan plan = plans.get(botName);
        // "-" for a name with no plan or no strategy yet.
        return plan == null || plan.strategy() == null ? "-" : plan.strategy().name();
    }

    public String goalKindOf(String botName) {
        BotPlan plan = plans.get(botName);
        return plan == null ? "-" : plan.step().name();
    }

    /**
     * The team's commander, made on first use, once the roster is seated, so its profile sees the
     * members. The human's team takes the player-team doctrine.
     */
    public TeamCommander coordinatorFor(Team team) {
        // The doctrine is chosen once, at creation; later roster or human changes do not alter it.
        return commanders.computeIfAbsent(team, t -> {
            boolean playerTeam = t.members().stream().anyMatch(humans::contains);
            TeamDoctrine doctrine = GameManager.get().doctrineFor(t, playerTeam);
            // Each commander's random is seeded from the match random, so commanders do not share
            // a sequence.
            return new TeamCommander(t, TeamProfile.of(doctrine, t), new HumanRandom(rng.raw().nextLong()));
        });
    }

    public TeamWorks worksFor(Team team) {
        return works.get(team);
    }

    /** The team has a road planned and some of its work is still open. */
    public boolean worksOpen(Team team) {
        TeamWorks w = works.get(team);
        // False for a team with no works planned, or with a works object that has no road.
        return w != null && w.exists() && w.hasOpenWork(level, elapsedSeconds());
    }

    /** Never null: empty stats are made on first use. */
    public Stats statsFor(String name) {
        return stats.computeIfAbsent(name, k -> new Stats());
    }

    private static String name(Bot bot) {
        // The display name is the key used by every map in this class.
        return bot.entity.getName().getString();
    }

    private static void log(String kind, String text) {
        // Does nothing when no match log is recording.
        if (MatchLog.isRecording()) MatchLog.get().event(kind, text);
    }
}
