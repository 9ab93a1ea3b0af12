// Stand-in for Minecraft's parsed command coordinates (host API; not the real game).
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/** Coordinates as typed; relative ones are resolved against the source's position. */
@FunctionalInterface
public interface Coordinates {
    /**
     * The game's interface also gives the exact position, the rotation and per-axis relative
     * flags; only this method exists here.
     */
    BlockPos getBlockPos(CommandSourceStack source);
}
