// Stand-in for Minecraft's NBT file reader and writer (host API; not the real game).
package net.minecraft.nbt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import net.kyori.adventure.nbt.BinaryTagIO;

/** Gzip-compressed binary NBT with a named (empty-name) root compound, through adventure-nbt. */
public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // The accounter is ignored, so every read is unlimited; the game enforces the budget it is
        // given.
        return CompoundTag.fromBinary(BinaryTagIO.unlimitedReader().read(in, BinaryTagIO.Compression.GZIP));
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        BinaryTagIO.writer().write(tag.toBinary(), path, BinaryTagIO.Compression.GZIP);
    }
}
