// Stand-in for Minecraft's container-menu types (host API; not the real game).
package net.minecraft.world.inventory;

/** Only names the screen layout; the stand-in has no client to draw it. */
public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = new MenuType<>("generic_9x3");
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("generic_9x6");

    private final String id;

    private MenuType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
