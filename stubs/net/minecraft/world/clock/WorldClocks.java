// Stand-in for Minecraft's world clock keys (host API; not the real game).
package net.minecraft.world.clock;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the clocks; bootstrap registers their values. */
public final class WorldClocks {
    public static final ResourceKey<WorldClock> OVERWORLD = ResourceKey.create(Registries.WORLD_CLOCK,
            Identifier.withDefaultNamespace("overworld"));

    private static boolean done;

    public static synchronized void bootstrap() {
        if (done) return;
        done = true;
        ((MappedRegistry<WorldClock>) BuiltInRegistries.WORLD_CLOCK).register(OVERWORLD, new WorldClock("overworld"));
    }

    private WorldClocks() {}
}
