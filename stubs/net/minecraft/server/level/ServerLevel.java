// Stand-in for Minecraft's server level (host API; not the real game).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

/**
 * A level on the server: the block store of Level plus entities, players, game rules, weather,
 * clocks, the world spawn and forced chunks. Each server tick it ticks its entities.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final ServerChunkCache chunkSource;
    private final List<Entity> entities = new ArrayList<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<Long> forcedChunks = new HashSet<>();
    private final GameRules gameRules = new GameRules();
    private final WeatherData weatherData = new WeatherData();
    private final ServerClockManager clockManager = new ServerClockManager();
    private LevelData.RespawnData respawnData;

    /** The generator's ground becomes the base layers; the spawn is on top of it at x = z = 0. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        this.server = server;
        this.dimension = dimension;
        this.chunkSource = new ServerChunkCache(this, generator);
        applyGenerator(generator);
        int y = getMaxY();
        while (y >= getMinY() && getBlockState(0, y, 0).isAir()) y--;
        // A void world spawns at y 64, like an empty superflat.
        respawnData = LevelData.RespawnData.of(dimension, new BlockPos(0, y < getMinY() ? 64 : y + 1, 0), 0.0F, 0.0F);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public void setRespawnData(LevelData.RespawnData data) {
        respawnData = data;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess().lookupOrThrow(key);
    }

    /** Returns whether the forced state changed; forcing only matters for chunk loading, which the stand-in lacks. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = (chunkX & 0xFFFFFFFFL) | ((long) chunkZ << 32);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    // -- entities ---------------------------------------------------------------

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        if (entity instanceof ServerPlayer p) players.add(p);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player) {
        // The player only leaves both lists and is not marked removed, unlike Minecraft, whose
        // version also takes a removal reason and removes the entity.
        entities.remove(player);
        players.remove(player);
    }

    /** Players in this level; discarded ones are dropped first. */
    public List<ServerPlayer> players() {
        players.removeIf(Entity::isRemoved);
        return players;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        return getEntitiesOfClass(Entity.class, box, e -> e != except && predicate.test(e));
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) out.add(t);
            }
        }
        return out;
    }

    /**
     * One server tick of the entities: every live non-player entity ticks, and players tick only
     * when the host owns their ticking (the mod ticks its fake players itself).
     */
    public void tick() {
        // Only entities tick here; Minecraft's level tick also advances time and weather and runs
        // chunks and scheduled block ticks.
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) continue;
            if (e instanceof ServerPlayer p) {
                if (p.connection != null && p.connection.tickedByHost()) p.doTick();
            } else {
                e.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
    }
}
