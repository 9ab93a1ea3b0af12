// Stand-in for Minecraft's registry access (host API; not the real game).
package net.minecraft.core;

import java.util.NoSuchElementException;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Finds registries by key. */
public interface RegistryAccess {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        // The game throws IllegalStateException for a missing registry, not
        // NoSuchElementException.
        return this.<E>lookup(key).orElseThrow(() -> new NoSuchElementException("Missing registry " + key));
    }

    /** The stand-in's single registry view. */
    static RegistryAccess builtin() { return BuiltInRegistries.ACCESS; }
}
