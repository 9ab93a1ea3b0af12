/*
 * Holds one process-wide combat mode, legacy by default, and applies it by rewriting an entity's
 * attack-speed base value; changing the mode affects only entities passed to apply afterwards.
 */
package com.callanix.combat;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class CombatSettings {

    public enum Mode { LEGACY_1_8, MODERN_1_9 }

    /**
     * A base of 100 cuts the attack cooldown (20 divided by attack speed) to 0.2 ticks, so swings
     * never wait.
     */
    private static final double LEGACY_ATTACK_SPEED = 100.0;
    private static final double MODERN_ATTACK_SPEED = 4.0;

    private static Mode mode = Mode.LEGACY_1_8;

    public static Mode mode() { return mode; }
    public static boolean isLegacy() { return mode == Mode.LEGACY_1_8; }
    public static void setMode(Mode newMode) { mode = newMode; }

    /** Apply the current mode to an entity by setting its attack-speed attribute base value. */
    public static void apply(LivingEntity entity) {
        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        // Entities lacking the attribute are skipped unchanged.
        if (attackSpeed == null) return;
        attackSpeed.setBaseValue(isLegacy() ? LEGACY_ATTACK_SPEED : MODERN_ATTACK_SPEED);
    }

    private CombatSettings() {}
}
