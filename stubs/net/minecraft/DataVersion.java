// Stand-in for Minecraft's data version (host API; not the real game).
package net.minecraft;

/** The numeric data version stored in saved files. */
public record DataVersion(int version) {}
