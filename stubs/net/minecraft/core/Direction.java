// Stand-in for Minecraft's direction enum (host API; not the real game).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

import net.minecraft.util.StringRepresentable;

/** The six block faces, in the order DOWN, UP, NORTH, SOUTH, WEST, EAST. */
public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX, stepY, stepZ;

    Direction(int x, int y, int z) {
        stepX = x;
        stepY = y;
        stepZ = z;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }
    public AxisDirection getAxisDirection() { return stepX + stepY + stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /** Horizontal turn right seen from above: NORTH -> EAST -> SOUTH -> WEST. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get clockwise facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get counter-clockwise facing of " + this);
        };
    }

    public static Direction getApproximateNearest(double x, double y, double z) {
        Direction best = NORTH;
        // Because the start is below every dot product, a zero vector picks DOWN here, the first
        // face; the game starts at the smallest positive float and answers NORTH.
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction fromAxisAndDirection(Axis axis, AxisDirection dir) {
        boolean pos = dir == AxisDirection.POSITIVE;
        return switch (axis) { case X -> pos ? EAST : WEST; case Y -> pos ? UP : DOWN; case Z -> pos ? SOUTH : NORTH; };
    }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    @Override public String toString() { return getName(); }

    /** The three axes. */
    public enum Axis implements StringRepresentable {
        X, Y, Z;

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
        @Override public String getSerializedName() { return getName(); }
        @Override public String toString() { return getName(); }
    }

    /** Sign of a direction along its axis. */
    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }

    /** HORIZONTAL iterates NORTH, EAST, SOUTH, WEST. */
    public enum Plane implements Iterable<Direction> {
        /**
         * The game's Plane also has VERTICAL; only HORIZONTAL exists here.
         */
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final List<Direction> faces;

        Plane(Direction... faces) { this.faces = List.of(faces); }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
