// Stand-in for Minecraft 1.21 (host, not served by any registry): a framebuffer (Framebuffer).
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;

/** A GL framebuffer object with an RGBA8 colour texture and, when asked for, a depth texture. */
public abstract class class_276 {
    /** textureWidth. */
    public int field_1482;
    /** textureHeight. */
    public int field_1481;
    /** viewportWidth. */
    public int field_1480;
    /** viewportHeight. */
    public int field_1477;
    /** useDepthAttachment. */
    public final boolean field_1478;
    /** fbo: the GL framebuffer name, -1 before creation. */
    public int field_1476 = -1;
    /** colorAttachment. */
    protected int field_1475 = -1;
    /** depthAttachment. */
    protected int field_1474 = -1;
    private final float[] clearColor = {1f, 1f, 1f, 0f};

    protected class_276(boolean useDepth) {
        this.field_1478 = useDepth;
    }

    /** resize: recreates the attachments at the new size. */
    public void method_1234(int width, int height, boolean getError) {
        // The game's resize can also be called from other threads, queuing the work for the render
        // thread, and it enables the depth test first; this stub asserts the render thread and
        // touches no depth-test state.
        RenderSystem.assertOnRenderThread();
        if (field_1476 >= 0) {
            method_1238();
        }
        method_1231(width, height, getError);
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
    }

    /** delete: frees the GL objects. */
    public void method_1238() {
        RenderSystem.assertOnRenderThread();
        method_1242();
        method_1240();
        if (field_1474 > -1) {
            GlStateManager._deleteTexture(field_1474);
            field_1474 = -1;
        }
        if (field_1475 > -1) {
            GlStateManager._deleteTexture(field_1475);
            field_1475 = -1;
        }
        if (field_1476 > -1) {
            GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
            GlStateManager._glDeleteFramebuffers(field_1476);
            field_1476 = -1;
        }
    }

    /** initFbo: creates the framebuffer and its textures, then clears it. */
    public void method_1231(int width, int height, boolean getError) {
        RenderSystem.assertOnRenderThread();
        int max = GL11C.glGetInteger(GL11C.GL_MAX_TEXTURE_SIZE);
        if (width <= 0 || width > max || height <= 0 || height > max) {
            throw new IllegalArgumentException("Window " + width + "x" + height + " size out of bounds (max. size: " + max + ")");
        }
        field_1480 = width;
        field_1477 = height;
        field_1482 = width;
        field_1481 = height;
        field_1476 = GlStateManager.glGenFramebuffers();
        field_1475 = GlStateManager._genTexture();
        if (field_1478) {
            field_1474 = GlStateManager._genTexture();
            GlStateManager._bindTexture(field_1474);
            GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
            GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
            GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_COMPARE_MODE, 0);
            GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
            GlStateManager._texImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_DEPTH_COMPONENT, width, height, 0,
                    GL11C.GL_DEPTH_COMPONENT, GL11C.GL_FLOAT, null);
        }
        GlStateManager._bindTexture(field_1475);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_NEAREST);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_NEAREST);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GlStateManager._texImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0,
                GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, null);
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, field_1476);
        GlStateManager._glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
                GL11C.GL_TEXTURE_2D, field_1475, 0);
        if (field_1478) {
            GlStateManager._glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_DEPTH_ATTACHMENT,
                    GL11C.GL_TEXTURE_2D, field_1474, 0);
        }
        int status = GlStateManager.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER);
        if (status != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            // The game names the common incomplete statuses in its message, while any incomplete
            // status here gives only its hex code.
            throw new RuntimeException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
        method_1242();
        method_1230(getError);
        method_1240();
    }

    /** setClearColor. */
    public void method_1236(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    /** endRead: unbinds the colour texture. */
    public void method_1242() {
        GlStateManager._bindTexture(0);
    }

    /** beginWrite: binds this framebuffer for drawing, with its viewport when asked. */
    public void method_1235(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, field_1476);
        if (setViewport) {
            GlStateManager._viewport(0, 0, field_1480, field_1477);
        }
    }

    /** endWrite: back to the default framebuffer. */
    public void method_1240() {
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
    }

    /** clear: to the clear colour, and depth 1 when there is depth. */
    public void method_1230(boolean getError) {
        method_1235(true);
        GL11C.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        int bits = GL11C.GL_COLOR_BUFFER_BIT;
        if (field_1478) {
            GL11C.glClearDepth(1.0);
            bits |= GL11C.GL_DEPTH_BUFFER_BIT;
        }
        GL11C.glClear(bits);
        if (getError) {
            GL11C.glGetError();
        }
        method_1240();
    }

    /** getColorAttachment. */
    public int method_30277() {
        return field_1475;
    }

    /** getDepthAttachment. */
    public int method_30278() {
        return field_1474;
    }

    /**
     * draw(width, height): copies the colour texture onto the bound (default) framebuffer at the
     * given size.
     */
    public void method_1237(int width, int height) {
        // The game draws a textured quad with its blit shader, writing colour but not alpha and
        // turning off blending and depth. This stub instead copies all four channels with one
        // nearest-filtered framebuffer blit, so no shader or blend state applies.
        GlStateManager._glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, field_1476);
        GlStateManager._glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, 0);
        GlStateManager._glBlitFrameBuffer(0, 0, field_1482, field_1481, 0, 0, width, height,
                GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, 0);
    }
}
