// Stand-in for Minecraft's net.minecraft.client.renderer.MapRenderer: draws a map as one flat textured quad.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.MapRenderState;

public class MapRenderer {
    /** The render type of the flat map image. */
    public static final RenderType FLAT_MAP = RenderType.create("flat_map", DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, false);

    /**
     * Ignores the map state and showOnlyFrame and submits no decorations, which Minecraft's
     * renderer also draws.
     */
    public void render(MapRenderState mapRenderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, boolean showOnlyFrame, int lightCoords) {
        submitNodeCollector.submitCustomGeometry(poseStack, FLAT_MAP, (pose, consumer) -> {
            float[][] corners = {{0, 128}, {128, 128}, {128, 0}, {0, 0}};
            for (float[] corner : corners) {
                consumer.addVertex(pose, corner[0], corner[1], -0.01F).setColor(0xFFFFFFFF).setLight(lightCoords);
            }
        });
    }
}
