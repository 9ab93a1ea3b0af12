package com.callanix.combat;

import com.callanix.compat.Compat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Records melee hits and damage per victim entity id, to be taken back shortly after. A record is
 * only returned when taken within two ticks of being written.
 */
public final class HitLedger {

    /** A melee hit: the attacker, its sprint state, knockback bonus, yaw and position. */
    public record Melee(ServerPlayer attacker, boolean sprint, int knockbackLevel, float yaw,
                        double x, double z, long tick) {
    }

    /** Damage taken: the attacker, whether the victim was fresh, and whether it was a projectile. */
    public record Damage(Entity attacker, boolean fresh, boolean projectile, long tick) {
    }

    /**
     * Keyed by victim entity id and holding one record per victim. A newer hit overwrites an older
     * one not yet taken.
     */
    private static final Map<Integer, Melee> MELEE = new HashMap<>();
    private static final Map<Integer, Damage> DAMAGE = new HashMap<>();

    private HitLedger() {
    }

    /** The current server tick when known, otherwise 0. */
    private static long now(Entity entity) {
        // Without a server every tick reads 0, so records never age out.
        return entity.level().getServer() == null ? 0L : entity.level().getServer().getTickCount();
    }

    public static void recordMelee(Entity target, Player attacker) {
        if (!(attacker instanceof ServerPlayer sp)) {
            return;
        }
        int kb = Compat.knockbackBonus(attacker);
        MELEE.put(target.getId(), new Melee(sp, attacker.isSprinting(), kb,
                attacker.getYRot(), attacker.getX(), attacker.getZ(), now(target)));
    }

    public static void recordDamage(LivingEntity victim, DamageSource source) {
        // Fresh means at most 10 ticks of hurt-invulnerability remain on the victim.
        boolean fresh = Compat.invulnTime(victim) <= 10;
        // The projectile flag comes from the direct entity. The recorded attacker is the source's
        // entity, such as the shooter.
        boolean projectile = source.getDirectEntity() instanceof Projectile;
        DAMAGE.put(victim.getId(), new Damage(source.getEntity(), fresh, projectile, now(victim)));
    }

    public static Melee takeMelee(Entity victim) {
        // Removed before the age check, so a stale record is discarded and each record is returned
        // at most once.
        Melee melee = MELEE.remove(victim.getId());
        // A record written at tick 100 is returned through tick 102. From tick 103 it yields null.
        return melee == null || now(victim) - melee.tick > 2 ? null : melee;
    }

    public static Damage takeDamage(Entity victim) {
        Damage damage = DAMAGE.remove(victim.getId());
        return damage == null || now(victim) - damage.tick > 2 ? null : damage;
    }

    public static void clear() {
        // Records never taken otherwise stay in these static maps indefinitely.
        MELEE.clear();
        DAMAGE.clear();
    }
}
