// Stand-in for Minecraft's scoreboard objective criteria (host API; not the real game).
package net.minecraft.world.scores.criteria;

/** Only the dummy criterion: scores change only when set. */
public final class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy");

    private final String name;

    private ObjectiveCriteria(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public enum RenderType {
        INTEGER,
        HEARTS
    }
}
