// Stand-in for Minecraft 1.21 (host, not served by any registry): a finished vertex buffer (BuiltBuffer).
package net.minecraft;

import java.nio.ByteBuffer;

/** Vertices ready to draw: the packed data, its format, draw mode and count. */
public class class_9801 implements AutoCloseable {
    final ByteBuffer vertices;
    final class_293 format;
    final class_293.class_5596 drawMode;
    final int vertexCount;

    class_9801(ByteBuffer vertices, class_293 format, class_293.class_5596 drawMode, int vertexCount) {
        this.vertices = vertices;
        this.format = format;
        this.drawMode = drawMode;
        this.vertexCount = vertexCount;
    }

    /**
     * Unlike Minecraft's BuiltBuffer, this stub releases nothing on close.
     */
    @Override
    public void close() {
    }
}
