// Stand-in for Minecraft's level (host API; not the real game).
package net.minecraft.world.level;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;

/**
 * The block store of a world, y -64..319. Blocks live in 16^3 sections allocated on first write;
 * an unwritten position reads from the per-height base layers (air, or a flat world's layers), so
 * an endless flat world costs nothing until it is built on. Entities are kept by ServerLevel.
 */
public abstract class Level implements BlockGetter, LevelHeightAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");

    /**
     * These are fixed for every level, unlike Minecraft, where minimum y and height come from each
     * dimension's type.
     */
    public static final int MIN_Y = -64;
    public static final int HEIGHT = 384;

    private final Map<Long, BlockState[]> sections = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final BlockState[] base = new BlockState[HEIGHT];
    // Single-threaded host: the last section looked up (null if it has none) is cached for the
    // navigator's many reads.
    private long lastKey = Long.MIN_VALUE;
    private BlockState[] lastSection;

    protected Level() { Arrays.fill(base, Blocks.AIR.defaultBlockState()); }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    // -- shape of the world -------------------------------------------------

    @Override public int getMinY() { return MIN_Y; }
    @Override public int getHeight() { return HEIGHT; }

    /** Sets the ground every unwritten column has: layers[i] is at y = minY + i. */
    public void setBaseLayers(List<BlockState> bottomUp) {
        Arrays.fill(base, Blocks.AIR.defaultBlockState());
        for (int i = 0; i < bottomUp.size() && i < HEIGHT; i++) base[i] = bottomUp.get(i);
        sections.clear();
        blockEntities.clear();
        lastKey = Long.MIN_VALUE;
        lastSection = null;
    }

    /** Takes the base layers from a flat generator; other generators leave the world empty. */
    public void applyGenerator(ChunkGenerator generator) {
        if (generator instanceof FlatLevelSource flat) setBaseLayers(flat.settings().getLayers());
    }

    /**
     * This is always the overworld type, whereas a Minecraft level returns the type of its own
     * dimension.
     */
    public DimensionType dimensionType() { return DimensionType.OVERWORLD; }
    /**
     * The built-in registries are always returned, whereas Minecraft returns the server's access,
     * which includes data-driven entries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.builtin(); }
    /**
     * This is always false, whereas a Minecraft level on the client side reports true.
     */
    public boolean isClientSide() { return false; }
    /** The server running this level; ServerLevel overrides it. */
    public MinecraftServer getServer() { return null; }

    /** Sounds are not played by the stand-in. */
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    // -- blocks ---------------------------------------------------------------

    private static long sectionKey(int x, int y, int z) { return BlockPos.asLong(x >> 4, y >> 4, z >> 4); }
    private static int index(int x, int y, int z) { return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15); }

    private BlockState[] section(int x, int y, int z, boolean create) {
        long k = sectionKey(x, y, z);
        // A cached miss (null) still falls through when the caller wants the section created.
        if (k == lastKey && (lastSection != null || !create)) return lastSection;
        BlockState[] s = sections.get(k);
        if (s == null && create) {
            s = new BlockState[4096];
            int y0 = (y >> 4) << 4;
            for (int dy = 0; dy < 16; dy++) Arrays.fill(s, dy << 8, (dy + 1) << 8, base[y0 + dy - MIN_Y]);
            sections.put(k, s);
        }
        lastKey = k;
        lastSection = s;
        return s;
    }

    public BlockState getBlockState(int x, int y, int z) {
        // Outside the build height this gives plain air, where Minecraft's level gives void air.
        if (y < MIN_Y || y >= MIN_Y + HEIGHT) return Blocks.AIR.defaultBlockState();
        BlockState[] s = section(x, y, z, false);
        return s == null ? base[y - MIN_Y] : s[index(x, y, z)];
    }

    @Override public BlockState getBlockState(BlockPos pos) { return getBlockState(pos.getX(), pos.getY(), pos.getZ()); }

    /**
     * Puts a state at pos (flags are accepted for parity; the stand-in has no clients or block
     * updates). Returns false when nothing changed or pos is outside the build height. A block
     * that has a block entity gets a fresh one when it replaces a different block.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (isOutsideBuildHeight(y)) return false;
        BlockState[] s = section(x, y, z, true);
        int i = index(x, y, z);
        BlockState old = s[i];
        if (old == state) return false;
        s[i] = state;
        long k = BlockPos.asLong(x, y, z);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(k);
            BlockEntity be = state.getBlock().newBlockEntity(pos.immutable(), state);
            if (be != null) blockEntities.put(k, be);
        }
        return true;
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }
}
