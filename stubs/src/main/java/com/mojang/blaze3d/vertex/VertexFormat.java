// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexFormat: the attributes of each vertex, and how vertices form primitives.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(List<String> elements) {
    /**
     * Only QUADS here; Mojang's Mode has more.
     */
    public enum Mode {
        QUADS
    }
}
