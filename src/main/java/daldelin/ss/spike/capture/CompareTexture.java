/*
 * Keeps one reusable RGBA8 texture, with its size and a label, for comparing a captured frame with
 * the viewfinder frame. upload fills it from top-down RGBA bytes and reallocates storage only when
 * the size changes. It restores the texture binding, pixel-unpack buffer and unpack parameters it
 * touched. id and label read the current state, and release deletes the texture; all calls need
 * the GL context on the calling thread.
 */
package daldelin.ss.spike.capture;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.system.MemoryUtil;

/**
 * Долгоживущая GL-текстура RGBA8 для сравнения захваченного кадра с кадром
 * вьюфайндера. Фильтрация LINEAR, края CLAMP_TO_EDGE. При прежнем размере
 * данные перезаливаются в ту же текстуру.
 */
final class CompareTexture {

    /**
     * 0 means no texture yet; upload creates one lazily and release sets it back to 0.
     */
    private static int texture;
    /**
     * Size of the allocated storage; the initial 0×0 makes the first upload allocate.
     */
    private static int width;
    private static int height;
    private static String label = "";

    private CompareTexture() {
    }

    /** Заливает кадр (top-down RGBA) поверх текущей картинки сравнения. */
    static void upload(byte[] rgbaTopDown, int w, int h, String name) {
        // Off-heap buffer of exactly w*h*4 bytes, for example 921600 for 640×360. rgbaTopDown must
        // hold at least that many bytes, and the buffer is freed in finally.
        ByteBuffer buf = MemoryUtil.memAlloc(w * h * 4);
        // The binding and unpack state are saved so the finally block can put back exactly what
        // the surrounding rendering had set.
        int prevTex = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        int prevUnpack = GL11C.glGetInteger(GL21C.GL_PIXEL_UNPACK_BUFFER_BINDING);
        int prevAlign = GL11C.glGetInteger(GL11C.GL_UNPACK_ALIGNMENT);
        int prevSkipRows = GL11C.glGetInteger(GL11C.GL_UNPACK_SKIP_ROWS);
        int prevSkipPixels = GL11C.glGetInteger(GL11C.GL_UNPACK_SKIP_PIXELS);
        int prevRowLength = GL11C.glGetInteger(GL11C.GL_UNPACK_ROW_LENGTH);
        try {
            buf.put(rgbaTopDown, 0, w * h * 4).flip();
            // при привязанном PBO данные читались бы из него, а не из buf
            if (prevUnpack != 0) GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
            // Alignment 1 makes GL read rows as tightly packed runs of w*4 bytes.
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, 1);
            // сбрасываем параметры распаковки, которые мог оставить чужой код
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, 0);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, 0);
            if (texture == 0) texture = GlStateManager._genTexture();
            GlStateManager._bindTexture(texture);
            // At the same size, only the pixels are replaced in the existing storage. Otherwise
            // filters and wrap are set, storage is reallocated and the new size is recorded.
            if (w == width && h == height) {
                GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, w, h,
                        GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
            } else {
                GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
                GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
                GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
                GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
                GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, w, h, 0,
                        GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
                width = w;
                height = h;
            }
            label = name;
        } finally {
            GlStateManager._bindTexture(prevTex);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ALIGNMENT, prevAlign);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_ROWS, prevSkipRows);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_SKIP_PIXELS, prevSkipPixels);
            GL11C.glPixelStorei(GL11C.GL_UNPACK_ROW_LENGTH, prevRowLength);
            if (prevUnpack != 0) GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, prevUnpack);
            MemoryUtil.memFree(buf);
        }
    }

    static int id() {
        return texture;
    }

    static String label() {
        return label;
    }

    /**
     * Resetting the size as well makes the next upload allocate fresh storage for the new texture.
     */
    static void release() {
        if (texture != 0) {
            GlStateManager._deleteTexture(texture);
            texture = 0;
        }
        width = height = 0;
        label = "";
    }
}
