// Stand-in for Minecraft's villager data (host API; not the real game).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

/** A villager's biome type, profession and level (1..5); immutable. */
public record VillagerData(ResourceKey<VillagerType> type, ResourceKey<VillagerProfession> profession, int level) {
    public static final VillagerData DEFAULT = new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1);

    /** The registry access is accepted for the real game's shape; keys need no lookup here. */
    public VillagerData withType(RegistryAccess registries, ResourceKey<VillagerType> type) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData withProfession(RegistryAccess registries, ResourceKey<VillagerProfession> profession) {
        return new VillagerData(type, profession, level);
    }

    public VillagerData withLevel(int level) { return new VillagerData(type, profession, level); }
}
