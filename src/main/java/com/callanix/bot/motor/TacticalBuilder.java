package com.callanix.bot.motor;

import com.callanix.bot.Bot;
import com.callanix.compat.Compat;
import com.callanix.game.Arena;
import com.callanix.game.GameManager;
import com.callanix.game.Team;
import com.callanix.game.construction.TeamWorks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The motor tactical layer: cover blocks after a ranged hit, tunnel cover, side rails and edge
 * guards beside the route, and finding enemy-built bridge blocks to break. Blocks are not placed
 * on the bot's own upcoming path or on its team's road.
 */
public final class TacticalBuilder {

    /**
     * Scan reaches 12 blocks each way horizontally: 25 by 25 columns over 3 layers, 1875 positions
     * per call.
     */
    private static final double SABOTAGE_SCAN = 12.0;

    private final Bot bot;

    /**
     * Counts down by the tick's dt. It is set to 2.5 on a ranged hit, and cover is wanted while it
     * stays above 0.
     */
    private double coverUrgency;
    private Vec3 threatFrom;

    public TacticalBuilder(Bot bot) {
        this.bot = bot;
    }

    public void tick(double dt) {
        if (coverUrgency > 0) {
            // May go below zero. wantsCover only checks > 0, so the leftover does not matter.
            coverUrgency -= dt;
        }
    }

    /** Called when the bot is hit by a ranged attack, the urge to throw up a cover block. */
    public void noteRangedHit(Vec3 shooterPos) {
        threatFrom = shooterPos;
        // Every new hit restarts the window at full length and retargets the cover to the latest
        // shooter.
        coverUrgency = 2.5;
    }

    public boolean wantsCover() {
        return coverUrgency > 0 && threatFrom != null;
    }

    /** Place one cover block on the shooter's side at head or feet height. False when none fits. */
    public boolean placeCover() {
        if (!wantsCover() || !bot.placer().hasBlocks() || !bot.placer().isReady()) {
            return false;
        }
        ServerPlayer self = bot.entity;
        // No clear line to the shooter means the bot is already covered: drop the urge and save
        // the material.
        if (!hasOpenLineFrom(threatFrom)) {
            coverUrgency = 0;
            return false;
        }
        Vec3 toThreat = threatFrom.subtract(self.position());
        double horizontal = Math.sqrt(toThreat.x * toThreat.x + toThreat.z * toThreat.z);
        // Shooter straight above or below gives no horizontal side to block, and dividing by zero
        // would follow.
        if (horizontal < 0.0001) {
            return false;
        }
        Direction toward = Compat.nearestDirection(toThreat.x / horizontal, 0,
            toThreat.z / horizontal);
        BlockPos feet = self.blockPosition();
        // Order tried: head height on the shooter's side, then feet, then one higher. Only the
        // first that fits is placed each call.
        for (BlockPos at : new BlockPos[] {feet.relative(toward).above(), feet.relative(toward),
            feet.relative(toward).above(2)}) {
            if (self.level().getBlockState(at).isAir() && !blocksOwnWay(at)
                && bot.placer().canPlaceAt(at) && bot.placer().placeAt(at)) {
                // Keep the urge while the shooter still sees the chest, so another block follows
                // on a later ready tick.
                if (!hasOpenLineFrom(threatFrom)) {
                    coverUrgency = 0;
                }
                return true;
            }
        }
        return false;
    }

    /** Is the chest line to the shooter clear of terrain? */
    private boolean hasOpenLineFrom(Vec3 shooter) {
        if (shooter == null) {
            return false;
        }
        ServerPlayer self = bot.entity;
        // Aim at 60% of the hitbox height. For a 1.8-tall player that is 1.08 above the feet.
        Vec3 chest = self.position().add(0, self.getBbHeight() * 0.6, 0);
        // Ray runs from shooter to chest through solid colliders only, ignoring fluids. MISS means
        // nothing blocks it.
        BlockHitResult hit = self.level().clip(new ClipContext(shooter, chest,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, self));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * Cover while standing on a floor: a block on the shooter's side at head height, then at feet
     * height, then one right above the head. False when there is no floor or nothing fits.
     */
    public boolean placeTunnelSegment() {
        if (!wantsCover() || !bot.placer().hasBlocks() || !bot.placer().isReady()) {
            return false;
        }
        ServerPlayer self = bot.entity;
        ServerLevel level = Compat.serverLevel(self);
        BlockPos feet = self.blockPosition();
        // Unlike placeCover, this needs a non-air block underneath.
        if (level.getBlockState(feet.below()).isAir()) {
            return false; // not on a floor
        }
        Vec3 toThreat = threatFrom.subtract(self.position());
        double horizontal = Math.sqrt(toThreat.x * toThreat.x + toThreat.z * toThreat.z);
        if (horizontal < 0.0001) {
            return false;
        }
        Direction toward = Compat.nearestDirection(toThreat.x / horizontal, 0,
            toThreat.z / horizontal);
        for (BlockPos at : new BlockPos[] {feet.relative(toward).above(), feet.relative(toward),
            feet.above(2)}) { // head height, feet height, then right above the head
            if (level.getBlockState(at).isAir() && !blocksOwnWay(at)
                && bot.placer().canPlaceAt(at) && bot.placer().placeAt(at)) {
                return true;
            }
        }
        return false;
    }

    /** Would this block land on a position the bot is about to walk through (feet or headroom)? */
    private boolean blocksOwnWay(BlockPos at) {
        // Check the next 4 path positions, both the block walked through and the headroom above
        // it.
        for (BlockPos p : bot.movement().upcoming(4)) {
            if (at.equals(p) || at.equals(p.above())) {
                return true;
            }
        }
        // Also keep the walk line of the team's own road clear.
        GameManager gm = GameManager.get();
        if (gm.isRunning() && gm.game() != null && bot.teamName() != null) {
            Team own = gm.game().teamNamed(bot.teamName());
            TeamWorks works = own == null ? null : gm.game().worksFor(own);
            if (works != null && works.exists()) {
                int i = works.road.indexAt(at);
                // Only road indices from 0 through length() + 1 are protected.
                if (i >= 0 && i <= works.road.length() + 1) {
                    BlockPos walk = works.road.walkAt(i);
                    if (at.equals(walk) || at.equals(walk.above())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Place one rail block beside the route, sides toward a cover-seeking threat first. */
    public boolean placeRail() {
        return placeRail(wantsCover() ? threatFrom : null);
    }

    /**
     * Place a rail block at feet height beside the route, on a side across the route's axis.
     * {@code threat} (when non-null) orders the sides so the one facing it comes first. Sides
     * standing on original terrain are skipped; where the rail spot cannot be used, an air footing
     * below it is filled instead. Returns true if a block was placed.
     */
    public boolean placeRail(Vec3 threat) {
        if (!bot.placer().hasBlocks() || !bot.placer().isReady()) {
            return false;
        }
        ServerPlayer self = bot.entity;
        ServerLevel level = Compat.serverLevel(self);
        BlockPos feet = self.blockPosition();
        BlockPos under = feet.below();
        if (level.getBlockState(under).isAir()) {
            return false; // not on solid footing
        }
        // Which axis runs along the route ahead, rails go the other way.
        GameManager gm = GameManager.get();
        // With no running game there is no arena, and the original-terrain skip below never
        // applies.
        Arena arena = gm.isRunning() ? gm.game().arena : null;
        Direction.Axis along = null;
        BlockPos next = bot.movement().nextWaypoint();
        // A waypoint straight above or below in the same column gives no route axis.
        if (next != null && (next.getX() != feet.getX() || next.getZ() != feet.getZ())) {
            // Ties go to X. For example, a step of dx 2, dz -2 counts as running along X.
            along = Math.abs(next.getX() - feet.getX()) >= Math.abs(next.getZ() - feet.getZ())
                ? Direction.Axis.X : Direction.Axis.Z;
        }
        if (along == null) {
            // The first horizontal neighbour with ground below decides the axis, in
            // Direction.Plane.HORIZONTAL order.
            for (Direction d : Direction.Plane.HORIZONTAL) { // fall back to whichever side has ground
                if (!level.getBlockState(under.relative(d)).isAir()) {
                    along = d.getAxis();
                    break;
                }
            }
        }
        List<Direction> sides = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // With no axis found, all four sides are candidates.
            if (along == null || d.getAxis() != along) {
                sides.add(d);
            }
        }
        if (threat != null) { // sides facing the threat first
            double tx = threat.x - self.getX();
            double tz = threat.z - self.getZ();
            // Sorted by descending dot product with the threat offset. With a threat 5 blocks
            // toward +X, EAST scores 5 and comes first, and WEST scores -5 and comes last.
            sides.sort((a, b) -> Double.compare(-(a.getStepX() * tx + a.getStepZ() * tz),
                -(b.getStepX() * tx + b.getStepZ() * tz)));
        }
        for (Direction side : sides) {
            BlockPos rail = feet.relative(side);
            BlockPos footing = rail.below();
            // Precedence: skip when the rail spot is occupied, or when its footing is solid
            // original arena ground.
            if (!level.getBlockState(rail).isAir()
                || !level.getBlockState(footing).isAir() && arena != null && arena.isOriginal(footing)) {
                continue; // spot taken, or original ground beside the route
            }
            if (bot.placer().canPlaceAt(rail) && !isFriendlyOccupied(rail)) {
                // The first usable side ends the call with placeAt's result, even when that result
                // is false.
                return bot.placer().placeAt(rail);
            }
            // A footing is only filled when it is air, so a rail can stand there on a later tick.
            if (level.getBlockState(footing).isAir() && bot.placer().canPlaceAt(footing)) {
                return bot.placer().placeAt(footing);
            }
        }
        return false;
    }

    /**
     * Place the next edge-guard block beside the bot at feet height, wherever the side drops two
     * blocks deep or stands on player-built footing. True: one placed this tick.
     */
    public boolean placeEdgeGuard() {
        if (!bot.placer().hasBlocks() || !bot.placer().isReady()) {
            return false;
        }
        ServerLevel level = Compat.serverLevel(bot.entity);
        BlockPos feet = bot.entity.blockPosition();
        if (level.getBlockState(feet.below()).isAir()) {
            return false; // not on solid footing, nothing to fence from
        }
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos rail = feet.relative(side);
            BlockPos footing = rail.below();
            if (!level.getBlockState(rail).isAir()) {
                continue; // that spot is already occupied
            }
            // A drop means two air blocks below the rail spot's level.
            boolean drop = level.getBlockState(footing).isAir()
                && level.getBlockState(footing.below()).isAir();
            // Solid but not original footing counts as player-built and is fenced too.
            boolean halfBuilt = !level.getBlockState(footing).isAir() && GameManager.get().isRunning()
                && !GameManager.get().game().arena.isOriginal(footing);
            if (!drop && !halfBuilt) {
                continue;
            }
            if (bot.placer().canPlaceAt(rail) && !isFriendlyOccupied(rail)) {
                return bot.placer().placeAt(rail);
            }
            // The footing is filled only for a drop, never for a half-built side.
            if (drop && bot.placer().canPlaceAt(footing)) {
                return bot.placer().placeAt(footing);
            }
        }
        return false;
    }

    private boolean teamHasHumanMember(GameManager gm, Bot self) {
        for (Team team : gm.game().arena.teams) {
            if (!team.name.equals(self.teamName())) {
                continue;
            }
            for (String member : team.members()) {
                if (gm.game().isHuman(member)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isFriendlyOccupied(BlockPos at) {
        for (ServerPlayer other : Compat.serverLevel(bot.entity).players()) {
            if (other == bot.entity) {
                continue;
            }
            String team = GameManager.get().teamNameOf(other.getName().getString());
            if (team != null && team.equals(bot.teamName())
                    && other.blockPosition().closerThan(at, 2.5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sabotage: scan the surroundings for player-built bridge blocks (air above and below, outside
     * the given island) not built by the bot's own team. Returns the nearest reachable one, or null.
     */
    public BlockPos findEnemyBridge(BlockPos islandCentre, int islandHalf) {
        ServerLevel level = Compat.serverLevel(bot.entity);
        BlockPos self = bot.entity.blockPosition();
        GameManager gm = GameManager.get();
        if (!gm.isRunning()) {
            return null;
        }
        Arena arena = gm.game().arena;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The cast gives -12, so dx and dz run from -12 through 12 inclusive.
        for (int dx = (int) -SABOTAGE_SCAN; dx <= SABOTAGE_SCAN; dx++) {
            for (int dz = (int) -SABOTAGE_SCAN; dz <= SABOTAGE_SCAN; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos at = self.offset(dx, dy, dz);
                    if (!arena.isPlayerBuilt(level, at)) {
                        continue;
                    }
                    // A negative destroy speed marks a block that cannot be mined.
                    if (level.getBlockState(at).getDestroySpeed(level, at) < 0) {
                        continue; // unbreakable
                    }
                    if (!level.getBlockState(at.above()).isAir()) {
                        continue; // something on top, not a bridge block
                    }
                    if (!level.getBlockState(at.below()).isAir()) {
                        continue; // supported from below, not a bridge block
                    }
                    // This is a 3D distance from the island centre, so height counts as well.
                    if (Math.sqrt(at.distSqr(islandCentre)) < islandHalf) {
                        continue; // on the given island
                    }
                    String owner = gm.game().builderOf(at);
                    if (owner != null && owner.equals(bot.teamName())) {
                        continue; // built by our own team
                    }
                    // With a human teammate, a block of unknown origin may be theirs, so it is
                    // left alone.
                    if (owner == null && teamHasHumanMember(gm, bot)) {
                        continue; // unknown builder while a human plays on our team
                    }
                    if (!bot.miner().canReach(at) || isFriendlyOccupied(at)) {
                        continue;
                    }
                    // Compares squared distances. On a tie the first position scanned is kept.
                    double d = at.distSqr(self);
                    if (d < bestDist) {
                        bestDist = d;
                        best = at;
                    }
                }
            }
        }
        return best;
    }

}
