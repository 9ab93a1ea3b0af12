// Stand-in for Minecraft's voxel shape (host API; not the real game).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A block-local shape made of boxes (coordinates 0..1, posts may reach 1.5). */
public final class VoxelShape {
    private final List<AABB> boxes;
    // Immutable, so the bounds are worked out once (+inf/-inf for an empty shape).
    private final double minX, minY, minZ, maxX, maxY, maxZ;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
        double x0 = Double.POSITIVE_INFINITY, y0 = Double.POSITIVE_INFINITY, z0 = Double.POSITIVE_INFINITY;
        double x1 = Double.NEGATIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY, z1 = Double.NEGATIVE_INFINITY;
        for (AABB b : this.boxes) {
            x0 = Math.min(x0, b.minX);
            y0 = Math.min(y0, b.minY);
            z0 = Math.min(z0, b.minZ);
            x1 = Math.max(x1, b.maxX);
            y1 = Math.max(y1, b.maxY);
            z1 = Math.max(z1, b.maxZ);
        }
        minX = x0;
        minY = y0;
        minZ = z0;
        maxX = x1;
        maxY = y1;
        maxZ = z1;
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public double min(Direction.Axis axis) { return axis.choose(minX, minY, minZ); }
    public double max(Direction.Axis axis) { return axis.choose(maxX, maxY, maxZ); }

    /** Ray cast of the segment against this shape placed at pos; null when nothing is hit. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestD = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB w = b.move(pos);
            Direction[] face = new Direction[1];
            double t = Shapes.entry(w, from, to, face);
            if (t < 0) continue;
            Vec3 at = from.lerp(to, t);
            double d = at.distanceToSqr(from);
            if (d < bestD) {
                bestD = d;
                best = new BlockHitResult(at, face[0], pos, w.contains(from));
            }
        }
        return best;
    }
}
