// Stand-in for Minecraft's built-in registries (host API; not the real game).
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Every registry of the stand-in, data-driven ones (enchantments, biomes, clocks) included. Each
 * registry loads its content class (Blocks, Items, ...) on its first read.
 */
public final class BuiltInRegistries {
    private static final Map<Identifier, Registry<?>> ALL = new HashMap<>();

    public static final Registry<Block> BLOCK = create(Registries.BLOCK, Blocks::bootstrap);
    public static final Registry<Item> ITEM = create(Registries.ITEM, Items::bootstrap);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, MobEffects::bootstrap);
    public static final Registry<Potion> POTION = create(Registries.POTION, Potions::bootstrap);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, Attributes::bootstrap);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, SoundEvents::bootstrap);
    /**
     * In the game, enchantments and biomes are not builtin: they load from data packs for each
     * world and are reached only through its RegistryAccess.
     */
    public static final Registry<Enchantment> ENCHANTMENT = create(Registries.ENCHANTMENT, Enchantments::bootstrap);
    public static final Registry<WorldClock> WORLD_CLOCK = create(Registries.WORLD_CLOCK, WorldClocks::bootstrap);
    public static final Registry<Biome> BIOME = create(Registries.BIOME, Biomes::bootstrap);

    /** The registry view servers and levels hand out. */
    public static final RegistryAccess ACCESS = new RegistryAccess() {
        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) ALL.get(key.identifier()));
        }
    };

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        MappedRegistry<T> r = new MappedRegistry<>(key, bootstrap);
        ALL.put(key.identifier(), r);
        return r;
    }

    private BuiltInRegistries() {}
}
