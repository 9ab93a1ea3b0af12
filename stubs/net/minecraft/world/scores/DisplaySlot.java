// Stand-in for Minecraft's scoreboard display slots (host API; not the real game).
package net.minecraft.world.scores;

public enum DisplaySlot {
    /**
     * Only SIDEBAR here.
     */
    SIDEBAR
}
