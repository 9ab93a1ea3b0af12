// Stand-in for Minecraft's scoreboard objective criteria (host API; not the real game).
package net.minecraft.world.scores.criteria;

/** Only the dummy criterion: scores change only when set. */
public final class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria();

    private ObjectiveCriteria() {
    }

    public enum RenderType {
        /**
         * Minecraft also defines HEARTS; this stub does not.
         */
        INTEGER
    }
}
