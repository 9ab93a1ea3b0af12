// Stand-in for Minecraft's enchantment keys (host API; not the real game).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the enchantments; bootstrap puts their values into the enchantment registry. */
public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> KNOCKBACK = key("knockback");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> PUNCH = key("punch");
    public static final ResourceKey<Enchantment> INFINITY = key("infinity");

    private static boolean done;

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }

    /**
     * Values go into a built-in registry with only a name and max level, unlike Minecraft, where
     * enchantments are data-driven and come from the world's registry access.
     */
    public static synchronized void bootstrap() {
        if (done) return;
        done = true;
        MappedRegistry<Enchantment> reg = (MappedRegistry<Enchantment>) BuiltInRegistries.ENCHANTMENT;
        reg.register(PROTECTION, new Enchantment("protection", 4));
        reg.register(SHARPNESS, new Enchantment("sharpness", 5));
        reg.register(KNOCKBACK, new Enchantment("knockback", 2));
        reg.register(EFFICIENCY, new Enchantment("efficiency", 5));
        reg.register(UNBREAKING, new Enchantment("unbreaking", 3));
        reg.register(POWER, new Enchantment("power", 5));
        reg.register(PUNCH, new Enchantment("punch", 2));
        reg.register(INFINITY, new Enchantment("infinity", 1));
    }

    private Enchantments() {}
}
