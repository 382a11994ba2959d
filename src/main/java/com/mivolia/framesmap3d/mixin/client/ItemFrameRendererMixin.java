package com.mivolia.framesmap3d.mixin.client;

import com.mivolia.framesmap3d.client.map.Map3DRenderContext;

import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.state.ItemFrameRenderState;
import net.minecraft.world.entity.decoration.ItemFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemFrameRenderer.class)
public abstract class ItemFrameRendererMixin {
    /**
     * Ties the frame's map render state to its frame, so that {@link MapRendererMixin}
     * can read the frame's settings when the map is drawn.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void frames_map_3d$trackFramedMap(ItemFrame frame, ItemFrameRenderState state, float partialTick, CallbackInfo ci) {
        // The clear branch drops any link left from an earlier call once the frame no longer holds
        // a map, e.g. after the map is taken out. Without it, the map could still be drawn with
        // this frame's settings.
        if (frame.getFramedMapId(frame.getItem()) != null) {
            Map3DRenderContext.register(state.mapRenderState, frame);
        } else {
            Map3DRenderContext.clear(state.mapRenderState);
        }
    }
}
