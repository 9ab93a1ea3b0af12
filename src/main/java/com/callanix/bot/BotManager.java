/*
 * Keeps the one list of live bots and the random source they are created from: spawn builds a fake
 * player body and wraps it in a Bot with a skill profile, a personality and a seed of its own
 * drawn from the shared generator. Lobby setup rolls skills, personalities and campaign types from
 * the same generator. tickAll is driven once per server tick and drops removed bodies before
 * ticking the rest; remove goes through the server's player list. all returns the live list
 * itself.
 */
package com.callanix.bot;

import com.callanix.CallaNix;
import com.callanix.bot.brain.Campaign;
import com.callanix.bot.brain.Personality;
import com.callanix.bot.human.HumanRandom;
import com.callanix.bot.human.SkillProfile;
import com.callanix.bot.motor.Navigator;
import com.callanix.compat.Compat;
import com.callanix.diag.TickProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class BotManager {

    private static final BotManager INSTANCE = new BotManager();

    public static BotManager get() {
        return INSTANCE;
    }

    private final List<Bot> bots = new ArrayList<>();
    /**
     * Seeded from the clock, so rolls differ from run to run.
     */
    private final HumanRandom rng = new HumanRandom(System.nanoTime());

    private BotManager() {}

    public Bot spawn(MinecraftServer server, ServerLevel level, String name,
                     double x, double y, double z, double skillRating, Personality personality) {
        ServerPlayer body = FakePlayerFactory.spawn(server, level, name, x, y, z);
        Bot bot = new Bot(body, new SkillProfile(skillRating), personality, rng.raw().nextLong());
        bots.add(bot);
        return bot;
    }

    public List<Double> rollLobbySkills(int count) {
        List<Double> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The result is clamped to 0.25 to 0.98, so a roll of 1.1 becomes 0.98.
            double s = rng.gaussianClamped(0.68, 0.18, 2.2);
            out.add(Math.max(0.25, Math.min(0.98, s)));
        }
        Collections.shuffle(out, rng.raw());
        return out;
    }

    public Personality rollPersonality() {
        // Cumulative cut-offs give 35% rusher, 35% balanced, 18% economist, 12% turtle.
        double roll = rng.range(0.0, 1.0);
        if (roll < 0.35) return Personality.RUSHER;
        if (roll < 0.70) return Personality.BALANCED;
        if (roll < 0.88) return Personality.ECONOMIST;
        return Personality.TURTLE;
    }

    /** Personalities for a whole lobby, with a cap on turtles. */
    public List<Personality> rollLobbyPersonalities(int count) {
        List<Personality> out = new ArrayList<>();
        // A quarter of the lobby, at most 3: 8 bots allow 2 turtles, 16 allow 3, and 3 allow none.
        // A turtle roll past the cap becomes an economist.
        int turtleCap = Math.min(3, count / 4);
        int turtles = 0;
        for (int i = 0; i < count; i++) {
            double roll = rng.range(0.0, 1.0);
            Personality picked;
            if (roll < 0.38) picked = Personality.RUSHER;
            else if (roll < 0.72) picked = Personality.BALANCED;
            else if (roll < 0.92 || turtles >= turtleCap) picked = Personality.ECONOMIST;
            else picked = Personality.TURTLE;
            if (picked == Personality.TURTLE) turtles++;
            out.add(picked);
        }
        // Shuffling changes the order only, not the counts.
        Collections.shuffle(out, rng.raw());
        return out;
    }

    public Campaign.Type rollCampaign(Personality personality) {
        return switch (personality) {
            // Rusher 25% mid lock, else blitz; economist 80% mid lock; balanced 55% mid lock, 30%
            // siege, 15% blitz.
            case RUSHER -> rng.chance(0.25) ? Campaign.Type.MID_LOCK : Campaign.Type.RUSH_BLITZ;
            case TURTLE -> Campaign.Type.FORT_AND_SNIPE;
            case ECONOMIST -> rng.chance(0.8) ? Campaign.Type.MID_LOCK : Campaign.Type.SIEGE_ENGINEER;
            case BALANCED -> {
                double r = rng.range(0.0, 1.0);
                yield r < 0.55 ? Campaign.Type.MID_LOCK : r < 0.85 ? Campaign.Type.SIEGE_ENGINEER : Campaign.Type.RUSH_BLITZ;
            }
        };
    }

    public void tickAll(MinecraftServer server) {
        if (bots.isEmpty()) return;
        long nowMs = System.currentTimeMillis();
        bots.removeIf(b -> b.entity.isRemoved());
        Navigator.beginServerTick();
        // A copy is iterated so the list may change while bots tick, and bots taken out meanwhile
        // are skipped by the contains check.
        for (Bot bot : new ArrayList<>(bots)) {
            if (bot.entity.isRemoved() || !bots.contains(bot)) continue;
            // Every player in the bot's level, copied for this bot.
            List<ServerPlayer> nearby = new ArrayList<>(Compat.serverLevel(bot.entity).players());
            long t0 = System.nanoTime();
            // One bot throwing is logged and the others still tick; its time is recorded either
            // way.
            try {
                bot.tick(nowMs, nearby);
                // Run the fake player's own entity tick.
                bot.entity.doTick();
            } catch (Exception e) {
                CallaNix.LOGGER.error("Bot {} threw during tick", bot.entity.getName().getString(), e);
            }
            TickProfile.addBot(bot.entity.getName().getString(), System.nanoTime() - t0);
        }
    }

    public void removeAll(MinecraftServer server) {
        // A copy, since remove takes each bot out of the list.
        for (Bot bot : new ArrayList<>(bots)) {
            remove(server, bot);
        }
        bots.clear();
    }

    /**
     * Removes one fake player through the player list, the way disconnecting
     * does, then discards the entity. A failure in the player list is logged,
     * and the entity is discarded either way.
     */
    public void remove(MinecraftServer server, Bot bot) {
        try {
            server.getPlayerList().remove(bot.entity);
        } catch (Exception e) {
            CallaNix.LOGGER.warn("Failed to remove bot {} cleanly", bot.entity.getName().getString(), e);
        }
        bot.entity.discard();
        bots.remove(bot);
    }

    public Bot byEntity(ServerPlayer entity) {
        for (Bot bot : bots) {
            // Compared by identity; null means the entity is not a bot, which the death hook
            // relies on.
            if (bot.entity == entity) return bot;
        }
        return null;
    }

    public int count() {
        return bots.size();
    }

    public List<Bot> all() {
        return bots;
    }
}
