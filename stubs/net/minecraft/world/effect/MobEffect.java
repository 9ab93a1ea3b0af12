// Stand-in for Minecraft's status effect type (host API; not the real game).
package net.minecraft.world.effect;

/** A status effect type; instantaneous ones act once when applied. */
public class MobEffect {
    private final boolean beneficial;
    private final boolean instantaneous;
    private final int color;

    public MobEffect(boolean beneficial, boolean instantaneous, int color) {
        this.beneficial = beneficial;
        this.instantaneous = instantaneous;
        this.color = color;
    }

    public boolean isBeneficial() { return beneficial; }
    public boolean isInstantenous() { return instantaneous; }
    public int getColor() { return color; }
}
