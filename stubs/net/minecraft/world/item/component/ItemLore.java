// Stand-in for Minecraft's item lore component (host API; not the real game).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Tooltip lines under an item's name. */
public record ItemLore(List<Component> lines) {}
