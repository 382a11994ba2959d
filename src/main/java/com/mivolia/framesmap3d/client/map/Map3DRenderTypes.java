/*
 * Provides the two render types used to draw 3D map meshes. Both use position, colour and lightmap
 * vertices drawn as quads, and they differ only in the last flag passed to RenderType.create,
 * which is true for water. Callers draw with one and count quads with the other, and both get the
 * same shared instances.
 */
package com.mivolia.framesmap3d.client.map;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.rendertype.RenderType;

public final class Map3DRenderTypes {
    private static final RenderType MAP = RenderType.create("frames_map_3d_map",
            DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, false);
    private static final RenderType WATER = RenderType.create("frames_map_3d_water",
            DefaultVertexFormat.POSITION_COLOR_LIGHTMAP, VertexFormat.Mode.QUADS, true);

    private Map3DRenderTypes() {
    }

    public static RenderType map() {
        return MAP;
    }

    public static RenderType water() {
        return WATER;
    }
}
