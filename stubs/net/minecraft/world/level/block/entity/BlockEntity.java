// Stand-in for Minecraft's block entity (host API; not the real game).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data stored with a placed block. */
public class BlockEntity {
    /**
     * Stores neither pos nor state.
     */
    public BlockEntity(BlockPos pos, BlockState state) {}
}
