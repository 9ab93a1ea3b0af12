// Stand-in for Minecraft's dedicated-server main class (host API; not the real game).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Starts the server in the working directory and ticks it on this thread. A console thread runs
 * each typed line as a command (without the leading slash) on the server thread until {@code stop}.
 */
public final class Main {
    /**
     * Arguments are ignored, unlike the game's Main, which parses options such as nogui, port and
     * world.
     */
    public static void main(String[] args) throws IOException {
        long t0 = System.nanoTime();
        // No game dir is set yet, so this is the working directory.
        MinecraftServer server = MinecraftServer.start(FabricLoader.getInstance().getGameDir());
        Thread console = new Thread(() -> readConsole(server), "Server console handler");
        console.setDaemon(true);
        console.start();
        System.out.printf("Done (%.3fs)! Type a command, or \"stop\" to quit%n", (System.nanoTime() - t0) / 1e9);
        server.runServer();
        System.out.println("Stopping server");
        System.exit(0);
    }

    /** At end of input the server keeps running, as a real one does. */
    private static void readConsole(MinecraftServer server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.trim();
                if (command.isEmpty()) continue;
                // Only an exact stop ends input here; the game runs stop as an ordinary command.
                if (command.equals("stop") || command.equals("/stop")) {
                    // Queued like any command, so lines typed before it still run.
                    server.execute(server::stop);
                    return;
                }
                server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
            }
        } catch (IOException e) {
            System.err.println("Console read failed: " + e);
        }
    }

    private Main() {}
}
