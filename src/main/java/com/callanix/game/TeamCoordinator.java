package com.callanix.game;

import com.callanix.bot.Bot;
import com.callanix.bot.BotManager;
import com.callanix.bot.brain.Campaign;
import com.callanix.compat.Compat;
import com.callanix.diag.MatchLog;
import com.callanix.shop.Currency;
import com.callanix.shop.Shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Turns a roster of individual bots into a team by handing out different roles:
 *   - when the bed is threatened (or the match is under way with three or more members), the bot
 *     nearest the bed stays home as a defender;
 *   - one bot, or two on a team of four or more, goes to MID;
 *   - bots with blocks and a weapon are sent to RUSH other teams' islands, nearest first;
 *   - the rest stay home on ECONOMY;
 *   - a team-wide gold plan picks one item to save for and one bot to hold the gold.
 *
 * Reassigns on a slow clock, and immediately when the bed is threatened and nobody is defending.
 */
public final class TeamCoordinator {

    public enum Role {
        /** Stay home. */
        DEFEND,
        /** Go and take another bed. */
        RUSH,
        /** Go to MID and hold it. */
        MID,
        /** Stay home, earn, buy. */
        ECONOMY
    }

    /** Seconds of held mid that flips a team from holding to PUSHING. */
    private static final double PUSH_AT_SECONDS = 12.0;

    /** Hard cap on the hold. */
    private static final double HOLD_CAP = 120.0;

    /** Blocks a bot needs before it is sent off the island. */
    private static final int DEPARTURE_BLOCKS = 10;

    /**
     * Seconds between scheduled reassignments; the timer is reset to this every time roles are
     * handed out.
     */
    private static final double ROLE_DURATION = 12.0;
    /**
     * A known enemy within 11 blocks of the bed counts as a threat.
     */
    private static final double BED_THREAT_RADIUS = 11.0;

    private final Team team;
    private final TeamIntel intel = new TeamIntel();

    /**
     * Keyed by bot name and rebuilt from scratch on every assignment, so a bot that was dead at
     * the last assignment has no entry.
     */
    private final Map<String, Role> roles = new HashMap<>();
    /** Which team each RUSHer has been aimed at. */
    private final Map<String, String> rushTargets = new HashMap<>();

    /**
     * Starts at zero, so the first tick assigns roles.
     */
    private double reassignTimer;
    private double centreHold;
    private boolean pushLaunched;
    /**
     * Hold value at the last DOMINANCE log, used to log only after 10 s of change.
     */
    private double holdLogged;

    public TeamCoordinator(Team team) {
        this.team = team;
    }

    public TeamIntel intel() {
        return intel;
    }

    /**
     * Null for a bot that got no role in the last assignment.
     */
    public Role roleOf(String botName) {
        return roles.get(botName);
    }

    public String rushTargetOf(String botName) {
        return rushTargets.get(botName);
    }

    /**
     * Uses only callouts whose delay has passed; pending ones do not count as a threat.
     */
    public boolean bedThreatened() {
        return team.bedPos != null && intel.enemyKnownNear(team.bedPos, BED_THREAT_RADIUS);
    }

    /** Seconds of mid hold this team has built up. */
    public double centreHold() {
        return centreHold;
    }

    public void tick(double dt, BedWarsGame game) {
        // Intel ticks first so expired sightings are gone before the threat check below.
        intel.tick(dt);

        updateCentreHold(dt, game);
        reassignTimer -= dt;

        // When the hold crosses the line the team switches from holding to pushing.
        if (centreHold >= PUSH_AT_SECONDS && !pushLaunched) {
            pushLaunched = true;
            reassignTimer = 0;                       // reassign this tick
            MatchLog.get().event("DOMINANCE",
                String.format("%s held mid %.0fs - converting to a push", team.name, centreHold));
        }

        // A threatened bed with no defender does not wait for the clock.
        if (reassignTimer <= 0 || (bedThreatened() && nobodyDefending())) {
            reassignTimer = ROLE_DURATION;
            assign(game);
        }
    }

    /** Radius around the arena centre that counts as mid, scaled with the arena. */
    public static double centreRadius() {
        // Never below 12 blocks: a scale of 0.5 still gives 12, while a scale of 1.5 gives 18.
        return Math.max(12.0, 12.0 * Arena.scale);
    }

    /**
     * Presence, not sole control: the hold grows while our bots are at mid alone (or outnumber
     * the largest other team there), and shrinks while enemies are there and we are not ahead.
     */
    private void updateCentreHold(double dt, BedWarsGame game) {
        double holdRadius = centreRadius();
        int holders = 0;
        int enemyPeak = 0;
        int enemies = 0;
        Map<String, Integer> counts = new HashMap<>();
        for (Bot b : BotManager.get().all()) {
            // Strictly inside the radius; dead bots and bots without a team are ignored.
            if (!b.entity.isAlive() || !b.entity.blockPosition().closerThan(game.arena.centre, holdRadius)) continue;
            Team botTeam = game.teamOf(b);
            if (botTeam == null) continue;
            if (botTeam == team) holders++;
            else {
                // Enemies are counted per team, so enemyPeak is the largest single team there.
                // With us 2, red 1 and blue 2 there, peak is 2 and the hold shrinks; with red 1
                // and blue 1, 2 > 1 and it grows at half speed.
                int n = counts.merge(botTeam.name, 1, Integer::sum);
                enemyPeak = Math.max(enemyPeak, n);
                enemies++;
            }
        }

        double before = centreHold;
        if (holders > 0 && enemies == 0) centreHold += dt;           // alone in the middle
        else if (holders > 0 && holders > enemyPeak) centreHold += dt * 0.5;   // winning a skirmish, slowly
        else if (enemies > 0) centreHold -= dt;                      // they are here and we are not ahead
        // Clamped to 0..120 s, so a long hold cannot bank unlimited time.
        centreHold = Math.max(0, Math.min(HOLD_CAP, centreHold));

        // The push re-arms only once the hold falls below 6 s, so wobbling around 12 s does not
        // relaunch it.
        if (centreHold < PUSH_AT_SECONDS * 0.5) pushLaunched = false;

        // Log every ten seconds of change
        if (Math.abs(centreHold - holdLogged) >= 10) {
            holdLogged = centreHold;
            MatchLog.get().event("DOMINANCE",
                String.format("%s mid=%.0fs here=%d enemies=%d r=%.0f", team.name, centreHold, holders, enemies, holdRadius));
        }
        // A hold restarting from zero resets the log baseline, so the next log comes 10 s into the
        // new hold.
        if (before == 0 && centreHold > 0) holdLogged = 0;
    }

    private boolean nobodyDefending() {
        // A dead defender still holds its role until the next assignment, so only the living count.
        for (Bot b : livingMembers()) {
            if (roles.get(name(b)) == Role.DEFEND) return false;
        }
        return true;
    }

    private void assign(BedWarsGame game) {
        List<Bot> members = livingMembers();
        // With no living members the previous roles are left untouched.
        if (members.isEmpty()) return;

        roles.clear();
        rushTargets.clear();

        List<Bot> free = new ArrayList<>(members);

        // DEFENDER: when the bed is threatened, or after 40 s on a team of three or more.
        boolean needDefender = team.bedAlive && (bedThreatened()
            || (members.size() >= 3 && game.elapsedSeconds() > 40));
        // The defender requires the bed to be alive; the 40 s rule needs at least three living
        // members.
        if (needDefender) {
            Bot d = nearestTo(free, team.bedPos);
            if (d != null) {
                roles.put(name(d), Role.DEFEND);
                free.remove(d);
            }
        }

        // MID: a bot on a MID_LOCK campaign takes it, otherwise the one nearest the centre.
        if (!free.isEmpty()) {
            Bot midder = null;
            for (Bot b : free) {
                // The first free bot in member order that is on a MID_LOCK campaign wins.
                if (b.campaign() != null && b.campaign().type() == Campaign.Type.MID_LOCK) {
                    midder = b;
                    break;
                }
            }
            if (midder == null) midder = nearestTo(free, game.arena.centre);
            if (midder != null) {
                roles.put(name(midder), Role.MID);
                free.remove(midder);
            }
            // Counts all living members, including any defender already picked.
            if (members.size() >= 4 && !free.isEmpty()) {
                // four or more members: a second bot joins mid
                Bot second = nearestTo(free, game.arena.centre);
                if (second != null) {
                    roles.put(name(second), Role.MID);
                    free.remove(second);
                }
            }
        }

        // RUSH: the kitted remainder, paired onto the nearest surviving teams.
        List<Team> targets = viableTargets(game);
        // targetIndex indexes the target list; pair counts rushers sent to the current target.
        int targetIndex = 0;
        int pair = 0;
        List<Bot> assaultGroup = new ArrayList<>();
        List<Bot> homeGroup = new ArrayList<>();
        for (Bot b : free) {
            if (isKittedForAssault(b)) assaultGroup.add(b);
            else homeGroup.add(b);
        }

        // Once the push is launched, send up to two more of the readiest.
        if (pushLaunched && !homeGroup.isEmpty()) {
            // Sorted from readiest to least ready.
            homeGroup.sort((a, b) -> Integer.compare(assaultReadiness(b), assaultReadiness(a)));
            int extra = Math.min(2, homeGroup.size());
            for (int i = 0; i < extra; i++) assaultGroup.add(homeGroup.remove(0));
        }

        // Nobody kitted: send the two readiest anyway.
        if (assaultGroup.isEmpty() && !homeGroup.isEmpty()) {
            homeGroup.sort((a, b) -> Integer.compare(assaultReadiness(b), assaultReadiness(a)));
            int send = Math.min(2, homeGroup.size());
            for (int i = 0; i < send; i++) assaultGroup.add(homeGroup.remove(0));
        }

        for (Bot b : assaultGroup) {
            if (targets.isEmpty()) {
                // With no team left to attack, assault bots stay home on economy.
                roles.put(name(b), Role.ECONOMY);
                continue;
            }
            Team tgt = targets.get(targetIndex % targets.size());
            roles.put(name(b), Role.RUSH);
            rushTargets.put(name(b), tgt.name);
            // Two rushers go to a team whose bed stands and one to a bedless team before moving
            // on, wrapping around. With targets A (bed) and B (no bed), four rushers go A, A, B,
            // A.
            int packCap = tgt.bedAlive ? 2 : 1;
            if (++pair >= packCap) {
                pair = 0;
                targetIndex++;
            }
        }
        for (Bot b : homeGroup) {
            // a bot with blocks and a weapon goes to mid instead of staying on economy
            boolean equipped = b.placer().countBlocks() >= DEPARTURE_BLOCKS
                && Shop.hasAnyWeapon(b);
            roles.put(name(b), equipped ? Role.MID : Role.ECONOMY);
        }

        // After 150 s, armed economy bots go to mid.
        if (game.elapsedSeconds() > 150) {
            for (Bot b : homeGroup) {
                if (roles.get(name(b)) == Role.ECONOMY && Shop.hasAnyWeapon(b)) {
                    roles.put(name(b), Role.MID);
                }
            }
        }

        // Must run after the roles are set, because the holder pick favours MID bots.
        planGold(game, members);
    }

    /** Kitted for an assault = enough blocks to travel and a weapon. */
    private boolean isKittedForAssault(Bot b) {
        return b.placer().countBlocks() >= DEPARTURE_BLOCKS && Shop.hasAnyWeapon(b);
    }

    private int assaultReadiness(Bot b) {
        // Blocks count up to 40. For example, 64 blocks, a weapon and a bow give 40 + 20 + 15 =
        // 75, plus 10 per chestplate tier.
        int s = Math.min(DEPARTURE_BLOCKS * 4, b.placer().countBlocks());
        if (Shop.hasAnyWeapon(b)) s += 20;
        s += Shop.chestplateTier(b) * 10;
        if (b.bow().hasBow()) s += 15;
        return s;
    }

    private List<Team> viableTargets(BedWarsGame game) {
        List<Team> out = new ArrayList<>();
        for (Team other : game.arena.teams) {
            if (other == team || game.isTeamEliminated(other)) continue;
            out.add(other);
        }
        // nearest islands first
        out.sort((a, b) -> Double.compare(a.islandCentre.distSqr(team.islandCentre),
            b.islandCentre.distSqr(team.islandCentre)));
        return out;
    }

    /**
     * Picks one item the whole team saves gold for, and one member to hold that gold, so the team
     * fills its gear gaps in order instead of every bot buying the same thing.
     */
    private void planGold(BedWarsGame game, List<Bot> members) {
        boolean hasBow = teamHasBow(members);

        boolean hasSword = false;
        boolean hasStrength = false;
        boolean hasPower1 = false;
        boolean hasPower3 = false;
        for (Bot b : members) {
            Inventory inv = b.entity.getInventory();
            // Only living members' inventories are scanned.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (stack.getItem() == Items.IRON_SWORD) hasSword = true;
                if (stack.getItem() == Items.BOW) {
                    // Bow II is wanted until some bow has Power 1 or more; Bow III is wanted until
                    // some bow has Power 3 or more.
                    int pow = Compat.level(stack, Compat.POWER);
                    if (pow >= 1) hasPower1 = true;
                    if (pow >= 3) hasPower3 = true;
                }
                if (stack.getItem() == Items.POTION && Compat.potionHasEffect(stack, Compat.STRENGTH_EFFECT)) {
                    hasStrength = true;
                }
            }
        }

        // The first gap in this order is the target; golden apples once everything is owned.
        String target;
        int price;
        if (!hasBow) {
            target = "Bow I";
            price = 3;
        } else if (!hasSword) {
            target = "Iron Sword";
            price = 5;
        } else if (!hasStrength) {
            target = "Strength";
            price = 7;
        } else if (!hasPower1) {
            target = "Bow II";
            price = 7;
        } else if (!hasPower3) {
            target = "Bow III";
            price = 13;
        } else {
            target = "Golden Apple";
            price = 2;
        }

        Bot holder = null;
        for (Bot b : members) {
            // The current holder keeps the role while alive; a new one is picked only when that
            // holder is gone.
            if (name(b).equals(team.goldHolder)) {
                holder = b;
            }
        }
        if (holder == null) {
            int best = Integer.MIN_VALUE;
            for (Bot b : members) {
                int score = assaultReadiness(b) + (roles.get(name(b)) == Role.MID ? 15 : 0);
                // Strict > keeps the earliest member on a tie; MID bots get a 15-point bonus.
                if (score > best) {
                    best = score;
                    holder = b;
                }
            }
        }
        String holderName = holder == null ? null : name(holder);

        // Only log when the target or holder changes.
        boolean changed = !target.equals(team.goldTarget)
            || !Objects.equals(holderName, team.goldHolder);
        team.goldTarget = target;
        team.goldPrice = price;
        team.goldHolder = holderName;
        // The chest is only counted when a log line is actually written.
        if (changed && MatchLog.isRecording()) {
            MatchLog.get().event("GOLDPLAN", String.format("%s saving for %s (%d gold), holder=%s, banked=%d",
                team.name, target, price, holderName == null ? "-" : holderName,
                ChestBank.countInChest(game.level(), team, Currency.GOLD.item)));
        }
    }

    private boolean teamHasTopGear(List<Bot> members) {
        for (Bot b : members) {
            if (Shop.count(b, Items.IRON_SWORD) > 0) return true;
            if (Shop.count(b, Items.POTION) > 0) return true;
        }
        return false;
    }

    private boolean teamHasBow(List<Bot> members) {
        for (Bot b : members) {
            if (b.bow().hasBow()) return true;
        }
        return false;
    }

    private List<Bot> livingMembers() {
        List<Bot> out = new ArrayList<>();
        for (Bot b : BotManager.get().all()) {
            // Membership is matched by the entity's display name.
            if (team.isMember(name(b)) && b.entity.isAlive()) out.add(b);
        }
        return out;
    }

    private Bot nearestTo(List<Bot> candidates, BlockPos pos) {
        Bot best = null;
        double bestDist = Double.MAX_VALUE;
        for (Bot b : candidates) {
            double d = b.entity.blockPosition().distSqr(pos);
            // Strict < keeps the first candidate on a tie; returns null only for an empty list.
            if (d < bestDist) {
                bestDist = d;
                best = b;
            }
        }
        return best;
    }

    /**
     * Roles, rush targets and the gold holder are all keyed by this name.
     */
    private static String name(Bot b) {
        return b.entity.getName().getString();
    }

    public String describe() {
        StringBuilder sb = new StringBuilder();
        // Order follows HashMap iteration and is not stable between calls.
        for (Map.Entry<String, Role> e : roles.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue());
            String rt = rushTargets.get(e.getKey());
            if (rt != null) sb.append("->").append(rt);
            sb.append(' ');
        }
        return sb.toString().trim();
    }
}
