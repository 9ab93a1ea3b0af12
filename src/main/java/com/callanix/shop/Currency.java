/*
 * Names the currencies a price can be paid in, tying each to the inventory item that is counted
 * and taken and to its display name.
 */
package com.callanix.shop;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum Currency {
    BRONZE(Items.BRICK, "Bronze"),
    IRON(Items.IRON_INGOT, "Iron"),
    GOLD(Items.GOLD_INGOT, "Gold");

    public final Item item;
    public final String displayName;

    Currency(Item item, String displayName) {
        this.item = item;
        this.displayName = displayName;
    }
}
