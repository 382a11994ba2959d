// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType: how submitted geometry is drawn.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Carries no draw setup, only four fields.
 */
public record RenderType(String name, VertexFormat format, VertexFormat.Mode mode, boolean translucent) {
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, boolean translucent) {
        return new RenderType(name, format, mode, translucent);
    }
}
