// Stand-in for Minecraft's handle on one score (host API; not the real game).
package net.minecraft.world.scores;

public interface ScoreAccess {
    void set(int value);
}
