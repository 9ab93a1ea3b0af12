// Stand-in for Fabric Loader's public API (host API; not the real loader).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() { return FabricLoaderImpl.INSTANCE; }

    /** The directory the game runs in: the working directory unless a test set another. */
    Path getGameDir();
}
