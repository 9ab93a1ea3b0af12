// Stand-in for Minecraft's block position argument (host API; not the real game).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Three words x y z: an integer each, or {@code ~} / {@code ~offset} relative to the source. */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    private BlockPosArgument() {}

    public static BlockPosArgument blockPos() { return new BlockPosArgument(); }

    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos pos = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
        ServerLevel level = context.getSource().getLevel();
        // Every position in the height range is stored, so only the height can make it unusable.
        if (level.isOutsideBuildHeight(pos.getY())) {
            throw new CommandSyntaxException("That position is out of this world! (" + pos.toShortString() + ")");
        }
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] offset = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw reader.error("Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            // Only ~ forms are read; the game also accepts ^ local coordinates, which here fail as
            // a bad integer.
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                relative[i] = true;
                if (reader.canRead() && reader.peek() != ' ') offset[i] = reader.readDouble();
            } else {
                offset[i] = reader.readInt();
            }
        }
        return source -> {
            Vec3 at = source.getPosition();
            return new BlockPos(resolve(offset[0], relative[0], at.x), resolve(offset[1], relative[1], at.y),
                    resolve(offset[2], relative[2], at.z));
        };
    }

    private static int resolve(double value, boolean relative, double origin) {
        return (int) Math.floor(relative ? origin + value : value);
    }
}
