package com.mivolia.framesmap3d.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mivolia.framesmap3d.client.config.Map3DClientConfig;
import com.mivolia.framesmap3d.client.map.Map3DClientCache;
import com.mivolia.framesmap3d.client.map.Map3DHiddenEdgesCache;
import com.mivolia.framesmap3d.client.map.Map3DRenderContext;
import com.mivolia.framesmap3d.map.FramedMapSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.saveddata.maps.MapId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MapRenderer.class)
public abstract class MapRendererMixin {
    /**
     * Swaps in the 3D mesh when {@linkplain FramedMapSettings#maps3d$isRendering3D()
     * the frame's 3D rendering is on}, rendering is enabled in the client config
     * and a mesh for the map is already cached. Otherwise returns without
     * cancelling and lets vanilla draw the flat map.
     */
    @Inject(
            method = "render(Lnet/minecraft/client/renderer/state/MapRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ZI)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void frames_map_3d$renderFramedMap(MapRenderState mapRenderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, boolean showOnlyFrame, int lightCoords, CallbackInfo ci) {
        ItemFrame frame = Map3DRenderContext.frameFor(mapRenderState);
        // Maps not drawn in a frame, or frames without settings, fall through to vanilla, as do
        // frames with 3D off or rendering disabled in the client config.
        if (!(frame instanceof FramedMapSettings settings)
                || !settings.maps3d$isRendering3D()
                || !Map3DClientConfig.isRenderingEnabled()) {
            return;
        }
        MapId mapId = frame.getFramedMapId(frame.getItem());
        if (mapId == null) {
            return;
        }

        // This is sampled before render(), so vanilla is cancelled only when a mesh already
        // existed. A map whose mesh is still missing keeps its flat image for this frame.
        boolean hadMesh = Map3DClientCache.hasMesh(mapId);
        int hiddenWaterEdges = Map3DHiddenEdgesCache.hiddenWaterEdges(frame, settings.maps3d$getStartY());
        // The squared distance avoids a square root and is passed on to the render unchanged.
        double distanceToCameraSq = Minecraft.getInstance().gameRenderer.mainCamera().position()
                .distanceToSqr(frame.position());

        Map3DClientCache.render(mapId, poseStack, submitNodeCollector, lightCoords, hiddenWaterEdges, distanceToCameraSq, settings.maps3d$getStartY());

        if (hadMesh) {
            // A mesh was available — suppress vanilla's flat image so the
            // 3D geometry replaces the map.
            ci.cancel();
        }
    }

}
