// Stand-in for Minecraft's kind of click in a container menu (host API; not the real game).
package net.minecraft.world.inventory;

/**
 * Minecraft also has throw, clone and drag inputs.
 */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    PICKUP_ALL
}
