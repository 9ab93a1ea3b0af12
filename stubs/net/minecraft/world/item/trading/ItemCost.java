// Stand-in for Minecraft's trade cost (host API; not the real game).
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;

/** What a trade asks for. */
public record ItemCost(Item item, int count) {}
