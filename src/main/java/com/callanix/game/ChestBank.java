package com.callanix.game;

import com.callanix.bot.Bot;
import com.callanix.compat.Compat;
import com.callanix.shop.Currency;
import com.callanix.shop.Shop;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The real team chest. Bots bank surplus currency and spare gear into it and withdraw kit
 * from it.
 *
 * <p>Every method operates on the team's chest block-entity directly ({@link Container}), so
 * the chest an observer watches is exactly the one the bots use.
 */
public final class ChestBank {

    /**
     * The array order is the order in which deposit() banks the currencies.
     */
    private static final Item[] BANKABLE = {Currency.BRONZE.item, Currency.IRON.item, Currency.GOLD.item};

    /** Kept on the body for shopping, per currency. */
    private static final int KEEP_IN_HAND = 8;

    /**
     * Pack gear that may be banked: bows, swords, pickaxes, armour and golden apples.
     */
    private static boolean isSpareGear(ItemStack stack) {
        Item item = stack.getItem();
        return item == Items.BOW || Compat.isSword(item) || Compat.isPickaxe(item) || Compat.isArmour(item)
                || item == Items.GOLDEN_APPLE;
    }

    /**
     * The team chest's container, or null if there is no position or the block there isn't a
     * container.
     */
    public static Container chestAt(ServerLevel level, BlockPos pos) {
        if (pos == null) {
            return null;
        }
        BlockEntity be = level.getBlockEntity(pos);
        // Any container block entity at the position is used, not only a chest.
        return be instanceof Container container ? container : null;
    }

    /**
     * Files the bot's surplus bank-able currency into {@code team}'s chest, keeping a small
     * working float in the pouch, then banks spare gear. Returns true if anything moved.
     */
    public static boolean deposit(ServerLevel level, Bot bot, Team team) {
        Container chest = chestAt(level, team.chestPos);
        if (chest == null) {
            return false;
        }
        boolean moved = false;
        Inventory inv = bot.entity.getInventory();
        for (Item currency : BANKABLE) {
            int held = count(inv, currency);
            // For example, holding 20 iron gives a surplus of 12 to bank and leaves 8 on the body.
            // Holding 8 or fewer banks nothing.
            int surplus = held - KEEP_IN_HAND;
            if (surplus <= 0) {
                continue;
            }
            int remaining = surplus;
            for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
                ItemStack stack = inv.getItem(i);
                if (stack.getItem() != currency) {
                    continue;
                }
                int take = Math.min(remaining, stack.getCount());
                // A fresh stack goes to insert(), which shrinks whatever it is given. The pouch
                // stack shrinks only after the chest has taken the whole amount. A full chest ends
                // only this currency; the next one is still tried.
                if (!insert(chest, new ItemStack(currency, take))) {
                    break; // chest full -- keep the rest on the body
                }
                stack.shrink(take);
                if (stack.isEmpty()) {
                    inv.setItem(i, ItemStack.EMPTY);
                }
                remaining -= take;
                moved = true;
            }
        }
        // Spare gear is banked even when no currency moved.
        moved |= depositSpares(chest, bot);
        return moved;
    }

    /**
     * Files pack gear the bot no longer needs (see {@link #isSpareGear}) into the team chest --
     * outclassed swords and pickaxes, armour no better than what is worn, and any duplicate
     * item. Returns true if anything moved.
     */
    private static boolean depositSpares(Container chest, Bot bot) {
        boolean moved = false;
        Inventory inv = bot.entity.getInventory();
        Set<Item> seen = new HashSet<>();
        // The first pass finds the best-ranked sword and pickaxe anywhere in the inventory. Both
        // stay 0 when none is present.
        int bestSword = 0;
        int bestPick = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            bestSword = Math.max(bestSword, swordRank(stack));
            bestPick = Math.max(bestPick, pickRank(stack));
        }
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty() || !isSpareGear(stack)) continue;
            // Because || short-circuits, an outclassed stack never enters seen. Only a stack kept
            // on its own merit claims its item, and the first such stack in slot order is the one
            // kept.
            boolean outclassed = (swordRank(stack) > 0 && swordRank(stack) < bestSword)
                    || (pickRank(stack) > 0 && pickRank(stack) < bestPick)
                    // an armour piece that is no better than the one worn is dead weight too
                    || isWorseThanWorn(bot, stack);
            // keep the first stack of each item, bank the duplicates
            if ((outclassed || !seen.add(stack.getItem())) && insert(chest, stack.copy())) {
                // The slot is emptied only after insert() has taken a copy. If the chest is full,
                // the stack stays where it is.
                inv.setItem(i, ItemStack.EMPTY);
                moved = true;
            }
        }
        return moved;
    }

    /** True if {@code stack} is an armour piece no better than what the bot already wears. */
    private static boolean isWorseThanWorn(Bot bot, ItemStack stack) {
        if (!Compat.isArmour(stack.getItem())) return false;
        ItemStack worn = Compat.armorStack(bot.entity.getInventory(), Compat.armourSlot(stack.getItem()));
        // The identity check stops the worn piece from being ranked against itself.
        if (worn.isEmpty() || worn == stack) return false;
        if (!Compat.isArmour(worn.getItem())) return false; // can't rank a non-piece
        // Equal defence counts as no better, so a second piece of the same tier is banked.
        return Compat.armourDefense(stack.getItem()) <= Compat.armourDefense(worn.getItem());
    }

    /**
     * Only these four swords are ranked. Any other sword ranks 0, so it neither outclasses nor is
     * outclassed.
     */
    private static int swordRank(ItemStack stack) {
        Item item = stack.getItem();
        if (item == Items.IRON_SWORD) return 4;
        if (item == Items.GOLDEN_SWORD) return 3;
        if (item == Items.STONE_SWORD) return 2;
        if (item == Items.WOODEN_SWORD) return 1;
        return 0; // not a sword -- can't outclass anything
    }

    /**
     * Uses the same scheme as swordRank, for the three listed pickaxes.
     */
    private static int pickRank(ItemStack stack) {
        Item item = stack.getItem();
        if (item == Items.IRON_PICKAXE) return 3;
        if (item == Items.STONE_PICKAXE) return 2;
        if (item == Items.WOODEN_PICKAXE) return 1;
        return 0;
    }

    /**
     * Takes everything except gold from the chest: armour goes straight into an empty armour
     * slot, the rest into the inventory, and a bow comes with one arrow if the bot has none.
     * Returns true if anything moved.
     */
    public static boolean withdraw(ServerLevel level, Bot bot, Team team) {
        Container chest = chestAt(level, team.chestPos);
        if (chest == null) {
            return false;
        }
        boolean moved = false;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            // Only gold stays. Bronze, iron and every other item are taken out.
            if (stack.isEmpty() || stack.getItem() == Currency.GOLD.item) {
                continue; // gold stays in the chest
            }
            ItemStack taken = stack.copy();
            // A bow with no arrow fires nothing.
            if (taken.getItem() == Items.BOW && Shop.count(bot, Items.ARROW) < 1) {
                bot.entity.getInventory().add(new ItemStack(Items.ARROW, 1));
            }
            // Armour is equipped only into an empty slot of its kind; otherwise it goes into the
            // pack.
            if (Compat.isArmour(taken.getItem())) {
                int slot = Compat.armourSlot(taken.getItem());
                if (Compat.armorStack(bot.entity.getInventory(), slot).isEmpty()) {
                    Compat.setArmorStack(bot.entity.getInventory(), slot, taken);
                    taken = ItemStack.EMPTY; // the worn piece has left the chest
                } else {
                    bot.entity.getInventory().add(taken);
                }
            } else {
                bot.entity.getInventory().add(taken);
            }
            // Whole stacks are taken. Unlike withdrawItem, there is no amount limit. What did not
            // fit stays in the chest.
            if (taken.getCount() == stack.getCount()) continue;
            chest.setItem(i, taken.isEmpty() ? ItemStack.EMPTY : taken);
            moved = true;
        }
        if (moved) {
            // This path never calls insert(), so the chest is marked changed here, once.
            chest.setChanged();
        }
        return moved;
    }

    /** How much of {@code item} is banked in {@code team}'s chest. */
    public static int countInChest(ServerLevel level, Team team, Item item) {
        Container chest = chestAt(level, team.chestPos);
        if (chest == null) return 0;
        int total = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            if (stack.getItem() == item) total += stack.getCount();
        }
        return total;
    }

    /**
     * Banks every gold ingot {@code bot} carries, with no keep-floor. Returns how many ingots
     * moved (0 if the chest is full or the bot has none).
     */
    public static int depositGold(ServerLevel level, Bot bot, Team team) {
        Container chest = chestAt(level, team.chestPos);
        if (chest == null) return 0;
        Item gold = Currency.GOLD.item;
        Inventory inv = bot.entity.getInventory();
        int moved = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() != gold) continue;
            int amount = stack.getCount();
            // Whole stacks move at once. The first stack that doesn't fit ends the loop, and
            // stacks banked before it stay banked.
            if (!insert(chest, new ItemStack(gold, amount))) break; // chest full -- keep the rest
            stack.shrink(amount);
            if (stack.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
            moved += amount;
        }
        if (moved > 0) {
            chest.setChanged();
        }
        return moved;
    }

    /**
     * Banks every non-gold bank-able currency above {@code keep}. Returns how many items moved.
     */
    public static int depositUnspendable(ServerLevel level, Bot bot, Team team, int keep) {
        Container chest = chestAt(level, team.chestPos);
        if (chest == null) return 0;
        Inventory inv = bot.entity.getInventory();
        int moved = 0;
        for (Item currency : BANKABLE) {
            if (currency == Currency.GOLD.item) continue; // depositGold owns it
            // The floor applies to each currency separately. With keep 10 and 30 bronze held, 20
            // bronze move.
            int surplus = count(inv, currency) - keep;
            if (surplus <= 0) continue;
            for (int i = 0; i < inv.getContainerSize() && surplus > 0; i++) {
                ItemStack stack = inv.getItem(i);
                if (stack.getItem() != currency) continue;
                int amount = Math.min(surplus, stack.getCount());
                if (!insert(chest, new ItemStack(currency, amount))) break; // chest full
                stack.shrink(amount);
                if (stack.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
                moved += amount;
                surplus -= amount;
            }
        }
        if (moved > 0) {
            chest.setChanged();
        }
        return moved;
    }

    /**
     * Banks surplus iron above {@code keep} into the team chest. Returns how many ingots moved.
     */
    public static int depositIron(ServerLevel level, Bot bot, Team team, int keep) {
        Container chest = chestAt(level, team.chestPos);
        if (chest == null) {
            return 0;
        }
        Item iron = Currency.IRON.item;
        Inventory inv = bot.entity.getInventory();
        // A negative surplus, from holding fewer than keep, skips the loop and returns 0.
        int surplus = count(inv, iron) - keep;
        int moved = 0;
        for (int i = 0; i < inv.getContainerSize() && surplus > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() != iron) {
                continue;
            }
            int amount = Math.min(surplus, stack.getCount());
            if (!insert(chest, new ItemStack(iron, amount))) {
                break; // chest full
            }
            stack.shrink(amount);
            if (stack.isEmpty()) {
                inv.setItem(i, ItemStack.EMPTY);
            }
            moved += amount;
            surplus -= amount;
        }
        if (moved > 0) {
            chest.setChanged();
        }
        return moved;
    }

    /**
     * Pulls up to {@code wanted} of {@code item} from {@code team}'s chest into {@code bot}'s
     * inventory. Returns how many actually moved (0 if the chest holds none).
     */
    public static int withdrawItem(ServerLevel level, Bot bot, Team team, Item item, int wanted) {
        Container chest = chestAt(level, team.chestPos);
        if (chest == null) return 0;
        int taken = 0;
        // Walks the slots in order until wanted is met. A wanted of zero or below moves nothing.
        for (int i = 0; i < chest.getContainerSize() && taken < wanted; i++) {
            ItemStack stack = chest.getItem(i);
            if (stack.getItem() != item) continue;
            int amount = Math.min(wanted - taken, stack.getCount());
            ItemStack moving = new ItemStack(item, amount);
            bot.entity.getInventory().add(moving);
            // Only what fit leaves the chest.
            amount -= moving.getCount();
            stack.shrink(amount);
            if (stack.isEmpty()) chest.setItem(i, ItemStack.EMPTY);
            taken += amount;
        }
        if (taken > 0) {
            chest.setChanged();
        }
        return taken;
    }

    /** True if the chest holds anything at all. */
    public static boolean hasSavings(ServerLevel level, Team team) {
        Container chest = chestAt(level, team.chestPos);
        if (chest == null) return false;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (!chest.getItem(i).isEmpty()) return true;
        }
        return false;
    }

    /** Merges into existing stacks first, then an empty slot; false if the chest can't take it. */
    private static boolean insert(Container chest, ItemStack stack) {
        // Check the room first so a partial merge never happens when the rest can't fit.
        int room = 0;
        // Room counts a full stack for each empty slot plus the free space in each same-item
        // stack. For example, one stack of 60 iron (max 64) and no empty slot gives room 4, so 20
        // iron is refused untouched.
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack existing = chest.getItem(i);
            if (existing.isEmpty()) {
                room += stack.getMaxStackSize();
            } else if (existing.getItem() == stack.getItem()) {
                // Math.max stops an overfull stack from reducing the count.
                room += Math.max(0, existing.getMaxStackSize() - existing.getCount());
            }
        }
        if (room < stack.getCount()) {
            return false;
        }
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack existing = chest.getItem(i);
            // Stacks match by item only, the same test the room count uses, so the two passes
            // agree.
            if (existing.isEmpty() || existing.getItem() != stack.getItem()) {
                continue;
            }
            int space = existing.getMaxStackSize() - existing.getCount();
            if (space > 0) {
                int move = Math.min(space, stack.getCount());
                existing.grow(move);
                stack.shrink(move);
                chest.setChanged();
                if (stack.isEmpty()) {
                    return true;
                }
            }
        }
        for (int i = 0; i < chest.getContainerSize(); i++) {
            if (chest.getItem(i).isEmpty()) {
                // Only one empty slot is filled, so the remainder must fit in one stack. Callers
                // pass counts no larger than a single inventory stack.
                chest.setItem(i, stack.copy());
                chest.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Sums every inventory slot, so split stacks are counted together.
     */
    private static int count(Inventory inv, Item item) {
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == item) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Holds static helpers only and is never instantiated.
     */
    private ChestBank() {
    }
}
