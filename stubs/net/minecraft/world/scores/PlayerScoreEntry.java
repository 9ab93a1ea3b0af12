// Stand-in for Minecraft's listed scoreboard score (host API; not the real game).
package net.minecraft.world.scores;

public record PlayerScoreEntry(String owner, int value) {
}
