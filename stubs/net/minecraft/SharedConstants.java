// Stand-in for Minecraft's shared constants (host API; not the real game).
package net.minecraft;

/** Version information of the stand-in host. */
public final class SharedConstants {
    /** The data version the stand-in writes; any fixed number works because only this code reads it. */
    public static final int DATA_VERSION = 4671;

    /**
     * Only a data version is answered here; the game's version also reports a name and protocol
     * version.
     */
    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override public DataVersion dataVersion() { return new DataVersion(DATA_VERSION); }
    };

    public static WorldVersion getCurrentVersion() { return CURRENT; }

    private SharedConstants() {}
}
