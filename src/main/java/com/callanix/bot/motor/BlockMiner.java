/*
 * Digs one block at a time across ticks, holding the target and its fractional progress between
 * calls. The caller calls dig each tick on the same position until it returns true, and calls stop
 * to abandon the dig. Each tick holds a tool, swings the arm now and then, and adds a
 * vanilla-style share of the break. At progress 1 the break goes to the server's game mode, whose
 * result dig returns.
 */
package com.callanix.bot.motor;

import com.callanix.compat.Compat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Breaks blocks the way a player digs: with the best pickaxe in hand, taking as long as the
 * block's hardness and the tool allow, and finishing through the host's
 * {@code gameMode.destroyBlock}, so the mod's block-break hooks see every break, beds included.
 */
public final class BlockMiner {

    // Survival reach, eye to block centre, as BlockPlacer measures it.
    private static final double REACH = 4.5;

    private final ServerPlayer entity;
    private final HandManager hands;
    private BlockPos digging;
    private double progress;
    private int swingTimer;

    public BlockMiner(ServerPlayer entity, HandManager hands) {
        this.entity = entity;
        this.hands = hands;
    }

    /** The block centre lies within reach of the eyes. */
    public boolean canReach(BlockPos pos) {
        return entity.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) <= REACH * REACH;
    }

    /**
     * One tick of digging at {@code pos}. Switching blocks restarts the progress, as it does for
     * a player. Returns true on the tick the block breaks.
     */
    public boolean dig(BlockPos pos) {
        BlockState state = entity.level().getBlockState(pos);
        float hardness = state.getDestroySpeed(entity.level(), pos);
        // Air, unbreakable blocks (negative hardness) and blocks out of reach end the dig, so
        // progress never carries across a gap.
        if (state.isAir() || hardness < 0 || !canReach(pos)) { stop(); return false; }
        // The immutable copy keeps a mutable position the caller goes on changing from moving the
        // target.
        if (!pos.equals(digging)) { digging = pos.immutable(); progress = 0; }
        boolean bed = state.getBlock() instanceof BedBlock;
        // A bed is never dug with the pickaxe, and when no pickaxe gets selected the weapon is
        // held instead.
        boolean pick = !bed && hands.selectPickaxe();
        if (!pick) hands.selectWeapon();
        // The timer starts at 0, so the first tick swings and then one swing follows every 4
        // ticks.
        if (--swingTimer <= 0) { Compat.swing(entity); swingTimer = 4; }
        // Vanilla pace: speed / hardness / 30 per tick with a fitting tool, / 100 for stone-like
        // blocks dug by hand; soft blocks (wool, beds) count as fitting bare-handed.
        double speed = pick ? toolSpeed(entity.getMainHandItem()) : 1.0;
        // 0.85 sits just above wool's 0.8, so wool and beds count as soft.
        double per = speed / Math.max(0.05, hardness) / (pick || hardness < 0.85 ? 30.0 : 100.0);
        // Worked: wool (0.8) by hand gains 1/0.8/30 ≈ 0.042 a tick, about 24 ticks; stone (1.5)
        // with an iron pickaxe gains 6/1.5/30 ≈ 0.133, 8 ticks; zero-hardness blocks break on the
        // first tick.
        progress += hardness == 0 ? 1.0 : per;
        if (progress < 1.0) return false;
        stop();
        return entity.gameMode.destroyBlock(pos);
    }

    public void stop() {
        digging = null;
        progress = 0;
    }

    private static double toolSpeed(ItemStack tool) {
        // Only wooden, stone and iron pickaxes are recognised; any other item gets speed 1.
        double base = tool.getItem() == Items.IRON_PICKAXE ? 6 : tool.getItem() == Items.STONE_PICKAXE ? 4
                : tool.getItem() == Items.WOODEN_PICKAXE ? 2 : 1;
        int eff = Compat.level(tool, Compat.EFFICIENCY);
        // Vanilla: Efficiency adds level squared plus one to a fitting tool's speed.
        return eff > 0 ? base + eff * eff + 1 : base;
    }
}
