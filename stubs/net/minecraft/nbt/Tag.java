// Stand-in for Minecraft's NBT tag type (host API; not the real game).
package net.minecraft.nbt;

/** Any NBT value; only compounds are handled as their own stand-in class. */
public interface Tag {
}
