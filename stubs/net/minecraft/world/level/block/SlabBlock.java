// Stand-in for Minecraft's slab block (host API; not the real game).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A half block: bottom (default), top, or double (full). */
public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;

    private static final VoxelShape BOTTOM = Shapes.box(0, 0, 0, 1, 0.5, 1);
    private static final VoxelShape TOP = Shapes.box(0, 0.5, 0, 1, 1, 1);

    /**
     * Only TYPE is registered here; the game's slab also has a waterlogged property.
     */
    public SlabBlock(Properties properties) { super(properties.noOcclusion(), TYPE); }

    @Override public VoxelShape getCollisionShape(BlockState state) {
        return switch (state.getValue(TYPE)) {
            case BOTTOM -> BOTTOM;
            case TOP -> TOP;
            case DOUBLE -> Shapes.block();
        };
    }
}
