// Stand-in for Minecraft 1.21 (host, not served by any registry): a buffer allocator (BufferAllocator).
package net.minecraft;

/** Memory for building vertices; the stand-in's builders keep their own heap buffers. */
public final class class_9799 implements AutoCloseable {
    private final int size;

    public class_9799(int size) {
        this.size = size;
    }

    /**
     * Unlike Minecraft's allocator, this stub frees nothing on close.
     */
    @Override
    public void close() {
    }
}
