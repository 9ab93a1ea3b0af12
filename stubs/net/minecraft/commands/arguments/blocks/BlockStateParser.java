// Stand-in for Minecraft's block-state string parser (host API; not the real game).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Optional;
import java.util.StringJoiner;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads and writes block states as {@code namespace:block[prop=value,...]}. */
public final class BlockStateParser {
    private BlockStateParser() {}

    public record BlockResult(BlockState blockState) {}

    /**
     * Parses a block id with optional properties; unset properties keep the block's defaults. A
     * property name the stand-in block does not model is skipped (the stand-in's blocks carry
     * fewer properties than the game's, e.g. a fence's connections), but a bad value for a
     * modelled property is an error. Block entity data is not supported.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> lookup, String input, boolean allowNbt)
            throws CommandSyntaxException {
        int open = input.indexOf('[');
        String id = (open < 0 ? input : input.substring(0, open)).trim();
        Block block = lookup.get(ResourceKey.create(Registries.BLOCK, Identifier.parse(id)))
                .orElseThrow(() -> new CommandSyntaxException("Unknown block type '" + id + "'")).value();
        BlockState state = block.defaultBlockState();
        if (open >= 0) {
            if (!input.endsWith("]")) throw new CommandSyntaxException("Expected closing ] for block state properties: " + input);
            String body = input.substring(open + 1, input.length() - 1).trim();
            for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
                int eq = pair.indexOf('=');
                if (eq < 0) throw new CommandSyntaxException("Expected value for property '" + pair.trim() + "' on block " + id);
                Property<?> property = block.getStateDefinition().getProperty(pair.substring(0, eq).trim());
                // A property given twice keeps its last value here, whereas the game's parser
                // rejects the repeat.
                if (property != null) state = withValue(state, property, pair.substring(eq + 1).trim(), id);
            }
        }
        return new BlockResult(state);
    }

    private static <T> BlockState withValue(BlockState state, Property<T> property, String value, String id)
            throws CommandSyntaxException {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) {
            throw new CommandSyntaxException("Block " + id + " does not accept '" + value + "' for " + property.getName() + " property");
        }
        return state.setValue(property, parsed.get());
    }

    /** The id followed by every property of the state, in the block's property order. */
    public static String serialize(BlockState state) {
        Block block = state.getBlock();
        StringBuilder sb = new StringBuilder(BuiltInRegistries.BLOCK.getKey(block).toString());
        if (!block.getStateDefinition().getProperties().isEmpty()) {
            StringJoiner props = new StringJoiner(",", "[", "]");
            for (Property<?> property : block.getStateDefinition().getProperties()) {
                props.add(property.getName() + "=" + nameOf(state, property));
            }
            sb.append(props);
        }
        return sb.toString();
    }

    private static <T> String nameOf(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }
}
