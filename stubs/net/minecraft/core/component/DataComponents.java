// Stand-in for Minecraft's data component constants (host API; not the real game).
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

/** The item data kinds the stand-in knows. */
public final class DataComponents {
    public static final DataComponentType<Integer> MAX_STACK_SIZE = DataComponentType.named("max_stack_size");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = DataComponentType.named("attribute_modifiers");
    public static final DataComponentType<Component> CUSTOM_NAME = DataComponentType.named("custom_name");
    public static final DataComponentType<Equippable> EQUIPPABLE = DataComponentType.named("equippable");
    public static final DataComponentType<FoodProperties> FOOD = DataComponentType.named("food");
    public static final DataComponentType<ItemLore> LORE = DataComponentType.named("lore");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = DataComponentType.named("potion_contents");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = DataComponentType.named("enchantments");

    private DataComponents() {}
}
