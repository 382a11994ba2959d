// Stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat: the common vertex formats.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR_LIGHTMAP = new VertexFormat(List.of("Position", "Color", "UV2"));

    private DefaultVertexFormat() {
    }
}
