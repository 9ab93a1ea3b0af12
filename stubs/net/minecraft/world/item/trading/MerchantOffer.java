// Stand-in for Minecraft's villager trade (host API; not the real game).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One villager trade. */
public class MerchantOffer {
    /**
     * Every argument is discarded, unlike Minecraft's offer, which keeps them.
     */
    public MerchantOffer(ItemCost cost, ItemStack result, int maxUses, int xp, float priceMultiplier) {}
}
