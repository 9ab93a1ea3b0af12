// Stand-in for Minecraft's item enchantments component (host API; not the real game).
package net.minecraft.world.item.enchantment;

import java.util.Set;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;

import net.minecraft.core.Holder;

/** Immutable enchantment levels of a stack, in the order they were added. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) { this.levels = levels; }

    /** A copy with one level set (level <= 0 removes it). */
    public ItemEnchantments with(Holder<Enchantment> e, int level) {
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> next = new Object2IntLinkedOpenHashMap<>(levels);
        if (level <= 0) next.removeInt(e); else next.put(e, level);
        return new ItemEnchantments(next);
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(levels).object2IntEntrySet();
    }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
    @Override public String toString() { return "ItemEnchantments" + levels; }
}
