// Stand-in for Minecraft's container-menu slot (host API; not the real game).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A view of one container slot inside a menu. */
public class Slot {
    public final Container container;
    private final int slot;

    /**
     * x and y are ignored, while Minecraft's Slot keeps them as its position.
     */
    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        container.setChanged();
    }
}
