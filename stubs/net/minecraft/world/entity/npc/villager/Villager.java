// Stand-in for Minecraft's villager (host API; not the real game).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/** A villager: villager data and a live list of merchant offers; it has no AI of its own. */
public class Villager extends Mob {
    private VillagerData villagerData = VillagerData.DEFAULT;
    private final MerchantOffers offers = new MerchantOffers();

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() { return villagerData; }
    public void setVillagerData(VillagerData data) { this.villagerData = data; }
    /**
     * Starts empty and is never filled here; Minecraft generates trades for the villager's
     * profession.
     */
    public MerchantOffers getOffers() { return offers; }
}
