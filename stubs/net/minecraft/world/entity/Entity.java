// Stand-in for Minecraft's base entity (host API; not the real game).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Something in a level with a position, rotation, motion and a box. Movement collides axis by
 * axis against the blocks' collision shapes (each shape taken as one box).
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    private static final double EPS = 1.0E-7;

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    protected boolean onGround;
    public double fallDistance;
    /** Set when the motion changed in a way clients should be told about. */
    public boolean needsSync;
    public int invulnerableTime;
    public int tickCount;
    private boolean permanentlyInvulnerable;
    private boolean removed;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private Component customName;
    private final Set<String> tags = new HashSet<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // -- identity ---------------------------------------------------------------------------

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return DAMAGE_SOURCES; }

    public Component getName() {
        // Without a custom name this gives the type id as literal text, whereas Minecraft gives
        // the type's translated name.
        return customName != null ? customName : Component.literal(type.id());
    }

    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    /**
     * The flag is dropped here, while Minecraft stores whether the name shows as synced entity
     * data.
     */
    public void setCustomNameVisible(boolean visible) {}
    /**
     * Ignored here, unlike Minecraft, which stores the silent flag as synced entity data.
     */
    public void setSilent(boolean silent) {}

    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    // -- life -------------------------------------------------------------------------------

    /** Marks the entity removed; levels drop removed entities from their lists. */
    public void discard() { removed = true; }
    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }

    /** One server tick. */
    public void tick() { tickCount++; }

    public boolean hurt(DamageSource source, float amount) { return false; }

    public int getInvulnerableTime() { return invulnerableTime; }
    public void setInvulnerableTime(int ticks) { invulnerableTime = ticks; }
    public void setPermanentlyInvulnerable(boolean on) { permanentlyInvulnerable = on; }
    public boolean isInvulnerable() { return permanentlyInvulnerable; }

    // -- position and rotation --------------------------------------------------------------

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Moves to a position and rotation at once (spawning, teleports). */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setYHeadRot(yRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        fallDistance = 0;
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /**
     * A non-finite angle becomes 0 here; Minecraft instead discards it and keeps the old rotation.
     */
    public void setYRot(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot : 0; }
    public void setXRot(float xRot) { this.xRot = Float.isFinite(xRot) ? Math.max(-90, Math.min(90, xRot)) : 0; }
    /**
     * Ignored here even for living entities, which in Minecraft keep their own head yaw.
     */
    public void setYHeadRot(float yHeadRot) {}

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    public float getEyeHeight() { return getBbHeight() * 0.85F; }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    /** Unit vector of the view: yaw 0 looks along +Z, positive pitch looks down. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double cp = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cp, -Math.sin(pitch), Math.cos(yaw) * cp);
    }

    public float distanceTo(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    /** minX, minY, minZ, maxX, maxY, maxZ of the entity's box. */
    protected double[] box() {
        double w = getBbWidth() / 2.0;
        return new double[]{x - w, y, z - w, x + w, y + getBbHeight(), z + w};
    }

    // -- motion -----------------------------------------------------------------------------

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }

    public boolean onGround() { return onGround; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSpectator() { return false; }

    /** How high the entity walks up without jumping. */
    protected double maxUpStep() { return 0.0; }

    /**
     * Moves by the given offset, stopping at block collision boxes axis by axis (Y, then X, then
     * Z), stepping up low ledges, and updates onGround and the motion.
     */
    public void move(double dx, double dy, double dz) {
        double[] b = box();
        List<double[]> obstacles = obstacles(b, dx, dy, dz);
        double[] r = collide(b, dx, dy, dz, obstacles);
        boolean hitGround = dy < 0 && r[1] != dy;
        double step = maxUpStep();
        if (step > 0 && (r[0] != dx || r[2] != dz) && (onGround || hitGround)) {
            double[] up = collide(b, dx, step, dz, obstacles);
            double settle = clip(obstacles, shift(b, up[0], up[1], up[2]), 1, -up[1] + Math.min(0, dy));
            if (up[0] * up[0] + up[2] * up[2] > r[0] * r[0] + r[2] * r[2] + EPS) {
                r = new double[]{up[0], up[1] + settle, up[2]};
            }
        }
        setPos(x + r[0], y + r[1], z + r[2]);
        boolean xHit = r[0] != dx, zHit = r[2] != dz, yHit = r[1] != dy;
        onGround = dy < 0 && yHit;
        Vec3 m = deltaMovement;
        deltaMovement = new Vec3(xHit ? 0 : m.x, yHit ? 0 : m.y, zHit ? 0 : m.z);
    }

    /** The offset actually possible from box b, Y first, then X, then Z. */
    protected static double[] collide(double[] b, double dx, double dy, double dz, List<double[]> obstacles) {
        double ry = clip(obstacles, b, 1, dy);
        double[] b1 = shift(b, 0, ry, 0);
        double rx = clip(obstacles, b1, 0, dx);
        double[] b2 = shift(b1, rx, 0, 0);
        double rz = clip(obstacles, b2, 2, dz);
        return new double[]{rx, ry, rz};
    }

    /** Shortens a move of box b along one axis (0=x, 1=y, 2=z) so it stops at the obstacles. */
    protected static double clip(List<double[]> obstacles, double[] b, int axis, double d) {
        if (d == 0) return 0;
        double wanted = d;
        for (double[] o : obstacles) {
            boolean overlaps = true;
            for (int a = 0; a < 3; a++) {
                if (a != axis && (o[a] >= b[a + 3] - EPS || o[a + 3] <= b[a] + EPS)) overlaps = false;
            }
            if (!overlaps) continue;
            if (d > 0 && o[axis] >= b[axis + 3] - EPS) d = Math.min(d, o[axis] - b[axis + 3]);
            else if (d < 0 && o[axis + 3] <= b[axis] + EPS) d = Math.max(d, o[axis + 3] - b[axis]);
        }
        return d != wanted && Math.abs(d) < EPS ? 0 : d;
    }

    protected static double[] shift(double[] b, double dx, double dy, double dz) {
        return new double[]{b[0] + dx, b[1] + dy, b[2] + dz, b[3] + dx, b[4] + dy, b[5] + dz};
    }

    /** True if none of the obstacles (block collision boxes) overlaps box b. */
    protected static boolean noCollision(List<double[]> obstacles, double[] b) {
        for (double[] o : obstacles) {
            if (o[0] < b[3] - EPS && o[3] > b[0] + EPS && o[1] < b[4] - EPS && o[4] > b[1] + EPS
                    && o[2] < b[5] - EPS && o[5] > b[2] + EPS) return false;
        }
        return true;
    }

    /** The block collision boxes near box b swept by the offset (plus a step's height). */
    protected List<double[]> obstacles(double[] b, double dx, double dy, double dz) {
        // Only block shapes are gathered; unlike Minecraft, the world border and the collision
        // boxes of entities such as boats never block movement.
        List<double[]> out = new ArrayList<>();
        if (level == null) return out;
        int x0 = (int) Math.floor(Math.min(b[0], b[0] + dx) - 1.0E-3);
        int x1 = (int) Math.floor(Math.max(b[3], b[3] + dx) + 1.0E-3);
        int y0 = (int) Math.floor(Math.min(b[1], b[1] + dy) - 1.0E-3) - 1;
        int y1 = (int) Math.floor(Math.max(b[4], b[4] + dy) + 1.0E-3) + 1;
        int z0 = (int) Math.floor(Math.min(b[2], b[2] + dz) - 1.0E-3);
        int z1 = (int) Math.floor(Math.max(b[5], b[5] + dz) + 1.0E-3);
        for (int bx = x0; bx <= x1; bx++) {
            for (int by = y0; by <= y1; by++) {
                for (int bz = z0; bz <= z1; bz++) {
                    double[] o = blockBox(bx, by, bz);
                    if (o != null) out.add(o);
                }
            }
        }
        return out;
    }

    /** The collision box of the block at (bx, by, bz) in world coordinates, or null if none. */
    protected double[] blockBox(int bx, int by, int bz) {
        BlockState state = level.getBlockState(bx, by, bz);
        if (state == null || state.isAir()) return null;
        VoxelShape shape = state.getCollisionShape(level, new BlockPos(bx, by, bz));
        if (shape == null || shape.isEmpty()) return null;
        return new double[]{
                bx + shape.min(Direction.Axis.X), by + shape.min(Direction.Axis.Y), bz + shape.min(Direction.Axis.Z),
                bx + shape.max(Direction.Axis.X), by + shape.max(Direction.Axis.Y), bz + shape.max(Direction.Axis.Z)};
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + " #" + id
                + String.format(" %.2f, %.2f, %.2f]", x, y, z);
    }
}
