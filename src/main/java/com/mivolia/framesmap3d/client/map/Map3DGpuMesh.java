/*
 * Holds a MeshData together with its RenderType and frees the MeshData when closed. upload returns
 * null for null data, so callers must check the result.
 */
package com.mivolia.framesmap3d.client.map;

import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.rendertype.RenderType;

public final class Map3DGpuMesh implements AutoCloseable {
    private MeshData meshData;
    private final RenderType renderType;

    private Map3DGpuMesh(final MeshData meshData, final RenderType renderType) {
        this.meshData = meshData;
        this.renderType = renderType;
    }

    public static Map3DGpuMesh upload(final MeshData meshData, final RenderType renderType) {
        return meshData == null ? null : new Map3DGpuMesh(meshData, renderType);
    }

    @Override
    public void close() {
        // The field is nulled after closing, so a second close does nothing.
        if (this.meshData != null) {
            this.meshData.close();
            this.meshData = null;
        }
    }

}
