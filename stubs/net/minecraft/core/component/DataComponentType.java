// Stand-in for Minecraft's data component type (host API; not the real game).
package net.minecraft.core.component;

/** The key of one kind of item data. */
public interface DataComponentType<T> {
    static <T> DataComponentType<T> named(String name) {
        // Unlike the game's types, these carry no codec and are entered in no registry.
        return new DataComponentType<>() {
            @Override public String toString() { return "minecraft:" + name; }
        };
    }
}
