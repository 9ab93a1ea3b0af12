// Stand-in for Minecraft's item (host API; not the real game).
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** An item type with its default data components. Singletons registered in Items. */
public class Item {
    private final DataComponentMap components;

    public Item(Properties properties) {
        this.components = properties.components.build();
    }

    public Holder.Reference<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }
    public DataComponentMap components() { return components; }

    /** English name made from the id ("golden_apple" gives "Golden Apple"). */
    public Component getName() { return nameFromId(BuiltInRegistries.ITEM.getKey(this).getPath()); }

    /**
     * Title-cases an id path ("red_bed" gives "Red Bed"); items and blocks are named this way as
     * the stand-in has no language files.
     */
    public static MutableComponent nameFromId(String path) {
        StringBuilder sb = new StringBuilder();
        for (String w : path.split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return Component.literal(sb.toString());
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    /** Item settings: stack size and default components. */
    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder();

        public Properties stacksTo(int n) { return component(DataComponents.MAX_STACK_SIZE, n); }
        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }
        public Properties food(net.minecraft.world.food.FoodProperties food) { return component(DataComponents.FOOD, food); }
    }
}
