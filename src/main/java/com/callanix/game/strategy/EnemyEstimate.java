/*
 * Keeps one team's running picture of an enemy team, fed by the commander through noteSeen,
 * noteShell, addPressure and noteKilledByUs and read through vulnerability, threat and
 * effectiveGear. Every reading takes the commander's clock and ages its evidence: the shell
 * sighting fades toward an unknown 0.5 over two minutes, pressure halves every 30 seconds, and
 * unseen gear keeps growing a point every four minutes up to the cap. A -999 time stands for
 * "never", far enough back that every window has already passed at clock 0. Kill counts, the
 * remaining count and the bed flag are package fields for the strategy package to write.
 */
package com.callanix.game.strategy;

import com.callanix.compat.Compat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What a team believes of one enemy team, built only from what its members saw and what happened
 * to them. Times are on the commander's clock, in seconds.
 */
public final class EnemyEstimate {

    /** Cells in the default bed shell (BedDefence.shellPlan). */
    private static final double SHELL_CELLS = 14.0;
    /** A shell sighting fades back to "unknown" over this long. */
    private static final double SHELL_MEMORY = 120.0;
    /** Pressure halves every 30 s once the enemy stops pressing. */
    private static final double PRESSURE_HALF_LIFE = 30.0;
    /** Pressure at which the team counts as fully threatening. */
    // About one enemy on our island for 8 s, or two kills on us (3 each) and 2 s of presence.
    private static final double FULL_THREAT = 8.0;
    /** Unseen gear is assumed to grow by one point every four minutes. */
    private static final double GEAR_GROWTH_PER_SECOND = 1.0 / 240.0;
    // The most visibleGear gives: a 3 chestplate plus a 1 sword.
    private static final double MAX_GEAR = 4.0;

    public final String team;

    /** Distinct members seen holding a bow; forgotten 120 s after the last bow sighting. */
    public int bowsSeen;
    public double lastBowSeenAt = -999;
    /** The team this enemy was last seen fighting, or null; cleared 20 s after the sighting. */
    public String seenFighting;
    /**
     * Package-private, like the -999 sentinels, so the commander side can set and clear it.
     */
    double seenFightingAt = -999;

    /**
     * A set of names, so the same member seen with a bow again does not raise bowsSeen.
     */
    final Set<String> bowHolders = new HashSet<>();
    // Member name to last visible gear score, with the clock time it was seen.
    private final Map<String, Double> gearByMember = new HashMap<>();
    private double gearSeenAt = -999;

    /**
     * -1 means no shell has been seen; vulnerability then stays at 0.5.
     */
    private double shellFilled = -1;
    private double shellSeenAt = -999;

    private double pressure;
    /**
     * The clock of the last addition; pressure is stored as of this time and decayed on every
     * read.
     */
    private double pressureAt;

    /** Our kills on this team: each one leaves their base thinner for a while. */
    int killsOnThem;
    // -999: at clock 0 the last kill is already far outside the 30 s window.
    private double lastKillAt = -999;
    /** Their kills on us. */
    int killsOnUs;
    /** Members left after a final kill, or -1 when unknown. */
    int remaining = -1;
    boolean bedGone;

    EnemyEstimate(String team) {
        this.team = team;
    }

    /**
     * Each sighting overwrites that member's score, and any sighting refreshes the shared seen-at
     * time for the whole team's average.
     */
    void noteSeen(String member, double gear, boolean bow, double clock) {
        gearByMember.put(member, gear);
        gearSeenAt = clock;
        if (bow) {
            bowHolders.add(member);
            bowsSeen = bowHolders.size();
            lastBowSeenAt = clock;
        }
    }

    void noteShell(int filled, double clock) {
        shellFilled = filled;
        shellSeenAt = clock;
    }

    void addPressure(double amount, double clock) {
        // The old pressure is decayed to now before adding: 4 at clock 0 plus 4 at clock 30 leaves
        // 2 + 4 = 6.
        pressure = pressure(clock) + amount;
        pressureAt = clock;
    }

    void noteKilledByUs(double clock) {
        killsOnThem++;
        lastKillAt = clock;
    }

    double pressure(double clock) {
        // Eight pressure at clock 0 reads 4 at 30 and 2 at 60; a clock earlier than pressureAt
        // gives no decay.
        return pressure * Math.pow(0.5, Math.max(0, clock - pressureAt) / PRESSURE_HALF_LIFE);
    }

    /**
     * 0..1: how soft their bed looks. An unseen shell counts 0.5; a seen one gives 1 for bare and
     * 0 for all 14 cells filled, fading back to 0.5 over two minutes. A kill of ours in the last
     * 30 s adds 0.2 (one fewer defender at home).
     */
    public double vulnerability(double clock) {
        double v = 0.5;
        if (shellFilled >= 0) {
            // Filled cells above 14 are capped, so an over-full shell reads 0, not negative.
            double seen = 1.0 - Math.min(1.0, shellFilled / SHELL_CELLS);
            double fade = Math.min(1.0, Math.max(0, clock - shellSeenAt) / SHELL_MEMORY);
            // A full shell seen 60 seconds ago: seen is 0, fade 0.5, so v is 0.25; a kill of ours
            // in the last 30 seconds lifts it to 0.45.
            v = seen + (0.5 - seen) * fade;
        }
        if (clock - lastKillAt < 30) {
            v += 0.2;
        }
        // Clamped, so a bare shell seen just now plus a recent kill (1.2) reads 1.
        return Math.max(0, Math.min(1, v));
    }

    /** 0..1: how hard they have been pressing us: presence near our base and kills on us. */
    public double threat(double clock) {
        // Pressure 4 gives 0.5; anything at or above 8 reads 1.
        return Math.min(1.0, pressure(clock) / FULL_THREAT);
    }

    /**
     * Their average visible gear when last seen, grown by a point every four minutes unseen
     * (they keep shopping). Never seen: the same growth from kickoff.
     */
    public double effectiveGear(double clock) {
        if (gearByMember.isEmpty()) {
            // With nothing seen, 480 seconds gives 2.0 and the cap of 4 is reached at 960 seconds.
            return Math.min(MAX_GEAR, Math.max(0, clock) * GEAR_GROWTH_PER_SECOND);
        }
        double sum = 0;
        for (double g : gearByMember.values()) sum += g;
        double seen = sum / gearByMember.size();
        // An average of 3.5 seen at 100 would be 4.5 at 340, so it reads the cap of 4.
        return Math.min(MAX_GEAR, seen + Math.max(0, clock - gearSeenAt) * GEAR_GROWTH_PER_SECOND);
    }

    /**
     * The gear a player visibly carries: the chestplate (iron or diamond 3, chain 2, any other
     * 0.5) plus the held item (iron or diamond sword 1, other sword or a bow 0.5).
     */
    public static double visibleGear(ServerPlayer p) {
        double g = 0;
        // Armour index 2 is the chestplate (feet, legs, chest, head).
        ItemStack chest = Compat.armorStack(p.getInventory(), 2);
        if (!chest.isEmpty()) {
            Item c = chest.getItem();
            // An iron chestplate with an iron sword gives 4; a chainmail chestplate with a bow
            // gives 2.5.
            g += c == Items.IRON_CHESTPLATE || c == Items.DIAMOND_CHESTPLATE ? 3
                    : c == Items.CHAINMAIL_CHESTPLATE ? 2 : 0.5;
        }
        ItemStack held = p.getMainHandItem();
        if (!held.isEmpty()) {
            Item h = held.getItem();
            if (h == Items.IRON_SWORD || h == Items.DIAMOND_SWORD) {
                g += 1;
            } else if (h == Items.BOW || Compat.isSword(h)) {
                g += 0.5;
            }
        }
        return g;
    }

    /**
     * One line for logs: gear, vulnerability and threat at this clock, bow count, kills both ways,
     * then the bedless flag and members left when known.
     */
    String summary(double clock) {
        return String.format("%s gear=%.1f vuln=%.2f threat=%.2f bows=%d k/d=%d/%d%s%s",
                team, effectiveGear(clock), vulnerability(clock), threat(clock), bowsSeen,
                killsOnThem, killsOnUs, bedGone ? " bedless" : "",
                remaining >= 0 ? " left=" + remaining : "");
    }
}
