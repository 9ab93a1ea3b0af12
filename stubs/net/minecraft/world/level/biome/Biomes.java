// Stand-in for Minecraft's biome keys (host API; not the real game).
package net.minecraft.world.level.biome;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the biomes; bootstrap registers their values. */
public final class Biomes {
    public static final ResourceKey<Biome> THE_VOID = key("the_void");
    public static final ResourceKey<Biome> PLAINS = key("plains");

    private static boolean done;

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }

    /**
     * Values go into a built-in registry, unlike Minecraft, whose biomes are data-driven and not
     * built in.
     */
    public static synchronized void bootstrap() {
        if (done) return;
        done = true;
        MappedRegistry<Biome> reg = (MappedRegistry<Biome>) BuiltInRegistries.BIOME;
        reg.register(THE_VOID, new Biome("the_void"));
        reg.register(PLAINS, new Biome("plains"));
    }

    private Biomes() {}
}
