// Stand-in for Minecraft's scoreboard objective (host API; not the real game).
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final String name;
    private final ObjectiveCriteria criteria;
    private final Component displayName;
    private final ObjectiveCriteria.RenderType renderType;

    public Objective(String name, ObjectiveCriteria criteria, Component displayName,
            ObjectiveCriteria.RenderType renderType) {
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
        this.renderType = renderType;
    }

    public String getName() {
        return name;
    }

    public ObjectiveCriteria getCriteria() {
        return criteria;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ObjectiveCriteria.RenderType getRenderType() {
        return renderType;
    }
}
