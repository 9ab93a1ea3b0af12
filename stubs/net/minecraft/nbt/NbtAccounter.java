// Stand-in for Minecraft's NBT size accounting (host API; not the real game).
package net.minecraft.nbt;

/** A read budget; the stand-in reads without a limit. */
public final class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();

    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() { return UNLIMITED; }
}
