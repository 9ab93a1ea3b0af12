// Stand-in for Minecraft's player inventory (host API; not the real game).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 41 slots: 0-8 hotbar, 9-35 main, 36-39 armour (feet, legs, chest, head), 40 offhand. getItem
 * returns the live stack.
 */
public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    /** The first of the four armour slots 36-39 (feet, legs, chest, head). */
    public static final int SLOT_ARMOR_FIRST = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SIZE = 41;

    private final ItemStack[] items = new ItemStack[SIZE];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() { return SIZE; }

    @Override
    public ItemStack getItem(int slot) { return slot >= 0 && slot < SIZE ? items[slot] : ItemStack.EMPTY; }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < SIZE) items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override
    public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) {
        if (slot >= 0 && slot < 9) selected = slot;
    }

    public ItemStack getSelectedItem() { return items[selected]; }

    public int countItem(Item item) {
        int n = 0;
        for (ItemStack s : items) if (!s.isEmpty() && s.getItem() == item) n += s.getCount();
        return n;
    }

    /**
     * Puts the stack into the hotbar and main slots: first onto matching stacks, then into the
     * first empty slot. The given stack shrinks by what was taken; true if all of it fit.
     */
    public boolean add(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // Unlike Minecraft, which first tops up a matching stack in the selected slot or offhand,
        // this scans slots 0-35 in order and never fills the offhand.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack s = items[i];
            if (!s.isEmpty() && stackable(s, stack)) {
                int n = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                if (n > 0) {
                    s.grow(n);
                    stack.shrink(n);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) items[i] = stack.split(stack.getMaxStackSize());
        }
        return stack.isEmpty();
    }

    /** Same item, stackable, and the same components (enchantments, name, potion). */
    private static boolean stackable(ItemStack a, ItemStack b) {
        return a.isStackable() && ItemStack.isSameItemSameComponents(a, b);
    }
}
