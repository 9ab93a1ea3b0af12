// Stand-in for Minecraft's flat world layer (host API; not the real game).
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A layer of one block, some blocks thick. */
public class FlatLayerInfo {
    private final int height;
    private final Block block;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.block = block;
    }

    public int getHeight() { return height; }
    public BlockState getBlockState() { return block.defaultBlockState(); }
}
