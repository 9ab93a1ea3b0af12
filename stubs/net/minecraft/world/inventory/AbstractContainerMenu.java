// Stand-in for Minecraft's container menu base class (host API; not the real game).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Slots over containers plus the stack held on the cursor. clicked() moves stacks for the plain
 * inputs (pick up / place / swap halves, shift-click, hotbar swap, double-click collect).
 */
public abstract class AbstractContainerMenu {
    /** Slot id of a click outside the window. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    /**
     * menuType and containerId are dropped in this stub, while Minecraft's menu keeps both.
     */
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {}

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    /** There is no client to resync, so nothing is sent. */
    public void broadcastChanges() {
    }

    /** On close, the cursor stack goes back to the inventory, or is dropped if it does not fit. */
    public void removed(Player player) {
        if (carried.isEmpty()) return;
        if (!player.getInventory().add(carried)) {
            player.drop(carried, false, Prediction.SERVER_ONLY);
        }
        carried = ItemStack.EMPTY;
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (slotIndex == SLOT_CLICKED_OUTSIDE && input == ContainerInput.PICKUP && !carried.isEmpty()) {
            ItemStack dropped = button == 1 ? carried.split(1) : carried;
            if (dropped == carried) carried = ItemStack.EMPTY;
            player.drop(dropped, false, Prediction.SERVER_ONLY);
            return;
        }
        if (slotIndex < 0 || slotIndex >= slots.size()) return;
        Slot slot = slots.get(slotIndex);
        switch (input) {
            case PICKUP -> pickup(slot, button == 1);
            // Runs quickMoveStack once, while Minecraft keeps calling it as long as it returns a
            // stack that still matches the slot's item.
            case QUICK_MOVE -> quickMoveStack(player, slotIndex);
            case SWAP -> swap(slot, player.getInventory(), button);
            case PICKUP_ALL -> pickupAll();
            default -> { }
        }
    }

    /** Left click takes or places the whole stack (merging or swapping); right click halves or places one. */
    private void pickup(Slot slot, boolean right) {
        ItemStack inSlot = slot.getItem();
        if (carried.isEmpty()) {
            if (inSlot.isEmpty()) return;
            carried = takeFrom(slot, right ? (inSlot.getCount() + 1) / 2 : inSlot.getCount());
        } else if (inSlot.isEmpty()) {
            if (right && carried.getCount() > 1) {
                slot.set(carried.split(1));
            } else {
                slot.set(carried);
                carried = ItemStack.EMPTY;
            }
        } else if (inSlot.getItem() == carried.getItem()) {
            int n = Math.min(inSlot.getMaxStackSize() - inSlot.getCount(), right ? 1 : carried.getCount());
            if (n <= 0) return;
            inSlot.grow(n);
            carried.shrink(n);
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
            slot.set(inSlot);
        } else {
            slot.set(carried);
            carried = inSlot;
        }
    }

    /** Swaps the slot with hotbar slot {@code button} (0-8) or the offhand (40). */
    private static void swap(Slot slot, Inventory inventory, int button) {
        ItemStack held = inventory.getItem(button);
        inventory.setItem(button, slot.getItem());
        slot.set(held);
    }

    /** Double click: gathers matching stacks into the cursor stack up to its maximum. */
    private void pickupAll() {
        if (carried.isEmpty()) return;
        for (Slot s : slots) {
            if (carried.getCount() >= carried.getMaxStackSize()) break;
            ItemStack st = s.getItem();
            // Item-only match here too, while Minecraft's double-click collect needs the same
            // components and takes from partial stacks before full ones.
            if (st.isEmpty() || st.getItem() != carried.getItem() || !canTakeItemForPickAll(carried, s)) continue;
            int n = Math.min(st.getCount(), carried.getMaxStackSize() - carried.getCount());
            takeFrom(s, n);
            carried.grow(n);
        }
    }

    /** Removes {@code n} items from the slot and returns them as a new stack. */
    private static ItemStack takeFrom(Slot slot, int n) {
        ItemStack st = slot.getItem();
        ItemStack part = st.split(n);
        slot.set(st.isEmpty() ? ItemStack.EMPTY : st);
        return part;
    }
}
