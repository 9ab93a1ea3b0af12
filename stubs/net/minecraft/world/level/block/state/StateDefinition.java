// Stand-in for Minecraft's block-state definition (host API; not the real game).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties of a block and its interned states (one object per value combination). */
public final class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Object>, BlockState> states = new HashMap<>();

    public StateDefinition(O owner, List<Property<?>> props) {
        this.owner = owner;
        for (Property<?> p : props) properties.put(p.getName(), p);
    }

    public Collection<Property<?>> getProperties() { return properties.values(); }
    public Property<?> getProperty(String name) { return properties.get(name); }

    /** The interned state with these values (package use by BlockState and Block). */
    BlockState state(net.minecraft.world.level.block.Block block, Map<Property<?>, Object> values) {
        // States are created on first request here, while the game builds every value combination
        // when the definition is made.
        return states.computeIfAbsent(values, v -> new BlockState(block, Map.copyOf(v), this));
    }

    /** The state with every property at its first value. */
    public BlockState any() {
        Map<Property<?>, Object> v = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) v.put(p, p.getPossibleValues().get(0));
        return state((net.minecraft.world.level.block.Block) owner, v);
    }

    public List<Property<?>> propertyList() { return new ArrayList<>(properties.values()); }
}
