// Stand-in for Minecraft's per-colour block/item set (host API; not the real game).
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

/** One value per dye colour, e.g. the 16 wools. */
public final class ColorSet<T> {
    private final Map<DyeColor, T> values = new EnumMap<>(DyeColor.class);

    public ColorSet(Function<DyeColor, T> factory) {
        for (DyeColor c : DyeColor.values()) values.put(c, factory.apply(c));
    }

    public T get(DyeColor c) { return values.get(c); }

    public T white() { return get(DyeColor.WHITE); }
    public T lightBlue() { return get(DyeColor.LIGHT_BLUE); }
    public T yellow() { return get(DyeColor.YELLOW); }
    public T lime() { return get(DyeColor.LIME); }
    public T pink() { return get(DyeColor.PINK); }
    public T gray() { return get(DyeColor.GRAY); }
    public T blue() { return get(DyeColor.BLUE); }
    public T green() { return get(DyeColor.GREEN); }
    public T red() { return get(DyeColor.RED); }
}
