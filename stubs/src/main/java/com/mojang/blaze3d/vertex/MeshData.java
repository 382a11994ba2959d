// Stand-in for Mojang's com.mojang.blaze3d.vertex.MeshData: built vertex data that holds a buffer until closed.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    private boolean closed;

    @Override
    public void close() {
        // Unlike Mojang's MeshData, close frees no buffer here; it only sets a flag.
        this.closed = true;
    }
}
