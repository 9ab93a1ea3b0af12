package com.callanix.shop;

import com.callanix.bot.Bot;
import com.callanix.bot.brain.BotPlan;
import com.callanix.bot.brain.Campaign;
import com.callanix.bot.motor.Navigator;
import com.callanix.compat.Compat;
import com.callanix.game.Arena;
import com.callanix.game.ChestBank;
import com.callanix.game.GameManager;
import com.callanix.game.Team;
import com.callanix.game.TeamCoordinator;
import com.callanix.game.strategy.Assignment;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * The bot's version of the hub shop. Instead of an inventory GUI the bot picks a purchase
 * and we resolve it against {@link ShopCatalogue}: spend the currency items, give the result.
 */
public final class Shop {

    /** Block target for mid-race shoppers, before map scaling. */
    private static final int BLOCK_FLOOR = 36;
    /** The hard floor for buying materials, before map scaling. */
    private static final int BLOCK_MINIMUM = 16;
    /** Block target for an engineer's bulk buy. */
    private static final int BLOCK_CEILING = 80;
    /** Bronze on hand needed before an overflow block buy. */
    private static final int SURPLUS_BRONZE = 40;

    /**
     * Makes at most one purchase per call and returns its name, or a count followed by "
     * Sandstone" for a block buy, or null when nothing was bought. The order of the checks is the
     * priority order, so moving a branch changes what gets bought first.
     */
    public static String restock(Bot bot, Team team) {
        // A team gold reservation held by this bot is bought before anything else.
        String planned = goldPlanPurchase(bot, team);
        // A held reservation comes ahead of every profile branch, so gold saved for it is not
        // spent on the first bow or a sword.
        if (planned != null) return planned;

        // A first bow as soon as three gold are on hand.
        if (!hasItem(bot, Items.BOW) && count(bot, Currency.GOLD.item) >= 3) {
            // The free arrow means a fresh bow can shoot right away.
            if (buy(bot, "Bow I")) { ensureArrow(bot); return "Bow I"; }
        }

        Campaign.ShoppingProfile profile = shoppingProfile(bot);

        // Rushers buy blocks first, then leather, a weapon and cheap armour.
        if (profile == Campaign.ShoppingProfile.RUSH_MINIMAL) {
            // A rusher's block target is scaled by the map, so it is not a fixed 52.
            int rushed = buyBlocksBulk(bot, forMap(52));
            if (rushed > 0) return rushed + " Sandstone";
            String leather = buyLeather(bot);
            if (leather != null) return leather;
            String weapon = buyBetterWeapon(bot);
            if (weapon != null) return weapon;
            String cheap = buyCheapArmour(bot);
            if (cheap != null) return cheap;
            return null;
        }
        if (profile == Campaign.ShoppingProfile.RUSH_TOOLED) {
            // Without a pickaxe, the last few bronze are held for one once a dozen blocks are carried.
            boolean toolReserved = !hasAnyPickaxe(bot)
                    && count(bot, Currency.BRONZE.item) <= 4
                    && countBlocks(bot) >= 12;
            // Once a dozen blocks are carried, a bot with no pickaxe and at most 4 bronze stops
            // buying blocks so those bronze can still buy one.
            if (!toolReserved) {
                int got = buyBlocksBulk(bot, forMap(52));
                if (got > 0) return got + " Sandstone";
            }
            if (!hasAnyPickaxe(bot) && buy(bot, "Wooden Pickaxe")) return "Wooden Pickaxe";
            String leather = buyLeather(bot);
            if (leather != null) return leather;
            String weapon = buyBetterWeapon(bot);
            if (weapon != null) return weapon;
            String armour = buyCheapArmour(bot);
            if (armour != null) return armour;
            if (!hasItem(bot, Items.STONE_PICKAXE) && !hasItem(bot, Items.IRON_PICKAXE)
                    && buy(bot, "Stone Pickaxe")) return "Stone Pickaxe";
            if (!hasKnockbackStick(bot) && buy(bot, "Knockback Stick")) return "Knockback Stick";
            return spendSurplusBronze(bot);
        }
        if (profile == Campaign.ShoppingProfile.MID_RACE) {
            // Like the tooled rush, with a smaller block target and no stone pickaxe or stick.
            boolean toolReserved = !hasAnyPickaxe(bot)
                    && count(bot, Currency.BRONZE.item) <= 4
                    && countBlocks(bot) >= 12;
            if (!toolReserved) {
                int got = buyBlocksBulk(bot, forMap(BLOCK_FLOOR));
                if (got > 0) return got + " Sandstone";
            }
            if (!hasAnyPickaxe(bot) && buy(bot, "Wooden Pickaxe")) return "Wooden Pickaxe";
            String leather = buyLeather(bot);
            if (leather != null) return leather;
            String weapon = buyBetterWeapon(bot);
            if (weapon != null) return weapon;
            String armour = buyCheapArmour(bot);
            if (armour != null) return armour;
            return spendSurplusBronze(bot);
        }

        // Standard shopping: the minimum of blocks comes first.
        if (countBlocks(bot) < forMap(BLOCK_MINIMUM)) {
            int got = buyBlocksBulk(bot, forMap(BLOCK_MINIMUM));
            if (got > 0) return got + " Sandstone";
        }
        if (!hasAnyPickaxe(bot) && buy(bot, "Wooden Pickaxe")) return "Wooden Pickaxe";
        // A little end stone while the home casing is unfinished and the bot is on its island.
        if (ownSkinIncomplete(bot)
                && count(bot, Items.END_STONE) < 2
                && count(bot, Currency.BRONZE.item) >= 7 && buy(bot, "End Stone")) return "End Stone";
        // Defenders stock more end stone and blocks.
        if (defenderNow(bot)) {
            if (ownSkinIncomplete(bot)
                    && count(bot, Items.END_STONE) < 8
                    && count(bot, Currency.BRONZE.item) >= 7
                    && buy(bot, "End Stone")) return "End Stone";
            // Both figures here are unscaled. A defender holding 30 blocks has a gap of 18, so it
            // makes 9 two-block buys toward 48.
            if (countBlocks(bot) < 32) {
                int got = buyBlocksBulk(bot, 48);
                if (got > 0) return got + " Sandstone";
            }
        }
        // Blocks for the situation first when they are urgent, unless the last bronze is held
        // for a pickaxe.
        boolean toolReserved = !hasAnyPickaxe(bot) && count(bot, Currency.BRONZE.item) <= 4;
        if (needsBlocksFirst(bot) && countBlocks(bot) < situationalTarget(bot) && !toolReserved) {
            int got = buyBlocksBulk(bot, situationalTarget(bot));
            if (got > 0) return got + " Sandstone";
        }
        if (!hasAnySword(bot) && buy(bot, "Gold Sword I")) return "Gold Sword I";
        // An unarmed bot takes a knockback stick before any armour.
        if (!hasAnyWeapon(bot) && buy(bot, "Knockback Stick")) return "Knockback Stick";
        // Weapon upgrades come before the armour ladder.
        String upgrade = buyBetterWeapon(bot);
        if (upgrade != null) return upgrade;
        if (defenderNow(bot) && !hasKnockbackStick(bot) && buy(bot, "Knockback Stick")) {
            return "Knockback Stick";
        }
        // Engineers stock up on blocks before armour.
        if (engineerNow(bot) && countBlocks(bot) < 64) {
            int got = buyBlocksBulk(bot, BLOCK_CEILING);
            if (got > 0) return got + " Sandstone";
        }
        if (isMissingArmourSlot(bot, 3) && buy(bot, "Leather Helmet")) {
            return "Leather Helmet";
        }
        if (isMissingArmourSlot(bot, 1) && buy(bot, "Leather Pants")) {
            return "Leather Pants";
        }
        if (isMissingArmourSlot(bot, 0) && buy(bot, "Leather Boots")) {
            return "Leather Boots";
        }
        if (chestplateTier(bot) < 1 && buy(bot, "Chain Chestplate I")) {
            return "Chain Chestplate I";
        }
        if (defenderNow(bot)
                && count(bot, Items.END_STONE) < 16
                && count(bot, Currency.BRONZE.item) >= 7
                && buy(bot, "End Stone")) return "End Stone";
        if (countBlocks(bot) < situationalTarget(bot) && !toolReserved) {
            int got = buyBlocksBulk(bot, situationalTarget(bot));
            if (got > 0) return got + " Sandstone";
        }
        // Arrows for a bow that has none.
        if (hasItem(bot, Items.BOW) && count(bot, Items.ARROW) < 1 && buy(bot, "Arrow")) {
            return "Arrow";
        }
        // The bow ladder: a first bow, then Power III, then Power.
        if (!hasItem(bot, Items.BOW)) {
            if (buy(bot, "Bow I")) { ensureArrow(bot); return "Bow I"; }
        } else {
            // Bow III is tried before Bow II, so a bot with 13 gold skips the lower Power bow
            // entirely.
            if (!hasTopBow(bot) && count(bot, Currency.GOLD.item) >= 13 && buy(bot, "Bow III")) {
                ensureArrow(bot);
                return "Bow III";
            }
            if (!hasPowerBow(bot) && count(bot, Currency.GOLD.item) >= 7 && buy(bot, "Bow II")) {
                ensureArrow(bot);
                return "Bow II";
            }
        }
        if (!hasItem(bot, Items.IRON_PICKAXE) && count(bot, Currency.GOLD.item) >= 4 && buy(bot, "Iron Pickaxe")) {
            return "Iron Pickaxe";
        }
        if (!hasItem(bot, Items.STONE_PICKAXE) && !hasItem(bot, Items.IRON_PICKAXE)
                && (attackerNow(bot) || chestplateTier(bot) >= 2) && buy(bot, "Stone Pickaxe")) {
            return "Stone Pickaxe";
        }
        // Read once. Every successful buy below returns at once, so the value cannot go stale
        // within this call.
        int chestTier = chestplateTier(bot);
        if (chestTier < 1 && buy(bot, "Chain Chestplate I")) return "Chain Chestplate I";
        if (chestTier < 2 && buy(bot, "Chain Chestplate II")) return "Chain Chestplate II";
        if (chestTier < 3 && buy(bot, "Chain Chestplate III")) return "Chain Chestplate III";
        if (!hasPotionEffect(bot, Compat.SPEED_EFFECT) && count(bot, Currency.IRON.item) >= 10 && buy(bot, "Speed")) {
            return "Speed";
        }
        // The first golden apple comes before the rest of the sword line.
        if (count(bot, Items.GOLDEN_APPLE) < 1 && buy(bot, "Golden Apple")) {
            return "Golden Apple";
        }
        // The sword line: iron, or the sharpened gold sword when iron is out of reach.
        if (swordTier(bot) < 3) {
            // Iron is always tried first. Gold Sword II is only a fallback when iron fails and the
            // bot is still below tier 2.
            if (buy(bot, "Iron Sword")) return "Iron Sword";
            if (swordTier(bot) < 2 && buy(bot, "Gold Sword II")) return "Gold Sword II";
        }
        if (count(bot, Items.COOKED_PORKCHOP) < 2 && count(bot, Currency.BRONZE.item) >= 6 && buy(bot, "Cooked Porkchop")) {
            return "Cooked Porkchop";
        }
        // Fortifiers keep an end stone pile once they carry enough blocks.
        if (profile == Campaign.ShoppingProfile.FORTIFIER
                && count(bot, Items.END_STONE) < 12
                && countBlocks(bot) >= 20
                && count(bot, Currency.BRONZE.item) >= 14
                && buy(bot, "End Stone")) return "End Stone";

        // Surplus bronze tops blocks up to the carrying ceiling.
        if (countBlocks(bot) < carryCeiling(bot)
                && count(bot, Currency.BRONZE.item) >= SURPLUS_BRONZE) {
            int got = buyBlocksBulk(bot, carryCeiling(bot));
            if (got > 0) return got + " Sandstone";
        }
        return null;
    }

    /** Carrying ceiling for the bulk overflow buys: fortifiers and engineers hoard, everyone else bounds. */
    private static int carryCeiling(Bot bot) {
        // This reads the campaign profile directly rather than through shoppingProfile, so a
        // defender whose campaign is FORTIFIER still gets the larger ceiling.
        Campaign.ShoppingProfile profile = bot.campaign() == null
                ? null : bot.campaign().shoppingProfile();
        return (profile == Campaign.ShoppingProfile.FORTIFIER || engineerNow(bot))
                ? 104 : 72;
    }

    /** Overflow block buy: tops blocks up to the carrying ceiling once enough bronze piles up. */
    private static String spendSurplusBronze(Bot bot) {
        if (countBlocks(bot) >= carryCeiling(bot)) return null;
        if (count(bot, Currency.BRONZE.item) < SURPLUS_BRONZE) return null;
        int got = buyBlocksBulk(bot, carryCeiling(bot));
        return got > 0 ? got + " Sandstone" : null;
    }

    /** Scales a block count by the arena's scale. */
    private static int forMap(int absolute) {
        // Rounded to the nearest block. With scale 0.75, 36 becomes 27; with scale 1.5 it becomes
        // 54.
        return (int) Math.round(absolute * Arena.scale);
    }

    /**
     * The block target a bot stocks toward right now: without a roam goal or void on the way,
     * what it carries (at least the scaled minimum); otherwise the measured void span plus a
     * margin, between 24 and the carrying ceiling.
     */
    private static int situationalTarget(Bot bot) {
        BlockPos goal = bot.roamGoal();
        // Returning at least the current count means "countBlocks < target" is false here, so no
        // goal triggers no block buy unless the bot is under the scaled minimum.
        if (goal == null) return Math.max(countBlocks(bot), forMap(BLOCK_MINIMUM));
        int span = voidSpan(bot, goal);
        if (span <= 0) return Math.max(countBlocks(bot), forMap(BLOCK_MINIMUM));
        // Twenty blocks of margin on top of the gap, clamped to between 24 and the ceiling. A span
        // of 30 gives 50; a span of 60 gives 80, cut to 72 (or 104); a span of 2 gives 22, raised
        // to 24.
        int needed = span + 20;
        return Math.max(24, Math.min(carryCeiling(bot), needed));
    }

    /** How many metres of the way to the goal have no solid ground under them. */
    private static int voidSpan(Bot bot, BlockPos goal) {
        // Only horizontal distance counts. Every sample is probed at the bot's own height.
        BlockPos from = bot.entity.blockPosition();
        double dx = goal.getX() - from.getX();
        double dz = goal.getZ() - from.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 1) return 0;
        // Roughly one sample every two blocks, capped at 64. Past about 128 blocks the samples
        // spread out, for example 64 samples over 200 blocks is about 3.1 apart.
        int samples = (int) Math.min(64, Math.round(dist / 2));
        if (samples <= 0) return 0;
        Level level = bot.entity.level();
        int y = from.getY();
        int open = 0;
        // Starting at 1 skips the bot's own column. The last sample is the goal column itself.
        for (int i = 1; i <= samples; i++) {
            double t = (double) i / samples;
            int x = from.getX() + (int) Math.round(dx * t);
            int z = from.getZ() + (int) Math.round(dz * t);
            if (!hasGroundNear(level, x, y, z)) open++;
        }
        double fraction = (double) open / samples;
        // The share of open samples is scaled back to the full distance. With dist 10, 5 samples
        // and 2 open, the fraction is 0.4, giving a 4 block span.
        return (int) Math.round(fraction * dist);
    }

    /** Ground under a column: any navigator floor from two blocks above to four below. */
    private static boolean hasGroundNear(Level level, int x, int y, int z) {
        // Probes top down from y+2 to y-4 and stops at the first floor, so a slight step up or a
        // drop of up to four still counts as ground.
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos p = new BlockPos(x, y + dy, z);
            if (Navigator.isFloor(level, p)) return true;
        }
        return false;
    }

    /** Buys sandstone two at a time toward a target, at most 16 purchases per trip. */
    private static int buyBlocksBulk(Bot bot, int target) {
        // The return value counts blocks, assuming two per successful buy, not the number of
        // purchases.
        int gap = target - countBlocks(bot);
        if (gap <= 0) return 0;
        // Rounds up, so an odd gap overshoots by one. A gap of 5 makes 3 buys, or 6 blocks. The
        // cap of 16 buys limits one trip to 32 blocks; with a gap of 40 the bot gets 32 and tops
        // up on a later trip.
        int visits = Math.min((gap + 1) / 2, 16);
        int bought = 0;
        // Stops at the first failed buy, so running out of bronze ends the loop early and only the
        // blocks actually received are counted.
        for (int i = 0; i < visits && buy(bot, "2 Sandstone"); i++) bought += 2;
        return bought;
    }

    /** Blocks come first with few carried, in the first 45 seconds, or in a MID or RUSH role. */
    private static boolean needsBlocksFirst(Bot bot) {
        // This compares against the unscaled minimum, unlike the forMap(BLOCK_MINIMUM) checks in
        // restock.
        if (countBlocks(bot) < BLOCK_MINIMUM) return true;
        GameManager gm = GameManager.get();
        if (!gm.isRunning()) return false;
        if (gm.game().elapsedSeconds() < 45) return true;
        String name = bot.entity.getName().getString();
        String teamName = gm.teamNameOf(name);
        if (teamName == null) return false;
        for (Team team : gm.game().arena.teams) {
            if (!team.name.equals(teamName)) continue;
            TeamCoordinator.Role role = gm.game().coordinatorFor(team).roleOf(name);
            // The first team with a matching name decides. Any role other than MID or RUSH gives
            // false.
            return role == TeamCoordinator.Role.MID || role == TeamCoordinator.Role.RUSH;
        }
        return false;
    }

    /** True if there is at least one sensible purchase available. */
    public static boolean wantsToShop(Bot bot) {
        // A funded gold reservation always sends the bot shopping.
        if (goldPlanReady(bot)) return true;
        if (defenderNow(bot) && count(bot, Items.END_STONE) < 16
                && canAfford(bot, "End Stone")) return true;
        // Campaign profiles other than standard and fortifier mirror their restock branches.
        Campaign.ShoppingProfile profile = shoppingProfile(bot);
        if (profile != Campaign.ShoppingProfile.STANDARD
                && profile != Campaign.ShoppingProfile.FORTIFIER) {
            if (!hasItem(bot, Items.BOW) && canAfford(bot, "Bow I")) return true;
            // Below a dozen blocks a small batch is worth the trip; above it, wait for more bronze.
            int coin = count(bot, Currency.BRONZE.item);
            // The batch thresholds for these profiles are 3 and 6 bronze, lower than the 4 and 8
            // used for standard shopping below.
            boolean blockBatch = countBlocks(bot) < 12 ? coin >= 3 : coin >= 6;
            // The same map-scaled targets that restock buys toward.
            int blockTarget = forMap(profile == Campaign.ShoppingProfile.MID_RACE ? BLOCK_FLOOR : 52);
            if (countBlocks(bot) < blockTarget && blockBatch) return true;
            if (profile != Campaign.ShoppingProfile.RUSH_MINIMAL && !hasAnyPickaxe(bot)
                    && (canAfford(bot, "Wooden Pickaxe") || canAfford(bot, "Stone Pickaxe"))) return true;
            if (isMissingArmourSlot(bot, 3) && canAfford(bot, "Leather Helmet")) return true;
            if (isMissingArmourSlot(bot, 1) && canAfford(bot, "Leather Pants")) return true;
            if (isMissingArmourSlot(bot, 0) && canAfford(bot, "Leather Boots")) return true;
            if (chestplateTier(bot) < 1 && canAfford(bot, "Chain Chestplate I")) return true;
            // Five gold matches the gate buyBetterWeapon puts on the iron sword.
            if (swordTier(bot) < 3 && count(bot, Currency.GOLD.item) >= 5) return true;
            if (!hasPotionEffect(bot, Compat.STRENGTH_EFFECT) && count(bot, Currency.GOLD.item) >= 7
                    && attackerNow(bot)) return true;
            if (profile != Campaign.ShoppingProfile.MID_RACE && !hasKnockbackStick(bot)
                    && canAfford(bot, "Knockback Stick")) return true;
            return countBlocks(bot) < carryCeiling(bot) && count(bot, Currency.BRONZE.item) >= SURPLUS_BRONZE;
        }
        if (ownSkinIncomplete(bot) && countBlocks(bot) < 16 && count(bot, Currency.BRONZE.item) >= 8) {
            return true;
        }
        if (ownSkinIncomplete(bot) && count(bot, Items.END_STONE) < 2
                && count(bot, Currency.BRONZE.item) >= 14) return true;
        if (defenderNow(bot) && countBlocks(bot) < 32 && count(bot, Currency.BRONZE.item) >= 8) {
            return true;
        }
        if (engineerNow(bot) && countBlocks(bot) < 40 && count(bot, Currency.BRONZE.item) >= 8) {
            return true;
        }
        // With blocks, a weapon and a helmet in hand, only bow, armour, sword and apple upgrades count.
        boolean hasEssentials = countBlocks(bot) >= 24 && hasAnyWeapon(bot)
                && !isMissingArmourSlot(bot, 3);
        // Once a bot has its essentials, this branch always returns. Pickaxes, end stone, blocks
        // and porkchops below never trigger a trip on their own for it.
        if (hasEssentials) {
            if (!hasItem(bot, Items.BOW) && canAfford(bot, "Bow I")) return true;
            if (hasItem(bot, Items.BOW) && count(bot, Items.ARROW) < 1
                    && canAfford(bot, "Arrow")) return true;
            int chestTier = chestplateTier(bot);
            if (chestTier < 1 && canAfford(bot, "Chain Chestplate I")) return true;
            if (chestTier < 2 && canAfford(bot, "Chain Chestplate II")) return true;
            if (chestTier < 3 && canAfford(bot, "Chain Chestplate III")) return true;
            // The sharpened gold sword waits for the first chestplate.
            if (swordTier(bot) < 2 && chestTier >= 1 && canAfford(bot, "Gold Sword II")) return true;
            if (swordTier(bot) < 3 && canAfford(bot, "Iron Sword")) return true;
            return count(bot, Items.GOLDEN_APPLE) < 1 && canAfford(bot, "Golden Apple");
        }
        int bronze = count(bot, Currency.BRONZE.item);
        // A block batch is worth the trip at 4 bronze below a dozen blocks, at 8 above.
        boolean batchWorthBuying = countBlocks(bot) < 12 ? bronze >= 4 : bronze >= 8;
        if (countBlocks(bot) < forMap(BLOCK_MINIMUM) && batchWorthBuying) return true;
        if (!hasAnyPickaxe(bot) && canAfford(bot, "Wooden Pickaxe")) return true;
        // Same rule as the pickaxe reservation in restock's standard branch: no pickaxe and at
        // most 4 bronze left.
        boolean holdingPickMoney = !hasAnyPickaxe(bot) && bronze <= 4;
        if (needsBlocksFirst(bot) && countBlocks(bot) < situationalTarget(bot)
                && !holdingPickMoney && batchWorthBuying) return true;
        if (!hasAnySword(bot) && canAfford(bot, "Gold Sword I")) return true;
        if (!hasAnyWeapon(bot) && canAfford(bot, "Knockback Stick")) return true;
        if (isMissingArmourSlot(bot, 3) && canAfford(bot, "Leather Helmet")) return true;
        if (isMissingArmourSlot(bot, 1) && canAfford(bot, "Leather Pants")) return true;
        if (isMissingArmourSlot(bot, 0) && canAfford(bot, "Leather Boots")) return true;
        if (swordTier(bot) < 2 && canAfford(bot, "Gold Sword II")) return true;
        if (countBlocks(bot) < situationalTarget(bot) && !holdingPickMoney && batchWorthBuying) return true;
        if (!hasItem(bot, Items.BOW) && canAfford(bot, "Bow I")) return true;
        if (hasItem(bot, Items.BOW) && count(bot, Items.ARROW) < 1
                && canAfford(bot, "Arrow")) return true;
        if (chestplateTier(bot) < 1 && canAfford(bot, "Chain Chestplate I")) return true;
        if (chestplateTier(bot) < 2 && canAfford(bot, "Chain Chestplate II")) return true;
        if (chestplateTier(bot) < 3 && canAfford(bot, "Chain Chestplate III")) return true;
        if (swordTier(bot) < 3 && canAfford(bot, "Iron Sword")) return true;
        if (count(bot, Items.GOLDEN_APPLE) < 1 && canAfford(bot, "Golden Apple")) return true;
        return count(bot, Items.COOKED_PORKCHOP) < 2 && count(bot, Currency.BRONZE.item) >= 6
                && canAfford(bot, "Cooked Porkchop");
    }

    /**
     * The next affordable weapon rung: gold sword, sharpened gold sword, iron sword,
     * knockback stick, and Strength for attackers.
     */
    private static String buyBetterWeapon(Bot bot) {
        if (!hasAnySword(bot) && buy(bot, "Gold Sword I")) return "Gold Sword I";
        // The extra iron and gold checks gate on what is carried, separately from the catalogue
        // price that buy checks.
        if (swordTier(bot) < 2 && count(bot, Currency.IRON.item) >= 3 && buy(bot, "Gold Sword II")) return "Gold Sword II";
        if (swordTier(bot) < 3 && count(bot, Currency.GOLD.item) >= 5 && buy(bot, "Iron Sword")) return "Iron Sword";
        if (!hasKnockbackStick(bot) && count(bot, Currency.BRONZE.item) >= 12
                && buy(bot, "Knockback Stick")) return "Knockback Stick";
        if (!hasPotionEffect(bot, Compat.STRENGTH_EFFECT) && count(bot, Currency.GOLD.item) >= 7
                && attackerNow(bot) && buy(bot, "Strength")) return "Strength";
        return null;
    }

    /**
     * Looks only at potion items carried in the inventory, not at effects already active on the
     * entity, so a potion that has been drunk no longer counts.
     */
    static boolean hasPotionEffect(Bot bot, Holder<MobEffect> effect) {
        Inventory inv = bot.entity.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == Items.POTION && Compat.potionHasEffect(stack, effect)) return true;
        }
        return false;
    }

    /** True while this bot's plan is pushing a bed or its role is RUSH. */
    private static boolean attackerNow(Bot bot) {
        GameManager gm = GameManager.get();
        if (!gm.isRunning()) return false;
        String name = bot.entity.getName().getString();
        BotPlan plan = gm.game().planFor(name);
        // A PUSH_BED plan counts as attacking whatever the coordinator role is.
        if (plan.step() == BotPlan.Step.PUSH_BED) return true;
        String teamName = gm.teamNameOf(name);
        for (Team team : gm.game().arena.teams) {
            if (team.name.equals(teamName)) {
                return gm.game().coordinatorFor(team).roleOf(name) == TeamCoordinator.Role.RUSH;
            }
        }
        return false;
    }

    /**
     * True while the home bed stands, the home casing is unfinished and this bot is near
     * its island.
     */
    static boolean ownSkinIncomplete(Bot bot) {
        GameManager gm = GameManager.get();
        if (!gm.isRunning()) return false;
        String teamName = gm.teamNameOf(bot.entity.getName().getString());
        for (Team team : gm.game().arena.teams) {
            if (!team.name.equals(teamName)) continue;
            if (!team.bedAlive || team.islandCentre == null) return false;
            // Outside homeRadius + 6 of the island centre the casing is not this bot's concern, so
            // it gets false.
            if (!bot.entity.blockPosition().closerThan(team.islandCentre,
                    team.homeRadius + 6)) return false;
            return gm.game().skinIncomplete(team);
        }
        return false;
    }

    /** The campaign's shopping profile; STANDARD for defenders, engineers and bots without a campaign. */
    private static Campaign.ShoppingProfile shoppingProfile(Bot bot) {
        // Defender and engineer roles override any campaign profile, so those bots always take the
        // standard path.
        if (bot.campaign() == null || defenderNow(bot) || engineerNow(bot)) {
            return Campaign.ShoppingProfile.STANDARD;
        }
        return bot.campaign().shoppingProfile();
    }

    /** True while the team coordinator has this bot assigned as engineer. */
    private static boolean engineerNow(Bot bot) {
        GameManager gm = GameManager.get();
        if (!gm.isRunning()) return false;
        String name = bot.entity.getName().getString();
        String teamName = gm.teamNameOf(name);
        for (Team team : gm.game().arena.teams) {
            if (!team.name.equals(teamName)) continue;
            Assignment a =
                    gm.game().coordinatorFor(team).assignmentOf(name);
            return a != null && a.role == Assignment.Role.ENGINEER;
        }
        return false;
    }

    /** True while this bot's coordinator role is DEFEND. */
    private static boolean defenderNow(Bot bot) {
        GameManager gm = GameManager.get();
        if (!gm.isRunning()) return false;
        String name = bot.entity.getName().getString();
        String teamName = gm.teamNameOf(name);
        for (Team team : gm.game().arena.teams) {
            if (team.name.equals(teamName)) {
                return gm.game().coordinatorFor(team).roleOf(name) == TeamCoordinator.Role.DEFEND;
            }
        }
        return false;
    }

    /**
     * The reserved purchase, once this bot is the holder, still needs it and carries the gold.
     * A successful purchase clears the team's reservation.
     */
    private static String goldPlanPurchase(Bot bot, Team team) {
        // Only the named holder spends the reservation. Every other bot on the team falls through
        // to normal shopping.
        if (team == null || team.goldTarget == null
                || !bot.entity.getName().getString().equals(team.goldHolder)) return null;
        if (!needsGoldTarget(bot, team.goldTarget)) return null;
        // Only gold carried counts here, while goldPlanReady also counts gold banked in the team
        // chest. A bot can be sent shopping and still not buy until it has picked that gold up.
        if (count(bot, Currency.GOLD.item) < team.goldPrice) return null;
        if (!buy(bot, team.goldTarget)) return null;
        String bought = team.goldTarget;
        if (bought.startsWith("Bow")) ensureArrow(bot);
        // The reservation is cleared only after a successful buy. A failed buy leaves it in place
        // for the next call.
        team.goldTarget = null;
        return bought;
    }

    /** True while the target purchase would still be an upgrade for this bot. */
    public static boolean needsGoldTarget(Bot bot, String target) {
        if (target == null) return false;
        return switch (target) {
            case "Bow I" -> !hasItem(bot, Items.BOW);
            case "Bow II" -> !hasPowerBow(bot);
            case "Bow III" -> !hasTopBow(bot);
            case "Iron Sword" -> swordTier(bot) < 3;
            case "Strength" -> !hasPotionEffect(bot, Compat.STRENGTH_EFFECT);
            case "Golden Apple" -> count(bot, Items.GOLDEN_APPLE) < 1;
            // A target not listed here always counts as still needed.
            default -> true;
        };
    }

    /**
     * True when this bot holds its team's gold reservation, still needs it, and has enough
     * gold carried plus banked in the team chest.
     */
    private static boolean goldPlanReady(Bot bot) {
        GameManager gm = GameManager.get();
        if (!gm.isRunning()) return false;
        String name = bot.entity.getName().getString();
        String teamName = gm.teamNameOf(name);
        for (Team team : gm.game().arena.teams) {
            if (!team.name.equals(teamName)) continue;
            if (team.goldTarget == null || !name.equals(team.goldHolder)) return false;
            if (!needsGoldTarget(bot, team.goldTarget)) return false;
            int banked = ChestBank.countInChest(
                    gm.game().level(), team, Currency.GOLD.item);
            return count(bot, Currency.GOLD.item) + banked >= team.goldPrice;
        }
        return false;
    }

    /** Called after a bow purchase: any bow with less Power in the pack is discarded. */
    private static void dropWeakerBows(Bot bot, ItemStack bought) {
        // Bows with the same Power level are kept. A bow bought with no Power drops nothing. This
        // runs before the new bow is added, so the new bow is never removed by it.
        int power = Compat.level(bought, Compat.POWER);
        Inventory inv = bot.entity.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == Items.BOW && Compat.level(stack, Compat.POWER) < power) {
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    /** Buys the first missing leather piece, if affordable. */
    private static String buyLeather(Bot bot) {
        if (isMissingArmourSlot(bot, 3) && buy(bot, "Leather Helmet")) return "Leather Helmet";
        if (isMissingArmourSlot(bot, 1) && buy(bot, "Leather Pants")) return "Leather Pants";
        if (isMissingArmourSlot(bot, 0) && buy(bot, "Leather Boots")) return "Leather Boots";
        return null;
    }

    /** Leather first, then the chainmail chestplate rungs the iron on hand allows; null when none. */
    private static String buyCheapArmour(Bot bot) {
        String leather = buyLeather(bot);
        if (leather != null) return leather;
        if (chestplateTier(bot) < 1 && buy(bot, "Chain Chestplate I")) return "Chain Chestplate I";
        if (chestplateTier(bot) < 2 && count(bot, Currency.IRON.item) >= 3
                && buy(bot, "Chain Chestplate II")) return "Chain Chestplate II";
        if (chestplateTier(bot) < 3 && count(bot, Currency.IRON.item) >= 7
                && buy(bot, "Chain Chestplate III")) return "Chain Chestplate III";
        return null;
    }

    public static boolean canAfford(Bot bot, String entryName) {
        ShopCatalogue.Entry entry = ShopCatalogue.byName(entryName);
        // Unknown entry names are never affordable.
        return entry != null && count(bot, entry.currency().item) >= entry.price();
    }

    /**
     * Spends the price and delivers the result. Armour goes into its slot (any old piece falls into
     * the pack); what a full pack cannot take is dropped at the bot.
     */
    private static boolean buy(Bot bot, String entryName) {
        ShopCatalogue.Entry entry = ShopCatalogue.byName(entryName);
        if (entry == null) return false;
        // The price is checked before spend runs, so a bot too poor for the item loses nothing.
        if (count(bot, entry.currency().item) < entry.price()) return false;
        if (!spend(bot, entry.currency().item, entry.price())) return false;
        // A copy is handed out, so the catalogue's own stack is never the one placed in the
        // inventory.
        ItemStack result = entry.result().copy();
        if (Compat.isArmour(result.getItem())) {
            int slot = Compat.armourSlot(result.getItem());
            // The old piece is copied before the slot is overwritten, then returned to the pack.
            ItemStack displaced = Compat.armorStack(bot.entity.getInventory(), slot).copy();
            Compat.setArmorStack(bot.entity.getInventory(), slot, result);
            // A full pack drops the old piece at the bot's feet.
            if (!displaced.isEmpty() && !bot.entity.getInventory().add(displaced)) {
                Compat.dropItem(bot.entity, displaced);
            }
        } else {
            // A new bow replaces any weaker ones in the pack.
            if (result.getItem() == Items.BOW) dropWeakerBows(bot, result);
            if (!bot.entity.getInventory().add(result)) Compat.dropItem(bot.entity, result);
        }
        return true;
    }

    /** Gives one free arrow if the bot has none, so a new bow can shoot. */
    private static void ensureArrow(Bot bot) {
        // The arrow is given free, with no currency spent.
        if (count(bot, Items.ARROW) < 1) bot.entity.getInventory().add(new ItemStack(Items.ARROW, 1));
    }

    public static int count(Bot bot, Item item) {
        int total = 0;
        Inventory inv = bot.entity.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == item) total += stack.getCount();
        }
        return total;
    }

    private static boolean hasItem(Bot bot, Item item) {
        return count(bot, item) > 0;
    }

    private static int countBlocks(Bot bot) {
        return bot.placer().countBlocks();
    }

    private static boolean isMissingArmourSlot(Bot bot, int slot) {
        return Compat.armorStack(bot.entity.getInventory(), slot).isEmpty();
    }

    /**
     * Tier of the chestplate being worn: 0 none, chainmail 1 to 3 by Protection level,
     * iron and diamond 3.
     */
    public static int chestplateTier(Bot bot) {
        // Armour index 2 is the chest slot. Elsewhere in this class 3 is the helmet, 1 the
        // leggings and 0 the boots.
        ItemStack chest = Compat.armorStack(bot.entity.getInventory(), 2);
        if (chest.isEmpty()) return 0;
        if (chest.getItem() == Items.IRON_CHESTPLATE || chest.getItem() == Items.DIAMOND_CHESTPLATE) return 3;
        int protection = Compat.level(chest, Compat.PROTECTION);
        if (chest.getItem() == Items.CHAINMAIL_CHESTPLATE) {
            // Protection 5 or more gives tier 3, 3 or 4 gives tier 2, and anything lower gives
            // tier 1. Protection 4, for example, is tier 2.
            if (protection >= 5) return 3;
            if (protection >= 3) return 2;
            return 1;
        }
        // Any other chestplate counts as tier 1 only when enchanted with Protection.
        return protection > 0 ? 1 : 0;
    }

    /** True if the pack holds a sword or a knockback stick. */
    public static boolean hasAnyWeapon(Bot bot) {
        if (hasAnySword(bot)) return true;
        Inventory inv = bot.entity.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == Items.STICK && Compat.level(stack, Compat.KNOCKBACK) > 0) return true;
        }
        return false;
    }

    /** 0 bare, 1 gold/stone sword, 2 sharpness-III gold, 3 iron blade plus. */
    public static int swordTier(Bot bot) {
        // Takes the best sword anywhere in the pack, not just the one held. Any other item is
        // ignored.
        int best = 0;
        Inventory inv = bot.entity.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            Item item = stack.getItem();
            int tier;
            if (item == Items.IRON_SWORD || item == Items.DIAMOND_SWORD) {
                tier = 3;
            } else if (item == Items.GOLDEN_SWORD) {
                tier = Compat.level(stack, Compat.SHARPNESS) >= 3 ? 2 : 1;
            } else if (item == Items.STONE_SWORD) {
                tier = 1;
            } else {
                continue;
            }
            best = Math.max(best, tier);
        }
        return best;
    }

    /** Any sword tier at all, gold and stone included. */
    private static boolean hasAnySword(Bot bot) {
        return swordTier(bot) >= 1;
    }

    private static boolean hasPowerBow(Bot bot) {
        Inventory inv = bot.entity.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == Items.BOW && Compat.level(stack, Compat.POWER) > 0) return true;
        }
        return false;
    }

    /** True if the pack currently holds a wooden, stone or iron pickaxe. */
    public static boolean hasAnyPickaxe(Bot bot) {
        return hasItem(bot, Items.WOODEN_PICKAXE) || hasItem(bot, Items.STONE_PICKAXE)
                || hasItem(bot, Items.IRON_PICKAXE);
    }

    private static boolean hasKnockbackStick(Bot bot) {
        Inventory inv = bot.entity.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == Items.STICK && Compat.level(stack, Compat.KNOCKBACK) > 0) return true;
        }
        return false;
    }

    private static boolean hasTopBow(Bot bot) {
        Inventory inv = bot.entity.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == Items.BOW && Compat.level(stack, Compat.POWER) >= 3) return true;
        }
        return false;
    }

    /** Removes {@code amount} of {@code currency}; returns false (and changes nothing) if too poor. */
    private static boolean spend(Bot bot, Item currency, int amount) {
        // The count check up front guarantees the loop can take the full amount, so a partial
        // spend never happens.
        if (count(bot, currency) < amount) return false;
        int remaining = amount;
        Inventory inv = bot.entity.getInventory();
        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == currency) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
                // A stack shrunk to nothing is cleared to EMPTY in its slot.
                if (stack.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
            }
        }
        return remaining == 0;
    }

    private Shop() {}
}
