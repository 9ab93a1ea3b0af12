// Stand-in for Minecraft's item container interface (host API; not the real game).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered item slots; getItem returns the live stack. */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /**
     * An empty default here; in Minecraft setChanged is abstract.
     */
    default void setChanged() {
    }

    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }
}
