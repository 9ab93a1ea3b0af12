// Stand-in for Minecraft's villager biome types (host API; not the real game).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Villager type keys the mod uses. */
public final class VillagerType {
    private static final ResourceKey<Registry<VillagerType>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("villager_type"));
    public static final ResourceKey<VillagerType> PLAINS =
            ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("plains"));

    private VillagerType() {}
}
