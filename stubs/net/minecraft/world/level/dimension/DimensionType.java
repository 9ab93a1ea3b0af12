// Stand-in for Minecraft's dimension type (host API; not the real game).
package net.minecraft.world.level.dimension;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.Level;

/** Height range and default clock of a dimension. */
public record DimensionType(int minY, int height, Optional<Holder<WorldClock>> defaultClock) {
    /** The overworld: y -64..319, timed by the overworld clock. */
    public static final DimensionType OVERWORLD = new DimensionType(Level.MIN_Y, Level.HEIGHT,
            Optional.of(BuiltInRegistries.WORLD_CLOCK.getOrThrow(WorldClocks.OVERWORLD)));
}
