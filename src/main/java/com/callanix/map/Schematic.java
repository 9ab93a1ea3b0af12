/*
 * Converts between gzipped Sponge-style NBT schematics and an in-memory grid of palette indices,
 * and writes that grid into a server level. load parses the palette into block states and raw
 * names, then decodes one varint index per cell in x-fastest, then z, then y order. save scans a
 * world region, trims it to its non-air blocks and writes the same layout back, so its output
 * loads again. stateAt, nameAt and findAllWhere read the blocks, palette and paletteNames arrays
 * through indexOf, and paste places each non-air state relative to an origin.
 */
package com.callanix.map;

import com.callanix.compat.Compat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads and writes Sponge schematics (gzipped NBT) and pastes them block by block.
 *
 * <p>Only block states are kept; block entity data is neither read nor written.</p>
 */
public final class Schematic {

    public final int width, height, length;
    /**
     * One palette index per cell, width*height*length entries, addressed through indexOf; load
     * only rejects negative values, so an index past the palette is kept and later read as air.
     */
    private final int[] blocks;
    private final BlockState[] palette;
    /** Palette index to block id ("minecraft:red_bed[facing=south,...]"), keeping properties. */
    private final String[] paletteNames;

    private Schematic(int width, int height, int length, int[] blocks,
                      BlockState[] palette, String[] paletteNames) {
        this.width = width;
        this.height = height;
        this.length = length;
        this.blocks = blocks;
        this.palette = palette;
        this.paletteNames = paletteNames;
    }

    public static Schematic load(ServerLevel level, File file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            return load(level, in);
        }
    }

    /** Parses a gzipped schematic stream. */
    public static Schematic load(ServerLevel level, InputStream stream) throws Exception {
        CompoundTag root = NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
        // Accepts both a root wrapped in a "Schematic" compound, as save writes it, and a flat
        // root holding the fields directly.
        CompoundTag sch = root.contains("Schematic")
                ? Compat.nbtCompound(root, "Schematic") : root;

        // Sizes are stored as signed shorts; masking with 0xffff reads them as 0..65535, so a
        // stored -1 becomes 65535 rather than a negative size.
        int width = Compat.nbtShort(sch, "Width") & 0xffff;
        int height = Compat.nbtShort(sch, "Height") & 0xffff;
        int length = Compat.nbtShort(sch, "Length") & 0xffff;

        // Block data may sit in a nested "Blocks" compound under "Data", or directly on the
        // schematic under "BlockData"; both layouts are read.
        CompoundTag container = sch.contains("Blocks")
                ? Compat.nbtCompound(sch, "Blocks") : sch;
        CompoundTag paletteTag = Compat.nbtCompound(container, "Palette");
        byte[] data = container.contains("Data")
                ? Compat.nbtBytes(container, "Data") : Compat.nbtBytes(container, "BlockData");

        // minId starts at 0, so only a negative id can lower it.
        int maxId = 0;
        int minId = 0;
        int keyCount = 0;
        for (String key : Compat.nbtKeys(paletteTag)) {
            int id = Compat.nbtInt(paletteTag, key);
            maxId = Math.max(maxId, id);
            minId = Math.min(minId, id);
            keyCount++;
        }
        // Ids must fit 0..keyCount-1; for example three keys with ids 0, 1 and 5 throw and report
        // 5. Duplicate ids pass this check and leave null slots, which stateAt and nameAt read as
        // air.
        if (minId < 0 || (keyCount > 0 && maxId >= keyCount)) {
            throw new IOException("palette index out of range: " + (minId < 0 ? minId : maxId));
        }
        BlockState[] palette = new BlockState[maxId + 1];
        String[] names = new String[maxId + 1];
        HolderLookup<Block> lookup = level.holderLookup(Registries.BLOCK);
        for (String key : Compat.nbtKeys(paletteTag)) {
            int id = Compat.nbtInt(paletteTag, key);
            names[id] = key;
            BlockState state;
            try {
                // A key that fails to parse becomes air in palette, but names keeps the raw key,
                // so nameAt and findAllWhere still see it.
                state = BlockStateParser.parseForBlock(lookup, key, false).blockState();
            } catch (Exception e) {
                state = Blocks.AIR.defaultBlockState();
            }
            palette[id] = state;
        }

        long volume = (long) width * height * length;
        int dataLength = data == null ? 0 : data.length;
        // Every cell takes at least one varint byte, so fewer bytes than cells cannot decode; the
        // long product keeps large sizes from overflowing, and after this check the volume fits in
        // an int.
        if (volume > dataLength) {
            throw new IOException("block data too short for " + width + "x" + height + "x" + length);
        }
        int total = (int) volume;
        int[] blocks = new int[total];
        int cursor = 0;
        for (int i = 0; i < total; i++) {
            // Varint: 7 bits per byte, high bit = continuation.
            int value = 0;
            int shift = 0;
            while (true) {
                // A shift past 28 would mean a sixth byte, more than an int's 32 bits; running out
                // of data mid-value also throws.
                if (cursor >= dataLength || shift > 28) {
                    throw new IOException("malformed block data at index " + i);
                }
                byte b = data[cursor++];
                // Low seven bits first; for example bytes 0x96 0x01 give 0x16 | (1 << 7) = 150.
                value |= (b & 0x7f) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
            }
            // A fifth byte can set bit 31 and make the value negative, which is rejected here.
            if (value < 0) {
                throw new IOException("malformed block data at index " + i);
            }
            blocks[i] = value;
        }
        return new Schematic(width, height, length, blocks, palette, names);
    }

    /**
     * Captures {@code from..to} (inclusive) as a Sponge v3 schematic and writes
     * it to {@code out} - the counterpart of {@link #load}.
     *
     * <p>The capture is trimmed to the bounding box of the non-air blocks in the
     * region, so surrounding air is not written.</p>
     *
     * @return a human summary ({@code WxHxL, N block states, NNN KB}) for the caller to display
     */
    public static String save(ServerLevel level, BlockPos from, BlockPos to, File out) throws Exception {
        // Normalises the corners so from and to may be given in either order.
        int minX = Math.min(from.getX(), to.getX()), minY = Math.min(from.getY(), to.getY());
        int minZ = Math.min(from.getZ(), to.getZ());
        int maxX = Math.max(from.getX(), to.getX()), maxY = Math.max(from.getY(), to.getY());
        int maxZ = Math.max(from.getZ(), to.getZ());

        // First pass: the tight bounding box of non-air blocks.
        int tMinX = Integer.MAX_VALUE, tMinY = Integer.MAX_VALUE, tMinZ = Integer.MAX_VALUE;
        int tMaxX = Integer.MIN_VALUE, tMaxY = Integer.MIN_VALUE, tMaxZ = Integer.MIN_VALUE;
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) {
            if (!level.getBlockState(scan.set(x, y, z)).isAir()) {
                if (x < tMinX) tMinX = x; if (y < tMinY) tMinY = y; if (z < tMinZ) tMinZ = z;
                if (x > tMaxX) tMaxX = x; if (y > tMaxY) tMaxY = y; if (z > tMaxZ) tMaxZ = z;
            }
        }
        // With no non-air block the max stays Integer.MIN_VALUE, below the min, so this catches an
        // empty region.
        if (tMaxX < tMinX) throw new IllegalStateException("nothing built in that region");
        int width = tMaxX - tMinX + 1, height = tMaxY - tMinY + 1, length = tMaxZ - tMinZ + 1;

        // Second pass: palette + varint indices in x-fastest order - the layout
        // load(...) reads back.
        Map<String, Integer> palette = new LinkedHashMap<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Loop nesting y, z, x writes cells in the same order indexOf addresses them.
        for (int y = 0; y < height; y++) for (int z = 0; z < length; z++) for (int x = 0; x < width; x++) {
            BlockState state = level.getBlockState(scan.set(tMinX + x, tMinY + y, tMinZ + z));
            String key = BlockStateParser.serialize(state);
            Integer id = palette.get(key);
            // Ids are handed out in first-seen order, and the LinkedHashMap keeps that order, so
            // the written palette maps keys to 0..n-1 with no gaps.
            if (id == null) { id = palette.size(); palette.put(key, id); }
            int v = id;                          // varint encode
            // Seven bits per byte with the high bit as continuation; for example 300 is written as
            // 0xAC then 0x02.
            while ((v & ~0x7f) != 0) { data.write((v & 0x7f) | 0x80); v >>>= 7; }
            data.write(v);
        }

        CompoundTag paletteTag = new CompoundTag();
        for (Map.Entry<String, Integer> e : palette.entrySet()) paletteTag.putInt(e.getKey(), e.getValue());
        CompoundTag blocks = new CompoundTag();
        blocks.put("Palette", paletteTag);
        blocks.putByteArray("Data", data.toByteArray());

        CompoundTag sch = new CompoundTag();
        sch.putInt("Version", 3);
        sch.putInt("DataVersion", Compat.dataVersion());
        // Sizes above 32767 wrap to negative shorts here, and load's 0xffff mask reads them back
        // as the same value up to 65535.
        sch.putShort("Width", (short) width);
        sch.putShort("Height", (short) height);
        sch.putShort("Length", (short) length);
        // The offset is always zero, and load does not read it.
        sch.putIntArray("Offset", new int[] {0, 0, 0});
        sch.put("Blocks", blocks);

        CompoundTag root = new CompoundTag();
        root.put("Schematic", sch);

        File parent = out.getParentFile();
        // Creates missing parent folders so out may point into a directory that does not exist
        // yet.
        if (parent != null) parent.mkdirs();
        NbtIo.writeCompressed(root, out.toPath());
        // The size is read from the file after writing, in kilobytes rounded to a whole number.
        return String.format("%dx%dx%d, %d block states, %.0f KB",
                width, height, length, palette.size(), out.length() / 1024.0);
    }

    private int indexOf(int x, int y, int z) {
        // x varies fastest, then z, then y; with width 4 and length 3, (1, 2, 2) maps to
        // (2*3+2)*4+1 = 33. Coordinates are not range-checked.
        return (y * length + z) * width + x;
    }

    public BlockState stateAt(int x, int y, int z) {
        int id = blocks[indexOf(x, y, z)];
        // An id beyond the palette or a null slot falls back to air instead of throwing.
        return id < palette.length && palette[id] != null ? palette[id] : Blocks.AIR.defaultBlockState();
    }

    /** Schematic block id at a coordinate, including properties, e.g. "minecraft:red_bed[facing=east,...]". */
    public String nameAt(int x, int y, int z) {
        int id = blocks[indexOf(x, y, z)];
        // Returns the raw palette key, so properties such as facing are kept even where the parsed
        // state fell back to air.
        return id < paletteNames.length && paletteNames[id] != null ? paletteNames[id] : "minecraft:air";
    }

    /** "minecraft:red_bed[facing=east,...]" -> "minecraft:red_bed". */
    private static String baseId(String name) {
        int b = name.indexOf('[');
        return b < 0 ? name : name.substring(0, b);
    }

    /** All relative positions whose base block id equals the given id. */
    public List<BlockPos> findAll(String id) {
        // Compares against the base id, so "minecraft:red_bed" matches every facing and part of
        // that bed.
        return findAllWhere(id::equals);
    }

    /** All relative positions whose BASE block id satisfies {@code idTest}. */
    public List<BlockPos> findAllWhere(Predicate<String> idTest) {
        List<BlockPos> out = new ArrayList<>();
        // Resolve the test per palette entry once, not per block.
        Map<Integer, Boolean> matches = new HashMap<>();
        for (int id = 0; id < paletteNames.length; id++) {
            matches.put(id, paletteNames[id] != null && idTest.test(baseId(paletteNames[id])));
        }
        for (int y = 0; y < height; y++) for (int z = 0; z < length; z++)
            for (int x = 0; x < width; x++) {
                if (Boolean.TRUE.equals(matches.get(blocks[indexOf(x, y, z)]))) {
                    out.add(new BlockPos(x, y, z));
                }
            }
        return out;
    }

    /** Pastes the non-air blocks at {@code origin} (schematic coords are relative); returns how many were placed. */
    public int paste(ServerLevel level, BlockPos origin) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int placed = 0;
        for (int y = 0; y < height; y++) for (int z = 0; z < length; z++) for (int x = 0; x < width; x++) {
            BlockState state = stateAt(x, y, z);
            // Air cells are skipped, so whatever already stands where the schematic has air stays
            // in place.
            if (state.isAir()) continue;
            cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
            // Uses only the client-sync flag, not the neighbour-update flag, when placing each
            // block.
            level.setBlock(cursor, state, Block.UPDATE_CLIENTS);
            placed++;
        }
        return placed;
    }
}
