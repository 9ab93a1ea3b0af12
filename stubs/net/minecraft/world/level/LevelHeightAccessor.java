// Stand-in for Minecraft's build-height accessor (host API; not the real game).
package net.minecraft.world.level;

/** The vertical extent of a level: getMinY() to getMaxY() inclusive. */
public interface LevelHeightAccessor {
    int getMinY();
    int getHeight();

    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
}
