// Stand-in for Minecraft's scoreboard (host API; not the real game).
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** Objectives with their scores per holder name, display slots and player teams. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<Objective, Map<String, Integer>> scores = new HashMap<>();
    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamOfPlayer = new HashMap<>();

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
            ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, NumberFormat numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        // Keeps only the name; criteria, display name, render type, auto-update flag and number
        // format are dropped, though the game's objective keeps them.
        Objective objective = new Objective(name);
        objectives.put(name, objective);
        scores.put(objective, new LinkedHashMap<>());
        return objective;
    }

    public Objective getObjective(String name) {
        return objectives.get(name);
    }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        scores.remove(objective);
        displays.values().removeIf(o -> o == objective);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displays.remove(slot);
        else displays.put(slot, objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displays.get(slot);
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        Map<String, Integer> byOwner = scores.computeIfAbsent(objective, o -> new LinkedHashMap<>());
        String owner = holder.getScoreboardName();
        byOwner.putIfAbsent(owner, 0);
        return new ScoreAccess() {
            @Override
            public void set(int value) {
                byOwner.put(owner, value);
            }
        };
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> out = new ArrayList<>();
        scores.getOrDefault(objective, Map.of()).forEach((owner, value) -> out.add(new PlayerScoreEntry(owner, value)));
        return out;
    }

    public void resetSinglePlayerScore(ScoreHolder holder, Objective objective) {
        Map<String, Integer> byOwner = scores.get(objective);
        if (byOwner != null) byOwner.remove(holder.getScoreboardName());
    }

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam();
        teams.put(name, team);
        return team;
    }

    /** Moves the player into the team, out of any other; false if already a member. */
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamOfPlayer.get(player);
        if (old == team) return false;
        if (old != null) old.getPlayers().remove(player);
        teamOfPlayer.put(player, team);
        team.getPlayers().add(player);
        return true;
    }
}
