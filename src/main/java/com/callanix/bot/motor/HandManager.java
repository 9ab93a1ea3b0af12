/*
 * Picks the inventory stack best suited to a task and brings it into the bot's main hand. Each
 * public select method passes a scoring function to select, which scans every slot, skips empty
 * and armour stacks, and keeps the highest positive score. A hotbar winner is selected in place. A
 * winner elsewhere is swapped into the active hotbar slot. The has and is methods only read the
 * inventory.
 */
package com.callanix.bot.motor;

import com.callanix.compat.Compat;

import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Chooses which inventory stack the bot holds for a task. Item queries go
 * through Compat.
 */
public final class HandManager {

    private final ServerPlayer entity;

    public HandManager(ServerPlayer entity) {
        this.entity = entity;
    }

    public boolean selectWeapon() {
        return select(this::weaponScore);
    }

    public boolean selectBlocks() {
        return select(stack -> stack.getItem() instanceof BlockItem ? 1 : 0);
    }

    public boolean selectPickaxe() {
        return select(stack -> {
            if (!Compat.isPickaxe(stack.getItem())) return 0;
            // Efficiency raises the score, so an Efficiency 3 pickaxe scores 4 and beats a plain
            // one scoring 1.
            return 1 + Compat.level(stack, Compat.EFFICIENCY);
        });
    }

    public boolean selectGoldenApple() {
        return select(stack -> stack.getItem() == Items.GOLDEN_APPLE ? 1 : 0);
    }

    public boolean selectFood() {
        return select(stack -> {
            // Ranks porkchop over bread over apple; every other item scores 0 and is never picked.
            if (stack.getItem() == Items.COOKED_PORKCHOP) return 3;
            if (stack.getItem() == Items.BREAD) return 2;
            if (stack.getItem() == Items.APPLE) return 1;
            return 0;
        });
    }

    /** Selects a potion that carries {@code effect}. */
    public boolean selectPotion(Holder<MobEffect> effect) {
        return select(stack -> {
            if (stack.getItem() != Items.POTION) return 0;
            return Compat.potionHasEffect(stack, effect) ? 1 : 0;
        });
    }

    public boolean selectKnockbackStick() {
        return select(stack -> isKnockbackStick(stack) ? 1 : 0);
    }

    public boolean hasKnockbackStick() {
        Inventory inv = entity.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isKnockbackStick(inv.getItem(i))) return true;
        }
        return false;
    }

    private static boolean isKnockbackStick(ItemStack stack) {
        return stack.getItem() == Items.STICK && Compat.level(stack, Compat.KNOCKBACK) > 0;
    }

    public boolean selectBow() {
        return select(stack -> stack.getItem() == Items.BOW ? 1 : 0);
    }

    public boolean isHolding(Item item) {
        return entity.getMainHandItem().getItem() == item;
    }

    private int weaponScore(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        if (Compat.isSword(stack.getItem())) {
            int sharp = Compat.level(stack, Compat.SHARPNESS);
            // For example, a sword with damage 7.0 and Sharpness 2 scores 100 + 70 + 10 = 180, so
            // a sword with non-negative damage outranks a pickaxe (40) or a knockback stick (30).
            return 100 + (int) (Compat.swordDamage(stack.getItem()) * 10) + sharp * 5;
        }
        if (Compat.isPickaxe(stack.getItem())) return 40;
        if (stack.getItem() == Items.STICK && Compat.level(stack, Compat.KNOCKBACK) > 0) return 30;
        return 0;
    }

    /** Puts the best-scoring stack into the active hotbar slot. */
    private boolean select(ToIntFunction<ItemStack> scorer) {
        Inventory inv = entity.getInventory();
        int bestSlot = -1;
        // Starting at 0 with a strict comparison means stacks scoring 0 are never chosen, and ties
        // go to the lowest slot index.
        int bestScore = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty() || Compat.isArmour(stack.getItem())) continue;
            int score = scorer.applyAsInt(stack);
            if (score > bestScore) {
                bestScore = score;
                bestSlot = i;
            }
        }
        if (bestSlot < 0) return false;
        // Slots 0 to 8 are the hotbar, so only the selected index changes.
        if (bestSlot < 9) {
            Compat.setSelectedSlot(inv, bestSlot);
            return true;
        }
        // Stack lives in the main grid — swap it with the active hotbar slot.
        ItemStack wanted = inv.getItem(bestSlot).copy();
        ItemStack displaced = inv.getItem(Compat.selectedSlot(inv)).copy();
        inv.setItem(Compat.selectedSlot(inv), wanted);
        inv.setItem(bestSlot, displaced);
        return true;
    }
}
