package com.callanix.diag;

import com.callanix.CallaNix;
import com.callanix.bot.Bot;
import com.callanix.bot.BotManager;
import com.callanix.bot.motor.MovementController;
import com.callanix.compat.Compat;
import com.callanix.game.GameManager;
import com.callanix.shop.Currency;
import com.callanix.shop.Shop;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The diagnostic log for a match.
 *
 * <p>One file in the game directory, opened by {@link #start} and closed by {@link #stop}, written
 * live so the run can be read while it is being watched.
 *
 * <p>Lines written by this class:
 * <ul>
 *   <li>{@code DECISION} — a bot changed top-level plan or intent;
 *   <li>{@code STATE} — a periodic snapshot: position, health, gear, movement state and the
 *       campaign in flight, followed by the bot's situation summary when it has one;
 *   <li>{@code KNOCKBACK} — how far a hit player moved in the ticks after the hit;
 *   <li>{@code HIT} — one line per hit reported through {@link #onDamage};
 *   <li>a final per-bot summary, with {@code frozen_s} = seconds the bot stood still while alive.
 * </ul>
 */
public final class MatchLog {

    /**
     * Wall-clock time with milliseconds, not game ticks.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private static MatchLog active;

    /** The open log, or null when nothing is recording. */
    public static MatchLog get() {
        return active;
    }

    /** True while a log is open. */
    public static boolean isRecording() {
        return active != null;
    }

    /** Open (replacing any open log) and return the file it writes to. */
    public static Path start() throws IOException {
        // The previous log is summarised and closed before the same fixed path is truncated. Each
        // start overwrites the last match's file.
        stop();
        Path dir = FabricLoader.getInstance().getGameDir();
        Path path = dir.resolve("callanix-match.log");
        MatchLog log = new MatchLog(path);
        // The writer must be set before the header lines below, because line() writes straight to
        // it.
        log.writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
        active = log;
        log.line("=== AI Bed Wars match log ===");
        log.line("started " + LocalDateTime.now());
        log.line("columns: TIME  EVENT  detail");
        log.line("");
        return path;
    }

    /** Close the open log; safe to call when none is open. */
    public static void stop() {
        if (active == null) return;
        try {
            active.summarise();
            active.line("=== log closed " + LocalDateTime.now() + " ===");
            // Closed even when the flush fails, so the file handle is always released.
            try {
                active.writer.flush();
            } finally {
                active.writer.close();
            }
        } catch (IOException e) {
            CallaNix.LOGGER.warn("Failed closing match log", e);
        }
        // Cleared even when closing failed, so a broken writer is never left as the active log.
        active = null;
    }

    // --- instance ------------------------------------------------------------

    private final Path file;
    private BufferedWriter writer;
    private int tick;

    /** Knockback is measured this many ticks after a hit. */
    private static final int KNOCKBACK_SAMPLE_TICKS = 8;
    /**
     * Measured in ticks; the still-time sums divide it by 20 to get seconds.
     */
    private int snapshotInterval = 20;

    private MatchLog(Path file) {
        this.file = file;
    }

    public Path file() {
        return file;
    }

    private void line(String text) {
        try {
            writer.write(LocalDateTime.now().format(STAMP) + "  " + text);
            writer.newLine();
        } catch (IOException e) {
            // Write failures are logged and swallowed. The line is lost, but the match carries on.
            CallaNix.LOGGER.warn("match log write failed", e);
        }
    }

    /** Write one event line. */
    public void event(String kind, String detail) {
        // The kind is padded to 14 columns so that details line up. A longer kind pushes its
        // detail to the right.
        line(String.format("%-14s %s", kind, detail));
    }

    /** A player was hit. */
    public void onDamage(LivingEntity victim, String attackerName, float amount) {
        onDamage(victim, attackerName, amount, false);
    }

    /** A player was hit; arrow hits carry their own marker. */
    public void onDamage(LivingEntity victim, String attackerName, float amount, boolean arrow) {
        String victimName = victim.getName().getString();
        probes.add(new KnockbackProbe(victimName, attackerName, victim.position(), amount));
        String extra = "";
        if (victim instanceof ServerPlayer sp) {
            // Only bots get the botState suffix; other players' HIT lines end after the position.
            Bot vb = BotManager.get().byEntity(sp);
            if (vb != null) {
                extra = String.format(" botState[target=%s intent=%s onGround=%s sprint=%s]",
                        vb.currentTarget() == null ? "-" : vb.currentTarget().getName().getString(),
                        intentOf(victimName), sp.onGround(), sp.isSprinting());
            }
        }
        event("HIT", String.format("%s -> %s  dmg=%.1f victimPos=%s%s%s", attackerName, victimName,
                amount, fmt(victim.position()), arrow ? " arrow" : "", extra));
    }

    // --- Periodic state ------------------------------------------------------

    /** The intent a bot is in, or "-" when no game runs. */
    private static String intentOf(String botName) {
        GameManager gm = GameManager.get();
        return gm.isRunning() ? gm.game().goalKindOf(botName) : "-";
    }

    /** The top-level plan a bot follows, or "-" when no game runs. */
    private static String planOf(String botName) {
        GameManager gm = GameManager.get();
        return gm.isRunning() ? gm.game().strategyOf(botName) : "-";
    }

    /** Advances the log by one tick: knockback probes, decision changes and periodic snapshots. */
    public void tick() {
        tick++;
        // --- knockback probes -------------------------------------------------
        Iterator<KnockbackProbe> it = probes.iterator();
        while (it.hasNext()) {
            KnockbackProbe p = it.next();
            // The victim is looked up by name on every tick. If no bot has that name, and no
            // running game has a player by that name, the probe is dropped with no KNOCKBACK line.
            ServerPlayer victim = findPlayer(p.victim);
            if (victim == null) { it.remove(); continue; }
            Vec3 vel = victim.getDeltaMovement();
            // Squared horizontal speeds are compared, which avoids a square root. The whole
            // velocity vector is kept so the report can show its horizontal length.
            if (vel.horizontalDistanceSqr() > p.peakVelocity.horizontalDistanceSqr()) p.peakVelocity = vel;
            // The counter starts at KNOCKBACK_SAMPLE_TICKS and is decremented before the test, so
            // the KNOCKBACK line comes on the eighth tick() call after the hit. Only horizontal
            // distance counts; a vertical launch with no sideways travel reads as barely moved.
            if (--p.ticksLeft <= 0) {
                Vec3 end = victim.position();
                double moved = Math.hypot(end.x - p.startPos.x, end.z - p.startPos.z);
                event("KNOCKBACK", String.format(
                        "%s moved %.3f blocks in %d ticks after being hit by %s (peakVel=%.3f, from=%s to=%s) %s",
                        p.victim, moved, KNOCKBACK_SAMPLE_TICKS, p.attacker,
                        p.peakVelocity.horizontalDistance(), fmt(p.startPos), fmt(end),
                        moved < 0.25 ? "<-- SUSPICIOUS: barely moved" : ""));
                it.remove();
            }
        }

        // --- decisions: a bot switched top-level plan or intent -----------------------
        trackStepChanges();

        // --- periodic snapshot ---------------------------------------------
        if (tick % snapshotInterval == 0) snapshot();
    }

    /** Plan/intent of each bot at the last tick, to report changes. */
    private final Map<String, String> lastStep = new HashMap<>();

    /** Watches for strategy/goal switches, emitting one line when it happens. */
    private void trackStepChanges() {
        for (Bot bot : BotManager.get().all()) {
            String name = bot.entity.getName().getString();
            // Plan and intent are joined into one key, so a change in either one emits a DECISION
            // line.
            String now = planOf(name) + "/" + intentOf(name);
            // put returns the previous value, so the first sighting of a bot records its step
            // without emitting a line. Only later changes produce DECISION.
            String before = lastStep.put(name, now);
            if (before != null && !before.equals(now)) {
                event("DECISION", String.format(
                        "%-10s %s -> %s   (wool=%d hp=%.1f pos=%s)",
                        name, before, now, bot.placer().countBlocks(),
                        bot.entity.getHealth(), fmt(bot.entity.position())));
            }
        }
    }

    /** Position of each bot at the last snapshot, to catch a bot standing still. */
    private final Map<String, Vec3> lastSnapshotPos = new HashMap<>();

    /** Seconds each bot spent standing still while alive. */
    private final Map<String, Double> frozenSeconds = new HashMap<>();

    /** Number of snapshots in which each bot's movement was blocked. */
    private final Map<String, Integer> blockedSnapshots = new HashMap<>();

    private boolean summarised;

    private void snapshot() {
        for (Bot bot : BotManager.get().all()) {
            ServerPlayer e = bot.entity;
            String name = e.getName().getString();
            // On a bot's first snapshot prev is null, so moved is 0 and the bot is not counted as
            // still.
            Vec3 prev = lastSnapshotPos.put(name, e.position());
            double moved = prev == null ? 0 : Math.hypot(e.position().x - prev.x, e.position().z - prev.z);
            // A spectating bot is waiting to respawn; that time does not count as standing still.
            boolean respawning = e.isSpectator();
            // The bot must move less than 0.4 blocks horizontally between snapshots to count as
            // still.
            boolean frozen = prev != null && moved < 0.4 && !respawning;
            // Each still snapshot credits the whole interval. With the default of 20 ticks that is
            // 20 / 20.0 = 1.0 s, assuming the standard 20 ticks per second.
            if (frozen) frozenSeconds.merge(name, snapshotInterval / 20.0, Double::sum);
            if (bot.movement().blockedReason() != MovementController.Blocked.NONE) {
                blockedSnapshots.merge(name, 1, Integer::sum);
            }
            event("STATE", String.format(
                    "%-10s pos=%s hp=%.1f plan=%-14s step=%-11s target=%-10s blocks=%2d armour=%d "
                            + "weapon=%-14s bow=%-5s bronze=%2d iron=%2d gold=%2d "
                            + "kb=%-5s sprint=%-5s ground=%-5s path=%d/%d bridging=%s vel=%.3f moved=%.2f%s goal=%-14s blocked=%-14s blockedFor=%.1fs next=%s campaign=%-24s",
                    name, fmt(e.position()), e.getHealth(), planOf(name), intentOf(name),
                    bot.currentTarget() == null ? "-" : bot.currentTarget().getName().getString(),
                    bot.placer().countBlocks(), Shop.chestplateTier(bot), weaponOf(bot),
                    bot.bow().hasBow(),
                    Shop.count(bot, Currency.BRONZE.item), Shop.count(bot, Currency.IRON.item),
                    Shop.count(bot, Currency.GOLD.item),
                    bot.isBeingKnockedBack(), e.isSprinting(), e.onGround(),
                    bot.movement().pathIndex(), bot.movement().pathLength(),
                    bot.movement().isBridging(),
                    e.getDeltaMovement().horizontalDistance(), moved,
                    respawning ? " DEAD" : (frozen ? " STILL" : ""),
                    bot.roamGoal() == null ? "-" : bot.roamGoal().toShortString(),
                    bot.movement().blockedReason(),
                    bot.movement().blockedSeconds(),
                    bot.movement().nextWaypoint() == null ? "-" : bot.movement().nextWaypoint().toShortString(),
                    bot.campaign() == null ? "-" : bot.campaign().type() + "/" + bot.campaign().phaseName())
                    // The situation summary rides on the same line.
                    + (bot.situation() == null ? "" : "  " + bot.situation().summary()));
        }
        // Lines are buffered and only reach disk at snapshots, at the summary and at close. This
        // flush is what lets the file be read live.
        flush();
    }

    /** Written once per log, at the latest by {@link #stop}. */
    public void summarise() {
        // The flag keeps the summary to one per log. If summarise was called earlier, stop adds no
        // second summary. Only bots present at that moment are listed.
        if (summarised) return;
        summarised = true;
        line("");
        line("=== MATCH SUMMARY (frozen_s excludes respawn waits) ===");
        line(String.format("%-10s %8s %8s %8s %8s", "bot", "frozen_s", "blockedT", "blocks", "campaign"));
        for (Bot bot : BotManager.get().all()) {
            String name = bot.entity.getName().getString();
            line(String.format("%-10s %8.1f %8d %8d %8s", name,
                    frozenSeconds.getOrDefault(name, 0.0),
                    blockedSnapshots.getOrDefault(name, 0), bot.placer().countBlocks(),
                    bot.campaign() == null ? "-" : bot.campaign().type() + "/" + bot.campaign().phaseName()));
        }
        flush();
    }

    // --- Hooks ---------------------------------------------------------------

    private static ServerPlayer findPlayer(String name) {
        // Bots are searched first, and other players only while a game runs. The first name that
        // matches wins.
        for (Bot b : BotManager.get().all()) {
            if (b.entity.getName().getString().equals(name)) return b.entity;
        }
        GameManager gm = GameManager.get();
        if (gm.isRunning()) {
            for (ServerPlayer p : gm.serverPlayers()) {
                if (p.getName().getString().equals(name)) return p;
            }
        }
        return null;
    }

    /** Best weapon in the inventory: sword over pickaxe over kb-stick, or "none". */
    public static String weaponOf(Bot bot) {
        Inventory inv = bot.entity.getInventory();
        String best = "none";
        // Non-weapons have rank 0 and the comparison is strict, so they never replace "none".
        // Among equal ranks the first slot wins, for example the first sword found rather than the
        // sharpest one.
        int bestRank = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            Item item = s.getItem();
            int rank = 0;
            String name = null;
            if (Compat.isSword(item)) {
                rank = 3;
                int sharp = Compat.level(s, Compat.SHARPNESS);
                name = "sword" + (sharp > 0 ? "+S" + sharp : "");
            } else if (Compat.isPickaxe(item)) {
                rank = 2;
                name = "pickaxe";
            } else if (item == Items.STICK && Compat.level(s, Compat.KNOCKBACK) > 0) {
                rank = 1;
                name = "kb-stick";
            }
            if (rank > bestRank) {
                bestRank = rank;
                best = name;
            }
        }
        return best;
    }

    private static String fmt(Vec3 v) {
        return String.format("(%.1f,%.1f,%.1f)", v.x, v.y, v.z);
    }

    /** Force buffered lines onto disk. */
    public void flush() {
        try { writer.flush(); } catch (IOException e) { CallaNix.LOGGER.warn("match log flush failed", e); }
    }

    /** A pending knockback measurement. */
    private static final class KnockbackProbe {
        final String victim;
        final String attacker;
        final Vec3 startPos;
        final float damage;
        Vec3 peakVelocity = Vec3.ZERO;
        int ticksLeft = KNOCKBACK_SAMPLE_TICKS;
        KnockbackProbe(String victim, String attacker, Vec3 startPos, float damage) {
            this.victim = victim; this.attacker = attacker; this.startPos = startPos; this.damage = damage;
        }
    }
    private final List<KnockbackProbe> probes = new ArrayList<>();
}
