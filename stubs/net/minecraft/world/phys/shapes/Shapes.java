// Stand-in for Minecraft's shape helpers (host API; not the real game).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Shape factories and the segment-entry helper used by ray casts. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    /**
     * Swapped corners are reordered by AABB here, while the game's box rejects a min above its
     * max.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    /** Entry parameter of a segment into a box (-1 = none); face[0] receives the face crossed. */
    public static double entry(AABB box, Vec3 from, Vec3 to, Direction[] face) {
        double t0 = 0, t1 = 1;
        Direction hit = null;
        double[] o = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        Direction.Axis[] axes = Direction.Axis.values();
        for (int i = 0; i < 3; i++) {
            double lo = box.min(axes[i]), hi = box.max(axes[i]);
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < lo || o[i] > hi) return -1;
                continue;
            }
            double a = (lo - o[i]) / d[i], b = (hi - o[i]) / d[i];
            Direction fa = Direction.fromAxisAndDirection(axes[i], Direction.AxisDirection.NEGATIVE);
            if (a > b) {
                double tmp = a; a = b; b = tmp;
                fa = fa.getOpposite();
            }
            if (a > t0) {
                t0 = a;
                hit = fa;
            }
            t1 = Math.min(t1, b);
            if (t0 > t1) return -1;
        }
        face[0] = hit != null ? hit : Direction.getApproximateNearest(-d[0], -d[1], -d[2]);
        return t0;
    }

    private Shapes() {}
}
