// Stand-in for Minecraft's item stack (host API; not the real game).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A mutable stack: an item, a count and the components changed from the item's defaults. EMPTY
 * is the shared empty stack and ignores changes.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, new HashMap<>());
    private static final Object REMOVED = new Object();

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this(item, count, new HashMap<>()); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }
    public boolean is(Item i) { return getItem() == i; }
    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }

    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { if (this != EMPTY) count = n; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 64); }
    public boolean isStackable() { return getMaxStackSize() > 1; }

    /** Takes up to n items off into a new stack. */
    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, new HashMap<>(patch)); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    // -- components -----------------------------------------------------------

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Object v = patch.get(type);
        if (v == REMOVED) return null;
        if (v != null) return (T) v;
        return isEmpty() ? null : getItem().components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    /** Sets a component (null removes it) and returns the previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        if (this == EMPTY) return old;
        Object def = item.components().get(type);
        if (Objects.equals(value, def)) patch.remove(type);
        else patch.put(type, value == null ? REMOVED : value);
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (this != EMPTY) {
            if (item.components().has(type)) patch.put(type, REMOVED); else patch.remove(type);
        }
        return old;
    }

    /** The effective components: the item's defaults with this stack's changes. */
    public DataComponentMap getComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        if (!isEmpty()) b.addAll(item.components());
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) put(b, e.getKey(), e.getValue());
        return b.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder b, DataComponentType<T> type, Object v) {
        b.set(type, v == REMOVED ? null : (T) v);
    }

    // -- enchantments and names ----------------------------------------------------

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public void enchant(Holder<Enchantment> enchantment, int level) {
        set(DataComponents.ENCHANTMENTS, getEnchantments().with(enchantment, level));
    }
    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName();
    }

    /** Mining speed of this stack on a state: a pickaxe's speed on blocks that need one, a sword's on cobweb, else 1. */
    public float getDestroySpeed(BlockState state) {
        if (is(ItemTags.PICKAXES) && state.requiresCorrectToolForDrops()) return getItem().miningSpeed();
        if (is(ItemTags.SWORDS) && state.is(Blocks.COBWEB)) return 15f;
        return 1f;
    }

    // -- comparison ---------------------------------------------------------------

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        return a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch);
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
