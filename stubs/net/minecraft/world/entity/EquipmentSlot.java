// Stand-in for Minecraft's equipment slots (host API; not the real game).
package net.minecraft.world.entity;

/** Hand and armour slots; armour indexes are FEET 0, LEGS 1, CHEST 2, HEAD 3 (inventory slot 36 + index). */
public enum EquipmentSlot {
    /**
     * Unlike Minecraft's enum, there is no OFFHAND slot.
     */
    MAINHAND(0, "mainhand"),
    FEET(0, "feet"), LEGS(1, "legs"),
    CHEST(2, "chest"), HEAD(3, "head");

    private final int index;
    private final String name;

    EquipmentSlot(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() { return index; }
    public String getName() { return name; }
}
