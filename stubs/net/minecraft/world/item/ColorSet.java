// Stand-in for Minecraft's per-colour block/item set (host API; not the real game).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** One value per dye colour, e.g. the 16 wools. */
public final class ColorSet<T> {
    private final Map<DyeColor, T> values = new EnumMap<>(DyeColor.class);

    public ColorSet(Function<DyeColor, T> factory) {
        for (DyeColor c : DyeColor.values()) values.put(c, factory.apply(c));
    }

    public T get(DyeColor c) { return values.get(c); }
    public List<T> all() { return new ArrayList<>(values.values()); }

    public T white() { return get(DyeColor.WHITE); }
    public T orange() { return get(DyeColor.ORANGE); }
    public T magenta() { return get(DyeColor.MAGENTA); }
    public T lightBlue() { return get(DyeColor.LIGHT_BLUE); }
    public T yellow() { return get(DyeColor.YELLOW); }
    public T lime() { return get(DyeColor.LIME); }
    public T pink() { return get(DyeColor.PINK); }
    public T gray() { return get(DyeColor.GRAY); }
    public T lightGray() { return get(DyeColor.LIGHT_GRAY); }
    public T cyan() { return get(DyeColor.CYAN); }
    public T purple() { return get(DyeColor.PURPLE); }
    public T blue() { return get(DyeColor.BLUE); }
    public T brown() { return get(DyeColor.BROWN); }
    public T green() { return get(DyeColor.GREEN); }
    public T red() { return get(DyeColor.RED); }
    public T black() { return get(DyeColor.BLACK); }
}
