// Stand-in for Minecraft's damage source factory (host API; not the real game).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

/** Builds the damage sources the host and the mod use. */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic", null, null);
    private final DamageSource fall = new DamageSource("fall", null, null);
    private final DamageSource outOfWorld = new DamageSource("outOfWorld", null, null);

    public DamageSource generic() { return generic; }

    public DamageSource fall() { return fall; }

    public DamageSource fellOutOfWorld() { return outOfWorld; }

    public DamageSource playerAttack(Player attacker) { return new DamageSource("player", attacker, attacker); }

    /** Direct entity is the arrow, the causing entity its shooter (may be null). */
    public DamageSource arrow(AbstractArrow arrow, Entity shooter) {
        return new DamageSource("arrow", arrow, shooter);
    }
}
