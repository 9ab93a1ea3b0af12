/*
 * Tests the team shop the way a player uses it. A match is started, the Red team's villager is
 * opened, icons are clicked to buy with iron and brick, and the test checks inventory counts,
 * enchantment levels and the last action-bar message. It also checks that the villager does
 * nothing outside a match, and that Shop.wantsToShop turns down a rusher bot on a scaled map.
 * cleanUp resets the server and makes "Shopper" leave if that player is still online.
 */
package com.callanix.shop;

import com.callanix.TestServer;
import com.callanix.bot.Bot;
import com.callanix.bot.BotManager;
import com.callanix.bot.brain.Campaign;
import com.callanix.compat.Compat;
import com.callanix.game.Arena;
import com.callanix.game.GameManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The team shop as a player uses it: right-click the villager, click icons to buy. */
class ShopTest {

    private static final String ME = "Shopper";

    @AfterEach
    void cleanUp() {
        TestServer.reset();
        ServerPlayer p = TestServer.online(ME);
        if (p != null) TestServer.leave(p);
    }

    private static String lastOverlay(ServerPlayer p) {
        // Returns an empty string when no overlay message has been sent yet.
        return p.overlayMessages.isEmpty() ? "" : p.overlayMessages.get(p.overlayMessages.size() - 1).getString();
    }

    private static void click(ServerPlayer p, int slot, ContainerInput input) {
        // Every click uses button 0; the kind of click comes only from input.
        p.containerMenu.clicked(slot, 0, input, p);
    }

    @Test
    void buyingTakesTheCurrencyRefusesWithoutItAndPutsArmourOn() {
        TestServer.console("bw map off");
        TestServer.console("bw game start 2 1");
        var red = GameManager.get().game().teamNamed("Red");
        // The Red trader is the first villager within 2 blocks of the team's shop position.
        Villager trader = TestServer.level().getEntitiesOfClass(Villager.class, new AABB(red.shopPos).inflate(2))
                .stream().findFirst().orElseThrow();
        assertEquals("\u00a7cRed Shop", trader.getCustomName().getString());
        ServerPlayer p = TestServer.join(ME, false);
        Inventory inv = p.getInventory();

        assertEquals(InteractionResult.SUCCESS, p.interactOn(trader, InteractionHand.MAIN_HAND));
        ShopMenu menu = assertInstanceOf(ShopMenu.class, p.containerMenu);
        assertEquals(Items.GOLDEN_SWORD, menu.slots.get(29).getItem().getItem());

        // 3 iron is exactly the sword's price, so a single purchase uses it all up.
        inv.add(new ItemStack(Items.IRON_INGOT, 3));
        click(p, 29, ContainerInput.PICKUP);
        assertEquals(0, inv.countItem(Items.IRON_INGOT));
        assertEquals(1, inv.countItem(Items.GOLDEN_SWORD));
        ItemStack sword = ItemStack.EMPTY;
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).getItem() == Items.GOLDEN_SWORD) sword = inv.getItem(i);
        // The bought sword carries Sharpness 3 and Unbreaking 1.
        assertEquals(3, Compat.level(sword, Compat.SHARPNESS));
        assertEquals(1, Compat.level(sword, Compat.UNBREAKING));
        assertEquals("Bought Gold Sword II", lastOverlay(p));

        // Without the price nothing changes hands.
        click(p, 29, ContainerInput.PICKUP);
        assertEquals("Not enough Iron (0/3)", lastOverlay(p));
        assertEquals(1, inv.countItem(Items.GOLDEN_SWORD));

        // Shift-click buys blocks in bulk, up to 32 of them.
        inv.add(new ItemStack(Items.BRICK, 40));
        click(p, 0, ContainerInput.QUICK_MOVE);
        // Brick 40 becomes 24, so two lots of 16 sandstone at 8 brick each are bought. The bulk
        // buy stops at 32 even though brick is left over.
        assertEquals(32, inv.countItem(Items.SANDSTONE));
        assertEquals(24, inv.countItem(Items.BRICK));
        assertEquals("Bought 2 Sandstone x16", lastOverlay(p));

        // Armour goes straight on; a second piece sends the worn one back to the pack.
        inv.add(new ItemStack(Items.IRON_INGOT, 2));
        click(p, 12, ContainerInput.PICKUP);
        // Slot 38 is the chest armour slot of the player inventory, so the bought chestplate is
        // worn at once.
        assertEquals(Items.CHAINMAIL_CHESTPLATE, inv.getItem(38).getItem());
        assertEquals(1, Compat.level(inv.getItem(38), Compat.PROTECTION));
        click(p, 12, ContainerInput.PICKUP);
        assertEquals(Items.CHAINMAIL_CHESTPLATE, inv.getItem(38).getItem());
        assertEquals(2, inv.countItem(Items.CHAINMAIL_CHESTPLATE));
        // 2 iron paid for two chestplates, so each costs 1.
        assertEquals(0, inv.countItem(Items.IRON_INGOT));

        // The icons stay put.
        click(p, 0, ContainerInput.PICKUP);
        assertTrue(menu.getCarried().isEmpty());
        assertEquals(Items.SANDSTONE, menu.slots.get(0).getItem().getItem());

        // With the pack full, the worn piece a new one replaces is dropped at the player's feet.
        inv.add(new ItemStack(Items.IRON_INGOT, 2));
        // Every empty main slot, 0 to 35, is filled, so the replaced chestplate has nowhere to go.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).isEmpty()) inv.setItem(i, new ItemStack(Items.SANDSTONE, 64));
        click(p, 12, ContainerInput.PICKUP);
        // Exactly one chestplate item lies on the ground within 3 blocks of the player.
        assertEquals(1, TestServer.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(3)).stream()
                .filter(e -> e.getItem().getItem() == Items.CHAINMAIL_CHESTPLATE).count());

        // Outside a match the same villager is no shop.
        p.closeContainer();
        TestServer.console("bw game stop");
        // Once the match has stopped, a right-click passes and opens no shop.
        assertEquals(InteractionResult.PASS, p.interactOn(trader, InteractionHand.MAIN_HAND));
        assertFalse(p.containerMenu instanceof ShopMenu);

        // A rusher on a small map counts its block target scaled, like restock, so a trip that
        // would buy no blocks is not worth it.
        TestServer.console("bw spawn Rusher");
        Bot rusher = BotManager.get().all().stream().filter(b -> b.entity.getName().getString().equals("Rusher"))
                .findFirst().orElseThrow();
        rusher.assignCampaign(Campaign.Type.RUSH_BLITZ);
        // A 0.75 scale shrinks the rusher's block target, so its 45 sandstone and 6 brick are
        // enough and it has no reason to shop.
        Arena.scale = 0.75;
        Inventory pack = rusher.entity.getInventory();
        pack.add(new ItemStack(Items.SANDSTONE, 45));
        pack.add(new ItemStack(Items.BRICK, 6));
        for (var piece : new net.minecraft.world.item.Item[] {Items.LEATHER_HELMET, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS}) {
            // Helmet, leggings and boots are put in their armour slots; only the chestplate is
            // missing.
            Compat.setArmorStack(pack, Compat.armourSlot(piece), new ItemStack(piece));
        }
        assertFalse(Shop.wantsToShop(rusher));
    }
}
