// Stand-in for Minecraft's world version (host API; not the real game).
package net.minecraft;

/** The game version that writes worlds and schematics. */
public interface WorldVersion {
    /**
     * The game's interface also declares name and protocol methods.
     */
    DataVersion dataVersion();
}
