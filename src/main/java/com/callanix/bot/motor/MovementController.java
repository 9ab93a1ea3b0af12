package com.callanix.bot.motor;

import com.callanix.bot.human.HumanRandom;
import com.callanix.bot.human.SkillProfile;
import com.callanix.game.GameManager;
import com.callanix.game.TeamCoordinator;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Follows a path produced by {@link Navigator} using ordinary player movement
 * inputs only (forward / strafe / jump / sprint), and bridges, towers or
 * pillars up where the path requires placing blocks.
 */
public final class MovementController {

    private static final double WAYPOINT_REACHED_DISTANCE = 0.65;
    private static final double REPATH_INTERVAL_SECONDS = 0.6;

    private final ServerPlayer entity;
    private final SkillProfile skill;
    private final HumanRandom rng;
    private final Navigator navigator;
    private final BlockPlacer placer;
    private boolean bridging;
    /** True while the bot needs to place blocks to cross terrain but has none. */
    private boolean outOfBlocks;
    /** Committed direct routing: cheaper bridging and steer around the centre zone. */
    private boolean directRoute;

    public void setDirectRoute(boolean direct) {
        this.directRoute = direct;
    }

    private List<BlockPos> path = List.of();
    private int pathIndex;
    private double repathTimer;
    private BlockPos currentGoal;
    private BlockPos resolvedGoal;   // memoised pathable interpretation of currentGoal
    /** Feet-Y of the last waypoint we advanced past — guards the jump-up
     *  ratchet from crediting successive waypoints during a single jump. */
    private int lastPathFeetY = Integer.MIN_VALUE;

    private double stuckTimer;
    private Vec3 lastPosition;
    private boolean sprintLatch = true;
    /** Last applied input values; quantised to {-1, 0, 1} like real key presses. */
    private double lastForwardInput;
    private double lastStrafeInput;
    /** Active weave side (-1/0/+1) when commanded to zig-zag. */
    private int weave;

    /** Directed vertical climb ("get up 2 blocks"). */
    private int elevationWanted;
    private int elevationDone;
    private int pillarBlocksPlaced;

    /** Ask the body to gain up to {@code blocks} of height by towering. */
    public void requestElevation(int blocks) {
        if (blocks <= 0) { elevationWanted = 0; elevationDone = 0; return; }
        // A request made while one is still recorded is ignored. A non-positive count clears it.
        if (elevationWanted == 0) { elevationWanted = blocks; elevationDone = 0; }
    }

    public void clearElevation() { elevationWanted = 0; elevationDone = 0; }

    public boolean isTowering() { return elevationWanted > 0 && elevationDone < elevationWanted; }

    /** One tower step toward the commanded height. True when achieved (or out of blocks). */
    private boolean towerUpStep() {
        stopMoving();
        // An empty bag ends the climb and counts as done.
        if (!placer.hasBlocks()) { elevationWanted = 0; return true; }
        if (entity.onGround()) { entity.setJumping(true); return false; }
        double vy = entity.getDeltaMovement().y;
        // Place as the jump nears its peak (vertical speed at most 0.08) while looking almost
        // straight down. The block goes into the cell the feet just left.
        if (vy <= 0.08 && placer.isReady()) {
            entity.setXRot(85f);
            BlockPos under = entity.blockPosition().below();
            if (placer.placeAt(under)) {
                elevationDone++;
                pillarBlocksPlaced++;
                // A finished request keeps elevationWanted set. isTowering turns false, and
                // requestElevation ignores new requests until clearElevation runs.
                if (elevationDone >= elevationWanted) return true;
            }
        }
        return false;
    }

    /** One pillar step: jump, then place beneath the feet near the top of the jump. */
    private void pillarUpStep() {
        stopMoving();
        if (entity.onGround()) { entity.setJumping(true); return; }
        double vy = entity.getDeltaMovement().y;
        if (vy <= 0.08 && placer.isReady()) {
            entity.setXRot(85f);
            placer.placeAt(entity.blockPosition().below());
        }
    }

    /** Counters: why the bot is not moving (visible in the inspector). */
    public enum Blocked {
        NONE, NO_GOAL, NO_PATH, PATH_END, VOID_AHEAD, LEDGE, OUT_OF_BLOCKS, NO_SAFE_STRAFE
    }

    private String lastSearch = "-";

    /** Search/path diagnostics for the inspector. */
    public String searchDiag() {
        return lastSearch + " goal=" + (currentGoal == null ? "-" : currentGoal.toShortString())
                + " resolved=" + (resolvedGoal == null ? "-" : resolvedGoal.toShortString())
                + " path=" + pathIndex + "/" + path.size()
                + String.format(" backoff=%.2f", backoffLeft)
                + " bridging=" + navigator.isBridgingAllowed()
                + " " + navigator.lastSearchNote();
    }

    private Blocked blocked = Blocked.NONE;
    private double blockedSeconds;
    /** Search budget hygiene: failures back off exponentially. */
    private double searchBackoff;
    private boolean escalateNext;
    private double backoffLeft;
    private Vec3 lastSearchPos;

    public Blocked blockedReason() { return blocked; }
    public double blockedSeconds() { return blockedSeconds; }

    private void markBlocked(Blocked reason, double dt) {
        if (reason == Blocked.NONE) { blocked = Blocked.NONE; blockedSeconds = 0; return; }
        // The same reason accumulates time, while a new reason restarts the count at this tick's
        // dt.
        if (reason == blocked) blockedSeconds += dt; else { blocked = reason; blockedSeconds = dt; }
    }

    public MovementController(ServerPlayer entity, SkillProfile skill, HumanRandom rng, BlockPlacer placer) {
        this.entity = entity;
        this.skill = skill;
        this.rng = rng;
        this.placer = placer;
        this.navigator = new Navigator(entity.level());
        this.lastPosition = entity.position();
    }

    public boolean isBridging() { return bridging; }

    /** The bot wants to place blocks but has none in its bag. */
    public boolean isOutOfBlocks() { return outOfBlocks; }

    public void clearOutOfBlocks() { outOfBlocks = false; }

    public Navigator navigator() { return navigator; }

    /** Total number of waypoints on the current path. */
    public int pathLength() { return path.size(); }

    /** The waypoint currently being steered toward (debug overlay). */
    public BlockPos nextWaypoint() {
        return (path == null || pathIndex < 0 || pathIndex >= path.size()) ? null : path.get(pathIndex);
    }

    public int pathIndex() { return pathIndex; }

    /** Upcoming waypoints: the next is the current steer target, the rest show the plan. */
    public List<BlockPos> upcoming(int n) {
        if (path == null || pathIndex >= path.size()) return List.of();
        // This returns a view of the current path list.
        return path.subList(pathIndex, Math.min(path.size(), pathIndex + n));
    }

    public BlockPos goal() { return currentGoal; }

    public void setGoal(BlockPos goal) {
        if (goal == null) { clear(); return; }
        if (goal.equals(currentGoal)) return;
        // Only a goal moved more than 2 blocks (squared distance above 4) forces an immediate
        // search and clears backoff. Small shifts keep the current path and timers.
        boolean farMove = currentGoal == null || goal.distSqr(currentGoal) > 4;
        currentGoal = goal;
        // Resolve the goal into something actually walkable.
        BlockPos resolved = navigator.resolveGoal(goal);
        // If the goal cannot be resolved, the raw goal is used for arrival and completeness
        // checks.
        resolvedGoal = resolved != null ? resolved : goal;
        if (farMove) {
            repathTimer = 0;
            searchBackoff = 0;
            backoffLeft = 0;
        }
    }

    public void clear() {
        currentGoal = null;
        resolvedGoal = null;
        path = List.of();
        pathIndex = 0;
        stopMoving();
    }

    public boolean hasGoal() { return currentGoal != null; }

    /** Within 1.75 blocks horizontally and 2.5 vertically of the goal, or at the
     *  end of a path whose last node lies close to it. */
    public boolean hasArrived() {
        if (currentGoal == null) return false;
        BlockPos target = resolvedGoal != null ? resolvedGoal : currentGoal;
        double dx = entity.getX() - (target.getX() + 0.5);
        double dz = entity.getZ() - (target.getZ() + 0.5);
        // Level with the goal + reachable horizontally.
        if (Math.abs(entity.getY() - target.getY()) <= 2.5
                && Math.sqrt(dx * dx + dz * dz) <= 1.75) return true;
        // closerThan is strict, so the last node must lie less than 2.0 blocks from the target.
        return !path.isEmpty() && pathIndex >= path.size()
                && path.get(path.size() - 1).closerThan(target, 2.0);
    }

    /** Drive the entity one tick toward the goal. */
    public void tick(double dt, Vec3 lookTarget) {
        if (currentGoal == null) { markBlocked(Blocked.NO_GOAL, dt); stopMoving(); return; }
        repathTimer -= dt;
        if (backoffLeft > 0) backoffLeft -= dt;
        if (hasArrived()) {
            markBlocked(Blocked.NONE, dt); bridging = false; stopMoving(); return;
        }
        // The arrival check runs before any search, so no search is spent once the goal is
        // reached.
        // A due repath waits for the ground: searched mid-jump over a gap, the path starts from
        // the void column and leads back across it.
        if ((repathTimer <= 0 && entity.onGround() || path.isEmpty() || pathIndex >= path.size()) && recomputePath()) {
            // Only reset the timer when a search actually ran — otherwise the next tick retries.
            repathTimer = REPATH_INTERVAL_SECONDS;
        }
        detectStuck(dt);

        if (path.isEmpty()) {
            markBlocked(Blocked.NO_PATH, dt);
            if (!placer.hasBlocks() && !hasArrived()) outOfBlocks = true;
            // No node path available — steer directly toward the goal only
            // while the crude drive is also fall-safe, otherwise hold still.
            Vec3 crude = new Vec3(currentGoal.getX() + 0.5 - entity.getX(), 0, currentGoal.getZ() + 0.5 - entity.getZ());
            // Three probes at 0.7, 1.4 and 2.1 blocks. The crude drive aims at the raw goal, not
            // the resolved one, and never sprints.
            if (isSafeDirection(crude, 2.1)) { applyMovementTowards(crude, lookTarget); entity.setSprinting(false); }
            else stopMoving();
            return;
        }

        advanceWaypoint();
        if (pathIndex >= path.size()) { markBlocked(Blocked.PATH_END, dt); stopMoving(); return; }

        BlockPos waypoint = path.get(pathIndex);
        Vec3 waypointCenter = new Vec3(waypoint.getX() + 0.5, waypoint.getY(), waypoint.getZ() + 0.5);
        Vec3 toWaypoint = waypointCenter.subtract(entity.position());

        // Drop any sneak left over from building before walking on.
        stopSneaking();

        // Gap routes: walking off is impossible; launch at the lip and glide in.
        if (navigator.isJumpGap(entity.blockPosition(), waypoint)) {
            bridging = false;
            executeGapJump(waypoint, toWaypoint, lookTarget);
            return;
        }

        // Directed tower: climb up toward the commanded height, block by block.
        if (isTowering() && navigator.requiresBridging(waypoint)) {
            bridging = true;
            markBlocked(Blocked.NONE, dt);
            towerUpStep();
            return;
        }

        // Vertical pillar-up: the next waypoint is directly above the feet.
        BlockPos feet = entity.blockPosition();
        if (waypoint.getX() == feet.getX() && waypoint.getZ() == feet.getZ()
                && waypoint.getY() == feet.getY() + 1 && navigator.requiresBridging(waypoint)) {
            if (!placer.hasBlocks()) {
                bridging = false;
                markBlocked(Blocked.OUT_OF_BLOCKS, dt);
                stopMoving();
                outOfBlocks = true;
                return;
            }
            bridging = true;
            outOfBlocks = false;
            markBlocked(Blocked.NONE, dt);
            pillarUpStep();
            return;
        }

        if (navigator.requiresBridging(waypoint)) {
            if (!placer.hasBlocks()) {
                // Bridging was planned but the bag is empty — report it.
                bridging = false;
                markBlocked(Blocked.OUT_OF_BLOCKS, dt);
                stopMoving();
                outOfBlocks = true;
                return;
            }
            bridging = true;
            outOfBlocks = false;
            markBlocked(Blocked.NONE, dt);
            buildTowards(waypoint);
            return;
        }

        bridging = false;

        // Refuse to step onto a column with no landing below, or toward a ledge
        // onto a waypoint without floor; force a repath instead.
        if (navigator.isVoidStep(waypoint) && waypoint.getY() >= entity.blockPosition().getY()) {
            markBlocked(Blocked.VOID_AHEAD, dt);
            stopMoving(); repathTimer = 0; return;
        }
        // Both checks must fail before stopping. A probed drop is accepted if the waypoint itself
        // has floor.
        if (!isSafeDirection(toWaypoint) && !navigator.hasFloor(waypoint)) {
            markBlocked(Blocked.LEDGE, dt);
            stopMoving(); repathTimer = 0; return;
        }
        markBlocked(Blocked.NONE, dt);
        applyMovementTowards(toWaypoint, lookTarget);
        applyJump(waypoint);
    }

    /**
     * Jump across an over-edge gap: steer at the landing, sprint when food
     * allows, and jump once the lip is reached.
     */
    private void executeGapJump(BlockPos landing, Vec3 toWaypoint, Vec3 lookTarget) {
        applyMovementTowards(toWaypoint, lookTarget);
        // A food level of 6 or less cannot sprint in vanilla, so the same threshold applies here.
        if (entity.getFoodData().getFoodLevel() > 6) entity.setSprinting(true);
        double dirLength = Math.sqrt(toWaypoint.x * toWaypoint.x + toWaypoint.z * toWaypoint.z);
        if (dirLength < 0.0001) return;
        double nx = toWaypoint.x / dirLength;
        double nz = toWaypoint.z / dirLength;
        // Lip detection: no floor a stride ahead at feet level.
        BlockPos ahead = BlockPos.containing(entity.getX() + nx * 0.75, entity.getY() - 0.1, entity.getZ() + nz * 0.75);
        boolean atLedge = !navigator.hasFloor(ahead.above());
        // Launch from the lip; otherwise keep walking toward it.
        if (entity.onGround() && atLedge) entity.setJumping(true);
        else if (entity.onGround()) entity.setJumping(false); // wait for the lip
    }

    /** Turn toward the support block, then place once aimed closely enough. */
    private void buildTowards(BlockPos waypoint) {
        // This must come before the sneak below, because stopMoving releases the shift key.
        stopMoving();
        // Lower-skill builders sneak while placing at a ledge.
        if (skill.skill < 0.55) entity.setShiftKeyDown(true);
        BlockPos support = waypoint.below();

        // Aim at the support block's centre.
        Vec3 aimAt = new Vec3(support.getX() + 0.5, support.getY() + 0.5, support.getZ() + 0.5);
        Vec3 eye = entity.getEyePosition();
        double dx = aimAt.x - eye.x, dy = aimAt.y - eye.y, dz = aimAt.z - eye.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        // Yaw 0 faces +Z, which is the basis used in applyMovementTowards. Aiming along +Z gives
        // atan2(1, 0) = 90 degrees, and 90 - 90 = 0.
        double desiredYaw = Math.toDegrees(Math.atan2(dz, dx)) - 90.0;
        // Minecraft pitch is positive looking down, so a target below the eye (dy < 0) gives a
        // positive pitch.
        double desiredPitch = -Math.toDegrees(Math.atan2(dy, horizontal));
        // Turn rate per call is the per-second rate times a 0.05-second step. At 200 deg/s that
        // allows 10 degrees per call.
        double maxTurn = skill.maxTurnSpeedDegPerSec * 0.05;

        // Both deltas are measured before this tick's turn, so the placement check below uses the
        // aim error from before turning.
        double yawDelta = wrap(desiredYaw - entity.getYRot());
        double pitchDelta = desiredPitch - entity.getXRot();
        entity.setYRot((float) wrap(entity.getYRot() + Math.max(-maxTurn, Math.min(maxTurn, yawDelta))));
        entity.setXRot((float) (entity.getXRot() + Math.max(-maxTurn, Math.min(maxTurn, pitchDelta))));
        entity.setYHeadRot(entity.getYRot());
        entity.yBodyRot = entity.getYRot();

        // Place only when aimed reasonably well; tolerance widens with skill.
        double yawTolerance = 35.0 + 25.0 * skill.skill;
        double pitchTolerance = 45.0 + 20.0 * skill.skill;
        if (Math.abs(yawDelta) < yawTolerance && Math.abs(pitchDelta) < pitchTolerance) {
            placer.placeAt(support);
        }
    }

    /** Toggle sneak off so walking does not inherit the building sneak. */
    private void stopSneaking() {
        if (entity.isShiftKeyDown()) entity.setShiftKeyDown(false);
    }

    private boolean recomputePath() {
        // While backing off after a failed search, skip searching unless the bot has moved.
        if (backoffLeft > 0 && lastSearchPos != null
                && entity.position().distanceTo(lastSearchPos) < 3.0) { lastSearch = "backoff"; return false; }
        // Global search budget: defer when none is available.
        if (!Navigator.reserveSearch()) { lastSearch = "budget"; return false; }
        // Bridging nodes are allowed only while the bag holds blocks.
        navigator.setAllowBridging(placer.hasBlocks());
        // Direct routes make bridging cheaper.
        navigator.setBridgeCostScale(directRoute ? 0.2 : 1.0);
        // Direct routes steer around the arena centre while a game is running.
        GameManager gm = GameManager.get();
        if (directRoute && gm.isRunning()) {
            // The avoided zone is the team centre radius plus an 8-block margin.
            navigator.setAvoidCentre(true, gm.game().arena.centre, TeamCoordinator.centreRadius() + 8);
        } else navigator.setAvoidCentre(false, null, 0);
        // After an empty result, one search runs with three times the normal budget, then the
        // budget drops back.
        long budget = escalateNext ? 9_000_000L : 3_000_000L;
        escalateNext = false;
        path = navigator.findPath(entity.blockPosition(), currentGoal, budget);
        pathIndex = 0;
        lastPathFeetY = entity.blockPosition().getY();
        lastSearchPos = entity.position();
        // An empty result on the normal budget retries once with the larger budget.
        if (path.isEmpty() && budget < 9_000_000L) escalateNext = true;
        // Skip a first node that is the bot's own position.
        if (!path.isEmpty() && path.get(0).equals(entity.blockPosition()) && path.size() > 1) {
            pathIndex = 1;
        }
        BlockPos target = resolvedGoal != null ? resolvedGoal : currentGoal;
        boolean complete = !path.isEmpty()
                && path.get(path.size() - 1).closerThan(target, 2.5);
        lastSearch = path.isEmpty() ? "empty" : ((complete ? "complete" : "partial") + "(" + path.size() + ")");
        if (!complete && path.isEmpty()) {
            // The first empty result on the normal budget skips backoff, so the escalated search
            // runs as soon as the repath timer allows.
            if (escalateNext) { backoffLeft = 0; }
            else {
                // Backoff after an empty path doubles within 0.25 to 1.5 seconds: 0 becomes 0.25,
                // then 0.5, 1.0, and stays at 1.5.
                searchBackoff = Math.min(1.5, Math.max(0.25, searchBackoff * 2.0));
                backoffLeft = searchBackoff;
            }
        } else { searchBackoff = 0; backoffLeft = 0; }
        // Returns true whenever a search ran, even one that found nothing, so tick re-arms the
        // repath timer only after real searches.
        return true;
    }

    private void advanceWaypoint() {
        // Skip waypoints in the feet column below the feet: they were already walked over.
        while (pathIndex < path.size()) {
            BlockPos wp = path.get(pathIndex);
            BlockPos feet = entity.blockPosition();
            // Lower nodes in the feet column were already passed on the way up. Skipping them
            // keeps the bot from steering back down.
            if (wp.getX() == feet.getX() && wp.getZ() == feet.getZ() && wp.getY() < feet.getY()) {
                pathIndex++;
            } else break;
        }
        while (pathIndex < path.size()) {
            BlockPos wp = path.get(pathIndex);
            double dx = wp.getX() + 0.5 - entity.getX();
            double dz = wp.getZ() + 0.5 - entity.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Normal waypoints count as reached within 0.65 blocks horizontally and 1.2
            // vertically.
            boolean verticallyClose = Math.abs(wp.getY() - entity.getY()) <= 1.2;
            // Jump-up waypoints in the feet column are credited only once the
            // bot stands on the ground at that height.
            if (horizontal < WAYPOINT_REACHED_DISTANCE && wp.getY() > lastPathFeetY
                    && wp.getX() == entity.blockPosition().getX()
                    && wp.getZ() == entity.blockPosition().getZ()) {
                // A jump-up waypoint in the feet column waits until the bot is grounded at its
                // height, so a single jump cannot credit it mid-air. Raising lastPathFeetY
                // afterwards stops this rule from holding back later waypoints at that same
                // height.
                if (!entity.onGround() || entity.blockPosition().getY() < wp.getY()) break;
                pathIndex++;
                lastPathFeetY = wp.getY();
                continue;
            }
            if (horizontal < WAYPOINT_REACHED_DISTANCE && verticallyClose) {
                pathIndex++;
                lastPathFeetY = wp.getY();
            } else break;
        }
    }

    /**
     * Translate a desired world direction into forward/strafe movement inputs
     * relative to the entity's yaw, turning the body toward it when there is
     * no look target.
     */
    private void applyMovementTowards(Vec3 worldDirection, Vec3 lookTarget) {
        double dirLength = Math.sqrt(worldDirection.x * worldDirection.x + worldDirection.z * worldDirection.z);
        if (dirLength < 0.0001) { stopMoving(); return; }
        double dirX = worldDirection.x / dirLength;
        double dirZ = worldDirection.z / dirLength;

        // Narrow footing (bridges, cliff tops) disables weaving and restricts sprinting.
        boolean narrow = onNarrowFooting();

        // Bounded lateral weave (commanded): perpendicular wiggle, only if safe.
        if (weave != 0 && !narrow) {
            // A weave of ±1 adds a sideways push of 0.6, bending the heading about 31 degrees. It
            // is applied only if the bent heading passes the void probe.
            Vec3 side = new Vec3(-dirZ, 0, dirX).scale(weave * 0.6);
            Vec3 woven = new Vec3(dirX + side.x, 0, dirZ + side.z);
            if (isSafeDirection(woven)) {
                double wLen = Math.sqrt(woven.x * woven.x + woven.z * woven.z);
                dirX = woven.x / wLen;
                dirZ = woven.z / wLen;
            }
        }

        // No look target: turn the body toward the walking direction at limited speed.
        if (lookTarget == null) {
            double desiredYaw = Math.toDegrees(Math.atan2(dirZ, dirX)) - 90.0;
            double current = entity.getYRot();
            double delta = wrap(desiredYaw - current);
            double maxTurn = skill.maxTurnSpeedDegPerSec * 0.05;
            double applied = Math.max(-maxTurn, Math.min(maxTurn, delta));
            entity.setYRot((float) wrap(current + applied));
            entity.setYHeadRot(entity.getYRot());
            entity.yBodyRot = entity.getYRot();
        }

        // Vanilla movement basis: forward vector = (-sin y, cos y).
        double yawRad = Math.toRadians(entity.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yawRad), 0, Math.cos(yawRad));
        // Inputs are the projection of the direction onto the axes used for zza and xxa. This
        // assumes the unit direction computed above.
        Vec3 strafe = new Vec3(Math.cos(yawRad), 0, Math.sin(yawRad));

        double forwardInput = dirX * forward.x + dirZ * forward.z;
        double strafeInput = dirX * strafe.x + dirZ * strafe.z;

        // Real keyboards report 1.0. Snapping prevents a one-tick strafe residue
        // from compounding into circles.
        lastForwardInput = quantise(forwardInput, lastForwardInput);
        lastStrafeInput = quantise(strafeInput, lastStrafeInput);
        entity.zza = (float) lastForwardInput;
        entity.xxa = (float) lastStrafeInput;

        // On narrow footing, sprint only for a near-pure forward push.
        updateSprint(narrow ? (forwardInput > 0.97 ? forwardInput : 0.0) : forwardInput);
    }

    /** Hysteresis around axis changes prevents a single jitter from flipping a
     *  held key. */
    private double quantise(double input, double previous) {
        // Hysteresis: a held key needs the input to fall below 0.16 to release, but an idle or
        // opposite axis needs more than 0.34 to press. With forward held, an input of 0.2 stays 1.
        // From idle, the same 0.2 gives 0.
        double press = 0.34, release = 0.16;
        if (previous > 0.5) return input > release ? 1 : input < -press ? -1 : 0;
        if (previous < -0.5) return input < -release ? -1 : input > press ? 1 : 0;
        return input > press ? 1 : input < -press ? -1 : 0;
    }

    /** True when standing on floor with at least two horizontal neighbours lacking floor. */
    private boolean onNarrowFooting() {
        BlockPos feet = entity.blockPosition();
        // No floor at the feet (airborne or over a gap) never counts as narrow, so weaving stays
        // allowed.
        if (!navigator.hasFloor(feet)) return false;
        int open = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (!navigator.hasFloor(feet.relative(dir))) open++;
        }
        return open >= 2;
    }

    private void updateSprint(double forwardInput) {
        // Occasionally re-roll the sprint latch; higher skill keeps sprinting more often.
        if (rng.chance(0.004)) sprintLatch = rng.chance(0.5 + 0.5 * skill.skill);
        boolean shouldSprint = sprintLatch && forwardInput > 0.5 && entity.getFoodData().getFoodLevel() > 6;
        entity.setSprinting(shouldSprint);
    }

    private void applyJump(BlockPos waypoint) {
        boolean needsHeight = waypoint.getY() > entity.blockPosition().getY();
        boolean stuck = stuckTimer > 0.45;
        // A stuck time over 0.45 s triggers jumps well before detectStuck forces a repath at 1.6
        // s. The 0.75 roll spreads jumps over ticks.
        if ((needsHeight || stuck) && entity.onGround() && rng.chance(0.75)) {
            entity.setJumping(true);
        } else {
            // Sprint-hops on long runs, only on level or descending ground
            // and only where the line ahead is checked safe.
            boolean travellingFar = currentGoal != null
                    && entity.blockPosition().distSqr(currentGoal) > 64;
            if (travellingFar && entity.isSprinting() && entity.onGround()
                    && !entity.isShiftKeyDown() && waypoint.getY() <= entity.blockPosition().getY()
                    && rng.chance(0.18 + 0.30 * skill.skill) && sprintHopSafe()) entity.setJumping(true);
            else entity.setJumping(false);
        }
    }

    /** A hop is safe when the next few blocks along the motion, and on both
     *  sides of that line, are floored and the space above the head is passable. */
    private boolean sprintHopSafe() {
        Vec3 vel = entity.getDeltaMovement();
        double len = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        if (len < 0.05) return false;
        double nx = vel.x / len, nz = vel.z / len;
        for (int d = 1; d <= 5; d++) {
            double px = entity.getX() + nx * d, pz = entity.getZ() + nz * d;
            BlockPos ahead = BlockPos.containing(px, entity.getY(), pz);
            if (!navigator.hasFloor(ahead)) return false;
            // The side probes use the perpendicular (−nz, nx) and its opposite, one block to each
            // side of the line.
            if (!navigator.hasFloor(BlockPos.containing(px - nz, entity.getY(), pz + nx))) return false;
            if (!navigator.hasFloor(BlockPos.containing(px + nz, entity.getY(), pz - nx))) return false;
        }
        return navigator.isPassableColumn(entity.blockPosition().above());
    }

    private void detectStuck(double dt) {
        double moved = entity.position().distanceTo(lastPosition);
        // Movement under 0.02 blocks between calls counts as standing still.
        if (moved < 0.02) stuckTimer += dt; else stuckTimer = 0;
        lastPosition = entity.position();
        if (stuckTimer > 1.6) {
            // Replan around whatever blocked us.
            repathTimer = 0;
            stuckTimer = 0;
        }
    }

    /** The block placement port. */
    public BlockPlacer placer() { return placer; }

    /** Zero all movement inputs. */
    public void stopMoving() {
        // Idle always releases sneak and sprint. releaseInputs is the variant that keeps them.
        entity.setShiftKeyDown(false); // never inherit the building sneak once idle
        entity.zza = 0;
        entity.xxa = 0;
        lastForwardInput = 0;
        lastStrafeInput = 0;
        entity.setJumping(false);
        entity.setSprinting(false);
    }

    /** True when there is no floor from one block above the feet down to three
     *  blocks below them. */
    public boolean isOverVoid() {
        BlockPos feet = entity.blockPosition();
        for (int i = 0; i <= 4; i++) {
            if (navigator.hasFloor(feet.below(i - 1))) return false;
        }
        return true;
    }

    /** Steer toward the nearest floor within reach; false when none is found. */
    public boolean steerToSafety(Vec3 lookTarget) {
        BlockPos self = entity.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Searches an 11×11×5 box. Squared distance includes height, and a tie keeps the first
        // cell found.
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) for (int dy = -2; dy <= 2; dy++) {
            BlockPos candidate = self.offset(dx, dy, dz);
            if (navigator.hasFloor(candidate)) {
                double d = candidate.distSqr(self);
                // A floor at the bot's own cell wins at distance 0. The bot then steers toward its
                // own block centre, or stops when it is already there.
                if (d < bestDist) { bestDist = d; best = candidate; }
            }
        }
        if (best == null) { releaseInputs(); return false; }
        Vec3 toSafety = new Vec3(best.getX() + 0.5 - entity.getX(), 0, best.getZ() + 0.5 - entity.getZ());
        applyMovementTowards(toSafety, lookTarget);
        return true;
    }

    /** Release movement and jump inputs, leaving sneak and sprint untouched. */
    public void releaseInputs() {
        entity.zza = 0; entity.xxa = 0; lastForwardInput = 0; lastStrafeInput = 0; entity.setJumping(false);
    }

    public void setWeave(int direction) { this.weave = direction; }

    /** Move in a direction with the body turning toward it. */
    public void nudge(Vec3 direction) { applyMovementTowards(direction, null); }

    /**
     * One tick of circle-strafe around an enemy at a preferred distance, with an
     * approach/retreat bias. The enemy position is handed to
     * applyMovementTowards as the look target. Returns false when no safe
     * direction was found.
     */
    public boolean combatStrafe(Vec3 enemyPos, double preferredDistance, int strafeDirection) {
        Vec3 toEnemy = enemyPos.subtract(entity.position());
        double distance = Math.sqrt(toEnemy.x * toEnemy.x + toEnemy.z * toEnemy.z);
        // Almost on top of the enemy the approach direction is undefined, so a random bearing is
        // used instead.
        if (distance < 0.35) {
            double bearing = rng.range(0, Math.PI * 2);
            applyMovementTowards(new Vec3(Math.cos(bearing), 0, Math.sin(bearing)), enemyPos);
            return true;
        }
        Vec3 approach = new Vec3(toEnemy.x / distance, 0, toEnemy.z / distance);
        Vec3 tangent = new Vec3(-approach.z, 0, approach.x).scale(strafeDirection);
        double closeError = distance - preferredDistance;
        // Approach or retreat proportionally to the distance error, clamped to a full push.
        double closing = Math.max(-1.0, Math.min(1.0, closeError));
        Vec3 chosen = null;
        // Try decreasing tangent weights, each in both strafe directions, until one is safe.
        for (double tangentWeight : new double[]{0.85, 0.45, 0.15, 0.0}) {
            Vec3 candidate = approach.scale(closing).add(tangent.scale(tangentWeight));
            if (isSafeDirection(candidate)) { chosen = candidate; break; }
            Vec3 mirrored = approach.scale(closing).add(tangent.scale(-tangentWeight));
            if (isSafeDirection(mirrored)) { chosen = mirrored; break; }
        }
        if (chosen == null) {
            // Fixed 0.05 s steps, because this path has no dt.
            markBlocked(Blocked.NO_SAFE_STRAFE, 0.05);
            stopMoving();
            return false;
        }
        applyMovementTowards(chosen, enemyPos);
        markBlocked(Blocked.NONE, 0.05);
        return true;
    }

    /** True if stepping a little way in this world direction does not hit a void step. */
    public boolean isSafeDirection(Vec3 direction) {
        return isSafeDirection(direction, 1.4);
    }

    /** Safety with a configurable look-ahead, probed every 0.7 blocks. */
    public boolean isSafeDirection(Vec3 direction, double lookAhead) {
        double length = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // A zero direction means no movement, so it is reported as safe.
        if (length < 0.0001) return true;
        double nx = direction.x / length;
        double nz = direction.z / length;
        // The epsilon keeps the final probe despite rounding in the repeated 0.7 steps. The
        // default 1.4 probes at 0.7 and 1.4.
        for (double d = 0.7; d <= lookAhead + 1e-6; d += 0.7) {
            BlockPos ahead = BlockPos.containing(
                    entity.getX() + nx * d, entity.getY(), entity.getZ() + nz * d);
            if (navigator.isVoidStep(ahead)) return false;
        }
        return true;
    }

    private static double wrap(double deg) {
        // Java % keeps the sign. The result lies in [-180, 180): 350 becomes -10 and -190 becomes
        // 170.
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
}
