package com.callanix.game;

import java.util.ArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * The Bed Wars sidebar: each team with a coloured status line plus the match
 * clock, drawn on a dummy scoreboard objective in the sidebar slot.
 */
public final class Sidebar {

    /**
     * The fixed name lets install() and remove() find an objective left from an earlier run.
     */
    private static final String OBJECTIVE_NAME = "callanix";

    private final MinecraftServer server;

    // The objective created by install(); null when not installed.
    private Objective objective;

    public Sidebar(MinecraftServer server) {
        this.server = server;
    }

    private Scoreboard board() {
        return server.getScoreboard();
    }

    /** Create the dummy sidebar objective, replacing any leftover one. */
    public void install() {
        Scoreboard board = board();
        Objective existing = board.getObjective(OBJECTIVE_NAME);
        if (existing != null) {
            board.removeObjective(existing);
        }

        // Display auto-update is off and the number format is null, the board's default.
        objective = board.addObjective(OBJECTIVE_NAME, ObjectiveCriteria.DUMMY,
                Component.literal("BED WARS").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                ObjectiveCriteria.RenderType.INTEGER, false, null);
        board.setDisplayObjective(DisplaySlot.SIDEBAR, objective);
    }

    /** Remove the sidebar objective from the scoreboard. */
    public void remove() {
        Scoreboard board = board();
        Objective existing = board.getObjective(OBJECTIVE_NAME);
        if (existing != null) {
            board.removeObjective(existing);
        }
        objective = null;
    }

    /** Refresh the team lines from the current game state. */
    public void update(BedWarsGame game) {
        if (objective == null) return;
        Scoreboard board = board();

        // Wipe every score owned by our objective before writing the new lines.
        for (PlayerScoreEntry entry : new ArrayList<>(board.listPlayerScores(objective))) {
            board.resetSinglePlayerScore(ScoreHolder.forNameOnly(entry.owner()), objective);
        }

        // Highest score renders at the top of the sidebar.
        int line = game.arena.teams.size() + 1;
        for (Team team : game.arena.teams) {
            boolean eliminated = game.isTeamEliminated(team);
            int alive = team.members().size();
            String bed = team.bedAlive
                    ? ChatFormatting.GREEN + "\u2714"
                    : (alive > 0 ? ChatFormatting.RED + "\u2718" : ChatFormatting.DARK_GRAY + "\u2718");
            String text = team.chatColour() + team.name
                    + ChatFormatting.GRAY + ": " + bed;
            if (eliminated) {
                text += ChatFormatting.DARK_GRAY + " out";
            } else if (!team.bedAlive) {
                text += ChatFormatting.GRAY + " " + alive + " left";
            } else {
                text += ChatFormatting.GRAY + " " + alive;
            }
            // Two teams whose trimmed text matched would share one line.
            board.getOrCreatePlayerScore(ScoreHolder.forNameOnly(trim(text)), objective).set(line--);
        }

        // Match clock and act at the bottom: "Time: m:ss Act n".
        String time = ChatFormatting.DARK_GRAY + "Time: "
                + ChatFormatting.WHITE + formatTime(game.elapsedSeconds())
                + ChatFormatting.DARK_GRAY + " Act "
                + ChatFormatting.WHITE + game.act();
        board.getOrCreatePlayerScore(ScoreHolder.forNameOnly(trim(time)), objective).set(0);
    }

    /** Format seconds as m:ss. */
    private static String formatTime(double seconds) {
        // The fraction is dropped, so 125.7 seconds shows as "2:05".
        int s = (int) seconds;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /** Sidebar lines are score holder names, so clamp them to 40 characters. */
    private static String trim(String s) {
        // The count includes formatting codes, so long coloured lines lose visible text first.
        return s.length() <= 40 ? s : s.substring(0, 40);
    }

    /**
     * Give each team's members a coloured nametag: each team gets a scoreboard
     * team named "bw_" + its lowercased name, reused if it already exists.
     */
    public void applyTeamColours(BedWarsGame game) {
        Scoreboard board = board();
        for (Team bwTeam : game.arena.teams) {
            // For example, RED gives "bw_red". The same key is reused across matches.
            String key = "bw_" + bwTeam.name.toLowerCase();
            PlayerTeam sbt = board.getPlayerTeam(key);
            if (sbt == null) sbt = board.addPlayerTeam(key);
            com.callanix.compat.Compat.setTeamColour(sbt, chatColourOf(bwTeam));
            sbt.setAllowFriendlyFire(false);
            for (String name : bwTeam.members()) {
                // Only members present now are added; names added afterwards get no nametag
                // colour.
                board.addPlayerToTeam(name, sbt);
            }
        }
    }

    private static ChatFormatting chatColourOf(Team t) {
        return switch (t.colour) {
            case RED        -> ChatFormatting.RED;
            case BLUE       -> ChatFormatting.BLUE;
            case GREEN      -> ChatFormatting.GREEN;
            case YELLOW     -> ChatFormatting.YELLOW;
            case LIGHT_BLUE -> ChatFormatting.AQUA;
            case PINK       -> ChatFormatting.LIGHT_PURPLE;
            case WHITE      -> ChatFormatting.WHITE;
            // Any other dye colour shows grey, matching the grey fallback in Team.
            default         -> ChatFormatting.GRAY;
        };
    }
}
