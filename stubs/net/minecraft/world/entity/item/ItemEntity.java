// Stand-in for Minecraft's dropped item entity (host API; not the real game).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A stack lying in the world: it falls, is picked up by players touching it, and despawns. */
public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    public ItemStack getItem() { return item; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    @Override
    public void tick() {
        super.tick();
        // The void floor is fixed at -128 here; Minecraft discards items 64 below the level's
        // minimum height.
        if (item.isEmpty() || ++age >= LIFETIME || getY() < -128.0) {
            discard();
            return;
        }
        if (pickupDelay > 0) pickupDelay--;
        Vec3 m = getDeltaMovement().add(0, -0.04, 0);
        boolean wasOnGround = onGround();
        setDeltaMovement(m);
        move(m.x, m.y, m.z);
        m = getDeltaMovement();
        // Ground slipperiness is fixed at 0.6; Minecraft uses the friction of the block below.
        double friction = wasOnGround ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(m.x * friction, m.y * 0.98, m.z * friction);
    }

    /** A player touching the item takes as much of it as fits; an emptied item entity goes away. */
    public void playerTouch(Player player) {
        if (isRemoved() || pickupDelay > 0 || item.isEmpty()) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }
}
