/*
 * Runs one AI-controlled player, one server tick per call. Each tick advances the timers and
 * clears the bot's knowledge on death or teleport. Hits and sightings then pass through delayed
 * queues, so the body reacts late, and the bot either plays the current match step or roams. In a
 * match, eating, void recovery, fighting and digging out of an enclosure all run before the plan
 * step and its commander's assignment, in that order. Target, fleeing, kbTicks, swingCooldown and
 * the idle and chase timers carry decisions from one tick to the next, and every head turn goes
 * through lookAt, which caps the turn rate by skill.
 */
package com.callanix.bot;

import com.callanix.bot.brain.BotMemory;
import com.callanix.bot.brain.BotPlan;
import com.callanix.bot.brain.Campaign;
import com.callanix.bot.brain.Personality;
import com.callanix.bot.brain.Situation;
import com.callanix.bot.brain.SituationAssessor;
import com.callanix.bot.human.HumanRandom;
import com.callanix.bot.human.Perception;
import com.callanix.bot.human.ReactionQueue;
import com.callanix.bot.human.SkillProfile;
import com.callanix.bot.motor.BlockMiner;
import com.callanix.bot.motor.BlockPlacer;
import com.callanix.bot.motor.BowHandler;
import com.callanix.bot.motor.HandManager;
import com.callanix.bot.motor.MovementController;
import com.callanix.bot.motor.TacticalBuilder;
import com.callanix.combat.CombatSettings;
import com.callanix.combat.HitLedger;
import com.callanix.compat.Compat;
import com.callanix.diag.MatchLog;
import com.callanix.game.BedDefence;
import com.callanix.game.BedWarsGame;
import com.callanix.game.ChestBank;
import com.callanix.game.GameManager;
import com.callanix.game.Team;
import com.callanix.game.construction.TeamWorks;
import com.callanix.game.strategy.Approach;
import com.callanix.game.strategy.Assignment;
import com.callanix.game.strategy.TeamCommander;
import com.callanix.shop.Currency;
import com.callanix.shop.Shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * One AI player: a fake player body driven like a human at a keyboard.
 *
 * <p>Each server tick it perceives through {@link Perception}, and what it saw or felt reaches its
 * decisions only through {@link ReactionQueue}s, after a human reaction delay. In a match it carries
 * out the {@link BotPlan} step that {@link BedWarsGame} steers it to and its commander's
 * {@link Assignment}: gathering, shopping and banking, pushing and breaking a bed, retreating,
 * defending and building. It ticks its campaign itself and fights what it has reacted to, in melee
 * with the attack cooldown or with the bow at range, and eats or drinks when the body asks. Outside
 * a match it walks to its roam goal and only fights back.</p>
 */
public final class Bot {

    /** Seconds per server tick: every timer here runs on fixed 0.05 s steps. */
    private static final double DT = 0.05;
    /** Perception range in blocks. */
    private static final double SIGHT = 48.0;
    /** Melee reach from the body, in blocks. */
    private static final double MELEE_REACH = 3.0; // vanilla's survival attack reach

    /**
     * The body that every helper built in the constructor drives; placer, movement, bow and miner
     * all hold it.
     */
    public final ServerPlayer entity;
    public final SkillProfile skill;
    public final Personality personality;

    /**
     * Captured once at construction and used as the key for the team, plan, commander and ledger
     * lookups.
     */
    private final String name;
    /**
     * One random source, shared by both reaction queues, the placer, the movement controller and
     * the bow, so all of the bot's human noise draws from it.
     */
    private final HumanRandom rng;
    private final Perception perception;
    /** The target the eyes reported, delayed by reaction time. */
    private final ReactionQueue<Seen> sight;
    /** Hits taken, delayed by reaction time (the knockback itself is physical and immediate). */
    private final ReactionQueue<Hit> hits;
    /**
     * Advanced by DT every tick, even while dead; its clock() times the banking pause and the
     * skipped defence cells.
     */
    private final BotMemory memory = new BotMemory();
    private final HandManager hands;
    private final BlockPlacer placer;
    private final MovementController movement;
    private final TacticalBuilder tactics;
    private final BowHandler bow;
    private final BlockMiner miner;

    /**
     * Null until assignCampaign is called; every use below checks for null first.
     */
    private Campaign campaign;
    /**
     * Null until the first assessment, which happens only in a match on a tick divisible by five;
     * fight checks for null before reading it.
     */
    private Situation situation;
    /**
     * The target the bot has reacted to, taken from the sight queue. It can differ from what
     * perception sees this tick, and a lost target also clears only after the delay.
     */
    private ServerPlayer target;
    /**
     * Outside a match this is set from outside; in a match playMatch overwrites it from
     * destination on most ticks.
     */
    private BlockPos roamGoal;

    /**
     * A Seen with a null target is still submitted, so losing sight of a foe also waits out the
     * reaction delay.
     */
    private record Seen(ServerPlayer target) {}
    /**
     * from is the attacker's position when the hit was felt, not where the attacker is when the
     * bot reacts.
     */
    private record Hit(ServerPlayer attacker, Vec3 from, boolean arrow) {}

    /**
     * The poll can hand back an entry that has already been handled; comparing by identity handles
     * each Hit once, while see keeps using its attacker as a fallback target.
     */
    private Hit lastHit;
    /** Outside a match the bot only fights whoever hit it, until this time. */
    private ServerPlayer grudge;
    /**
     * Wall-clock milliseconds, compared against the nowMs passed to tick.
     */
    private long grudgeUntilMs;

    /**
     * Incremented before the death check, so dead ticks also count toward the 5, 10, 20 and 40
     * tick schedules taken modulo this counter.
     */
    private long ticks;
    /**
     * Ticks of reel left; set to the longer of the current and the new reel, and decremented once
     * per tick.
     */
    private int kbTicks;
    /**
     * Ticks until the next melee swing is allowed; counted down each tick in tick.
     */
    private int swingCooldown;
    /**
     * Always 1 or -1; flipped at random during melee and passed to combatStrafe.
     */
    private int strafeSide;
    /**
     * One counter shared by the chest visit and the purchases in shop; it only counts down on
     * ticks when the bot has arrived.
     */
    private int actionTimer;
    /**
     * True from the first dead or spectator tick until the first living one. It makes forget run
     * once at death and once more after the respawn.
     */
    private boolean down;
    /**
     * Set only by fight when the odds are bad; cleared when retreat reaches home or by forget.
     */
    private boolean fleeing;
    /**
     * Last tick's position, used by the teleport test and by forget to find which island the bot
     * left.
     */
    private Vec3 lastPos;
    /** Gathering alternates between the brick and the iron generator. */
    private boolean atIron;
    /**
     * Seconds left in the current gathering stint; a new generator choice is drawn when it reaches
     * zero.
     */
    private double spotTimer;
    /**
     * Memory-clock time before which needsBank will not call for another visit.
     */
    private double bankedUntil;
    private Vec3 idleSpot;
    /**
     * Ticks before idleMove picks a new spot; it only counts down on ticks when idleMove runs.
     */
    private int idleTimer;
    /** Bed-defence cells given up on, until the memory clock passes the value. */
    private final Map<BlockPos, Double> skipCell = new HashMap<>();
    /**
     * The defence cell being chased, and in chasingFor the seconds spent on it; a new cell resets
     * the count.
     */
    private BlockPos chasingCell;
    private double chasingFor;
    /**
     * An enemy bridge block found while defending, kept until it is gone or out of reach.
     */
    private BlockPos sabotage;
    /**
     * Cached open jobs, refreshed every 20 ticks or when empty and trimmed from the front as cells
     * fill.
     */
    private List<TeamWorks.Job> jobs = List.of();

    /**
     * Helpers are built in dependency order: the placer before movement, which takes it, and hands
     * before bow and miner. Both reaction queues share the skill profile and the random source.
     */
    public Bot(ServerPlayer body, SkillProfile skill, Personality personality, long seed) {
        this.entity = body;
        this.skill = skill;
        this.personality = personality;
        this.name = body.getName().getString();
        this.rng = new HumanRandom(seed);
        this.perception = new Perception(skill);
        this.sight = new ReactionQueue<>(skill, rng);
        this.hits = new ReactionQueue<>(skill, rng);
        this.hands = new HandManager(body);
        // A method reference, so the placer asks for the current team on every use rather than
        // keeping the team at construction.
        this.placer = new BlockPlacer(body, skill, rng, this::teamName);
        this.movement = new MovementController(body, skill, rng, placer);
        this.tactics = new TacticalBuilder(this);
        this.bow = new BowHandler(body, hands, skill, rng);
        this.miner = new BlockMiner(body, hands);
        // The first strafe direction is a coin flip.
        this.strafeSide = rng.chance(0.5) ? 1 : -1;
    }

    /* ----- public view ----- */

    public BlockPlacer placer() { return placer; }
    public MovementController movement() { return movement; }
    public BowHandler bow() { return bow; }
    public BlockMiner miner() { return miner; }
    public BotMemory memory() { return memory; }
    public Perception perception() { return perception; }
    public Situation situation() { return situation; }
    public Campaign campaign() { return campaign; }
    public ServerPlayer currentTarget() { return target; }
    public BlockPos roamGoal() { return roamGoal; }
    /**
     * In a match this is overwritten by playMatch on most ticks, so it only holds outside one.
     */
    public void setRoamGoal(BlockPos goal) { roamGoal = goal; }

    /** Replaces the campaign: a second call (the team's mid-locker) overrides the first. */
    public void assignCampaign(Campaign.Type type) { campaign = new Campaign(type); }

    /** Physically reeling from a hit: set by the hit itself, not by a decision. */
    public boolean isBeingKnockedBack() { return kbTicks > 0; }

    /**
     * Looked up by name on every call; isFoe and isPushing treat null as not being in a team.
     */
    public String teamName() { return GameManager.get().teamNameOf(name); }

    /* ----- the tick ----- */

    public void tick(long nowMs, List<ServerPlayer> nearby) {
        // The counter, memory, placer, tactics and both cooldowns advance before the death check,
        // so they keep running while the bot is dead.
        ticks++;
        memory.advance(DT);
        placer.tick();
        tactics.tick(DT);
        if (kbTicks > 0) kbTicks--;
        if (swingCooldown > 0) swingCooldown--;
        GameManager gm = GameManager.get();
        // game is null when no match runs and team is null when the bot has no team; either one
        // sends the tick to roam instead of playMatch.
        BedWarsGame game = gm.isRunning() ? gm.game() : null;
        Team team = game == null ? null : game.teamOf(this);

        // Dead (spectating while the game respawns us) or moved by the game: forget the scene.
        if (entity.isSpectator() || !entity.isAlive()) {
            // Only the first dead tick calls forget with the game, so the death near an island is
            // noted once.
            if (!down) forget(game);
            down = true;
            return;
        }
        // No fall or push covers 8 blocks in a tick (falling tops out near 3.9): a teleport.
        if (down || lastPos != null && lastPos.distanceTo(entity.position()) > 8) forget(down ? null : game);
        down = false;
        // Recorded after the check so the next tick compares against this tick's position.
        lastPos = entity.position();

        // feel runs before see so that a hit reacted to this tick can become the target at once;
        // see runs before the match step so fight uses the fresh target.
        feel(nowMs, game, team);
        see(nowMs, nearby, game, team);
        if (game != null && team != null) playMatch(nowMs, game, team);
        else roam(nowMs);
    }

    /** Clears what the bot knew; a teleport in a match is a respawn, noted near the island left. */
    private void forget(BedWarsGame game) {
        // A death is noted only in a match and only when the last living position is known.
        if (game != null && lastPos != null) {
            Team near = null;
            for (Team t : game.arena.teams) {
                // closerThan is strict, so an island counts when lastPos lies within homeRadius +
                // 12 blocks of its centre; with overlapping circles, the later team in the list
                // wins.
                if (t.islandCentre != null && t.islandCentre.closerThan(BlockPos.containing(lastPos), t.homeRadius + 12)) near = t;
            }
            // Dying near the bot's own island is never recorded.
            if (near != null && !near.name.equals(teamName())) memory.noteDeathNear(near.name);
        }
        perception.forgetAll();
        sight.clear();
        hits.clear();
        target = null;
        lastHit = null;
        fleeing = false;
        bow.cancel();
        miner.stop();
        movement.clear();
        movement.clearElevation();
        // Reset here so that the next tick's teleport test measures from the new spot.
        lastPos = entity.position();
    }

    /** Hits taken: the knockback is immediate, the reaction to them waits for the queue. */
    private void feel(long nowMs, BedWarsGame game, Team team) {
        // Both entries are fetched every tick and are null when nothing happened.
        HitLedger.Melee melee = HitLedger.takeMelee(entity);
        HitLedger.Damage dmg = HitLedger.takeDamage(entity);
        // A plain hit reels the body about 8 ticks and each Knockback level about 3 more; the host
        // adds a level for a sprint hit, so both lengthen the reel alike.
        if (melee != null) kbTicks = Math.max(kbTicks, 8 + (melee.sprint() ? 3 : 0) + 3 * melee.knockbackLevel());
        // Only damage from another player enters the queue; self damage and other sources only
        // cause the reel above, and only when it came from a melee entry.
        if (dmg != null && dmg.attacker() instanceof ServerPlayer from && from != entity) {
            kbTicks = Math.max(kbTicks, 6);
            // Goes through the queue's urgent path, flagged as an arrow when the damage came from
            // a projectile.
            hits.submitUrgent(new Hit(from, from.position(), dmg.projectile()), nowMs, 0.7);
        }
        // What comes out here is a hit whose reaction delay has passed, which may be several ticks
        // after it was felt.
        Hit h = hits.poll(nowMs);
        if (h == null || h == lastHit) return;
        lastHit = h;
        // The attacker becomes believed at its current position even when it is out of view, as
        // when a player turns toward whoever hit it.
        perception.forceSighting(h.attacker(), h.attacker().position(), nowMs);
        grudge = h.attacker();
        // Fifteen seconds is long enough to chase the attacker down and short enough to let it go.
        grudgeUntilMs = nowMs + 15_000;
        // Arrow hits alone feed the tactics' cover logic and the memory's arrow count.
        if (h.arrow()) {
            tactics.noteRangedHit(h.from());
            memory.noteArrowHit();
        }
        // The commander hears of the hit only in a match; outside one the grudge alone steers the
        // response.
        if (team != null) {
            TeamCommander cmd = game.coordinatorFor(team);
            if (h.arrow()) cmd.noteArrowHit(name);
            cmd.noteSquadContact(name, h.attacker().getName().getString());
        }
    }

    /** The eyes: who is visible now, submitted to the reaction queue, and the reacted target. */
    private void see(long nowMs, List<ServerPlayer> nearby, BedWarsGame game, Team team) {
        // Filtering before perception means teammates, spectators and creative players are never
        // tracked at all.
        List<ServerPlayer> foes = new ArrayList<>();
        for (ServerPlayer p : nearby) if (isFoe(p, nowMs)) foes.add(p);
        perception.update(entity, foes, SIGHT, nowMs);
        // Null outside a match, and equals(null) is false, so the focus loop then never overrides
        // the nearest foe.
        String focus = team == null ? null : game.coordinatorFor(team).focusTargetFor(name);
        // Null when no foe is visible.
        Perception.Sighting pick = perception.nearestVisible(entity);
        // The commander's focus wins over the nearest foe only within 20 blocks, under four
        // seconds of sprinting, so a bot does not cross the map for it mid-fight.
        for (Perception.Sighting s : perception.visible()) {
            // The last matching sighting wins. A focus target 25 blocks away is ignored and the
            // nearest foe stays the pick.
            if (s.target.getName().getString().equals(focus)
                    && s.target.distanceTo(entity) < 20) pick = s;
        }
        // A hit we reacted to counts as a target even if it came from behind.
        if (pick == null && lastHit != null && isFoe(lastHit.attacker(), nowMs)
                && lastHit.attacker().distanceTo(entity) < 12) pick = sightingOf(lastHit.attacker());
        // The fallback needs the attacker to be a foe within 12 blocks, and sightingOf can still
        // return null when perception holds no belief about it. Something is submitted every tick,
        // including null, so both a new target and losing one lag the eyes by the reaction time.
        sight.submit(new Seen(pick == null ? null : pick.target), nowMs);
        Seen seen = sight.poll(nowMs);
        // A poll with nothing due leaves target null for this tick.
        target = seen == null ? null : seen.target();
        // Every 10 ticks, half a second, each visible foe is reported to the commander.
        if (team != null && ticks % 10 == 0) {
            TeamCommander cmd = game.coordinatorFor(team);
            for (Perception.Sighting s : perception.visible()) cmd.observe(this, s, game);
        }
    }

    /**
     * Searches everything believed, not only what is visible now, and compares by identity; null
     * when the player is not tracked.
     */
    private Perception.Sighting sightingOf(ServerPlayer p) {
        for (Perception.Sighting s : perception.believed()) if (s.target == p) return s;
        return null;
    }

    /**
     * In a match with a team, foes are exactly the players on another named team, and players
     * without a team are never foes. Otherwise only the grudge holder counts, until grudgeUntilMs
     * passes.
     */
    private boolean isFoe(ServerPlayer p, long nowMs) {
        if (p == null || p == entity || !p.isAlive() || p.isSpectator() || p.isCreative()) return false;
        GameManager gm = GameManager.get();
        if (gm.isRunning() && teamName() != null) {
            String theirs = gm.teamNameOf(p.getName().getString());
            return theirs != null && !theirs.equals(teamName());
        }
        return p == grudge && nowMs < grudgeUntilMs;
    }

    /* ----- outside a match ----- */

    private void roam(long nowMs) {
        // Eating pauses everything; meanwhile the bot mills around its current spot.
        if (consume(target != null)) { idleMove(null); return; }
        // A null post with leash 0 means the fight has no leash outside a match, and digOut
        // without a game may break any non-bed block.
        if (fight(nowMs, null, 0, null) || digOut(null)) return;
        // go releases the inputs once within a block, so an arrived bot simply stands there.
        if (roamGoal != null) go(roamGoal, 1.0);
        else { movement.clear(); glance(); }
    }

    /* ----- in a match ----- */

    private void playMatch(long nowMs, BedWarsGame game, Team team) {
        // role can be null; every use below checks for it.
        BotPlan plan = game.planFor(name);
        TeamCommander cmd = game.coordinatorFor(team);
        Assignment role = cmd.assignmentOf(name);
        // The campaign ticks before the step runs, so its flank, height and rail wishes apply this
        // tick.
        if (campaign != null) campaign.tick(DT, this, game, team);
        // Each assessment draws fresh noise; every fifth tick keeps the belief from flickering.
        if (ticks % 5 == 0) situation = SituationAssessor.assess(this, game, team, rng);
        // When destination is null on a SHOP or RETREAT step, the previous goal is kept; on every
        // other step roamGoal follows destination, even to null.
        BlockPos dest = destination(game, plan, role);
        if (dest != null || plan.step() != BotPlan.Step.SHOP && plan.step() != BotPlan.Step.RETREAT) roamGoal = dest;
        // The direct route is used only during a bed push.
        movement.setDirectRoute(plan.step() == BotPlan.Step.PUSH_BED);

        // Having any target counts as fighting, which unlocks the golden apple and the Strength
        // potion in consume.
        if (consume(target != null)) { idleMove(null); return; }
        // Knocked or fallen off an edge: steer back to the nearest floor while there is one.
        if (movement.isOverVoid() && !movement.isBridging()
                && (isBeingKnockedBack() || entity.getDeltaMovement().y < -0.4)) {
            // Steering to safety replaces everything else this tick, including the fight.
            movement.steerToSafety(null);
            return;
        }
        BlockPos post = role != null ? role.holdPos : null;
        // The leash is never under 8 blocks; with chaseAllowed the post is cleared below, and the
        // leash then goes unused.
        double leash = post == null ? 0 : Math.max(8, role.leash);
        if (role != null && role.chaseAllowed) post = null;
        // The game is passed here so that digging out respects the blocks the match protects.
        if (fight(nowMs, post, leash, role) || digOut(game)) return;
        // Fleeing overrides the plan step until retreat reaches home.
        if (fleeing) { retreat(plan, team); return; }
        // || short-circuits, so a tunnel segment is tried before cover, and cover is tried only
        // when no tunnel segment was placed.
        if (tactics.wantsCover() && (tactics.placeTunnelSegment() || tactics.placeCover())) return;

        switch (plan.step()) {
            case GATHER_HOME -> gatherHome(game, team);
            // midSpot is worked out twice, so idleMove anchors to the same generator that go
            // walked to.
            case GATHER_MID -> { if (go(midSpot(game, role), 2.0)) idleMove(midSpot(game, role)); }
            case SHOP -> shop(game, team, plan);
            case PUSH_BED -> push(game, team, plan, role);
            case RETREAT -> retreat(plan, team);
            case DEFEND -> defend(game, team, role);
            case BUILD -> build(game, team, role);
        }
        // Rails are placed after the step only while the bot is bridging and the campaign asks for
        // them.
        if (campaign != null && campaign.wantsProactiveRails() && movement.isBridging()) tactics.placeRail();
    }

    /** Where this step is headed, for {@link #roamGoal()}: the enemy bed or the centre. */
    private BlockPos destination(BedWarsGame game, BotPlan plan, Assignment role) {
        // victim is null when the plan names no team.
        Team victim = plan.targetTeam() == null ? null : game.teamNamed(plan.targetTeam());
        return switch (plan.step()) {
            // SHOP steers roamGoal toward the enemy bed too, while shop itself walks to the team's
            // shop or chest.
            case PUSH_BED, SHOP -> victim != null && victim.bedAlive ? victim.bedPos : null;
            case GATHER_MID -> midSpot(game, role);
            default -> null;
        };
    }

    /* ----- steps ----- */

    private void gatherHome(BedWarsGame game, Team team) {
        // Counts down in seconds, one DT per call; each new stint lasts 10 to 20 seconds.
        spotTimer -= DT;
        if (spotTimer <= 0) {
            // Iron drops five times slower than bronze but buys the better kit: about a third of
            // the stints go to it.
            atIron = team.ironGeneratorPos != null && rng.chance(0.35);
            // A null iron generator forces the brick generator, whatever the draw.
            spotTimer = rng.range(10, 20);
        }
        BlockPos spot = atIron ? team.ironGeneratorPos : team.generatorPos;
        // With no generator position known, the bot gathers at its spawn.
        if (spot == null) spot = team.spawnPos;
        if (go(spot, 1.5)) {
            // Banks at most once every 40 ticks, two seconds, and only within 5 blocks of the
            // chest; this path calls bank without asking needsBank.
            if (team.chestPos != null && entity.blockPosition().closerThan(team.chestPos, 5) && ticks % 40 == 0) {
                bank(game, team);
            }
            idleMove(spot);
        }
    }

    /** Gold is at the centre's generators; a holder keeps to its post. */
    private BlockPos midSpot(BedWarsGame game, Assignment role) {
        // The holder's post is used only when the arena has no diamond generators. Otherwise the
        // nearest generator by squared distance wins, and the centre is the fallback when the list
        // is empty.
        if (role != null && role.role == Assignment.Role.MID_HOLDER && role.holdPos != null
                && game.arena.diamondGenerators.isEmpty()) return role.holdPos;
        BlockPos best = game.arena.centre;
        double bd = Double.MAX_VALUE;
        for (BlockPos g : game.arena.diamondGenerators) {
            double d = g.distSqr(entity.blockPosition());
            if (d < bd) { bd = d; best = g; }
        }
        return best;
    }

    private void shop(BedWarsGame game, Team team, BotPlan plan) {
        // With no shop, the step ends at once and shopping is suppressed for 30.
        if (team.shopPos == null) { done(plan, 30); return; }
        // Worked out again on every tick, so the chest detour can start or stop mid-walk.
        plan.setWantsChest(needsBank(game, team));
        if (plan.wantsChest() && team.chestPos != null) {
            // The timer is decremented only after go reports arrival, because && short-circuits. A
            // visit leaves bankedUntil set, so needsBank stays false afterward.
            if (go(team.chestPos, 3.0) && actionTimer-- <= 0) {
                actionTimer = 10;
                bank(game, team);
                plan.unlockChestChoice();
                plan.setWantsChest(false);
            }
            return;
        }
        // Same pacing as the chest: the counter runs only while standing at the shop.
        if (!go(team.shopPos, 3.0) || actionTimer-- > 0) return;
        // A human clicks through the menu: one purchase every few ticks.
        actionTimer = 5 + (int) rng.range(0, 6);
        String bought = Shop.restock(this, team);
        // A null from restock means nothing more to buy, which ends the step with shopping
        // suppressed for 20.
        if (bought == null) done(plan, 20);
        else if (MatchLog.isRecording()) MatchLog.get().event("BUY", name + " bought " + bought);
    }

    /** The step reached its end: hold shopping off a while and let the plan move on. */
    private static void done(BotPlan plan, double noShop) {
        // Suppression stops the plan from choosing the shop again at once, and releasing the
        // commitment lets it choose anything else.
        plan.suppressShop(noShop);
        plan.releaseCommitment();
    }

    /** Banking is worth the walk: the team's gold to hand in or collect, or kit waiting there. */
    private boolean needsBank(BedWarsGame game, Team team) {
        // One visit settles it for a while; the chest may hold nothing this bot can use.
        if (team.chestPos == null || memory.clock() < bankedUntil) return false;
        // The gold holder goes only when its gold is short of the price and the chest makes up the
        // difference. Price 10, carrying 4, banked 7: 4 < 10 and 11 >= 10, so it goes.
        int gold = Shop.count(this, Currency.GOLD.item);
        boolean holder = name.equals(team.goldHolder) && team.goldTarget != null;
        if (holder) {
            int banked = ChestBank.countInChest(game.level(), team, Currency.GOLD.item);
            return gold < team.goldPrice && gold + banked >= team.goldPrice;
        }
        // Another member carrying gold while a fund target exists, and already owning a bow, goes
        // to hand the gold in.
        if (gold > 0 && team.goldTarget != null && bow.hasBow()) return true;
        // Otherwise only a bot with no weapon goes, and only while the team has savings.
        return !Shop.hasAnyWeapon(this) && ChestBank.hasSavings(game.level(), team);
    }

    /** At the team chest: gold to or from the fund, kit out after a death, surplus in. */
    private void bank(BedWarsGame game, Team team) {
        ServerLevel level = game.level();
        int gold = Shop.count(this, Currency.GOLD.item);
        if (name.equals(team.goldHolder) && team.goldTarget != null) {
            // Takes exactly the shortfall, so the holder ends with goldPrice gold when the chest
            // has enough.
            if (gold < team.goldPrice) ChestBank.withdrawItem(level, this, team, Currency.GOLD.item, team.goldPrice - gold);
        } else if (gold > 0 && team.goldTarget != null && bow.hasBow()) {
            // The bow check matches needsBank, so a bot sent to hand in gold does hand it in.
            ChestBank.depositGold(level, this, team);
        }
        // With no weapon, or with the team's bed gone, kit comes out of the chest. With nothing it
        // wants to buy, everything goes in; otherwise only what it cannot spend goes in, up to the
        // limit of 48.
        if (!Shop.hasAnyWeapon(this) || !team.bedAlive) ChestBank.withdraw(level, this, team);
        else if (!Shop.wantsToShop(this)) ChestBank.deposit(level, this, team);
        else ChestBank.depositUnspendable(level, this, team, 48);
        // The arm swing shows the chest use, as a player's hand would.
        Compat.swing(entity);
        // After any visit, needsBank stays false for 30 memory-clock seconds.
        bankedUntil = memory.clock() + 30;
    }

    private void push(BedWarsGame game, Team team, BotPlan plan, Assignment role) {
        Team victim = plan.targetTeam() == null ? null : game.teamNamed(plan.targetTeam());
        // An eliminated or unknown victim ends the push, and the bot heads for the centre.
        if (victim == null || game.isTeamEliminated(victim)) {
            plan.releaseCommitment();
            go(midSpot(game, role), 2.0);
            return;
        }
        if (!victim.bedAlive || victim.bedPos == null) {
            // No bed left to break: hunt the survivors on their island.
            if (go(victim.islandCentre, 4.0)) idleMove(victim.islandCentre);
            // Arrival at the island centre within 4 blocks turns into milling about there, so
            // survivors who come near can become targets.
            return;
        }
        BlockPos bed = victim.bedPos;
        // Straight-line distance between block positions, vertical included.
        double dist = Math.sqrt(entity.blockPosition().distSqr(bed));
        // 5.5 is the digging reach (4.5 from the eyes) plus a block of slack for the step in.
        if (dist > 5.5) {
            BlockPos goal = bed;
            Approach approach = role == null ? null : role.approach;
            // Flanking only pays from afar: within 12 blocks the bed is reached faster straight on.
            if (campaign != null && dist > 12) {
                // -1 flanks left, 1 flanks right and 0 is none. A flank goal is asked for only
                // with a side or a campaign that wants one, and a null answer keeps the bed as the
                // goal.
                double side = approach == Approach.FLANK_L ? -1 : approach == Approach.FLANK_R ? 1 : 0;
                BlockPos flank = side != 0 || campaign.wantsFlankApproach()
                        ? campaign.flankGoal(this, victim, game.arena, side) : null;
                if (flank != null) goal = flank;
            }
            // The climb is asked for only between 12 and 22 blocks out; at 18 blocks with a HIGH
            // approach the bot rises 3 blocks before the last run.
            if ((approach == Approach.HIGH || campaign != null && campaign.wantsHighApproach()) && dist < 22 && dist > 12) {
                movement.requestElevation(3);
            }
            go(goal, 1.5);
            return;
        }
        // Within digging distance the height request is dropped.
        movement.clearElevation();
        // The shell survey runs only when the campaign's noteBedContact returns true for this
        // victim, not on every tick at the bed.
        if (campaign != null && campaign.noteBedContact(victim.name)) {
            game.coordinatorFor(team).noteAttemptReached(name, victim.name);
            int filled = 0;
            // Counts every non-air cell in the shell plan, whatever block fills it.
            for (BlockPos p : BedDefence.shellPlan(victim)) if (!game.level().getBlockState(p).isAir()) filled++;
            game.coordinatorFor(team).observeShell(victim.name, filled);
            // 8 of the shell's 14 cells: more than half filled counts as walled.
            if (filled >= 8) memory.noteBedWalled(victim.name); else memory.noteBedOpen(victim.name);
        }
        breakBed(game, victim);
    }

    /** Dig at the nearer bed half, through whatever covers it. */
    private void breakBed(BedWarsGame game, Team victim) {
        BlockPos foot = victim.bedPos;
        BlockPos head = foot.relative(victim.bedFacing);
        // The nearer half by squared distance; a tie picks the foot.
        BlockPos half = entity.blockPosition().distSqr(foot) <= entity.blockPosition().distSqr(head) ? foot : head;
        // About half the bed's 9/16 height: the middle of the bed, not of its cell.
        Vec3 centre = new Vec3(half.getX() + 0.5, half.getY() + 0.3, half.getZ() + 0.5);
        // A collider ray from the eyes finds the first block between the bot and the bed, the same
        // way a player's line of sight would.
        BlockHitResult hit = entity.level().clip(new ClipContext(entity.getEyePosition(), centre,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // A miss, or a hit on either bed half, means the bed is exposed and is dug directly;
        // otherwise the blocker is dug first.
        BlockPos dig = hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(foot)
                || hit.getBlockPos().equals(head) ? half : hit.getBlockPos();
        // dig is either the half object itself or the hit position, so the reference test tells
        // the bed from a blocker; the bed half skips the isBreakable check. Out of reach, or
        // blocked by a protected block, the bot walks to within a block of the half.
        if (!miner.canReach(dig) || dig != half && !game.isBreakable(dig)) {
            go(half, 1.0);
            return;
        }
        // Standing still and facing the block comes before each dig call.
        movement.stopMoving();
        lookAt(Vec3.atCenterOf(dig));
        miner.dig(dig);
    }

    private void retreat(BotPlan plan, Team team) {
        // Home is the spawn, or else the island centre; with neither, the retreat ends at once.
        BlockPos home = team.spawnPos != null ? team.spawnPos : team.islandCentre;
        if (home == null || go(home, 3.0)) {
            fleeing = false;
            // The plan's commitment is released only when RETREAT is the step; fleeing from
            // another step just ends.
            if (plan.step() == BotPlan.Step.RETREAT) plan.releaseCommitment();
        }
    }

    private void defend(BedWarsGame game, Team team, Assignment role) {
        // A role's hold position comes before the bed.
        BlockPos post = role != null && role.holdPos != null ? role.holdPos : team.bedPos;
        // No post at all sends the defender to gather.
        if (post == null) { gatherHome(game, team); return; }
        if (sabotage != null) {
            // Break an enemy's bridge into our island while it is in reach.
            if (!game.level().getBlockState(sabotage).isAir() && miner.canReach(sabotage)) {
                // Sabotage comes before the post: while the block stands and is in reach, the bot
                // digs it each tick.
                movement.stopMoving();
                lookAt(Vec3.atCenterOf(sabotage));
                miner.dig(sabotage);
                return;
            }
            // Once the block is gone or out of reach it is dropped, and the bot returns to its
            // post.
            sabotage = null;
        }
        // Each step below happens only within 4.5 blocks of the post.
        if (!go(post, 4.5)) return;
        // A bridge grows about a block a second, so a look every two seconds finds it a couple
        // of blocks out.
        if (ticks % 40 == 0 && team.islandCentre != null) {
            // The search radius is the home radius truncated to whole blocks.
            sabotage = tactics.findEnemyBridge(team.islandCentre, (int) team.homeRadius);
        }
        // Building is gated by the game's bed-defence pacing; buildDefence checks the same gate
        // again before placing.
        if (game.bedDefence().canBuild(name) && buildDefence(game, team)) return;
        // An edge guard is placed only while the footing is narrow.
        if (SituationAssessor.onNarrowFooting(this) && tactics.placeEdgeGuard()) return;
        // With nothing to do, the defender mills around where it stands.
        idleMove(null);
    }

    private void build(BedWarsGame game, Team team, Assignment role) {
        // Only engineers work the road and fort, and only while the team's works exist.
        boolean engineer = role != null && role.role == Assignment.Role.ENGINEER;
        TeamWorks works = game.worksFor(team);
        if (engineer && works != null && works.exists() && workRoad(game, works)) return;
        // When neither road nor defence work is due, the commitment is released and the builder
        // gathers instead.
        if (!buildDefence(game, team)) {
            game.planFor(name).releaseCommitment();
            gatherHome(game, team);
        }
    }

    /** One tick of road and fort work; false when there is nothing to do. */
    private boolean workRoad(BedWarsGame game, TeamWorks works) {
        ServerLevel level = game.level();
        double now = game.elapsedSeconds();
        // Refreshed once a second, or at once when the list has run out.
        if (ticks % 20 == 0 || jobs.isEmpty()) jobs = works.openJobs(level, now);
        while (!jobs.isEmpty() && !level.getBlockState(jobs.get(0).pos()).isAir()) jobs = jobs.subList(1, jobs.size());
        // Jobs whose cells already hold a block were dropped above, so an empty list means there
        // is nothing left to do.
        if (jobs.isEmpty()) return false;
        TeamWorks.Job job = jobs.get(0);
        // With no stand position given, the works choose a spot near the fort cell; a null spot
        // means the job cannot be worked.
        BlockPos stand = job.standAt() != null ? job.standAt() : works.fortWorkSpot(level, job.pos());
        // A block chased for half a minute is written off for a while.
        if (stand == null || works.chasing(name, job.pos(), now) > 30) {
            // The cell is skipped for 60 seconds of game time, and the cache is emptied so the
            // next tick asks for fresh jobs.
            works.writeOff(job.pos(), now + 60);
            works.stopChasing(name);
            jobs = List.of();
            return true;
        }
        // Out of placing reach, the bot walks to within 0.8 of its stand spot.
        if (!placer.canPlaceAt(job.pos())) {
            go(stand, 0.8);
            return true;
        }
        movement.stopMoving();
        lookAt(Vec3.atCenterOf(job.pos()));
        // The works' pacing check decides whether a block may go down this tick. A placed block
        // records a random 0.4 to 1.0 pace and ends the chase.
        if (works.mayPlace(name, now) && placer.placeAt(job.pos())) {
            works.placed(name, job.kind(), now, rng.range(0.4, 1.0));
            works.stopChasing(name);
        }
        return true;
    }

    /** Places the next bed-defence block (shell, then rings, nest and wall); false when none is due. */
    private boolean buildDefence(BedWarsGame game, Team team) {
        BlockPos cell = nextDefenceCell(game, team);
        // By precedence, a null cell alone returns false, and so does running out of both placer
        // blocks and end stone.
        if (cell == null || !placer.hasBlocks() && Shop.count(this, Items.END_STONE) == 0) return false;
        if (!cell.equals(chasingCell)) { chasingCell = cell; chasingFor = 0; }
        chasingFor += DT;
        // Twenty seconds on one cell puts it aside for 90 memory-clock seconds. The tick still
        // counts as used, so the bot does not fall through to other work.
        if (chasingFor > 20) {
            skipCell.put(cell, memory.clock() + 90);
            chasingCell = null;
            return true;
        }
        // Work from outside, on the cell's side of the bed: at least three cells out, two beyond
        // the cell, so the builder never walls itself in with the bed.
        BlockPos foot = team.bedPos, head = foot.relative(team.bedFacing), feet = entity.blockPosition();
        // The nearer bed half by Chebyshev distance; a tie picks the foot.
        BlockPos near = cheb(cell, foot) <= cheb(cell, head) ? foot : head;
        int dx = cell.getX() - near.getX(), dz = cell.getZ() - near.getZ();
        // A roof cell lies straight above its half: work from the side the bot is on.
        if (dx == 0 && dz == 0) { dx = feet.getX() - near.getX(); dz = feet.getZ() - near.getZ(); }
        // Foot at (0,64,0), cell (1,64,0): dx 1, dz 0, out max(3, 3) = 3, stand (3,64,0). A roof
        // cell over the foot, with the bot at (-2,64,1), gives dx -2, dz 1, out 3 and stand
        // (-3,64,0).
        int out = Math.max(3, cheb(cell, near) + 2);
        BlockPos stand = Math.abs(dx) >= Math.abs(dz)
                ? new BlockPos(near.getX() + (dx >= 0 ? out : -out), near.getY(), cell.getZ())
                : new BlockPos(cell.getX(), near.getY(), near.getZ() + (dz >= 0 ? out : -out));
        // Three cells out from both halves counts as outside.
        boolean outside = Math.min(cheb(feet, foot), cheb(feet, head)) >= 3;
        // Outside and in reach, it places from where it stands. Otherwise it walks to within 0.35
        // of the stand, and waits there until the cell can be placed; the tick still counts as
        // busy.
        if (!(outside && placer.canPlaceAt(cell)) && (!go(stand, 0.35) || !placer.canPlaceAt(cell))) return true;
        lookAt(Vec3.atCenterOf(cell));
        // While the pacing gate is shut, the builder waits beside the cell and stays busy.
        if (!game.bedDefence().canBuild(name)) { idleMove(null); return true; }
        movement.stopMoving();
        if (game.bedDefence().canBuild(name) && placer.placeAt(cell, true)) {
            // The interval falls with skill: 2.2 at skill 0, 1.6 at 0.5, 1.0 at 1.
            game.bedDefence().noteBuilt(name, buildInterval(skill.skill));
            chasingCell = null;
        }
        return true;
    }

    /** Horizontal Chebyshev distance between two cells. */
    private static int cheb(BlockPos a, BlockPos b) {
        // Height is ignored, so a roof cell straight above a half is at distance 0 from it.
        return Math.max(Math.abs(a.getX() - b.getX()), Math.abs(a.getZ() - b.getZ()));
    }

    private static double buildInterval(double skill) {
        return 1.0 + 1.2 * (1.0 - skill);
    }

    /** The next bed-defence cell due from this bot, or null; the game's steering asks too. */
    public BlockPos nextDefenceCell(BedWarsGame game, Team team) {
        // No bed, or no bed position, leaves nothing to defend.
        if (!team.bedAlive || team.bedPos == null) return null;
        ServerLevel level = game.level();
        Vec3 seen = game.coordinatorFor(team).lastApproach();
        // Plan order is the priority: the shell first, then two layers leaning toward the last
        // seen approach, then the archer nest and approach wall for a fortifying campaign.
        List<BlockPos> plan = new ArrayList<>(BedDefence.shellPlan(team));
        plan.addAll(BedDefence.layeredPlan(team, 2, seen == null ? null : BlockPos.containing(seen)));
        if (campaign != null && campaign.type() == Campaign.Type.FORT_AND_SNIPE) {
            plan.addAll(BedDefence.archerNestPlan(team));
            plan.addAll(BedDefence.approachWallPlan(team));
        }
        for (BlockPos p : plan) {
            // Filled cells are skipped, and so are contested cells while the commander thinks the
            // bed is under threat.
            if (!level.getBlockState(p).isAir() || game.bedDefence().isContested(p) && game.coordinatorFor(team).bedThreatened()) continue;
            Double until = skipCell.get(p);
            // A skipped cell returns once the memory clock passes its time.
            if (until != null && until > memory.clock()) continue;
            return p;
        }
        return null;
    }

    /* ----- fighting ----- */

    /**
     * Engages the target the bot has reacted to, within {@code leash} of {@code post} when given.
     * True while the fight drives the body this tick.
     */
    private boolean fight(long nowMs, BlockPos post, double leash, Assignment role) {
        ServerPlayer t = target;
        // Losing the target, or the target no longer being a foe, also cancels any bow draw.
        if (t == null || !isFoe(t, nowMs)) { bow.cancel(); return false; }
        Perception.Sighting s = sightingOf(t);
        Vec3 at = s == null ? t.position() : s.lastKnownPos;
        // Measured to the believed position, so a foe that ducked out of view is still chased
        // where it was last seen.
        double d = entity.position().distanceTo(at);
        // Past 30 blocks even the bow (good to 28) cannot reach; a post allows 4 blocks of slack.
        if (d > 30 || post != null && at.distanceTo(Vec3.atCenterOf(post)) > leash + 4) { bow.cancel(); return false; }
        // A fight the bot believes it is losing is left while it still can be; a squad member
        // (riskAversion 0) takes the risk and stays.
        boolean averse = role == null || role.riskAversion > 0;
        // Odds run from -1 to 1: below -0.4 is clearly lost, and only a real threat makes it urgent.
        if (averse && situation != null && situation.odds() < -0.4 && situation.threat() > 0.45 && situation.escape()) {
            // Fleeing lasts until retreat gets home; fight returns false so playMatch hands the
            // tick to retreat.
            fleeing = true;
            bow.cancel();
            return false;
        }
        // Inside 9 blocks a sprinting foe covers most of the gap during the one-second draw; past
        // 28 the drop and the spread make a hit unlikely.
        if (bow.canShoot() && d > 9 && d < 28 && entity.hasLineOfSight(t)) {
            // The aim point leads the foe by the velocity perception holds for it, and lookAt
            // returns how far the aim is still off.
            double err = lookAt(bow.aimPoint(at, perception.velocityOf(t)));
            movement.stopMoving();
            // The error allowed runs from 3 degrees at skill 1 to 7 degrees at skill 0.
            bow.tick(err < 3.0 + 4.0 * (1.0 - skill.skill));
            return true;
        }
        bow.cancel();
        // Within 7 blocks, about a second of sprinting, the bot strafes in without a path.
        if (d >= 7) {
            // Far off, the body turns with the path (bridges need the head free).
            movement.setGoal(BlockPos.containing(at));
            // The path is ticked with no look target, which leaves the head free to turn with the
            // path.
            movement.tick(DT, null);
            return true;
        }
        // Melee aim is a point 1.3 blocks above the believed position; the remaining error gates
        // the swing.
        double err = lookAt(at.add(0, 1.3, 0));
        // The weapon comes out just before reach, so the first swing is not lost to the swap.
        if (d <= MELEE_REACH + 0.4) {
            // The weapon comes out within 3.4 blocks.
            hands.selectWeapon();
            // 1.9 combat waits for the cooldown to fill; 1.8 is paced by the click rate alone.
            double charged = CombatSettings.isLegacy() ? 0.0 : 0.9 - 0.15 * rng.range(0, 1);
            // The charge threshold runs from 0.75 to 0.9 in modern combat and is 0 in legacy
            // combat, so there it never gates. The swing also needs under 25 degrees of error and
            // the real distance in reach, not the believed one.
            if (swingCooldown <= 0 && err < 25 && entity.getAttackStrengthScale(0.5f) >= charged
                    && entity.distanceTo(t) <= MELEE_REACH) {
                Compat.swing(entity);
                // The ledger is written before the attack, so the victim's side can read the hit
                // when it lands.
                HitLedger.recordMelee(t, entity);
                entity.attack(t);
                // 20 ticks over 5 to 11 clicks a second: 4 ticks for the weakest hand, 2 for the best.
                swingCooldown = (int) Math.round(20.0 / (5.0 + 6.0 * skill.skill) + rng.range(0, 1.5));
                // At skill 0.5, 20 / 8 = 2.5 plus up to 1.5 rounds to 3 or 4 ticks. game can be
                // null outside a match, which leaves team null and the commander untold.
                BedWarsGame game = GameManager.get().game();
                Team team = game == null ? null : game.teamOf(this);
                if (team != null) game.coordinatorFor(team).noteSquadContact(name, t.getName().getString());
            }
            // 3% a tick turns the strafe about every second and a half.
            if (rng.chance(0.03)) strafeSide = -strafeSide;
        }
        // The strafe runs on every tick below 7 blocks, in reach or not, so the bot closes in and
        // circles its target.
        movement.combatStrafe(at, 2.2, strafeSide);
        return true;
    }

    /**
     * Eats or drinks what the moment calls for: a golden apple when hurt in a fight, Strength or
     * Speed on the way into one, food when too hungry to sprint well. True while an item is in use.
     */
    private boolean consume(boolean fighting) {
        // While an item is in use the bot keeps using it and reports busy, except for a bow draw,
        // which must not stop the fight.
        if (entity.isUsingItem()) return !bow.isDrawing();
        boolean use = false;
        // 9 health (four and a half hearts) is under half: the apple's absorption is worth the pause.
        if (fighting && entity.getHealth() <= 9 && Shop.count(this, Items.GOLDEN_APPLE) > 0) {
            // The apple is chosen only when hurt and holding one; this else-if means Strength is
            // not tried on that tick.
            use = hands.selectGoldenApple();
        } else if (fighting && !entity.hasEffect(Compat.STRENGTH_EFFECT)) {
            use = hands.selectPotion(Compat.STRENGTH_EFFECT);
        }
        // Speed is tried only when nothing else was chosen, in a fight or on a bed push.
        if (!use && (fighting || isPushing()) && !entity.hasEffect(Compat.SPEED_EFFECT)) {
            use = hands.selectPotion(Compat.SPEED_EFFECT);
        }
        // Sprinting stops at food 6; eating from 14 keeps well clear of it between fights.
        if (!use && !fighting && entity.getFoodData().getFoodLevel() <= 14) {
            // Food is eaten only outside a fight, and only when the selected main-hand item really
            // is edible.
            use = hands.selectFood() && Compat.isEdible(entity.getMainHandItem());
        }
        // Use starts only after a successful selection, with the item in the main hand.
        if (use) entity.startUsingItem(InteractionHand.MAIN_HAND);
        return use;
    }

    private boolean isPushing() {
        GameManager gm = GameManager.get();
        // False whenever no match runs or the bot has no team; otherwise it reads this bot's plan
        // step.
        return gm.isRunning() && teamName() != null && gm.game().planFor(name).step() == BotPlan.Step.PUSH_BED;
    }

    /**
     * Boxed in (walled on three sides at body height) with no path: dig toward the goal, as a
     * player would break out of a shelter. Beds and blocks the match protects are left alone.
     */
    private boolean digOut(BedWarsGame game) {
        // The bot digs out only after two seconds without a path.
        if (movement.blockedReason() != MovementController.Blocked.NO_PATH || movement.blockedSeconds() < 2) return false;
        BlockPos feet = entity.blockPosition(), goal = movement.goal();
        BlockPos dig = null;
        int walled = 0;
        double best = Double.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = feet.relative(d);
            // A block at head height is chosen over one at foot height on the same side.
            BlockPos cell = !entity.level().getBlockState(side.above()).isAir() ? side.above()
                    : !entity.level().getBlockState(side).isAir() ? side : null;
            if (cell == null) continue;
            walled++;
            // With no goal every distance is 0, so the first eligible side in iteration order
            // wins.
            double dist = goal == null ? 0 : side.distSqr(goal);
            // Beds are never dug; in a match, blocks the game protects are skipped but still count
            // toward the three walls.
            if (dist < best && !(entity.level().getBlockState(cell).getBlock() instanceof BedBlock)
                    && (game == null || game.isBreakable(cell))) { best = dist; dig = cell; }
        }
        // Two walls, or walls that are all protected, leave digging out to something else.
        if (walled < 3 || dig == null) return false;
        movement.stopMoving();
        lookAt(Vec3.atCenterOf(dig));
        miner.dig(dig);
        return true;
    }

    /* ----- body helpers ----- */

    /**
     * Walks toward {@code goal}; true once within {@code within} blocks horizontally (and 2.5
     * vertically). The last stretch is nudged so the bot ends up on the spot, not beside it.
     */
    private boolean go(BlockPos goal, double within) {
        // A null goal counts as arrived.
        if (goal == null) return true;
        double dx = goal.getX() + 0.5 - entity.getX(), dz = goal.getZ() + 0.5 - entity.getZ();
        double h = Math.sqrt(dx * dx + dz * dz);
        // Arrival needs both the horizontal radius and a height difference of at most 2.5 blocks;
        // releasing the inputs stops any leftover walking.
        if (h <= within && Math.abs(goal.getY() - entity.getY()) <= 2.5) {
            movement.releaseInputs();
            return true;
        }
        // The path counts as done within 1.75 blocks; the last step onto the spot is walked by hand.
        Vec3 to = new Vec3(dx, 0, dz);
        // Within 1.75 blocks, on nearly level ground and in a safe direction, the bot steps by
        // hand with sprint off so it does not overshoot.
        if (h < 1.75 && Math.abs(goal.getY() - entity.getY()) < 1 && movement.isSafeDirection(to)) {
            movement.nudge(to);
            entity.setSprinting(false);
            return false;
        }
        // Otherwise the path takes over, re-targeted on every call.
        movement.setGoal(goal);
        movement.tick(DT, null);
        return false;
    }

    /**
     * Mills about within a block or so of {@code anchor} (the spot itself when null), so items
     * dropped there are walked over and the bot never stands frozen like a statue.
     */
    private void idleMove(BlockPos anchor) {
        // A new spot is drawn when the timer runs out, or on the first call.
        if (--idleTimer <= 0 || idleSpot == null) {
            Vec3 c = anchor == null ? entity.position() : Vec3.atBottomCenterOf(anchor);
            // A random direction at 0.3 to 1.5 blocks from the centre.
            double a = rng.range(0, Math.PI * 2), r = rng.range(0.3, 1.5);
            idleSpot = new Vec3(c.x + Math.cos(a) * r, c.y, c.z + Math.sin(a) * r);
            // The new spot is held for 10 to 34 ticks.
            idleTimer = 10 + (int) rng.range(0, 25);
        }
        Vec3 to = new Vec3(idleSpot.x - entity.getX(), 0, idleSpot.z - entity.getZ());
        // Within about a third of a block (0.1 squared), or when the step would be unsafe, the bot
        // stands and may glance.
        if (to.horizontalDistanceSqr() > 0.1 && movement.isSafeDirection(to)) movement.nudge(to);
        else { movement.releaseInputs(); glance(); }
    }

    /** Now and then the head turns, as a player looks around. */
    private void glance() {
        // 1% a tick is a glance about every five seconds.
        if (rng.chance(0.01)) entity.setYRot((float) (entity.getYRot() + rng.range(-60, 60)));
        // The head always follows body yaw, so a glance turns the whole view.
        entity.setYHeadRot(entity.getYRot());
    }

    /**
     * Turns the head toward {@code p} no faster than the skill allows; returns the aim error left,
     * in degrees.
     */
    private double lookAt(Vec3 p) {
        Vec3 eye = entity.getEyePosition();
        double dx = p.x - eye.x, dy = p.y - eye.y, dz = p.z - eye.z;
        // Yaw 0 faces +Z, positive pitch looks down (Entity.getLookAngle): hence -90 and the minus.
        double yaw = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
        double pitch = -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // The largest turn per tick: a turn speed of 600 degrees per second allows 30 degrees each
        // tick.
        double max = skill.maxTurnSpeedDegPerSec * DT;
        // wrapDegrees gives the shortest way round, within -180 to 180, so the bot never turns the
        // long way.
        double dYaw = Mth.wrapDegrees(yaw - entity.getYRot()), dPitch = pitch - entity.getXRot();
        double stepYaw = Math.max(-max, Math.min(max, dYaw)), stepPitch = Math.max(-max, Math.min(max, dPitch));
        entity.setYRot((float) Mth.wrapDegrees(entity.getYRot() + stepYaw));
        // Pitch is clamped to the player range of -90 to 90.
        entity.setXRot((float) Math.max(-90, Math.min(90, entity.getXRot() + stepPitch)));
        entity.setYHeadRot(entity.getYRot());
        entity.yBodyRot = entity.getYRot();
        // The larger leftover of the two axes. Wanting 50 degrees of yaw with a 30-degree step
        // leaves 20.
        return Math.max(Math.abs(dYaw - stepYaw), Math.abs(dPitch - stepPitch));
    }
}
