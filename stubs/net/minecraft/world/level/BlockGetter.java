// Stand-in for Minecraft's block reader (host API; not the real game).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Reads blocks; clip ray-casts through them. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    BlockEntity getBlockEntity(BlockPos pos);

    /**
     * Walks the blocks the segment crosses in order and returns the first face hit of a block
     * shape (collision shape for COLLIDER), or a MISS at the end point.
     */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int ex = (int) Math.floor(to.x), ey = (int) Math.floor(to.y), ez = (int) Math.floor(to.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        int limit = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z) + 1;
        for (int i = 0; i <= limit; i++) {
            cur.set(x, y, z);
            BlockState state = getBlockState(cur);
            if (!state.isAir()) {
                // Fluids are never tested, unlike Minecraft's clip, which also casts against the
                // fluids the context selects and returns the nearer hit.
                VoxelShape shape = ctx.getBlockShape(state, this, cur);
                if (!shape.isEmpty()) {
                    BlockHitResult hit = shape.clip(from, to, cur.immutable());
                    if (hit != null) return hit;
                }
            }
            if (x == ex && y == ey && z == ez) break;
            if (tx <= ty && tx <= tz) {
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                y += sy;
                ty += tdy;
            } else {
                z += sz;
                tz += tdz;
            }
        }
        return BlockHitResult.miss(to, Direction.getApproximateNearest(from.x - to.x, from.y - to.y, from.z - to.z),
                BlockPos.containing(to));
    }
}
