// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack: a stack of transforms.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.push(new Pose(new Matrix4f()));
    }

    public Pose last() {
        return this.poses.peek();
    }

    public void pushPose() {
        this.poses.push(new Pose(new Matrix4f(last().pose())));
    }

    public void popPose() {
        this.poses.pop();
    }

    public void translate(double x, double y, double z) {
        last().pose().translate((float) x, (float) y, (float) z);
    }

    /**
     * Only the position matrix turns in this stub; Minecraft's PoseStack also rotates the pose's
     * normal matrix.
     */
    public void mulPose(Quaternionf rotation) {
        last().pose().rotate(rotation);
    }

    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return this.pose;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(this.pose));
        }
    }
}
