// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer: takes vertices and their attributes.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setLight(int packedLight);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f position = pose.pose().transformPosition(new Vector3f(x, y, z));
        return addVertex(position.x, position.y, position.z);
    }
}
