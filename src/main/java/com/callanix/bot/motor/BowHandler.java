/*
 * Runs the bow as a small per-tick state machine. When idle it selects the bow, starts using it
 * and picks a draw length. Once drawn, it waits until that length is reached and the caller says
 * it is aimed, then releases and rests for a few ticks. aimPoint stands apart: it gives the point
 * the caller should turn toward before passing aimed as true.
 */
package com.callanix.bot.motor;

import com.callanix.bot.human.HumanRandom;
import com.callanix.bot.human.SkillProfile;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Draws and looses the bow through the host's item use, so every arrow is a real entity. It only
 * decides when to draw and release and where to aim; turning the head is the bot's job.
 */
public final class BowHandler {

    /** A full draw takes 20 ticks; the arrow then leaves at about 3 blocks per tick. */
    private static final int FULL_DRAW = 20;
    /**
     * Used only to estimate flight time in aimPoint; the real arrow's speed comes from the host.
     */
    private static final double ARROW_SPEED = 3.0;
    // The host's arrow falls 0.05 a tick squared; its 0.99 drag is left out of the lead.
    private static final double GRAVITY = 0.05;

    private final ServerPlayer entity;
    private final HandManager hands;
    private final SkillProfile skill;
    private final HumanRandom rng;
    private int drawTarget;
    private int rest;

    public BowHandler(ServerPlayer entity, HandManager hands, SkillProfile skill, HumanRandom rng) {
        this.entity = entity;
        this.hands = hands;
        this.skill = skill;
        this.rng = rng;
    }

    /** The bot owns a bow (arrows are counted separately by {@link #canShoot}). */
    public boolean hasBow() {
        return entity.getInventory().countItem(Items.BOW) > 0;
    }

    /** A bow and at least one arrow. */
    public boolean canShoot() {
        return hasBow() && entity.getInventory().countItem(Items.ARROW) > 0;
    }

    public boolean isDrawing() {
        return entity.isUsingItem() && entity.getUseItem().getItem() == Items.BOW;
    }

    /**
     * Where to look so an arrow meets {@code target} moving at {@code velocity} blocks per tick:
     * led by the flight time and raised for the drop, with a miss that shrinks with skill.
     */
    public Vec3 aimPoint(Vec3 target, Vec3 velocity) {
        Vec3 eye = entity.getEyePosition();
        double dist = target.distanceTo(eye);
        double t = dist / ARROW_SPEED;
        // Worked: at 30 blocks the flight is t = 10 ticks, so the aim is raised 0.5 × 0.05 × 100 =
        // 2.5 blocks. A skill 0.5 bot has a horizontal spread of 0.9 blocks standard deviation,
        // and half that vertically.
        double spread = (1.0 - skill.skill) * 0.06 * dist;
        // 1.1 up aims at the torso; g t squared / 2 makes up the drop over the t ticks of flight.
        return new Vec3(target.x + velocity.x * t + rng.gaussian(0, spread),
                target.y + 1.1 + 0.5 * GRAVITY * t * t + rng.gaussian(0, spread * 0.5),
                target.z + velocity.z * t + rng.gaussian(0, spread));
    }

    /**
     * One tick of archery: draw, hold for a full draw, loose once {@code aimed}. True on the tick
     * an arrow is released.
     */
    public boolean tick(boolean aimed) {
        // After a shot the bot rests 4 to 9 ticks before it may draw again.
        if (rest > 0) { rest--; return false; }
        if (!isDrawing()) {
            // Without a bow, arrows or a successful bow selection nothing starts, and the tick
            // returns false.
            if (!canShoot() || !hands.selectBow()) return false;
            entity.startUsingItem(InteractionHand.MAIN_HAND);
            // Weaker archers hold a little longer before they trust the shot.
            drawTarget = FULL_DRAW + (int) rng.range(0, 2 + 8 * (1.0 - skill.skill));
            return false;
        }
        // The draw may be held past its target: the release waits for as long as aimed stays
        // false.
        if (entity.getTicksUsingItem() < drawTarget || !aimed) return false;
        entity.releaseUsingItem();
        rest = 4 + (int) rng.range(0, 6);
        return true;
    }

    /** Lowers a drawn bow without shooting. */
    public void cancel() {
        if (isDrawing()) entity.stopUsingItem();
    }
}
