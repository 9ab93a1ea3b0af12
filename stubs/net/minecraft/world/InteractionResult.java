// Stand-in for Minecraft's interaction outcome (host API; not the real game).
package net.minecraft.world;

/** PASS leaves the action to the next handler; SUCCESS ends it. */
public enum InteractionResult {
    /**
     * Minecraft has more outcomes, such as FAIL and CONSUME.
     */
    PASS,
    SUCCESS
}
