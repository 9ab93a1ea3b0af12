// Stand-in for Fabric API's block break events (host API; not the real Fabric API).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    private PlayerBlockBreakEvents() {}

    /** Before a player breaks a block; the first listener returning false cancels the break. */
    public static final Event<Before> BEFORE = Event.create(listeners -> (world, player, pos, state, entity) -> {
        for (Before l : listeners) if (!l.beforeBlockBreak(world, player, pos, state, entity)) return false;
        return true;
    });

    /** After a player broke a block (only when no BEFORE listener cancelled it). */
    public static final Event<After> AFTER = Event.create(listeners -> (world, player, pos, state, entity) -> {
        for (After l : listeners) l.afterBlockBreak(world, player, pos, state, entity);
    });

    @FunctionalInterface
    public interface Before {
        boolean beforeBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level world, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
