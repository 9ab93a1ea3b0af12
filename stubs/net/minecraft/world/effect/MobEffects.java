// Stand-in for Minecraft's status effect constants (host API; not the real game).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** Effect holders; potions carry these same holder objects. */
public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", new MobEffect(true, false, 0x33EBFF));
    public static final Holder<MobEffect> SLOWNESS = register("slowness", new MobEffect(false, false, 0x8BAFE0));
    public static final Holder<MobEffect> HASTE = register("haste", new MobEffect(true, false, 0xD9C043));
    public static final Holder<MobEffect> STRENGTH = register("strength", new MobEffect(true, false, 0xFFC700));
    public static final Holder<MobEffect> INSTANT_HEALTH = register("instant_health", new MobEffect(true, true, 0xF82423));
    public static final Holder<MobEffect> INSTANT_DAMAGE = register("instant_damage", new MobEffect(false, true, 0xA9656A));
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost", new MobEffect(true, false, 0xFDFF84));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(true, false, 0xCD5CAB));
    public static final Holder<MobEffect> RESISTANCE = register("resistance", new MobEffect(true, false, 0x9146F0));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(true, false, 0xFF9900));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", new MobEffect(true, false, 0xF6F6F6));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(false, false, 0x484D48));
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(true, false, 0x2552A5));

    private static Holder<MobEffect> register(String id, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, id, effect);
    }

    public static void bootstrap() {}

    private MobEffects() {}
}
