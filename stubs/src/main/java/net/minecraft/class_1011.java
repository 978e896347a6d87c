// Stand-in for Minecraft 1.21 (host, not served by any registry): a native image (NativeImage).
package net.minecraft;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.stb.STBImage;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * An RGBA image in native memory, 4 bytes a pixel in R, G, B, A order; a pixel read as an int is
 * ABGR (0xAABBGGRR), as in the game.
 */
public final class class_1011 implements AutoCloseable {
    /** Format. */
    public enum class_1012 {
        /** RGBA. */
        field_4997(4);

        /**
         * The stub's format enum has only the four-channel RGBA format, while the game's also has
         * RGB, luminance-with-alpha and luminance formats.
         */
        private final int channels;

        class_1012(int channels) {
            this.channels = channels;
        }

        /** getChannelCount. */
        public int method_4335() {
            return channels;
        }
    }

    private final class_1012 format;
    private final int width;
    private final int height;
    private long pointer;
    private final boolean stbAllocated;

    public class_1011(int width, int height, boolean useStb) {
        this(class_1012.field_4997, width, height, useStb);
    }

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.stbAllocated = false;
        long size = (long) width * height * format.method_4335();
        this.pointer = useStb ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
        if (pointer == 0L) {
            throw new OutOfMemoryError("NativeImage " + width + "x" + height);
        }
    }

    private class_1011(class_1012 format, int width, int height, long pointer) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pointer = pointer;
        this.stbAllocated = true;
    }

    /** read(format, buffer): decodes a PNG (or any STB format) held in a direct buffer. */
    public static class_1011 method_4303(class_1012 format, ByteBuffer buffer) throws IOException {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer c = stack.mallocInt(1);
            ByteBuffer px = STBImage.stbi_load_from_memory(buffer, w, h, c, format.method_4335());
            if (px == null) {
                throw new IOException("Could not load image: " + STBImage.stbi_failure_reason());
            }
            return new class_1011(format, w.get(0), h.get(0), MemoryUtil.memAddress(px));
        }
    }

    /** getWidth. */
    public int method_4307() {
        return width;
    }

    /** getHeight. */
    public int method_4323() {
        return height;
    }

    /** getColor: the pixel as ABGR. */
    public int method_4315(int x, int y) {
        return MemoryUtil.memGetInt(offset(x, y));
    }

    /** setColor: the pixel from ABGR. */
    public void method_4305(int x, int y, int abgr) {
        MemoryUtil.memPutInt(offset(x, y), abgr);
    }

    private long offset(int x, int y) {
        if (pointer == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return pointer + ((long) x + (long) y * width) * 4L;
    }

    /**
     * upload(level, offsetX, offsetY, unpackSkipPixels, unpackSkipRows, width, height, blur,
     * clamp, mipmap, close): copies a region into the bound GL texture.
     */
    public void method_22619(int level, int offsetX, int offsetY, int unpackSkipPixels, int unpackSkipRows,
            int regionWidth, int regionHeight, boolean blur, boolean clamp, boolean mipmap, boolean close) {
        // The stub sets texture parameters and copies pixels immediately on the calling thread,
        // whereas the game's upload, when called off the render thread, records the work as a
        // render call to run later.
        try {
            int filter = blur ? GL11C.GL_LINEAR : GL11C.GL_NEAREST;
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER,
                    mipmap ? (blur ? GL11C.GL_LINEAR_MIPMAP_LINEAR : GL11C.GL_NEAREST_MIPMAP_LINEAR) : filter);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, filter);
            int wrap = clamp ? GL12C.GL_CLAMP_TO_EDGE : GL11C.GL_REPEAT;
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, wrap);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, wrap);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, width);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, unpackSkipPixels);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, unpackSkipRows);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 4);
            GL11C.nglTexSubImage2D(GL11C.GL_TEXTURE_2D, level, offsetX, offsetY, regionWidth, regionHeight,
                    GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pointer);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
            if (mipmap) {
                GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);
            }
        } finally {
            if (close) {
                close();
            }
        }
    }

    /** writeTo: saves the image as a PNG file. */
    public void method_4314(Path path) throws IOException {
        if (pointer == 0L) {
            throw new IllegalStateException("Image is not allocated.");
        }
        ByteBuffer px = MemoryUtil.memByteBuffer(pointer, width * height * format.method_4335());
        if (!STBImageWrite.stbi_write_png(path.toString(), width, height, format.method_4335(), px,
                width * format.method_4335())) {
            throw new IOException("Could not write image to " + path);
        }
    }

    @Override
    public void close() {
        if (pointer != 0L) {
            if (stbAllocated) {
                STBImage.nstbi_image_free(pointer);
            } else {
                MemoryUtil.nmemFree(pointer);
            }
            pointer = 0L;
        }
    }
}
