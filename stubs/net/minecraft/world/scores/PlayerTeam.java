// Stand-in for Minecraft's scoreboard player team (host API; not the real game).
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

public class PlayerTeam {
    private final Set<String> players = new LinkedHashSet<>();
    private Optional<TeamColor> color = Optional.empty();
    private boolean allowFriendlyFire = true;

    /** Member names; the scoreboard keeps it in step with its player-to-team map. */
    public Set<String> getPlayers() {
        return players;
    }

    public Optional<TeamColor> getColor() {
        return color;
    }

    public void setColor(Optional<TeamColor> color) {
        this.color = color;
    }

    public boolean isAllowFriendlyFire() {
        return allowFriendlyFire;
    }

    public void setAllowFriendlyFire(boolean allow) {
        allowFriendlyFire = allow;
    }
}
