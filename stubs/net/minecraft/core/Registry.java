// Stand-in for Minecraft's registry (host API; not the real game).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry of elements keyed by id; also a holder lookup. */
public interface Registry<T> extends HolderLookup<T>, Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    Identifier getKey(T value);
    T getValue(Identifier id);
    boolean containsKey(Identifier id);
    Holder.Reference<T> wrapAsHolder(T value);

    /** Registers a value under "minecraft:id" (or a full "ns:path") in a builtin registry. */
    static <T, V extends T> V register(Registry<T> registry, String id, V value) {
        registerForHolder(registry, id, value);
        return value;
    }

    /** Like register, but returns the new value's holder. */
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, String id, T value) {
        // The game builds this id with the default namespace and so refuses a full ns:path, which
        // parse accepts here.
        return ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), Identifier.parse(id)), value);
    }
}
