// Stand-in for Minecraft's simple map-backed registry (host API; not the real game).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Insertion-ordered registry backed by an id map and an identity map from value to holder. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    private Runnable bootstrap;

    /** bootstrap loads the content class on the first read, so lookups never see a half-filled registry. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    private void load() {
        Runnable r = bootstrap;
        if (r != null) {
            bootstrap = null;
            r.run();
        }
    }

    public Holder.Reference<T> register(ResourceKey<T> k, T value) {
        // Only the id is checked. Registering one value under a second id silently replaces its
        // byValue entry, where the game's registry throws for a duplicate value. No freeze refuses
        // late registrations either.
        if (byId.containsKey(k.identifier())) throw new IllegalStateException("Duplicate registration " + k);
        Holder.Reference<T> ref = new Holder.Reference<>(k, value);
        byId.put(k.identifier(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    @Override public Identifier getKey(T value) {
        load();
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? null : r.key().identifier();
    }
    @Override public T getValue(Identifier id) {
        load();
        Holder.Reference<T> r = byId.get(id);
        return r == null ? null : r.value();
    }
    @Override public boolean containsKey(Identifier id) { load(); return byId.containsKey(id); }
    @Override public Holder.Reference<T> wrapAsHolder(T value) {
        load();
        Holder.Reference<T> r = byValue.get(value);
        if (r == null) throw new IllegalStateException("Unregistered value " + value + " in " + key);
        return r;
    }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { load(); return Optional.ofNullable(byId.get(k.identifier())); }
    @Override public Iterator<T> iterator() {
        load();
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> r : byId.values()) values.add(r.value());
        return values.iterator();
    }
}
