// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemFrameRenderer: extracts a frame's render state,
// then submits it; a framed map is drawn by the MapRenderer, turned to the frame's facing and rotation.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.ItemFrameRenderState;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.phys.Vec3;

public class ItemFrameRenderer {
    private static final int FULL_BRIGHT = 0xF000F0;

    private final MapRenderer mapRenderer;

    public ItemFrameRenderer(MapRenderer mapRenderer) {
        this.mapRenderer = mapRenderer;
    }

    public ItemFrameRenderState createRenderState() {
        return new ItemFrameRenderState();
    }

    public void extractRenderState(ItemFrame frame, ItemFrameRenderState state, float partialTick) {
        state.mapId = frame.getFramedMapId(frame.getItem());
        state.direction = frame.getDirection();
        state.rotation = frame.getRotation();
        state.x = frame.position().x;
        state.y = frame.position().y;
        state.z = frame.position().z;
    }

    public void submit(ItemFrameRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        // Frames without a map draw nothing here, while Minecraft still draws the frame and any
        // item in it.
        if (state.mapId == null) {
            return;
        }
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        poseStack.pushPose();
        poseStack.translate(state.x - camera.x, state.y - camera.y, state.z - camera.z);
        // Only yaw is applied here, while Minecraft also pitches frames hung on floors and
        // ceilings.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.direction.toYRot()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(state.rotation % 4 * 90.0F));
        this.mapRenderer.render(state.mapRenderState, poseStack, collector, true, FULL_BRIGHT);
        poseStack.popPose();
    }

    /** Host: draws one frame this frame and hands back what was submitted. */
    public SubmitNodeCollector draw(ItemFrame frame) {
        ItemFrameRenderState state = createRenderState();
        extractRenderState(frame, state, 1.0F);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        submit(state, new PoseStack(), collector);
        return collector;
    }
}
