// Stand-in for Minecraft's block entity (host API; not the real game).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data stored with a placed block. */
public class BlockEntity {
    private final BlockPos pos;
    private BlockState state;
    private Level level;
    private boolean removed;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getBlockPos() { return pos; }
    public BlockState getBlockState() { return state; }
    public void setBlockState(BlockState s) { state = s; }
    public Level getLevel() { return level; }
    public void setLevel(Level l) { level = l; }
    public boolean isRemoved() { return removed; }
    public void setRemoved() { removed = true; }
    /** Nothing is saved or synced by the stand-in, so there is nothing to mark. */
    public void setChanged() {}
}
