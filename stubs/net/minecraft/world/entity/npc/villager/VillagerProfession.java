// Stand-in for Minecraft's villager professions (host API; not the real game).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Profession keys the mod uses. */
public final class VillagerProfession {
    private static final ResourceKey<Registry<VillagerProfession>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("villager_profession"));
    /**
     * Only three profession keys here; the game also defines farmer, librarian, armorer and more.
     */
    public static final ResourceKey<VillagerProfession> NONE = key("none");
    public static final ResourceKey<VillagerProfession> CARTOGRAPHER = key("cartographer");
    public static final ResourceKey<VillagerProfession> WEAPONSMITH = key("weaponsmith");

    private static ResourceKey<VillagerProfession> key(String name) {
        return ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
    }

    private VillagerProfession() {}
}
