/*
 * Links a MapRenderState to the ItemFrame it is drawn for, so later rendering can find the frame
 * from the state alone. frameFor returns null when no link exists. Weak keys drop a link once the
 * state is unreferenced, and clear removes it explicitly.
 */
package com.mivolia.framesmap3d.client.map;

import java.util.WeakHashMap;

import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.entity.decoration.ItemFrame;

public final class Map3DRenderContext {
    private static final WeakHashMap<MapRenderState, ItemFrame> FRAMES = new WeakHashMap<>();

    private Map3DRenderContext() {
    }

    public static void register(final MapRenderState renderState, final ItemFrame frame) {
        FRAMES.put(renderState, frame);
    }

    public static ItemFrame frameFor(final MapRenderState renderState) {
        return FRAMES.get(renderState);
    }

    public static void clear(final MapRenderState renderState) {
        FRAMES.remove(renderState);
    }
}
