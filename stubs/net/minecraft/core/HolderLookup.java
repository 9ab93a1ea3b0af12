// Stand-in for Minecraft's holder lookup (host API; not the real game).
package net.minecraft.core;

import java.util.NoSuchElementException;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/** Looks up registered elements by key. */
public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        // The game's lookup throws IllegalStateException here, not NoSuchElementException.
        return get(key).orElseThrow(() -> new NoSuchElementException("Missing element " + key));
    }
}
