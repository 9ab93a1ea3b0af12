// Stand-in for Minecraft's handle on one score (host API; not the real game).
package net.minecraft.world.scores;

public interface ScoreAccess {
    int get();

    void set(int value);
}
