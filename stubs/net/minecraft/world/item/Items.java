// Stand-in for Minecraft's item constants (host API; not the real game).
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The items the mod uses. Weapons and tools carry ADD_VALUE attack-damage modifiers (added to the
 * player's base 1) and attack-speed modifiers; armour carries armour modifiers and its slot. Every
 * block without an explicit item gets a BlockItem with the block's id at the end.
 */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));

    // -- blocks --
    public static final Item SANDSTONE = block(Blocks.SANDSTONE);
    public static final Item END_STONE = block(Blocks.END_STONE);
    public static final Item GLASS = block(Blocks.GLASS);
    public static final Item IRON_BLOCK = block(Blocks.IRON_BLOCK);
    public static final Item COBWEB = block(Blocks.COBWEB);
    public static final Item LADDER = block(Blocks.LADDER);
    public static final Item TNT = block(Blocks.TNT);
    public static final Item CAKE = register("cake", new BlockItem(Blocks.CAKE, new Item.Properties().stacksTo(1)));
    public static final Item GRASS_BLOCK = block(Blocks.GRASS_BLOCK);
    public static final Item CHERRY_SAPLING = block(Blocks.CHERRY_SAPLING);
    public static final ColorSet<Item> WOOL = new ColorSet<>(c -> tagged(block(Blocks.WOOL.get(c)), ItemTags.WOOL));
    public static final ColorSet<Item> STAINED_GLASS_PANE = new ColorSet<>(c -> block(Blocks.STAINED_GLASS_PANE.get(c)));

    // -- materials and misc --
    public static final Item ARROW = simple("arrow");
    public static final Item BRICK = simple("brick");
    public static final Item IRON_INGOT = simple("iron_ingot");
    public static final Item GOLD_INGOT = simple("gold_ingot");
    public static final Item DIAMOND = simple("diamond");
    public static final Item STICK = simple("stick");
    public static final Item ENDER_EYE = simple("ender_eye");
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    /**
     * Stacks to one but, unlike in Minecraft, flint and steel and the bow carry no durability
     * here.
     */
    public static final Item FLINT_AND_STEEL = single("flint_and_steel");
    public static final Item BOW = single("bow");
    public static final Item WATER_BUCKET = single("water_bucket");
    public static final Item MILK_BUCKET = single("milk_bucket");
    public static final Item GLASS_BOTTLE = simple("glass_bottle");
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)
            .component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)));

    // -- food --
    public static final Item APPLE = food("apple", new FoodProperties(4, 2.4f, false));
    public static final Item BREAD = food("bread", new FoodProperties(5, 6.0f, false));
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop", new FoodProperties(8, 12.8f, false));
    /**
     * Only hunger and saturation here; Minecraft's golden apple also gives regeneration and
     * absorption when eaten.
     */
    public static final Item GOLDEN_APPLE = food("golden_apple", new FoodProperties(4, 9.6f, true));

    // -- weapons and tools --
    public static final Item WOODEN_SWORD = sword("wooden_sword", 3);
    public static final Item STONE_SWORD = sword("stone_sword", 4);
    public static final Item GOLDEN_SWORD = sword("golden_sword", 3);
    public static final Item IRON_SWORD = sword("iron_sword", 5);
    public static final Item DIAMOND_SWORD = sword("diamond_sword", 6);
    public static final Item WOODEN_PICKAXE = pickaxe("wooden_pickaxe", 1);
    public static final Item STONE_PICKAXE = pickaxe("stone_pickaxe", 2);
    public static final Item IRON_PICKAXE = pickaxe("iron_pickaxe", 3);

    // -- armour --
    public static final Item LEATHER_HELMET = armour("leather_helmet", EquipmentSlot.HEAD, 1, 0);
    public static final Item LEATHER_LEGGINGS = armour("leather_leggings", EquipmentSlot.LEGS, 2, 0);
    public static final Item LEATHER_BOOTS = armour("leather_boots", EquipmentSlot.FEET, 1, 0);
    public static final Item CHAINMAIL_CHESTPLATE = armour("chainmail_chestplate", EquipmentSlot.CHEST, 5, 0);
    public static final Item IRON_CHESTPLATE = armour("iron_chestplate", EquipmentSlot.CHEST, 6, 0);
    public static final Item DIAMOND_CHESTPLATE = armour("diamond_chestplate", EquipmentSlot.CHEST, 8, 2);

    static {
        // Every other placeable block gets its BlockItem; air, water and potted plants have none.
        for (Block b : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(b);
            if (b == Blocks.AIR || b == Blocks.WATER || id.getPath().startsWith("potted_")) continue;
            if (!BuiltInRegistries.ITEM.containsKey(id)) block(b);
        }
    }

    private static Item register(String id, Item item) { return Registry.register(BuiltInRegistries.ITEM, id, item); }
    private static Item simple(String id) { return register(id, new Item(new Item.Properties())); }
    private static Item single(String id) { return register(id, new Item(new Item.Properties().stacksTo(1))); }
    private static Item block(Block b) {
        return register(BuiltInRegistries.BLOCK.getKey(b).toString(), new BlockItem(b, new Item.Properties()));
    }
    private static Item food(String id, FoodProperties f) { return register(id, new Item(new Item.Properties().food(f))); }

    private static Item tagged(Item item, TagKey<Item> tag) {
        item.builtInRegistryHolder().bindTag(tag);
        return item;
    }

    private static ItemAttributeModifiers.Entry mod(Holder<Attribute> a, String id, double amount, EquipmentSlot slot) {
        return new ItemAttributeModifiers.Entry(a, new AttributeModifier(Identifier.withDefaultNamespace(id), amount,
                AttributeModifier.Operation.ADD_VALUE), slot);
    }

    /**
     * Weapons and tools get only these two modifiers in this stub; Minecraft's also have
     * durability and a tool component for mining.
     */
    private static Item weapon(String id, double damage, double speed, TagKey<Item> tag) {
        ItemAttributeModifiers mods = new ItemAttributeModifiers(List.of(
                mod(Attributes.ATTACK_DAMAGE, "base_attack_damage", damage, EquipmentSlot.MAINHAND),
                mod(Attributes.ATTACK_SPEED, "base_attack_speed", speed, EquipmentSlot.MAINHAND)));
        return tagged(register(id, new Item(new Item.Properties().stacksTo(1)
                .component(DataComponents.ATTRIBUTE_MODIFIERS, mods))), tag);
    }
    private static Item sword(String id, double damage) { return weapon(id, damage, -2.4, ItemTags.SWORDS); }
    private static Item pickaxe(String id, double damage) { return weapon(id, damage, -2.8, ItemTags.PICKAXES); }

    /**
     * Armour here has no durability, while Minecraft's armour pieces wear down as they take hits.
     */
    private static Item armour(String id, EquipmentSlot slot, int armour, int toughness) {
        String key = "armor." + slot.getName();
        ItemAttributeModifiers.Entry armourMod = mod(Attributes.ARMOR, key, armour, slot);
        ItemAttributeModifiers mods = new ItemAttributeModifiers(toughness == 0 ? List.of(armourMod)
                : List.of(armourMod, mod(Attributes.ARMOR_TOUGHNESS, key, toughness, slot)));
        TagKey<Item> tag = switch (slot) {
            case HEAD -> ItemTags.HEAD_ARMOR;
            case CHEST -> ItemTags.CHEST_ARMOR;
            case LEGS -> ItemTags.LEG_ARMOR;
            default -> ItemTags.FOOT_ARMOR;
        };
        return tagged(register(id, new Item(new Item.Properties().stacksTo(1)
                .component(DataComponents.ATTRIBUTE_MODIFIERS, mods)
                .component(DataComponents.EQUIPPABLE, new Equippable(slot)))), tag);
    }

    /** Loads this class (BuiltInRegistries calls it so the registry is filled). */
    public static void bootstrap() {}

    private Items() {}
}
