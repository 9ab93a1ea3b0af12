// Stand-in for Minecraft's equippable component (host API; not the real game).
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

/** The slot a wearable item goes in. */
public record Equippable(EquipmentSlot slot) {}
