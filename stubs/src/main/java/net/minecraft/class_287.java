// Stand-in for Minecraft 1.21 (host, not served by any registry): a buffer builder (BufferBuilder).
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Packs vertices of one format and draw mode into a byte buffer. */
public class class_287 implements class_4588 {
    private final class_293.class_5596 drawMode;
    private final class_293 format;
    private ByteBuffer data;
    private int vertexCount;
    private int vertexStart = -1;
    private int filled;

    public class_287(class_9799 allocator, class_293.class_5596 drawMode, class_293 format) {
        this.drawMode = drawMode;
        this.format = format;
        // The allocator is ignored here; vertices go to a heap buffer of this builder, unlike
        // Minecraft, which writes into the allocator's memory.
        this.data = ByteBuffer.allocate(Math.max(256, format.method_1362() * 64)).order(ByteOrder.nativeOrder());
    }

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        // Minecraft throws an IllegalStateException when a vertex is left without all its format's
        // elements; this stub fills them instead.
        vertexStart = vertexCount * format.method_1362();
        ensure(vertexStart + format.method_1362());
        vertexCount++;
        filled = 0;
        // Attributes not given later keep zero, except a colour, which defaults to opaque white.
        for (int i = vertexStart; i < vertexStart + format.method_1362(); i++) data.put(i, (byte) 0);
        int at = offsetOf("Color");
        if (at >= 0) data.putInt(vertexStart + at, -1);
        put("Position", x, y, z);
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        int at = offsetOf("Color");
        if (at >= 0) {
            int p = vertexStart + at;
            data.put(p, (byte) red).put(p + 1, (byte) green).put(p + 2, (byte) blue).put(p + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        put("UV0", u, v);
        return this;
    }

    /** end: the finished vertices, ready for {@link class_286}. */
    public class_9801 method_60800() {
        if (vertexCount == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        ByteBuffer out = ByteBuffer.allocateDirect(vertexCount * format.method_1362()).order(ByteOrder.nativeOrder());
        ByteBuffer src = data.duplicate().order(ByteOrder.nativeOrder());
        src.position(0).limit(vertexCount * format.method_1362());
        out.put(src).flip();
        return new class_9801(out, format, drawMode, vertexCount);
    }

    private void put(String element, float... values) {
        int at = offsetOf(element);
        if (at < 0 || vertexStart < 0) return;
        for (int i = 0; i < values.length; i++) {
            data.putFloat(vertexStart + at + i * 4, values[i]);
        }
    }

    private int offsetOf(String element) {
        int off = 0;
        for (class_293.Element e : format.elements()) {
            if (e.name().equals(element)) return off;
            off += e.bytes();
        }
        return -1;
    }

    private void ensure(int size) {
        if (size > data.capacity()) {
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(size, data.capacity() * 2)).order(ByteOrder.nativeOrder());
            bigger.put(data.duplicate().position(0).limit(data.capacity()));
            data = bigger;
        }
    }
}
