// Stand-in for Minecraft's block (host API; not the real game).
package net.minecraft.world.level.block;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block type: its properties, states and shape. Singletons registered in Blocks. */
public class Block {
    public static final int UPDATE_CLIENTS = 2;

    private final Properties properties;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(Properties properties) { this(properties, new Property<?>[0]); }

    protected Block(Properties properties, Property<?>... stateProperties) {
        this.properties = properties;
        this.stateDefinition = new StateDefinition<>(this, Arrays.asList(stateProperties));
        this.defaultState = stateDefinition.any();
    }

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public Properties properties() { return properties; }
    public BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public Holder.Reference<Block> builtInRegistryHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(this); }

    /** The collision shape of one of this block's states; subclasses vary it by state. */
    public VoxelShape getCollisionShape(BlockState state) { return properties.shape; }

    /** A new block entity for a placed state, or null for blocks without one. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    /** English name made from the id ("red_bed" gives "Red Bed"); the stand-in has no language files. */
    public MutableComponent getName() { return Item.nameFromId(BuiltInRegistries.BLOCK.getKey(this).getPath()); }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** Block settings: hardness, collision shape, how it renders and whether it is replaced on placing. */
    public static final class Properties {
        /**
         * Hardness defaults to 1, unlike Minecraft's block properties, where it starts at 0 until
         * strength is called.
         */
        private float hardness = 1.0f;
        private VoxelShape shape = Shapes.block();
        private boolean solidRender = true;
        private boolean replaceable;
        private boolean air;

        public static Properties of() { return new Properties(); }

        /**
         * Only hardness is set, whereas Minecraft's strength also sets explosion resistance to the
         * same value.
         */
        public Properties strength(float h) { hardness = h; return this; }
        /** Hardness -1: cannot be broken. */
        public Properties unbreakable() { hardness = -1; return this; }
        public Properties shape(VoxelShape s) {
            shape = s;
            solidRender = false;
            return this;
        }
        public Properties noCollision() { return shape(Shapes.empty()); }
        public Properties noOcclusion() { solidRender = false; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties air() {
            air = true;
            replaceable = true;
            hardness = 0;
            return noCollision();
        }

        public float hardness() { return hardness; }
        public boolean isSolidRender() { return solidRender; }
        public boolean isReplaceable() { return replaceable; }
        public boolean isAir() { return air; }
    }
}
