// Stand-in for Minecraft's net.minecraft.core.Direction: the six block faces.
package net.minecraft.core;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public enum Direction {
    DOWN(0, -1, 0, 0),
    UP(0, 1, 0, 0),
    NORTH(0, 0, -1, 2),
    SOUTH(0, 0, 1, 0),
    WEST(-1, 0, 0, 1),
    EAST(1, 0, 0, 3);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int horizontalIndex;

    Direction(int stepX, int stepY, int stepZ, int horizontalIndex) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.horizontalIndex = horizontalIndex;
    }

    public int getStepX() {
        return this.stepX;
    }

    public int getStepY() {
        return this.stepY;
    }

    public int getStepZ() {
        return this.stepZ;
    }

    public Axis getAxis() {
        return this.stepX != 0 ? Axis.X : this.stepY != 0 ? Axis.Y : Axis.Z;
    }

    public AxisDirection getAxisDirection() {
        return this.stepX + this.stepY + this.stepZ > 0 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE;
    }

    public Direction getOpposite() {
        for (Direction direction : values()) {
            if (direction.stepX == -this.stepX && direction.stepY == -this.stepY && direction.stepZ == -this.stepZ) {
                return direction;
            }
        }
        throw new IllegalStateException();
    }

    /** Yaw in degrees that faces this way: south 0, west 90, north 180, east 270. */
    public float toYRot() {
        // Up and down give 0 here, while Minecraft's vertical directions give 270.
        return this.horizontalIndex * 90.0F;
    }

    /** The direction nearest to this one's unit vector turned by the matrix. */
    public static Direction rotate(Matrix4f matrix, Direction direction) {
        Vector3f turned = matrix.transformDirection(new Vector3f(direction.stepX, direction.stepY, direction.stepZ));
        Direction nearest = direction;
        float best = Float.NEGATIVE_INFINITY;
        for (Direction candidate : values()) {
            float dot = turned.x * candidate.stepX + turned.y * candidate.stepY + turned.z * candidate.stepZ;
            if (dot > best) {
                best = dot;
                nearest = candidate;
            }
        }
        return nearest;
    }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() {
            return this != Y;
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int getStep() {
            return this.step;
        }
    }
}
