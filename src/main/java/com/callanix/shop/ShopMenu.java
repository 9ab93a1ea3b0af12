/*
 * Shows the catalogue as a 6×9 chest screen above the player's own inventory and turns clicks on
 * that grid into purchases. The constructor fills a display container and a parallel slot-to-entry
 * list. It then adds the 54 display slots first, so menu slot ids 0–53 are exactly the shop grid.
 * clicked intercepts those ids, runs attemptPurchase once or in bulk, and resyncs. attemptPurchase
 * counts and then removes the currency and hands out a copy of the entry's stack, putting armour
 * straight on. Clicks on player slots fall through to the normal menu handling.
 */
package com.callanix.shop;

import com.callanix.compat.Compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A chest GUI — each row is a product line; clicking an item buys it with gold/iron/bronze currency. */
public final class ShopMenu extends AbstractContainerMenu {

    /**
     * Matches MenuType.GENERIC_9x6, so the display and the menu grid both have 54 slots.
     */
    private static final int ROWS = 6;
    private static final int COLUMNS = 9;
    private static final int SIZE = ROWS * COLUMNS;

    /**
     * Holds only decorated icon copies and is never read back as stock; clicked keeps its slots
     * from being taken.
     */
    private final Container display = new SimpleContainer(SIZE);
    private final ServerPlayer player;
    /**
     * Index i is the entry shown in display slot i, or null for an empty slot; buildDisplay sizes
     * it to SIZE before any set call.
     */
    private final List<ShopCatalogue.Entry> slotEntries = new ArrayList<>();

    public ShopMenu(int containerId, Inventory playerInventory, ServerPlayer player) {
        super(MenuType.GENERIC_9x6, containerId);
        this.player = player;

        // Fills display and slotEntries before the slots are added; clicked relies on slotEntries
        // having all SIZE positions.
        buildDisplay();

        // Shop grid slots.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                // Uses the standard chest layout of 18 px per cell from (8, 18); for example, row
                // 2, column 3 sits at (62, 54) and is container slot 21.
                this.addSlot(new Slot(display, col + row * COLUMNS, 8 + col * 18, 18 + row * 18));
            }
        }
        // Player's own inventory so the menu looks right.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The main inventory uses player inventory indices 9–35 (col + row*9 + 9) and is
                // drawn at y 140, below the six-row grid.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0–8 go on the bottom line at y 198.
            this.addSlot(new Slot(playerInventory, col, 8 + col * 18, 198));
        }
    }

    private void buildDisplay() {
        // Prefills with null so set(slot, ...) works at any index and unfilled slots read as
        // empty.
        for (int i = 0; i < SIZE; i++) slotEntries.add(null);

        // Row layout: each row shows one or more categories.
        List<List<ShopCatalogue.Category>> rows = List.of(
                List.of(ShopCatalogue.Category.BLOCKS),
                List.of(ShopCatalogue.Category.ARMOR),
                List.of(ShopCatalogue.Category.TOOLS, ShopCatalogue.Category.BOWS),
                List.of(ShopCatalogue.Category.WEAPONS),
                List.of(ShopCatalogue.Category.FOOD),
                List.of(ShopCatalogue.Category.POTIONS));

        // Each row starts at row*9 and may not run past row*9+9. Entries are taken in catalogue
        // order, so TOOLS (3) then BOWS (4) fill slots 18–24 of row 2 and leave 25–26 empty.
        // Entries beyond nine in a row are dropped. The break ends only the current category, so
        // any later category in that row stops at the same check.
        for (int row = 0; row < ROWS && row < rows.size(); row++) {
            int slot = row * COLUMNS;
            int rowEnd = slot + COLUMNS;
            for (ShopCatalogue.Category category : rows.get(row)) {
                for (ShopCatalogue.Entry entry : ShopCatalogue.all()) {
                    if (entry.category() != category) continue;
                    if (slot >= rowEnd || slot >= SIZE) break;
                    display.setItem(slot, decorate(entry));
                    slotEntries.set(slot, entry);
                    slot++;
                }
            }
        }
    }

    /**
     * Copies the result so the name and lore never touch the catalogue's stack. Italic is switched
     * off because custom names and lore otherwise render in italics, and the price line reads, for
     * example, "3 Iron".
     */
    private ItemStack decorate(ShopCatalogue.Entry entry) {
        ItemStack icon = entry.result().copy();
        Compat.setName(icon, Component.literal(entry.name()).withStyle(ChatFormatting.YELLOW)
                .withStyle(s -> s.withItalic(false)));
        // Exhaustive switch over Currency with no default, so adding a constant stops this from
        // compiling until a colour is chosen.
        ChatFormatting colour = switch (entry.currency()) {
            case BRONZE -> ChatFormatting.GOLD;
            case IRON -> ChatFormatting.WHITE;
            case GOLD -> ChatFormatting.YELLOW;
        };
        List<Component> lore = new ArrayList<>();
        lore.add(Component.literal(entry.price() + " " + entry.currency().displayName).withStyle(colour)
                .withStyle(s -> s.withItalic(false)));
        lore.add(Component.literal("Click to buy").withStyle(ChatFormatting.GRAY)
                .withStyle(s -> s.withItalic(false)));
        Compat.setLore(icon, lore);
        return icon;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player who) {
        // Ids 0–53 are the shop grid because those slots were added first. Such clicks never reach
        // super, so icons cannot be picked up, swapped or shift-moved. Other ids, including
        // negative ones for clicks outside the window, use the normal handling.
        if (slotId >= 0 && slotId < SIZE) {
            ShopCatalogue.Entry entry = slotEntries.get(slotId);
            if (entry != null) {
                // Shift-click buys in bulk: blocks up to about 32 items' worth, everything else 4 times.
                int repeats = 1;
                if (clickType == ContainerInput.QUICK_MOVE) {
                    // Keeps the divisor below at least 1 even if a result count were zero.
                    int perPurchase = Math.max(1, entry.result().getCount());
                    // Blocks aim for about 32 items: 2 Sandstone gives 32 / 2 = 16 purchases, 4
                    // Ladders gives 8 and End Stone gives 32, while every other category buys 4
                    // times.
                    repeats = (entry.category() == ShopCatalogue.Category.BLOCKS)
                            ? Math.max(1, 32 / perPurchase) : 4;
                }
                int bought = 0;
                // Stops at the first failed purchase. Only the first attempt reports a shortage,
                // so running out mid-bulk ends quietly after what was bought, and each success
                // still shows its own overlay and sound.
                for (int i = 0; i < repeats && attemptPurchase(entry, bought == 0); i++) bought++;
                // Replaces the last single "Bought" overlay with a total, but only when more than
                // one purchase went through.
                if (bought > 1) {
                    Compat.overlay(player,
                            Component.literal("Bought " + entry.name() + " x" + bought).withStyle(ChatFormatting.GREEN));
                }
            }
            // Shop slots never change; always resync so the client drops any change it guessed locally.
            broadcastChanges();
            return;
        }
        super.clicked(slotId, button, clickType, who);
    }

    /** Tries one purchase, reporting a failure when verbose. Returns whether it bought. */
    private boolean attemptPurchase(ShopCatalogue.Entry entry, boolean verbose) {
        // Check affordability and only then deduct, so shift-buys stop cleanly when you run out.
        int held = countCurrency(entry.currency());
        // Returns before anything is removed, so a failed attempt takes no currency.
        if (held < entry.price()) {
            if (verbose) {
                Compat.overlay(player, Component.literal("Not enough " + entry.currency().displayName
                        + " (" + held + "/" + entry.price() + ")").withStyle(ChatFormatting.RED));
                // A null player argument sends the sound to everyone nearby, the buyer included.
                player.level().playSound(null, player.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.6F, 1.0F);
            }
            return false;
        }
        // Cannot come up short here because held was just checked against the price.
        takeCurrency(entry.currency(), entry.price());
        // Makes a fresh copy for each purchase, so repeated buys never share or alter the
        // catalogue stack.
        ItemStack bought = entry.result().copy();
        // Wear armour straight into its slot, moving whatever it replaces into the inventory, or
        // dropping it when the inventory is full.
        if (Compat.isArmour(bought.getItem())) {
            int slot = Compat.armourSlot(bought.getItem());
            ItemStack existing = Compat.armorStack(player.getInventory(), slot);
            // Moves the old piece into the inventory first; if add returns false, it is dropped at
            // the player rather than overwritten.
            if (!existing.isEmpty() && !player.getInventory().add(existing)) Compat.dropItem(player, existing);
            Compat.setArmorStack(player.getInventory(), slot, bought);
        } else if (!player.getInventory().add(bought)) {
            Compat.dropItem(player, bought);
        }
        Compat.overlay(player, Component.literal("Bought " + entry.name()).withStyle(ChatFormatting.GREEN));
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.NOTE_BLOCK_PLING.value(),
                SoundSource.PLAYERS, 0.7F, 1.4F);
        return true;
    }

    /**
     * Sums matching stacks across every slot the inventory container reports, so currency anywhere
     * in it counts toward the price.
     */
    private int countCurrency(Currency currency) {
        int total = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == currency.item) total += stack.getCount();
        }
        return total;
    }

    private void takeCurrency(Currency currency, int amount) {
        int remaining = amount;
        Inventory inv = player.getInventory();
        // Takes from the lowest slots first. For example, a price of 7 with 5 and 4 held in slots
        // 0 and 3 empties slot 0 and leaves 2 in slot 3, and the loop ends as soon as remaining
        // reaches 0.
        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() == currency.item) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
                // Replaces a stack shrunk to nothing with the shared EMPTY constant.
                if (stack.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public ItemStack quickMoveStack(Player who, int index) {
        // Returning EMPTY means shift-clicks on the player's own slots move nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player who) {
        // Keeps the menu open with no distance or state check on the player.
        return true;
    }

    /** The shop GUI is a virtual display of fixed product stock, never a storage/extraction container. */
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Returns false only for display slots, so double-click gathering collects from the
        // player's slots and never from the icons.
        return slot.container != display;
    }

    /** Opens the shop menu for a player. */
    public static void open(ServerPlayer player) {
        // The provider's own player argument is not used; the captured player is the one purchases
        // are charged to.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ShopMenu(id, inv, player),
                Component.literal("Bed Wars Shop")));
    }

    /** A gray pane stack for filling empty slots. */
    public static ItemStack filler() {
        // Builds a new stack of Compat.grayPane() on each call.
        return new ItemStack(Compat.grayPane());
    }
}
