// Stand-in for Minecraft's status effect constants (host API; not the real game).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** Effect holders; potions carry these same holder objects. */
public final class MobEffects {
    /**
     * Only these seven effects are registered, and each is made without the category and colour
     * that Minecraft's MobEffect constructor takes.
     */
    public static final Holder<MobEffect> SPEED = register("speed", new MobEffect());
    public static final Holder<MobEffect> STRENGTH = register("strength", new MobEffect());
    public static final Holder<MobEffect> INSTANT_HEALTH = register("instant_health", new MobEffect());
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost", new MobEffect());
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect());
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect());
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", new MobEffect());

    private static Holder<MobEffect> register(String id, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, id, effect);
    }

    public static void bootstrap() {}

    private MobEffects() {}
}
