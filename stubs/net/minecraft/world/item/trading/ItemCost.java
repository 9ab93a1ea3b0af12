// Stand-in for Minecraft's trade cost (host API; not the real game).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What a trade asks for. */
public record ItemCost(Item item, int count) {
    public ItemStack itemStack() { return new ItemStack(item, count); }
}
