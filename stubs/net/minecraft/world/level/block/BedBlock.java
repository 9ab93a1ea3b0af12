// Stand-in for Minecraft's bed block (host API; not the real game).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;

/** A two-block bed; FACING points from the foot to the head. */
public class BedBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    /**
     * No block entity is made, unlike Minecraft's bed block, which creates one for its colour.
     */
    public BedBlock(Properties properties) {
        super(properties.shape(Shapes.box(0, 0, 0, 1, 0.5625, 1)), FACING, PART, OCCUPIED);
        registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT));
    }
}
