// Stand-in for Minecraft's entity type constants (host API; not the real game).
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;

/** The entity types the host and the mod use. */
public final class EntityTypes {
    public static final EntityType<Villager> VILLAGER = new EntityType<>("villager", Villager::new, 0.6F, 1.95F);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<Arrow> ARROW = new EntityType<>("arrow", Arrow::new, 0.5F, 0.5F);
    /** Players are built by the server from a profile, not by the type. */
    public static final EntityType<Player> PLAYER = new EntityType<>("player", null, 0.6F, 1.8F);

    private EntityTypes() {}
}
