// Stand-in for Fabric Loader's implementation (host API; not the real loader).
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds every {@code fabric.mod.json} on the class path and runs its {@code main} entrypoints.
 * Mods load once per JVM: a second server in the same JVM (tests) must not register every
 * listener again, because the Fabric events are static.
 */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");

    private Path gameDir;
    private boolean loaded;

    private FabricLoaderImpl() {}

    @Override
    public Path getGameDir() {
        return gameDir != null ? gameDir : Path.of(System.getProperty("user.dir")).toAbsolutePath();
    }

    /** Lets a test run the game in a directory of its own. */
    public void setGameDir(Path dir) { this.gameDir = dir; }

    public synchronized void loadMods() {
        if (loaded) return;
        loaded = true;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = FabricLoaderImpl.class.getClassLoader();
            Enumeration<URL> files = loader.getResources("fabric.mod.json");
            // Each mod's entrypoints run as soon as its file is read, in class path order, with no
            // dependency checks, unlike Fabric Loader, which resolves all mods first.
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                JsonObject mod;
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(in).getAsJsonObject();
                }
                LOGGER.info("Loading mod {} from {}", mod.has("id") ? mod.get("id").getAsString() : "?", url);
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("main")) continue;
                for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                    // An entrypoint is either a class name or an object with a "value" class name.
                    String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString()
                            : entry.getAsString();
                    Object instance = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
                    ((ModInitializer) instance).onInitialize();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not load mods", e);
        }
    }
}
