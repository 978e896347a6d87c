// Stand-in for Minecraft 1.21 (host, not served by any registry): Blaze3D RenderSystem.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5944;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;

/**
 * The render thread's drawing state: the shader and its textures, the shader colour, fog, the
 * projection and model-view matrices, and GL switches (blend, depth, scissor, colour mask).
 */
public final class RenderSystem {
    private static Thread renderThread;
    private static final ConcurrentLinkedQueue<RenderCall> QUEUE = new ConcurrentLinkedQueue<>();

    private static Supplier<class_5944> shader;
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static final float[] FOG_COLOR = {0f, 0f, 0f, 0f};
    private static float fogStart = Float.MAX_VALUE;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f savedProjectionMatrix = new Matrix4f();
    private static class_8251 vertexSorting = class_8251.field_43361;
    private static class_8251 savedVertexSorting = class_8251.field_43361;
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static Matrix4f modelViewMatrix = new Matrix4f();

    private RenderSystem() {
    }

    /** Marks the calling thread as the render thread (the one that owns the GL context). */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    /** Queues work for the render thread; it runs at the start of the next frame. */
    public static void recordRenderCall(RenderCall call) {
        QUEUE.add(call);
    }

    /** Runs the queued render calls (the client calls this once a frame). */
    public static void replayQueue() {
        RenderCall c;
        while ((c = QUEUE.poll()) != null) {
            c.execute();
        }
    }

    /** clear: clears the bound framebuffer's buffers in the mask. */
    public static void clear(int mask, boolean getError) {
        GL11C.glClear(mask);
        if (getError) {
            GL11C.glGetError();
        }
    }

    /**
     * None of these GL switches check the thread here. Minecraft's RenderSystem asserts the render
     * thread in them first.
     */
    public static void enableBlend() {
        GL11C.glEnable(GL11C.GL_BLEND);
    }

    public static void disableBlend() {
        GL11C.glDisable(GL11C.GL_BLEND);
    }

    /** defaultBlendFunc: SRC_ALPHA, ONE_MINUS_SRC_ALPHA for colour; ONE, ZERO for alpha. */
    public static void defaultBlendFunc() {
        GL14C.glBlendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ZERO);
    }

    public static void blendFuncSeparate(GlStateManager.class_4535 srcRgb, GlStateManager.class_4534 dstRgb,
            GlStateManager.class_4535 srcAlpha, GlStateManager.class_4534 dstAlpha) {
        GL14C.glBlendFuncSeparate(srcRgb.value, dstRgb.value, srcAlpha.value, dstAlpha.value);
    }

    public static void enableDepthTest() {
        GL11C.glEnable(GL11C.GL_DEPTH_TEST);
    }

    public static void disableDepthTest() {
        GL11C.glDisable(GL11C.GL_DEPTH_TEST);
    }

    public static void depthMask(boolean mask) {
        GL11C.glDepthMask(mask);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GL11C.glColorMask(red, green, blue, alpha);
    }

    /** enableScissor: a box in framebuffer pixels, bottom-left origin. */
    public static void enableScissor(int x, int y, int width, int height) {
        GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        GL11C.glScissor(x, y, Math.max(0, width), Math.max(0, height));
    }

    public static void disableScissor() {
        GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
    }

    public static void setShader(Supplier<class_5944> supplier) {
        shader = supplier;
    }

    /** The current shader program, or null. */
    public static class_5944 getShader() {
        return shader == null ? null : shader.get();
    }

    /** setShaderTexture(unit, id): the registered texture's GL name, loaded on demand. */
    public static void setShaderTexture(int unit, class_2960 id) {
        class_1044 tex = class_310.method_1551().method_1531().method_4619(id);
        SHADER_TEXTURES[unit] = tex.method_4624();
    }

    public static void setShaderTexture(int unit, int glId) {
        SHADER_TEXTURES[unit] = glId;
    }

    /** The GL texture bound to a shader sampler unit. */
    public static int getShaderTexture(int unit) {
        return SHADER_TEXTURES[unit];
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    /** The live shader colour array. */
    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogColor(float r, float g, float b, float a) {
        FOG_COLOR[0] = r;
        FOG_COLOR[1] = g;
        FOG_COLOR[2] = b;
        FOG_COLOR[3] = a;
    }

    public static float[] getShaderFogColor() {
        return FOG_COLOR;
    }

    public static void setProjectionMatrix(Matrix4f matrix, class_8251 sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        vertexSorting = savedVertexSorting;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /** applyModelViewMatrix: what the stack holds now becomes the shaders' model-view matrix. */
    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(MODEL_VIEW_STACK);
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }
}
