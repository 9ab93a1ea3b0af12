// Stand-in for Fabric Loader's main entrypoint interface (host API; not the real loader).
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
