/*
 * Shows a three-row chest menu listing the approved maps whose schematic exists in the "maps"
 * folder or on the classpath, plus a random-map slot, with gray panes filling every other chest
 * slot. Each map slot is recorded in bySlot so a click can be resolved back to its choice. A click
 * on a map or the random slot closes the menu and queues a start on the server thread, which
 * refuses if a match is already running and otherwise stores the map file on Arena and asks the
 * game manager to start with the clicking player. Items in the chest part can never be taken out.
 */
package com.callanix.lobby;

import com.callanix.compat.Compat;
import com.callanix.game.Arena;
import com.callanix.game.BedWarsGame;
import com.callanix.game.GameManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Chest menu for picking the map of the next match. */
public final class MapMenu extends AbstractContainerMenu {

    private record MapChoice(String file, String name, Item icon) {}

    /** Maps that may be offered in the menu. */
    private static final List<MapChoice> APPROVED = List.of(
            new MapChoice("small2.schem", "Classic Isles", Items.GRASS_BLOCK),
            new MapChoice("sakura.schem", "Sakura", Items.CHERRY_SAPLING));

    private static final int SIZE = 27;
    private static final int RANDOM_SLOT = 22;

    private final Container display = new SimpleContainer(SIZE);
    private final ServerPlayer player;
    private final MapChoice[] bySlot = new MapChoice[SIZE];

    private MapMenu(int containerId, Inventory playerInventory, ServerPlayer player) {
        super(MenuType.GENERIC_9x3, containerId);
        this.player = player;
        List<MapChoice> maps = available();
        // Centres the maps on slot 13, the middle of the second row, two slots apart. With two
        // maps, first = 12, so they sit in slots 12 and 14. One map lands on 13, and up to five
        // stay within that row.
        int first = 13 - (maps.size() - 1);
        for (int i = 0; i < maps.size(); i++) {
            MapChoice m = maps.get(i);
            int slot = first + i * 2;
            bySlot[slot] = m;
            display.setItem(slot, icon(m.icon,
                    "§a§l" + m.name,
                    "§7Click to play this map",
                    "§84 teams of 4"));
        }
        display.setItem(RANDOM_SLOT, icon(Items.ENDER_EYE, "§d§lRandom map", "§7Let the lobby pick"));
        // Each empty slot gets its own copy of the pane so no two slots share one stack.
        ItemStack pane = icon(Compat.grayPane(), " ");
        for (int i = 0; i < SIZE; i++) {
            if (display.getItem(i).isEmpty()) display.setItem(i, pane.copy());
        }

        // Chest slots are added first, so menu slot ids 0 to 26 are the display. That is why
        // clicked treats ids below SIZE as chest clicks.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(display, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indexes 9 to 35 are the main rows. The hotbar, indexes 0 to 8, is
                // added last in the bottom row.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    /** The approved list, filtered to schematics in the maps folder or bundled as resources. */
    private static List<MapChoice> available() {
        List<MapChoice> out = new ArrayList<>();
        for (MapChoice m : APPROVED) {
            // A relative path, resolved against the server's working directory.
            boolean onDisk = new File("maps", m.file).isFile();
            boolean bundled = MapMenu.class.getClassLoader().getResource("maps/" + m.file) != null;
            if (onDisk || bundled) out.add(m);
        }
        return out;
    }

    private static ItemStack icon(Item item, String name, String... lore) {
        ItemStack stack = new ItemStack(item);
        Compat.setName(stack, Component.literal(name));
        if (lore.length > 0) {
            List<Component> lines = new ArrayList<>();
            for (String l : lore) lines.add(Component.literal(l));
            Compat.setLore(stack, lines);
        }
        return stack;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player who) {
        // Clicks on the player's own slots, or with ids outside the chest, keep the default
        // behaviour. Chest clicks never reach super, so icons cannot be picked up.
        if (slotId < 0 || slotId >= SIZE) {
            super.clicked(slotId, button, clickType, who);
            return;
        }
        MapChoice choice = bySlot[slotId];
        // RANDOM_SLOT has no bySlot entry. If no map is available, choice stays null and the click
        // only resyncs the menu.
        if (slotId == RANDOM_SLOT) {
            List<MapChoice> maps = available();
            if (!maps.isEmpty()) choice = maps.get(player.getRandom().nextInt(maps.size()));
        }
        // Resends the real slot contents so the client drops any icon it thought it picked up.
        broadcastChanges();
        if (choice == null) return;
        MapChoice picked = choice;
        player.closeContainer();
        // The start is queued rather than run inside the click handling, so it happens after the
        // menu has been closed.
        player.level().getServer().execute(() -> start(player, picked));
    }

    /** Starts a match on the chosen map unless one is already running. */
    private static void start(ServerPlayer player, MapChoice map) {
        if (GameManager.get().isRunning()) {
            player.sendSystemMessage(Component.literal("A match is already running.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The map file is stored on Arena before the manager is asked to start.
        Arena.mapFile = map.file;
        ServerLevel level = player.level().getServer().overworld();
        player.level().getServer().getPlayerList().broadcastSystemMessage(
                Component.literal("§6Starting Bed Wars on §a" + map.name + "§6..."), false);
        BedWarsGame started = GameManager.get().startWithPlayer(player.level().getServer(), level,
                Arena.anchor(level), 4, 4, player);
        // A null result means the start was refused. The message points the player to the geometry
        // command.
        if (started == null) {
            player.sendSystemMessage(Component.literal("Map check failed - see /bw geometry.")
                    .withStyle(ChatFormatting.RED));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player who, int index) {
        // Shift-clicking moves nothing, in either direction.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player who) {
        return true;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collecting skips the display, so icons can't be gathered into the cursor
        // stack.
        return slot.container != display;
    }

    /** Opens the map menu for the player. */
    public static void open(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new MapMenu(id, inv, player),
                Component.literal("Choose a map")));
    }
}
