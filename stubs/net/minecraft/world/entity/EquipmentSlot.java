// Stand-in for Minecraft's equipment slots (host API; not the real game).
package net.minecraft.world.entity;

/** Hand and armour slots; armour indexes are FEET 0, LEGS 1, CHEST 2, HEAD 3 (inventory slot 36 + index). */
public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, "mainhand"), OFFHAND(Type.HAND, 1, "offhand"),
    FEET(Type.HUMANOID_ARMOR, 0, "feet"), LEGS(Type.HUMANOID_ARMOR, 1, "legs"),
    CHEST(Type.HUMANOID_ARMOR, 2, "chest"), HEAD(Type.HUMANOID_ARMOR, 3, "head");

    private final Type type;
    private final int index;
    private final String name;

    EquipmentSlot(Type type, int index, String name) {
        this.type = type;
        this.index = index;
        this.name = name;
    }

    public Type getType() { return type; }
    public int getIndex() { return index; }
    public String getName() { return name; }
    public boolean isArmor() { return type == Type.HUMANOID_ARMOR; }

    /** Hand or armour. */
    public enum Type { HAND, HUMANOID_ARMOR }
}
