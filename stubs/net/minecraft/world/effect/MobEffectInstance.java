// Stand-in for Minecraft's active status effect (host API; not the real game).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect with a remaining duration in ticks (-1 = infinite) and an amplifier (0 = level I). */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private final int duration;
    private final int amplifier;

    /**
     * Holds only effect, duration and amplifier; Minecraft's class also has ambient, particle and
     * icon flags.
     */
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }
    public MobEffectInstance(MobEffectInstance other) { this(other.effect, other.duration, other.amplifier); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    @Override public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
