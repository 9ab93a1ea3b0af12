// Stand-in for Minecraft's scoreboard score holder (host API; not the real game).
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) {
        return () -> name;
    }
}
