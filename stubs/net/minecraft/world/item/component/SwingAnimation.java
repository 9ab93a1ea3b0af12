// Stand-in for Minecraft's swing animation setting (host API; not the real game).
package net.minecraft.world.item.component;

/** How an arm swing looks; the stand-in has no rendering, so it is only a value. */
public record SwingAnimation(String type, int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation("whack", 6);
}
