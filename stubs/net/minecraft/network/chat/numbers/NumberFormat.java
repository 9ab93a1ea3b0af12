// Stand-in for Minecraft's scoreboard number format (host API; not the real game).
package net.minecraft.network.chat.numbers;

/** How a score is shown; the stand-in has no display, so this is only a type. */
public interface NumberFormat {}
