// Stand-in for Minecraft's server (host API; not the real game).
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dedicated server without networking: one overworld, the player list and scoreboard, a task
 * queue and a tick loop paced by the tick-rate manager. {@link #start} builds and starts it;
 * {@link #tickOnce} runs one tick (tests call it directly), {@link #runServer} loops until
 * {@link #stop}.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final Path workDir;
    private final String levelName;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final long[] tickTimesNanos = new long[100];
    private final Map<String, Integer> ops = new HashMap<>();
    private volatile boolean running = true;
    private volatile Thread serverThread;
    private int tickCount;

    protected MinecraftServer(Path workDir, Properties properties) {
        this.workDir = workDir;
        this.levelName = properties.getProperty("level-name", "world");
    }

    /**
     * Reads server.properties in workDir, builds the overworld from its level-type, loads the mods
     * and fires command registration, SERVER_STARTING and SERVER_STARTED.
     */
    public static MinecraftServer start(Path workDir) throws IOException {
        Properties properties = new Properties();
        Path file = workDir.resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(in);
            }
        }
        MinecraftServer server = new MinecraftServer(workDir, properties);
        String levelType = properties.getProperty("level-type", "minecraft:normal").trim();
        // Only the overworld is created; the game also builds the nether and the end.
        server.levels.put(Level.OVERWORLD, new ServerLevel(server, Level.OVERWORLD, generator(levelType)));
        FabricLoaderImpl.INSTANCE.setGameDir(workDir);
        FabricLoaderImpl.INSTANCE.loadMods();
        // Passes null where the game passes its command build context.
        CommandRegistrationCallback.EVENT.invoker().register(server.commands.getDispatcher(), null,
                Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        return server;
    }

    /**
     * A level-type naming a world preset on the class path (data/ns/worldgen/world_preset/name.json)
     * gives the flat generator of its overworld; any other value gives ordinary superflat ground.
     */
    private static ChunkGenerator generator(String levelType) throws IOException {
        Identifier id = Identifier.parse(levelType.toLowerCase());
        String resource = "data/" + id.getNamespace() + "/worldgen/world_preset/" + id.getPath() + ".json";
        InputStream stream = MinecraftServer.class.getClassLoader().getResourceAsStream(resource);
        // Any level-type without a preset on the class path gives superflat ground here, where the
        // game generates ordinary terrain for minecraft:normal.
        if (stream == null) return new FlatLevelSource(FlatLevelGeneratorSettings.getDefault());
        JsonObject preset;
        try (Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            preset = JsonParser.parseReader(in).getAsJsonObject();
        }
        JsonObject gen = preset.getAsJsonObject("dimensions").getAsJsonObject("minecraft:overworld")
                .getAsJsonObject("generator");
        // Non-flat presets throw here, while the game also supports noise generators.
        if (!"minecraft:flat".equals(gen.get("type").getAsString())) {
            throw new IOException(resource + ": only minecraft:flat generators are supported");
        }
        // Only layers and biome are read; the game's flat settings also take structure_overrides,
        // features and lakes, which are ignored here.
        JsonObject settings = gen.getAsJsonObject("settings");
        List<FlatLayerInfo> layers = new ArrayList<>();
        JsonArray layerArray = settings.has("layers") ? settings.getAsJsonArray("layers") : new JsonArray();
        for (JsonElement e : layerArray) {
            JsonObject layer = e.getAsJsonObject();
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(layer.get("block").getAsString()));
            if (block == null) throw new IOException(resource + ": unknown block " + layer.get("block"));
            layers.add(new FlatLayerInfo(layer.get("height").getAsInt(), block));
        }
        return flat(layers, settings.has("biome") ? settings.get("biome").getAsString() : "minecraft:plains");
    }

    private static ChunkGenerator flat(List<FlatLayerInfo> layers, String biome) {
        var biomes = BuiltInRegistries.BIOME;
        var holder = biomes.get(ResourceKey.create(Registries.BIOME, Identifier.parse(biome)))
                .orElseGet(() -> biomes.getOrThrow(Biomes.PLAINS));
        return new FlatLevelSource(new FlatLevelGeneratorSettings(layers, holder));
    }

    // -- ticking ------------------------------------------------------------------

    /** One tick: queued tasks, then every level's entities, then END_SERVER_TICK. */
    public void tickOnce() {
        long start = System.nanoTime();
        tickCount++;
        // Only the tasks queued so far, so a task that queues another cannot hold up the tick.
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e);
            }
        }
        for (ServerLevel level : levels.values()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickTimesNanos[tickCount % tickTimesNanos.length] = System.nanoTime() - start;
    }

    /** Ticks until stop(), sleeping to the tick-rate manager's interval; late ticks catch up. */
    public void runServer() {
        serverThread = Thread.currentThread();
        long next = System.nanoTime();
        while (running) {
            tickOnce();
            next += tickRateManager.nanosecondsPerTick();
            long wait;
            while (running && (wait = next - System.nanoTime()) > 0) LockSupport.parkNanos(wait);
            // More than two seconds behind: skip ahead instead of racing through the backlog.
            if (System.nanoTime() - next > 2_000_000_000L) next = System.nanoTime();
        }
    }

    public void stop() {
        // Only ends the loop: no world is saved and Fabric's SERVER_STOPPING and SERVER_STOPPED
        // events never fire, unlike the game.
        running = false;
        Thread t = serverThread;
        if (t != null) LockSupport.unpark(t);
    }

    /** Queues a task for the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Durations of the last 100 ticks; 0 where no tick ran yet. */
    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    // -- world and players --------------------------------------------------------

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.builtin();
    }

    public Path getWorldPath(LevelResource resource) {
        return workDir.resolve(levelName).resolve(resource.id());
    }

    /** Gives a player name an operator permission level (0 removes it). */
    public void setOp(String name, int level) {
        if (level <= 0) ops.remove(name);
        else ops.put(name, level);
    }

    public int getProfilePermissions(GameProfile profile) {
        // Ops are kept in memory by name only, never read from or written to ops.json as the game
        // does.
        return ops.getOrDefault(profile.name(), 0);
    }

    // -- commands -----------------------------------------------------------------

    public Commands getCommands() {
        return commands;
    }

    /** The console: permission 4 at the overworld's spawn; replies are printed. */
    public CommandSourceStack createCommandSourceStack() {
        return createCommandSourceStack(this::sendSystemMessage);
    }

    /** The console source with its replies sent to output instead (a test collects them). */
    public CommandSourceStack createCommandSourceStack(Consumer<Component> output) {
        ServerLevel level = overworld();
        BlockPos spawn = level.getRespawnData().pos();
        return new CommandSourceStack(output, Vec3.atBottomCenterOf(spawn), level, this, null, 4);
    }

    /** Messages to the server itself go to the console. */
    public void sendSystemMessage(Component message) {
        // Printed to standard output; the game logs it through its logger.
        System.out.println(message.getString());
    }
}
