package com.callanix.bot.brain;

import com.callanix.bot.Bot;
import com.callanix.compat.Compat;
import com.callanix.shop.Currency;
import com.callanix.shop.Shop;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * A bot's high-level intent: the adopted strategy, its target team and the current step (gathering at home or mid,
 * shopping, pushing a bed, retreating, defending or building).
 *
 * <p><b>Commitment:</b> each new step carries a short minimum time ({@link #stepIsCommitted}) before it is
 * considered for replacement, so bots finish a plausible loop instead of switching every second.</p>
 */
public final class BotPlan {
    /**
     * Each step except GATHER_HOME and GATHER_MID carries its own minimum commitment, set in
     * setStep; the two gather steps share one value.
     */
    public enum Step { GATHER_HOME, GATHER_MID, SHOP, PUSH_BED, RETREAT, DEFEND, BUILD }

    private Strategy strategy;
    private String targetTeam;
    private Step step = Step.GATHER_HOME;

    // Commitment: a plan has a minimum time before it may be replaced.
    private double stepCommitment;
    private double strategyTimeLeft;
    private double opportunityWindow;
    private double timeGathering;

    /** Whether the bot wants to set up a chest; ignored while the choice is locked. */
    private boolean wantsChest;
    /** When set, {@link #setWantsChest} is ignored so a forced chest choice is not flipped back by the
     *  ordinary heuristic. Cleared by leaving the SHOP step or by {@link #unlockChestChoice}. */
    private boolean chestChoiceLocked;

    /** While positive, shopping is off-limits. */
    private double shopSuppression;

    public Strategy strategy() { return strategy; }
    public Step step() { return step; }
    public String targetTeam() { return targetTeam; }

    /**
     * A kill opens a 12-second window, counted down by tick. A second kill restarts it rather than
     * adding to it.
     */
    public void noteKill() { opportunityWindow = 12.0; }

    /**
     * Zeroing strategyTimeLeft makes needsNewStrategy true at once. The current step and the
     * strategy object are left unchanged.
     */
    public void noteDeath() {
        strategyTimeLeft = 0;
        timeGathering = 0;
        opportunityWindow = 0;
    }

    /**
     * dt is in seconds, because timeGathering is compared with strategy.maxGatherSeconds.
     * Countdowns stop once they are no longer positive, so they may end slightly below zero; every
     * check uses "> 0".
     */
    public void tick(double dt) {
        if (strategyTimeLeft > 0) strategyTimeLeft -= dt;
        if (opportunityWindow > 0) opportunityWindow -= dt;
        if (stepCommitment > 0) stepCommitment -= dt;
        if (shopSuppression > 0) shopSuppression -= dt;
        // Leaving a gather step does not reset this. Only adopt and noteDeath zero it, so time
        // spent gathering builds up across gather stints.
        if (step == Step.GATHER_HOME || step == Step.GATHER_MID) timeGathering += dt;
    }

    public boolean stepIsCommitted() { return stepCommitment > 0; }

    /** Drop the current step's commitment and unlock the chest choice. */
    public void releaseCommitment() { stepCommitment = 0; chestChoiceLocked = false; }

    /** Has the bot been gathering longer than its strategy allows ({@code null}-safe)? */
    public boolean gatheredLongEnough() {
        return strategy != null && timeGathering >= strategy.maxGatherSeconds;
    }

    public boolean hasOpportunity() { return opportunityWindow > 0; }

    /** True if there is no active strategy or its window has elapsed. */
    public boolean needsNewStrategy() { return strategy == null || strategyTimeLeft <= 0; }

    /**
     * s must be non-null because its duration is read directly. Adopting also restarts the gather
     * clock.
     */
    public void adopt(Strategy s, String targetTeam) {
        this.strategy = s;
        this.targetTeam = targetTeam;
        this.strategyTimeLeft = s.durationSeconds;
        this.timeGathering = 0;
    }

    /**
     * This forces needsNewStrategy while keeping the current strategy and target readable.
     */
    public void invalidate() { strategyTimeLeft = 0; }

    public void setTargetTeam(String team) { this.targetTeam = team; }

    public boolean wantsChest() { return wantsChest; }
    public void setWantsChest(boolean wantsChest) {
        if (chestChoiceLocked) return;
        this.wantsChest = wantsChest;
    }

    /** Lock the chest choice against later {@link #setWantsChest} calls. */
    public void lockChestChoice() { this.chestChoiceLocked = true; }
    /** Release the chest-choice lock. */
    public void unlockChestChoice() { this.chestChoiceLocked = false; }

    public boolean shopSuppressed() { return shopSuppression > 0; }
    /**
     * Math.max keeps the longer of the remaining and requested suppression, so a shorter request
     * never cuts an existing one short.
     */
    public void suppressShop(double seconds) { shopSuppression = Math.max(shopSuppression, seconds); }
    public void clearShopSuppression() { shopSuppression = 0; }

    public void setStep(Step step) {
        // The lock is cleared whenever the step is not SHOP, even if the step does not change.
        if (step != Step.SHOP) chestChoiceLocked = false;
        // Setting the same step again does not renew its commitment, so repeated calls cannot hold
        // a step forever.
        if (step != this.step) {
            this.stepCommitment = switch (step) {
                case PUSH_BED -> 25;
                case SHOP -> 4;
                case RETREAT -> 7;
                case DEFEND -> 4;
                case BUILD -> 6;
                case GATHER_HOME, GATHER_MID -> 12;
            };
        }
        this.step = step;
    }

    // ---------------- inventory queries ----------------

    /** Is the strategy's kit satisfied (false when there is no strategy)? */
    public boolean kitSatisfied(Bot bot) {
        if (strategy == null) return false;
        // Blocks counted by the placer stand in for wool here.
        if (countBlocks(bot) < strategy.woolWanted) return false;
        if (strategy.wantsBetterSword && Shop.swordTier(bot) < 1) return false;
        if (strategy.wantsArmour && !hasArmour(bot)) return false;
        if (strategy.wantsBow && !has(bot, Items.BOW)) return false;
        return true;
    }

    public String missingSummary(Bot bot) {
        if (strategy == null) return "-";
        StringBuilder sb = new StringBuilder();
        int wool = countBlocks(bot);
        if (wool < strategy.woolWanted) sb.append("wool").append(wool).append('/').append(strategy.woolWanted).append(' ');
        if (strategy.wantsBetterSword && Shop.swordTier(bot) < 1) sb.append("sword ");
        if (strategy.wantsArmour && !hasArmour(bot)) sb.append("armour ");
        if (strategy.wantsBow && !has(bot, Items.BOW)) sb.append("bow ");
        // Example output: "wool5/32 sword bow", or "complete" when nothing is missing.
        return sb.length() == 0 ? "complete" : sb.toString().trim();
    }

    /** Rough "how valuable is my carry" score: 1 iron ≈ 1 point, 1 gold ≈ 4 points. */
    public int valuablesCarried(Bot bot) {
        // Example: 3 gold and 10 iron score 3*4 + 10 = 22.
        return count(bot, Currency.GOLD.item) * 4 + count(bot, Currency.IRON.item);
    }

    public boolean canAffordSomething(Bot bot) {
        return count(bot, Currency.BRONZE.item) >= 1
                || count(bot, Currency.IRON.item) >= 1
                || count(bot, Currency.GOLD.item) >= 1;
    }

    public static int countBlocks(Bot bot) {
        return bot.placer().countBlocks();
    }

    public static int count(Bot bot, Item item) {
        int total = 0;
        Inventory inv = bot.entity.getInventory();
        // Every slot the container reports is scanned, and stacks of the same item are summed.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.getItem() == item) total += s.getCount();
        }
        return total;
    }

    private static boolean has(Bot bot, Item item) {
        return count(bot, item) > 0;
    }

    private static boolean hasArmour(Bot bot) {
        // Slots 0 to 3 are read through Compat; any single worn piece counts as armour.
        for (int i = 0; i < 4; i++) {
            if (!Compat.armorStack(bot.entity.getInventory(), i).isEmpty()) return true;
        }
        return false;
    }
}
