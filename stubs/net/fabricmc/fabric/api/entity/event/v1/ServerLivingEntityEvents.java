// Stand-in for Fabric API's living entity events (host API; not the real Fabric API).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    /** Before damage is applied; the first listener returning false cancels the damage. */
    public static final Event<AllowDamage> ALLOW_DAMAGE = Event.create(listeners -> (entity, source, amount) -> {
        for (AllowDamage l : listeners) if (!l.allowDamage(entity, source, amount)) return false;
        return true;
    });

    /** Before a fatal hit kills; the first listener returning false cancels the death. */
    public static final Event<AllowDeath> ALLOW_DEATH = Event.create(listeners -> (entity, source, amount) -> {
        for (AllowDeath l : listeners) if (!l.allowDeath(entity, source, amount)) return false;
        return true;
    });

    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(LivingEntity entity, DamageSource source, float amount);
    }

    @FunctionalInterface
    public interface AllowDeath {
        boolean allowDeath(LivingEntity entity, DamageSource damageSource, float damageAmount);
    }
}
