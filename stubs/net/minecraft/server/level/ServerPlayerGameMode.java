// Stand-in for Minecraft's per-player block breaking and using (host API; not the real game).
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** What happens when a player breaks a block or uses a held block on one, with Fabric's break hooks. */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameType;
    }

    /** Returns false when the player already is in that mode. */
    public boolean changeGameModeForPlayer(GameType type) {
        // Only the stored mode changes here; Minecraft also updates the player's abilities and
        // tells the clients.
        if (type == gameType) return false;
        gameType = type;
        return true;
    }

    /** Fires BEFORE (any false cancels), removes the block, fires AFTER. Drops nothing. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        BlockEntity entity = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, entity)) return false;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, entity);
        return true;
    }

    /** Places a held block against the clicked face when that spot is free, using one item. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hit) {
        // Only block items act here, placed in their default state; Minecraft first lets the
        // clicked block and the item react.
        if (!(stack.getItem() instanceof BlockItem blockItem)) return InteractionResult.PASS;
        BlockPos target = hit.getBlockPos().relative(hit.getDirection());
        if (!level.getBlockState(target).canBeReplaced()) return InteractionResult.PASS;
        if (!level.setBlock(target, blockItem.getBlock().defaultBlockState(), 3)) return InteractionResult.PASS;
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
