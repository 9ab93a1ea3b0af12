/*
 * Places blocks for a bot one click at a time. canPlaceAt checks the spot and pick chooses a
 * stack. The stack is brought into the selected hotbar slot, the block is written straight to the
 * level and one item is used up. A cooldown that tick counts down keeps clicks at least four ticks
 * apart, so tick must run every bot tick or placing stalls after the first block. Each success
 * goes, with the current team name, to the running match.
 */
package com.callanix.bot.motor;

import com.callanix.bot.human.HumanRandom;
import com.callanix.bot.human.SkillProfile;
import com.callanix.compat.Compat;
import com.callanix.game.GameManager;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The block placement port: puts one block from the bot's own inventory into the world, within
 * reach and against a solid face, at a human clicking cadence. Every placed block is reported to
 * the running match, which is the only record of who built what.
 *
 * <p>End stone is kept out of bridging and out of {@link #countBlocks}: the shop tracks it
 * separately as bed-defence material, so only {@link #placeAt(BlockPos, boolean)} with
 * {@code hard} set spends it.</p>
 */
public final class BlockPlacer {

    /** Eye-to-block-centre reach, in blocks (survival reach is about 4.5). */
    private static final double REACH = 4.5;

    private final ServerPlayer entity;
    private final SkillProfile skill;
    private final HumanRandom rng;
    /** The bot's team name at the moment of placing; null outside a match. */
    private final Supplier<String> teamName;
    /** Ticks left before the next click may place. */
    private int cooldown;

    public BlockPlacer(ServerPlayer entity, SkillProfile skill, HumanRandom rng, Supplier<String> teamName) {
        this.entity = entity;
        this.skill = skill;
        this.rng = rng;
        this.teamName = teamName;
    }

    /** Counts the cadence down; called once per bot tick. */
    public void tick() {
        if (cooldown > 0) cooldown--;
    }

    /** Placeable building blocks carried (every block item except end stone). */
    public int countBlocks() {
        // Scans every container slot and sums the stack sizes; it is zero when the bot carries
        // only end stone.
        int n = 0;
        Inventory inv = entity.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (isBuildBlock(s)) n += s.getCount();
        }
        return n;
    }

    public boolean hasBlocks() {
        return countBlocks() > 0;
    }

    /** The click cadence allows another placement this tick. */
    public boolean isReady() {
        return cooldown <= 0;
    }

    /** Within reach, free (air or replaceable), against a solid face and clear of every player. */
    public boolean canPlaceAt(BlockPos pos) {
        Level level = entity.level();
        // An occupied spot fails unless its block is replaceable, such as grass or water.
        if (!level.getBlockState(pos).isAir() && !level.getBlockState(pos).canBeReplaced()) return false;
        if (entity.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > REACH * REACH) return false;
        // At least one of the six neighbours must be neither air nor replaceable, so a block never
        // goes into mid-air.
        if (supportOf(pos) == null) return false;
        // A block may not be placed into any player's body (0.6 wide, 1.8 tall): 0.8 is the block's
        // half width 0.5 plus the body's 0.3.
        for (ServerPlayer p : Compat.serverLevel(entity).players()) {
            if (p.isSpectator()) continue;
            // For a block at x 10, whose centre is 10.5, a player at x 11.25 is 0.75 away and
            // blocks it, while one at 11.35 does not. The Y test checks whether the feet-to-head
            // span overlaps the block's one-block height.
            if (Math.abs(p.getX() - (pos.getX() + 0.5)) < 0.8 && Math.abs(p.getZ() - (pos.getZ() + 0.5)) < 0.8
                    && p.getY() < pos.getY() + 1 && p.getY() + 1.8 > pos.getY()) return false;
        }
        return true;
    }

    public boolean placeAt(BlockPos pos) {
        return placeAt(pos, false);
    }

    /**
     * Places one held block at {@code pos}; {@code hard} prefers end stone (bed defence). True
     * when the block now stands there.
     */
    public boolean placeAt(BlockPos pos, boolean hard) {
        // Both checks come before any inventory change, so a refused call leaves the inventory and
        // the cadence as they were.
        if (!isReady() || !canPlaceAt(pos)) return false;
        int slot = pick(hard);
        if (slot < 0) return false;
        Inventory inv = entity.getInventory();
        // Held like a player would hold it: hotbar stacks are selected, others swapped in.
        if (slot >= 9) {
            int sel = Compat.selectedSlot(inv);
            ItemStack wanted = inv.getItem(slot).copy();
            inv.setItem(slot, inv.getItem(sel).copy());
            inv.setItem(sel, wanted);
            slot = sel;
        }
        Compat.setSelectedSlot(inv, slot);
        ItemStack stack = inv.getItem(slot);
        // The cast holds because pick returns only block-item slots; the default state carries no
        // facing or orientation.
        BlockState state = ((BlockItem) stack.getItem()).getBlock().defaultBlockState();
        // Flag 3 both updates neighbours and sends the change to clients.
        entity.level().setBlock(pos, state, 3);
        stack.shrink(1);
        if (stack.isEmpty()) inv.setItem(slot, ItemStack.EMPTY);
        Compat.swing(entity);
        // Right-click repeats every 4 ticks at best; weaker hands are a little slower and uneven.
        cooldown = 4 + (rng.chance(0.7 - 0.6 * skill.skill) ? 1 + rng.raw().nextInt(3) : 0);
        // Reported only after the block is set; the team comes from the supplier at this moment.
        GameManager.get().notePlaced(pos.immutable(), teamName.get());
        return true;
    }

    /** Adds {@code count} of {@code item}, a stack at a time. */
    public void giveBlocks(Item item, int count) {
        // Split into stacks of 64, so 100 gives 64 and then 36; a zero or negative count adds
        // nothing.
        while (count > 0) {
            int n = Math.min(64, count);
            entity.getInventory().add(new ItemStack(item, n));
            count -= n;
        }
    }

    /** The neighbour whose solid face the new block is placed against, or null. */
    private BlockPos supportOf(BlockPos pos) {
        Level level = entity.level();
        // When several neighbours qualify, the order of Direction.values() decides which is
        // returned; canPlaceAt only needs a non-null answer.
        for (Direction d : Direction.values()) {
            BlockState s = level.getBlockState(pos.relative(d));
            if (!s.isAir() && !s.canBeReplaced()) return pos.relative(d);
        }
        return null;
    }

    /** Slot of the stack to place: end stone first when {@code hard}, else any building block. */
    private int pick(boolean hard) {
        Inventory inv = entity.getInventory();
        int any = -1;
        // 0 to 35 are the hotbar and main grid; armour and offhand slots follow.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.getItem(i);
            // With hard set, the first end stone stack found returns at once; otherwise, or when
            // there is none, the choice below is used.
            if (hard && s.getItem() == Items.END_STONE) return i;
            // The selected hotbar slot wins ties, so a bridge keeps using the stack in hand.
            if (isBuildBlock(s) && (any < 0 || i == Compat.selectedSlot(inv))) any = i;
        }
        // -1 when slots 0 to 35 hold no building block, which placeAt treats as failure. Wool in
        // slots 2 and 5 with 5 selected gives 5, and with 0 selected gives 2.
        return any;
    }

    private static boolean isBuildBlock(ItemStack s) {
        // End stone is a block item too, so it is excluded by name; every other block item counts.
        return !s.isEmpty() && s.getItem() instanceof BlockItem && s.getItem() != Items.END_STONE;
    }
}
