// Stand-in for Minecraft's item attribute modifiers component (host API; not the real game).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** The attribute changes an item gives while held or worn in its slot. */
public record ItemAttributeModifiers(List<Entry> modifiers) {
    /** One attribute change, active when the item is in {@code slot}. */
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlot slot) {}
}
