// Stand-in for Minecraft's potion type (host API; not the real game).
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

/** A potion type and the effects it gives. */
public class Potion {
    private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    public String name() { return name; }
    public List<MobEffectInstance> getEffects() { return effects; }
}
