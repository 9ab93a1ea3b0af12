// Stand-in for Minecraft's shared block-state properties (host API; not the real game).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** Properties shared by several blocks. */
public final class BlockStateProperties {
    /**
     * Only six properties exist here; the game's class also defines powered, waterlogged, age and
     * many more.
     */
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing", Direction.class,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class, BedPart.HEAD, BedPart.FOOT);
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");
    public static final BooleanProperty HANGING = BooleanProperty.create("hanging");
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class,
            Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);

    private BlockStateProperties() {}
}
