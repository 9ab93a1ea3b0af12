// Stand-in for Minecraft's potion constants (host API; not the real game).
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/** Potion holders; durations in ticks (3600 = 3 minutes). */
public final class Potions {
    /**
     * Only seven potions here; the game also registers water, awkward, long and strong variants
     * and more.
     */
    public static final Holder<Potion> HEALING = register("healing", new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 0));
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing", new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 1));
    public static final Holder<Potion> SWIFTNESS = register("swiftness", new MobEffectInstance(MobEffects.SPEED, 3600, 0));
    public static final Holder<Potion> LEAPING = register("leaping", new MobEffectInstance(MobEffects.JUMP_BOOST, 3600, 0));
    public static final Holder<Potion> INVISIBILITY = register("invisibility", new MobEffectInstance(MobEffects.INVISIBILITY, 3600, 0));
    public static final Holder<Potion> STRENGTH = register("strength", new MobEffectInstance(MobEffects.STRENGTH, 3600, 0));
    public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance", new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 3600, 0));

    private static Holder<Potion> register(String id, MobEffectInstance... effects) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, id, new Potion(effects));
    }

    public static void bootstrap() {}

    private Potions() {}
}
