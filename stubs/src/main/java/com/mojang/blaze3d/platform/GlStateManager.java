// Stand-in for Minecraft 1.21 (host, not served by any registry): Blaze3D GlStateManager.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL30C;

/** Thin wrappers over the GL calls; nothing is cached, so raw GL calls elsewhere stay in step. */
public final class GlStateManager {
    private GlStateManager() {
    }

    /** SrcFactor. */
    public enum class_4535 {
        ONE(GL11C.GL_ONE),
        ZERO(GL11C.GL_ZERO);

        public final int value;

        class_4535(int value) {
            this.value = value;
        }
    }

    /** DstFactor. */
    public enum class_4534 {
        ONE(GL11C.GL_ONE),
        ONE_MINUS_DST_ALPHA(GL11C.GL_ONE_MINUS_DST_ALPHA),
        ONE_MINUS_SRC_ALPHA(GL11C.GL_ONE_MINUS_SRC_ALPHA),
        SRC_ALPHA(GL11C.GL_SRC_ALPHA),
        ZERO(GL11C.GL_ZERO);

        public final int value;

        class_4534(int value) {
            this.value = value;
        }
    }

    public static void _activeTexture(int unit) {
        GL13C.glActiveTexture(unit);
    }

    /** The active texture unit as its GL enum (GL_TEXTURE0 + n). */
    public static int _getActiveTexture() {
        return GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
    }

    /**
     * Minecraft's GlStateManager checks the render thread here and skips the GL call when the
     * active unit already has this texture bound; this stub does neither, so every bind reaches
     * GL.
     */
    public static void _bindTexture(int texture) {
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
    }

    public static int _genTexture() {
        return GL11C.glGenTextures();
    }

    public static void _deleteTexture(int texture) {
        GL11C.glDeleteTextures(texture);
    }

    public static void _texParameter(int target, int pname, int param) {
        GL11C.glTexParameteri(target, pname, param);
    }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
            int format, int type, IntBuffer pixels) {
        GL11C.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public static void _pixelStore(int pname, int param) {
        GL11C.glPixelStorei(pname, param);
    }

    public static int _getInteger(int pname) {
        return GL11C.glGetInteger(pname);
    }

    public static void _viewport(int x, int y, int width, int height) {
        GL11C.glViewport(x, y, width, height);
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15C.glBindBuffer(target, buffer);
    }

    public static int glGenFramebuffers() {
        return GL30C.glGenFramebuffers();
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30C.glBindFramebuffer(target, framebuffer);
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
        GL30C.glDeleteFramebuffers(framebuffer);
    }

    public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
        GL30C.glFramebufferTexture2D(target, attachment, texTarget, texture, level);
    }

    public static int glCheckFramebufferStatus(int target) {
        return GL30C.glCheckFramebufferStatus(target);
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
            int dstX1, int dstY1, int mask, int filter) {
        GL30C.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter);
    }
}
