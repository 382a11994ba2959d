// Stand-in for Minecraft's net.minecraft.client.renderer.SubmitNodeCollector: takes what a renderer submits for a frame.
// This one runs each submission at once and records its vertices per render type, so the host can count quads.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    private final Map<RenderType, List<Vertex>> vertices = new LinkedHashMap<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        List<Vertex> recorded = this.vertices.computeIfAbsent(renderType, ignored -> new ArrayList<>());
        renderer.render(poseStack.last().copy(), new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                recorded.add(new Vertex(x, y, z));
                return this;
            }

            // Colour and light are dropped here; only positions are kept.
            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }

            @Override
            public VertexConsumer setLight(int packedLight) {
                return this;
            }
        });
    }

    /** Host: the vertices submitted with a render type. */
    public List<Vertex> vertices(RenderType renderType) {
        return this.vertices.getOrDefault(renderType, List.of());
    }

    /** Host: the quads submitted with a render type. */
    public int quadCount(RenderType renderType) {
        return vertices(renderType).size() / 4;
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    public record Vertex(float x, float y, float z) {
    }
}
