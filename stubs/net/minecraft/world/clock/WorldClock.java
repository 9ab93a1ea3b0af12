// Stand-in for Minecraft's world clock type (host API; not the real game).
package net.minecraft.world.clock;

/** A clock that counts a dimension's time of day; its ticks live in the server's clock manager. */
public record WorldClock(String name) {}
