package com.callanix.shop;

import com.callanix.compat.Compat;
import com.callanix.game.Team;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.AABB;

/** Spawns an invulnerable, motionless weaponsmith villager at a team's shop site. */
public final class ShopTrader {

    /** Spawns the team's trader, replacing any old one. Returns the entity, or null on failure. */
    public static Villager spawn(ServerLevel level, Team team) {
        BlockPos pos = team.shopPos;
        // No shop site set: nothing spawns.
        if (pos == null) return null;

        // Clear villagers already standing near the shop site.
        for (Villager old : level.getEntitiesOfClass(Villager.class,
                new AABB(pos).inflate(3.0))) {
            old.discard();
        }

        Villager trader = Compat.createVillager(level);
        if (trader == null) return null;
        // The 0.5 offsets centre the trader on the block.
        Compat.moveTo(trader, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        Compat.makeWeaponsmith(trader);
        trader.setCustomName(Component.literal(team.chatColour() + team.name + " Shop"));
        trader.setCustomNameVisible(true);
        // Without AI it stays where placed.
        trader.setNoAi(true);
        Compat.setInvulnerable(trader, true);
        trader.setPersistenceRequired();
        trader.setSilent(true);
        // Offers are set before the entity joins the world.
        applyOffers(trader, team);
        level.addFreshEntity(trader);
        return trader;
    }

    private static void applyOffers(Villager trader, Team team) {
        MerchantOffers offers = trader.getOffers();
        offers.clear();
        for (ShopCatalogue.Entry entry : ShopCatalogue.all()) {
            // One offer per catalogue entry, in catalogue order, each with its own copy.
            offers.add(trade(entry.currency().item, entry.price(), entry.result().copy()));
        }
    }

    private static MerchantOffer trade(Item currency, int price, ItemStack result) {
        // Effectively infinite uses, so an offer never sells out.
        return new MerchantOffer(new ItemCost(currency, price), result, 999999, 0, 0.0F);
    }

    private ShopTrader() {}
}
