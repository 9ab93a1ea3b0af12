// Stand-in for Fabric API's server lifecycle events (host API; not the real Fabric API).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    private ServerLifecycleEvents() {}

    /** While the server starts, before its first tick. */
    public static final Event<ServerStarting> SERVER_STARTING = Event.create(listeners -> server -> {
        for (ServerStarting l : listeners) l.onServerStarting(server);
    });

    /** Once the server is ready to tick. */
    public static final Event<ServerStarted> SERVER_STARTED = Event.create(listeners -> server -> {
        for (ServerStarted l : listeners) l.onServerStarted(server);
    });

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }
}
