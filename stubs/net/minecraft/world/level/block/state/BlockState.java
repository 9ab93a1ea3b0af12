// Stand-in for Minecraft's block state (host API; not the real game).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

/** An interned (block, property values) pair, so states compare with ==. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;
    private final StateDefinition<Block, BlockState> definition;

    BlockState(Block block, Map<Property<?>, Object> values, StateDefinition<?, ?> definition) {
        this.block = block;
        this.values = values;
        @SuppressWarnings("unchecked")
        StateDefinition<Block, BlockState> d = (StateDefinition<Block, BlockState>) definition;
        this.definition = d;
    }

    public Block getBlock() { return block; }
    public boolean isAir() { return block.properties().isAir(); }
    public boolean canBeReplaced() { return block.properties().isReplaceable(); }
    public boolean isSolidRender() { return block.properties().isSolidRender(); }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().hardness(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this); }
    /**
     * Returns the collision shape here; in the game the outline shape is its own method and can
     * differ, as for blocks with no collision.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> p) {
        Object v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }

    public <T, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + block);
        Map<Property<?>, Object> next = new LinkedHashMap<>(values);
        next.put(p, value);
        return definition.state(block, next);
    }

    /** The block-state string form, e.g. "minecraft:red_bed[facing=south,occupied=false,part=foot]". */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(block.builtInRegistryHolder().key().identifier()));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Property<?> p : definition.propertyList()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(p.getName()).append('=').append(nameOf(p));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    private <T> String nameOf(Property<T> p) { return p.getName(getValue(p)); }
}
