package com.callanix.bot.brain;

import com.callanix.bot.Bot;
import com.callanix.bot.BotManager;
import com.callanix.bot.human.HumanRandom;
import com.callanix.bot.human.Perception;
import com.callanix.compat.Compat;
import com.callanix.game.BedWarsGame;
import com.callanix.game.Team;
import com.callanix.shop.Currency;
import com.callanix.shop.Shop;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Turns raw perception into one {@link Situation} snapshot.
 *
 * <p>Positional considerations feed {@code escapeViable} (is there somewhere to
 * retreat to?) and the footing penalty in the odds; the remaining terms come
 * from gear, health, numbers and stakes.</p>
 */
public final class SituationAssessor {
    private SituationAssessor() { }

    /** Range within which a visible enemy counts toward numbers/threat. */
    private static final double ENGAGEMENT_RADIUS = 16.0;

    /**
     * Builds one snapshot. primary is the nearest visible enemy within ENGAGEMENT_RADIUS. If there
     * is none, primary stays null and bestD stays Double.MAX_VALUE, and every component below
     * checks for the null target.
     */
    public static Situation assess(Bot bot, BedWarsGame game, Team myTeam, HumanRandom rng) {
        ServerPlayer me = bot.entity;

        int allies = countAlliesNear(bot, myTeam);
        int enemies = 0;
        ServerPlayer primary = null;
        double bestD = Double.MAX_VALUE;
        // Only sightings that are visible right now count toward enemies. Remembered but stale
        // enemies never add to the numbers.
        for (Perception.Sighting s : bot.perception().visible()) {
            double d = me.position().distanceTo(s.target.position());
            if (d > ENGAGEMENT_RADIUS) continue;
            enemies++;
            if (d < bestD) { bestD = d; primary = s.target; }
        }

        double trueOdds = computeOdds(bot, primary, allies, enemies, bestD);

        // The bot's belief in the odds is the true estimate plus skill-scaled
        // Gaussian noise: the less skilled, the more it misjudges a fight.
        double noiseStdDev = (1.0 - bot.skill.skill) * 0.38;
        // The spread shrinks with skill. At skill 0 the std dev is 0.38, at skill 0.5 it is 0.19,
        // and at skill 1 there is no noise. The noisy result is clamped back into [-1, 1].
        double odds = clamp(trueOdds + rng.gaussian(0, noiseStdDev), -1, 1);

        double threat = computeThreat(bot, primary, bestD, enemies);
        double stakes = computeStakes(bot, myTeam);
        double press = computePush(bot, game, myTeam, allies);

        boolean pillar = onNarrowFooting(bot);
        boolean blocks = bot.placer().hasBlocks();
        // This is the straight-line distance in blocks to the island centre. It is 0 when the team
        // has no centre set.
        double distHome = myTeam.islandCentre == null ? 0
                : Math.sqrt(me.blockPosition().distSqr(myTeam.islandCentre));

        // Escape is viable if we can lay blocks or have solid ground around us
        // to walk off onto.
        boolean escape = canDisengage(bot, pillar, blocks, primary, bestD);

        return new Situation(odds, trueOdds, threat, stakes, press, escape, pillar, blocks, allies, enemies, distHome);
    }

    // ---------- component estimates ----------

    /** Advantage in [-1, 1]. Positive = we will probably win this. */
    private static double computeOdds(Bot bot, ServerPlayer enemy, int allies, int enemies, double dist) {
        if (enemy == null) return 0.45; // no target
        double a = 0.15; // baseline
        // The primary enemy is already the opponent, so only the extra enemies count against us.
        // For 1 ally vs 2 enemies, (1 - 1) * 0.30 adds 0. Alone vs one enemy also adds 0.
        a += (allies - (enemies - 1)) * 0.30;
        // Armour — only the visible chestplate of the enemy is compared.
        int mine = Shop.chestplateTier(bot);
        // Armour slot 2 is read as the chest slot. visibleChestTier uses its own 0 / 0.5 / 2 / 3
        // scale.
        double theirs = visibleChestTier(Compat.armorStack(enemy.getInventory(), 2));
        a += (mine - theirs) * 0.18;
        // Weapons — coarse: a sword's damage outweighs a stick/pickaxe.
        a += (weaponValue(bot.entity.getMainHandItem()) - weaponValue(enemy.getMainHandItem())) * 0.12;
        // Health — we only read their rounded estimate.
        double myH = bot.entity.getHealth() / bot.entity.getMaxHealth();
        // Enemies beyond 10 blocks read as full health, so distant targets lower the odds.
        double theirH = Perception.apparentHealth(bot.entity, enemy) / enemy.getMaxHealth();
        a += (myH - theirH) * 0.55;
        // Ranged advantage at distance.
        if (bot.bow().hasBow() && dist > 9) a += 0.20;
        // High ground helps.
        if (bot.entity.getY() > enemy.getY() + 1.5) a += 0.10;
        // Bad footing (pillar tip, edge) is a disadvantage.
        if (onNarrowFooting(bot)) a -= 0.22;
        return clamp(a, -1, 1);
    }

    private static double computeThreat(Bot bot, ServerPlayer enemy, double dist, int enemies) {
        if (enemy == null) return 0;
        // Example: an enemy at 4 blocks gives closeness 0.75, 2 enemies give crowd 0.667, and at
        // half health hpFrac is 0.5. Threat is then 0.4125 + 0.1667 + 0.15, about 0.73.
        double closeness = clamp(1.0 - (dist / ENGAGEMENT_RADIUS), 0, 1);
        double crowd = clamp(enemies / 3.0, 0, 1);
        double hpFrac = 1.0 - (bot.entity.getHealth() / bot.entity.getMaxHealth());
        return clamp(closeness * 0.55 + crowd * 0.25 + closeness * hpFrac * 0.4, 0, 1);
    }

    private static double computeStakes(Bot bot, Team myTeam) {
        double s = 0;
        // A lost bed adds 0.45. It adds a further 0.25 when at most one member is left.
        if (!myTeam.bedAlive) { s += 0.45; if (myTeam.members().size() <= 1) s += 0.25; }
        // Gold saturates at 4 ingots (0.36 capped to 0.35). Iron saturates at 8 ingots (0.16
        // capped to 0.15).
        s += Math.min(0.35, Shop.count(bot, Currency.GOLD.item) * 0.09);
        s += Math.min(0.15, Shop.count(bot, Currency.IRON.item) * 0.02);
        s += Shop.chestplateTier(bot) * 0.10;
        if (bot.bow().hasBow()) s += 0.18;
        if (Shop.count(bot, Items.GOLDEN_APPLE) > 0) s += 0.05;
        return clamp(s, 0, 1);
    }

    private static double computePush(Bot bot, BedWarsGame game, Team myTeam, int allies) {
        double p = 0;
        int blocks = bot.placer().countBlocks();
        if (blocks >= 24) p += 0.25;
        if (Shop.hasAnyWeapon(bot)) p += 0.20;
        if (Shop.chestplateTier(bot) >= 1) p += 0.15;
        // One nearby ally already gives the full 0.20. More allies add nothing.
        p += Math.min(0.20, allies * 0.20);
        p += (bot.entity.getHealth() / bot.entity.getMaxHealth()) * 0.20;
        if (!myTeam.bedAlive) {
            // With the bed gone, pushing is worth less — more so for a small team.
            p -= myTeam.members().size() <= 2 ? 0.30 : 0.12;
        }
        return clamp(p, 0, 1);
    }

    /**
     * Can this bot actually retreat from this fight?
     *
     * <p>Perched on narrow footing without blocks and with the enemy close, it
     * cannot. Otherwise escape is viable when solid ground exists to step back
     * onto, or when it carries blocks to bridge away with.</p>
     */
    private static boolean canDisengage(Bot bot, boolean pillar, boolean hasBlocks,
                                        ServerPlayer enemy, double dist) {
        if (enemy == null) return true; // not really a fight
        // This is checked before the ground scan. A bot on a pillar tip with the enemy within 4
        // blocks and no blocks cannot retreat, even if neighbours are solid.
        if (pillar && !hasBlocks && dist < 4.0) return false; // falling is not an escape
        // Standing on solid ground with some around it means we can walk away.
        BlockPos under = bot.entity.blockPosition().below();
        int solid = 0;
        // Counts non-air blocks beside the block we stand on. At least two are needed to call it
        // walkable ground.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (!bot.entity.level().getBlockState(under.relative(d)).isAir()) solid++;
        }
        if (solid >= 2) return true;
        // We carry blocks we can lay at our feet as we retreat.
        return hasBlocks;
    }

    /** True if the ground under and around the bot is thin (pillar tip / edge). */
    public static boolean onNarrowFooting(Bot bot) {
        BlockPos under = bot.entity.blockPosition().below();
        // Standing over air (mid-jump or falling) is not counted as narrow footing.
        if (bot.entity.level().getBlockState(under).isAir()) return false; // not on a block
        // If at least two adjacent columns are empty we're perched, not standing.
        int open = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (bot.entity.level().getBlockState(under.relative(d)).isAir()) open++;
        }
        return open >= 2;
    }

    private static int countAlliesNear(Bot bot, Team myTeam) {
        int n = 0;
        for (Bot other : BotManager.get().all()) {
            if (other == bot) continue;
            // Team membership is matched by the player's name string.
            if (!myTeam.isMember(other.entity.getName().getString())) continue;
            if (!other.entity.isAlive()) continue;
            if (bot.entity.position().distanceTo(other.entity.position()) <= ENGAGEMENT_RADIUS) n++;
        }
        return n;
    }

    /** What tier of chestplate is actually visible on an entity (0 = none). */
    static double visibleChestTier(ItemStack chest) {
        if (chest.isEmpty()) return 0;
        // Iron and diamond share the top value. Any other non-empty item, leather included, scores
        // 0.5.
        if (chest.getItem() == Items.IRON_CHESTPLATE
                || chest.getItem() == Items.DIAMOND_CHESTPLATE) return 3;
        if (chest.getItem() == Items.CHAINMAIL_CHESTPLATE) return 2;
        return 0.5; // leather or unknown
    }

    private static double weaponValue(ItemStack s) {
        if (s.isEmpty()) return 0;
        // Example: a sword with damage 6 and Sharpness level 1 scores 1 + 1.2 + 0.3 = 2.5.
        if (Compat.isSword(s.getItem())) return 1.0 + Compat.swordDamage(s.getItem()) * 0.2 + Compat.level(s, Compat.SHARPNESS) * 0.3;
        // Only a stick with knockback scores. A plain stick falls through to 0.
        if (s.getItem() == Items.STICK && Compat.level(s, Compat.KNOCKBACK) > 0) return 0.8;
        if (Compat.isPickaxe(s.getItem())) return 0.5;
        return 0;
    }

    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
}
