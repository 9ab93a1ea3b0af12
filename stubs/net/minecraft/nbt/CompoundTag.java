// Stand-in for Minecraft's NBT compound (host API; not the real game).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;

/**
 * A mutable compound. Nested compounds are kept as CompoundTag (so later changes to a child show
 * in its parent, as in the game); every other value is an adventure-nbt tag.
 */
public class CompoundTag implements Tag {
    private final Map<String, Object> entries = new LinkedHashMap<>();

    public boolean contains(String key) { return entries.containsKey(key); }

    public Set<String> keySet() { return entries.keySet(); }

    /** Only compounds are stored as tags; returns the value it replaced, or null. */
    public Tag put(String key, Tag tag) {
        Object old = entries.put(key, tag);
        // A replaced value that is not a compound gives null here, unlike the game, which returns
        // whatever tag was replaced.
        return old instanceof Tag t ? t : null;
    }

    public void putByteArray(String key, byte[] value) { entries.put(key, ByteArrayBinaryTag.byteArrayBinaryTag(value)); }
    public void putInt(String key, int value) { entries.put(key, IntBinaryTag.intBinaryTag(value)); }
    public void putIntArray(String key, int[] value) { entries.put(key, IntArrayBinaryTag.intArrayBinaryTag(value)); }
    public void putShort(String key, short value) { entries.put(key, ShortBinaryTag.shortBinaryTag(value)); }

    public Optional<byte[]> getByteArray(String key) {
        return entries.get(key) instanceof ByteArrayBinaryTag t ? Optional.of(t.value()) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return entries.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    /** Any number tag is read as an int; a missing or non-numeric value gives the default. */
    public int getIntOr(String key, int defaultValue) {
        return entries.get(key) instanceof NumberBinaryTag n ? n.intValue() : defaultValue;
    }

    public short getShortOr(String key, short defaultValue) {
        return entries.get(key) instanceof NumberBinaryTag n ? n.shortValue() : defaultValue;
    }

    CompoundBinaryTag toBinary() {
        CompoundBinaryTag.Builder out = CompoundBinaryTag.builder();
        entries.forEach((k, v) -> out.put(k, v instanceof CompoundTag c ? c.toBinary() : (BinaryTag) v));
        return out.build();
    }

    static CompoundTag fromBinary(CompoundBinaryTag in) {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, ? extends BinaryTag> e : in) {
            BinaryTag v = e.getValue();
            tag.entries.put(e.getKey(), v instanceof CompoundBinaryTag c ? fromBinary(c) : v);
        }
        return tag;
    }
}
