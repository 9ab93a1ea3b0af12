// Stand-in for Minecraft's typed registry key (host API; not the real game).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

/** Interned key (registry id + element id), so keys compare with == as well as equals. */
public final class ResourceKey<T> {
    /**
     * The map holds its values strongly, so every key stays for the program's life; Minecraft's
     * table holds its keys weakly.
     */
    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registry, Identifier id) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registry + "/" + id, k -> new ResourceKey<>(registry, id));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return intern(registry.identifier(), id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) { return intern(ROOT, id); }

    public Identifier identifier() { return identifier; }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
