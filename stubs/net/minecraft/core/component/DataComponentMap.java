// Stand-in for Minecraft's data component map (host API; not the real game).
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** An immutable map of data components. */
public interface DataComponentMap {
    <T> T get(DataComponentType<? extends T> type);

    static Builder builder() { return new Builder(); }

    /** Collects components into a map. */
    final class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) map.remove(type); else map.put(type, value);
            return this;
        }
        public DataComponentMap build() { return new Simple(new LinkedHashMap<>(map)); }
    }

    /** Map-backed implementation; equal when the maps are equal. */
    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @SuppressWarnings("unchecked")
        @Override public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
    }
}
