// Stand-in for Minecraft's mob (host API; not the real game).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A living entity that may have AI; without AI it does not move at all. */
public abstract class Mob extends LivingEntity {
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    /**
     * Does nothing here; Minecraft stops the mob despawning.
     */
    public void setPersistenceRequired() {}

    @Override
    protected boolean canMove() { return !noAi; }
}
