/*
 * Holds the ordered list of shop offers in a static list that is filled when the class loads and
 * can be refilled through rebuild. Each entry pairs a display name, one currency and price, a
 * prebuilt result stack and a category. Private helpers build the enchanted stacks through Compat
 * before they are added. Callers read the list through all() or look up one entry by name, and the
 * insertion order inside each category decides the order in which a menu lays the items out.
 */
package com.callanix.shop;

import com.callanix.compat.Compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;

/**
 * The shop inventory. Every item costs a single bronze, iron or gold price; enchantments are applied
 * through {@link Compat}.
 */
public final class ShopCatalogue {

    /**
     * Groups entries for layout only; ShopMenu assigns categories to rows and puts TOOLS and BOWS
     * together in one row.
     */
    public enum Category { BLOCKS, ARMOR, TOOLS, WEAPONS, BOWS, FOOD, POTIONS }

    /**
     * Holds one stack per entry for the life of the list; ShopMenu copies it before renaming it or
     * giving it away, so the catalogue stack keeps its state.
     */
    public record Entry(String name, Currency currency, int price, ItemStack result, Category category) {}

    /**
     * Mutable and returned as-is by all(); rebuild empties it first, so calling rebuild again
     * leaves one copy of each entry rather than duplicates.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();

    static {
        // Runs at class load, so the first call to all() or byName already sees every entry.
        rebuild();
    }

    /** Clears and refills the catalogue. */
    public static void rebuild() {
        ENTRIES.clear();

        // == Blocks ==
        add("2 Sandstone", Currency.BRONZE, 1, new ItemStack(Items.SANDSTONE, 2), Category.BLOCKS);
        add("End Stone", Currency.BRONZE, 7, new ItemStack(Items.END_STONE, 1), Category.BLOCKS);
        // Counts in names are stack sizes: "2 Glass" is one stack of two for 1 bronze, and
        // ShopMenu divides 32 by that count to size shift-click bulk buys (32 / 2 = 16 purchases).
        add("2 Glass", Currency.BRONZE, 1, new ItemStack(Items.GLASS, 2), Category.BLOCKS);
        add("Iron Block", Currency.IRON, 3, new ItemStack(Items.IRON_BLOCK, 1), Category.BLOCKS);
        add("Cobweb", Currency.BRONZE, 16, new ItemStack(Items.COBWEB, 1), Category.BLOCKS);
        add("4 Ladders", Currency.BRONZE, 1, new ItemStack(Items.LADDER, 4), Category.BLOCKS);

        // == Armour ==
        add("Leather Helmet", Currency.BRONZE, 1, armour(Items.LEATHER_HELMET, 1), Category.ARMOR);
        add("Leather Pants", Currency.BRONZE, 1, armour(Items.LEATHER_LEGGINGS, 1), Category.ARMOR);
        add("Leather Boots", Currency.BRONZE, 1, armour(Items.LEATHER_BOOTS, 1), Category.ARMOR);
        add("Chain Chestplate I", Currency.IRON, 1, armour(Items.CHAINMAIL_CHESTPLATE, 1), Category.ARMOR);
        // The roman numerals follow the protection level passed to armour (1, 3, 5), not a stack
        // count; each tier is a separate entry with its own price.
        add("Chain Chestplate II", Currency.IRON, 3, armour(Items.CHAINMAIL_CHESTPLATE, 3), Category.ARMOR);
        add("Chain Chestplate III", Currency.IRON, 7, armour(Items.CHAINMAIL_CHESTPLATE, 5), Category.ARMOR);

        // == Tools ==
        add("Wooden Pickaxe", Currency.BRONZE, 4, tool(Items.WOODEN_PICKAXE, 3), Category.TOOLS);
        add("Stone Pickaxe", Currency.IRON, 2, tool(Items.STONE_PICKAXE, 4), Category.TOOLS);
        add("Iron Pickaxe", Currency.GOLD, 1, tool(Items.IRON_PICKAXE, 5), Category.TOOLS);

        // == Weapons ==
        add("Knockback Stick", Currency.BRONZE, 8, enchant(new ItemStack(Items.STICK), Compat.KNOCKBACK, 1), Category.WEAPONS);
        add("Gold Sword I", Currency.IRON, 1, sword(Items.GOLDEN_SWORD, 1, 0), Category.WEAPONS);
        add("Gold Sword II", Currency.IRON, 3, sword(Items.GOLDEN_SWORD, 3, 0), Category.WEAPONS);
        // Only this sword gets knockback through the third sword argument; the gold swords pass 0,
        // so no knockback is added to them.
        add("Iron Sword", Currency.GOLD, 5, sword(Items.IRON_SWORD, 1, 1), Category.WEAPONS);
        add("TNT", Currency.IRON, 3, new ItemStack(Items.TNT, 1), Category.WEAPONS);
        add("Flint and Steel", Currency.IRON, 1, new ItemStack(Items.FLINT_AND_STEEL, 1), Category.WEAPONS);
        add("Water Bucket", Currency.IRON, 3, new ItemStack(Items.WATER_BUCKET, 1), Category.WEAPONS);
        add("Ender Pearl", Currency.GOLD, 10, new ItemStack(Items.ENDER_PEARL, 1), Category.WEAPONS);

        // == Bows ==
        add("Bow I", Currency.GOLD, 3, bow(0, 0), Category.BOWS);
        add("Bow II", Currency.GOLD, 7, bow(1, 0), Category.BOWS);
        add("Bow III", Currency.GOLD, 13, bow(3, 1), Category.BOWS);
        add("Arrow", Currency.GOLD, 1, new ItemStack(Items.ARROW, 1), Category.BOWS);

        // == Food ==
        add("Apple", Currency.BRONZE, 1, new ItemStack(Items.APPLE, 1), Category.FOOD);
        add("Cooked Porkchop", Currency.BRONZE, 2, new ItemStack(Items.COOKED_PORKCHOP, 1), Category.FOOD);
        add("Cake", Currency.IRON, 1, new ItemStack(Items.CAKE, 1), Category.FOOD);
        add("Golden Apple", Currency.GOLD, 2, new ItemStack(Items.GOLDEN_APPLE, 1), Category.FOOD);

        // == Potions ==
        add("Healing I", Currency.IRON, 3, potion(Potions.HEALING), Category.POTIONS);
        add("Healing II", Currency.IRON, 5, potion(Potions.STRONG_HEALING), Category.POTIONS);
        add("Speed", Currency.IRON, 7, potion(Potions.SWIFTNESS), Category.POTIONS);
        add("Jump Boost", Currency.IRON, 16, potion(Potions.LEAPING), Category.POTIONS);
        add("Invisibility", Currency.IRON, 32, potion(Potions.INVISIBILITY), Category.POTIONS);
        add("Strength", Currency.GOLD, 7, potion(Potions.STRENGTH), Category.POTIONS);
        // A plain milk bucket rather than a potion stack, filed under POTIONS so it is laid out in
        // the potion row.
        add("Milk", Currency.IRON, 2, new ItemStack(Items.MILK_BUCKET, 1), Category.POTIONS);
        add("Fire Resistance", Currency.IRON, 4, potion(Potions.FIRE_RESISTANCE), Category.POTIONS);
    }

    /**
     * Appends in call order with no duplicate-name check, so byName would return the first of two
     * entries that share a name.
     */
    private static void add(String name, Currency currency, int price, ItemStack result, Category category) {
        ENTRIES.add(new Entry(name, currency, price, result, category));
    }

    /**
     * Returns the live backing list, not a copy, so changes made through it or a later rebuild are
     * seen by every caller.
     */
    public static List<Entry> all() {
        return ENTRIES;
    }

    /** Looks a shop item up by its exact name, or returns null. */
    public static Entry byName(String name) {
        // Linear, case-sensitive scan; a null name matches nothing because equals is called on the
        // entry's own name.
        for (Entry e : ENTRIES) if (e.name().equals(name)) return e;
        return null;
    }

    /**
     * Adds Protection at the given level, and every armour piece also gets Unbreaking I.
     */
    private static ItemStack armour(Item item, int protectionLevel) {
        ItemStack stack = new ItemStack(item);
        Compat.enchant(stack, Compat.PROTECTION, protectionLevel);
        Compat.enchant(stack, Compat.UNBREAKING, 1);
        return stack;
    }

    /**
     * Efficiency at the given level plus Unbreaking I.
     */
    private static ItemStack tool(Item item, int efficiencyLevel) {
        ItemStack stack = new ItemStack(item);
        Compat.enchant(stack, Compat.EFFICIENCY, efficiencyLevel);
        Compat.enchant(stack, Compat.UNBREAKING, 1);
        return stack;
    }

    /**
     * Sharpness and Unbreaking are always applied; knockback is added only when it is above zero.
     */
    private static ItemStack sword(Item item, int sharpness, int knockback) {
        ItemStack stack = new ItemStack(item);
        Compat.enchant(stack, Compat.SHARPNESS, sharpness);
        Compat.enchant(stack, Compat.UNBREAKING, 1);
        if (knockback > 0) Compat.enchant(stack, Compat.KNOCKBACK, knockback);
        return stack;
    }

    private static ItemStack bow(int power, int punch) {
        ItemStack stack = new ItemStack(Items.BOW);
        Compat.enchant(stack, Compat.INFINITY, 1);
        if (power > 0) Compat.enchant(stack, Compat.POWER, power);
        if (punch > 0) Compat.enchant(stack, Compat.PUNCH, punch);
        Compat.enchant(stack, Compat.UNBREAKING, 1);
        return stack;
    }

    /**
     * Enchants in place and returns the same stack, so a bare item can be built and enchanted
     * inside a single add call.
     */
    private static ItemStack enchant(ItemStack stack, Compat.Ench ench, int level) {
        Compat.enchant(stack, ench, level);
        return stack;
    }

    /**
     * Delegates to Compat.potion to build the potion stack for the given type.
     */
    private static ItemStack potion(Holder<Potion> type) {
        return Compat.potion(type);
    }

    /**
     * Private constructor: the class is used only through its static members.
     */
    private ShopCatalogue() {}
}
