// Stand-in for Minecraft's enchantment (host API; not the real game).
package net.minecraft.world.item.enchantment;

/** An enchantment type; the host reads its effects from the key (sharpness, protection, ...). */
public record Enchantment(String name, int maxLevel) {}
