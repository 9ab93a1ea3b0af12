// Stand-in for Minecraft's interaction hand (host API; not the real game).
package net.minecraft.world;

public enum InteractionHand {
    /**
     * Minecraft also has OFF_HAND.
     */
    MAIN_HAND
}
