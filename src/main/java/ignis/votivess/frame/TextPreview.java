/*
 * Renders a text layout once into an offscreen color texture with mipmaps and stretches that
 * texture over a screen rectangle on later frames. draw is the entry point: ensure sizes two
 * framebuffers to the layout's frame, render redraws them only when the layout instance or the
 * outline and shadow alphas changed, and blit composites the result. draw asserts the render
 * thread before any GL work. A false return from draw, after disabling or a GL failure, tells the
 * caller to draw text by the old path; a size that failed is remembered and not retried until some
 * other size succeeds.
 */
package ignis.votivess.frame;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;
import ignis.votivess.render.VramBudget;

import java.util.Locale;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_6367;
import net.minecraft.class_757;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Превью текста кадра через FBO: раскладка рисуется один раз в текстуру с мипмапами
 * и затем натягивается на экранный прямоугольник.
 *
 * <p>Буферов два: цвет (текст на чёрном) и маска (текст на белом); маска переносится
 * в альфу цвета, так что текстура получается с премультиплицированной альфой.
 */
public final class TextPreview {
    /** Превью выключено — текст рисуется прежним путём. */
    private static volatile boolean disabled;
    /** LOD bias текстуры превью, в пределах −1…1. */
    private static volatile float lodBias = -0.5F;

    /**
     * Static and volatile, so the switch applies to every instance; the next draw while disabled
     * frees that instance's framebuffers.
     */
    public static void setDisabled(final boolean off) { disabled = off; }

    public static boolean disabled() { return disabled; }

    /**
     * Values outside −1…1 are clamped; the bias is applied on every blit, so changing it needs no
     * re-render.
     */
    public static void setLodBias(final float bias) {
        lodBias = Math.max(-1F, Math.min(1F, bias));
    }

    private class_6367 color;
    private class_6367 mask;
    private int w, h;
    /** Размеры, на которых FBO уже не удалось поднять, — повторно не пробуем. */
    private int failedW = -1, failedH = -1;
    /**
     * Text shown by describe: "none", "ok", "off", or "fallback: " followed by the reason.
     */
    private String state = "none";
    /** Раскладка, уже нарисованная в текстуру. */
    private TextLayout.Layout drawn;
    /**
     * Outline and shadow alphas the texture was drawn with; draw compares them with TextLayer's
     * current values.
     */
    private int drawnOutline = -1, drawnShadow = -1;
    /**
     * Debug counters: number of renders, duration of the last render in nanoseconds, and the VRAM
     * estimate in bytes taken from ensure.
     */
    private long rebuilds, lastNanos, bytes;

    /**
     * Натягивает готовую раскладку ({@link TextLayout}) на экранный прямоугольник {x, y, w, h}.
     *
     * @return {@code false}, если превью выключено или FBO не удалось поднять либо отрисовать —
     *         тогда текст нужно нарисовать прежним путём.
     */
    public boolean draw(final class_332 ctx, final TextLayout.Layout layout, final int x, final int y,
                        final int w, final int h, final int s) {
        RenderSystem.assertOnRenderThread();
        // Turning the preview off frees the framebuffers at once instead of keeping them for a
        // later re-enable.
        if (disabled) { if (color != null) release(); state = "off"; return false; }
        // Нечего рисовать.
        if (layout == null || layout.groups().isEmpty() || w <= 0 || h <= 0) return true;

        ctx.method_51452(); // сбросить накопленные батчи до переключения FBO
        if (!ensure(layout.frameW(), layout.frameH())) return false;
        // The layout is compared by reference, so a new Layout instance with equal contents still
        // triggers a redraw, while the same instance with unchanged alphas reuses the texture.
        if ((drawn != layout || drawnOutline != TextLayer.outlineAlpha() || drawnShadow != TextLayer.shadowAlpha()) && !render(layout)) return false;
        blit(ctx, x, y, w, h, s);
        return true;
    }

    /** Поднимает FBO нужного размера, если его ещё нет. */
    private boolean ensure(final int ow, final int oh) {
        // Same size and live framebuffers: nothing to allocate, and the drawn texture stays valid.
        if (color != null && w == ow && h == oh) return true;
        if (ow == failedW && oh == failedH) return false;
        // Old framebuffers of another size are freed first; release also clears drawn, so the next
        // draw re-renders.
        release();
        final GLCapabilities caps = GL.getCapabilities();
        // The mask-to-alpha copy relies on texture swizzle, which is core in OpenGL 3.3 or
        // available through the ARB extension.
        if (!caps.OpenGL33 && !caps.GL_ARB_texture_swizzle)
            return fail(ow, oh, "нет GL_TEXTURE_SWIZZLE");
        // Цвет с цепочкой мипмапов (≈ 4/3) плюс маска, по 4 байта на пиксель.
        final long need = 4L * ow * oh * 4L / 3 + 4L * ow * oh;
        final VramBudget.Check c = VramBudget.checkExtra(need);
        if (c.verdict() == VramBudget.Verdict.LOW)
            return fail(ow, oh, "видеопамяти мало: нужно ≈ " + c.needMb() + " МБ, свободно " + c.freeMb() + " МБ");
        // GL state is saved around the allocation and restored on both the failure and the success
        // path, so the caller's bindings survive.
        final FrameExport.ExportGl.Saved saved = FrameExport.ExportGl.save();
        try {
            // Clearing pending errors first means an error read afterwards belongs to these two
            // allocations.
            FrameExport.ExportGl.drainErrors();
            color = new class_6367(ow, oh, false, class_310.field_1703);
            mask = new class_6367(ow, oh, false, class_310.field_1703);
            if (FrameExport.ExportGl.drainErrors() == GL11C.GL_OUT_OF_MEMORY) throw new IllegalStateException("GL_OUT_OF_MEMORY");
        } catch (final Throwable t) {
            FrameExport.ExportGl.restore(saved);
            release();
            return fail(ow, oh, t.toString());
        }
        FrameExport.ExportGl.restore(saved);
        this.w = ow;
        this.h = oh;
        bytes = need;
        // Success erases any earlier failure mark, so a size that failed before may be tried again
        // later.
        failedW = failedH = -1;
        state = "ok";
        return true;
    }

    /**
     * Records the failed size so ensure skips it, logs a warning, and returns false so callers can
     * return its result directly.
     */
    private boolean fail(final int ow, final int oh, final String why) {
        failedW = ow;
        failedH = oh;
        state = "fallback: " + why;
        DaldelinSS.LOG.warn("DaldelinSS text: превью текста {}×{} прежним путём — {}", ow, oh, why);
        return false;
    }

    /** Рисует раскладку в FBO и строит мипмапы. */
    private boolean render(final TextLayout.Layout layout) {
        final long t0 = System.nanoTime();
        final FrameExport.ExportGl.Saved saved = FrameExport.ExportGl.save();
        final float[] clear = new float[4];
        // The clear color is read up front because clearTo changes it; it is put back on both
        // paths.
        GL11C.glGetFloatv(GL11C.GL_COLOR_CLEAR_VALUE, clear);
        try {
            FrameExport.ExportGl.drainErrors();
            // A scissor left by the caller would otherwise clip the clears and the text.
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
            RenderSystem.colorMask(true, true, true, true);
            // 1) маска на белом фоне
            mask.method_1235(true);
            // The mask is drawn before the color pass because copyMaskToAlpha samples it while the
            // color framebuffer is bound.
            clearTo(1F, 1F, 1F, 1F);
            FrameExport.drawText(layout, w, h, 0, 0, 1F, null, 0F);
            // 2) цвет на чёрном фоне
            color.method_1235(true);
            clearTo(0F, 0F, 0F, 1F);
            FrameExport.drawText(layout, w, h, 0, 0, 1F, null, 1F);
            copyMaskToAlpha();
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            GlStateManager._bindTexture(color.method_30277());
            GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR_MIPMAP_LINEAR);
            GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
            // Mipmaps are built after the alpha copy so every level carries the combined alpha.
            GL30C.glGenerateMipmap(GL11C.GL_TEXTURE_2D);
            final int err = FrameExport.ExportGl.drainErrors();
            if (err != GL11C.GL_NO_ERROR)
                throw new IllegalStateException("GL error 0x" + Integer.toHexString(err));
        } catch (final Throwable t) {
            GL11C.glClearColor(clear[0], clear[1], clear[2], clear[3]);
            FrameExport.ExportGl.restore(saved);
            final int fw = w, fh = h; // release() обнулит размеры
            // A failure here marks the current size as failed, so ensure refuses this size until
            // another size succeeds.
            release();
            return fail(fw, fh, "отрисовка: " + t);
        }
        GL11C.glClearColor(clear[0], clear[1], clear[2], clear[3]);
        FrameExport.ExportGl.restore(saved);
        // Stored only on success; after a failure drawn stays null because release cleared it.
        drawn = layout;
        drawnOutline = TextLayer.outlineAlpha();
        drawnShadow = TextLayer.shadowAlpha();
        rebuilds++;
        lastNanos = System.nanoTime() - t0;
        return true;
    }

    private static void clearTo(final float r, final float g, final float b, final float a) {
        GL11C.glClearColor(r, g, b, a);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Переносит маску в альфу цветового FBO: красный канал маски читается как альфа,
     * пишется только альфа, итог — {@code 1 − маска}.
     */
    private void copyMaskToAlpha() {
        // Output goes into the color framebuffer while the mask texture is the source.
        color.method_1235(true);
        final int tex = mask.method_30277();
        GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
        GlStateManager._bindTexture(tex);
        // The swizzle makes the sampled alpha equal the mask's red channel.
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_SWIZZLE_A, GL11C.GL_RED);

        RenderSystem.backupProjectionMatrix();
        // Orthographic projection over the framebuffer with y growing downward; the −11000
        // translation below puts z = 0 inside the 1000…21000 depth range.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0F, w, h, 0F, 1000F, 21000F), class_8251.field_43361);
        final Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.translation(0F, 0F, -11000F);
        RenderSystem.applyModelViewMatrix();
        final float[] shader = RenderSystem.getShaderColor().clone();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.colorMask(false, false, false, true);
            RenderSystem.enableBlend();
            // RGB factors ZERO and ONE leave color untouched; alpha becomes destination alpha × (1
            // − mask red). The color buffer was cleared to alpha 1, so a mask red of 1 gives alpha
            // 0 and a mask red of 0 gives alpha 1.
            RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ZERO, GlStateManager.class_4534.ONE,
                    GlStateManager.class_4535.ZERO, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            quad(new Matrix4f(), tex, 0, 0, w, h);
        } finally {
            RenderSystem.setShaderColor(shader[0], shader[1], shader[2], shader[3]);
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            // вернуть обычную альфу маски
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            GlStateManager._bindTexture(tex);
            // The swizzle is a texture parameter that persists after drawing, so it is set back to
            // ALPHA here.
            GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_SWIZZLE_A, GL11C.GL_ALPHA);
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    private void blit(final class_332 ctx, final int x, final int y, final int w, final int h, final int s) {
        ctx.method_51448().method_22903();
        // The pose is scaled by 1/s, so x, y, w and h are given in units s times finer than the
        // pose's own.
        ctx.method_51448().method_22905(1F / s, 1F / s, 1F);
        ctx.method_51448().method_46416(0F, 0F, 0.5F);
        final Matrix4f m = ctx.method_51448().method_23760().method_23761();

        final float[] shader = RenderSystem.getShaderColor().clone();
        try {
            RenderSystem.enableBlend();
            // Премультиплицированный rgb; альфа цели не меняется.
            RenderSystem.blendFuncSeparate(GlStateManager.class_4535.ONE, GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.class_4535.ZERO, GlStateManager.class_4534.ONE);
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            GlStateManager._bindTexture(color.method_30277());
            // The bias is set on the color texture at each blit, so a setLodBias call takes effect
            // on the next frame; negative values pick sharper mip levels.
            GL11C.glTexParameterf(GL11C.GL_TEXTURE_2D, GL14C.GL_TEXTURE_LOD_BIAS, lodBias);
            quad(m, color.method_30277(), x, y, w, h);
        } finally {
            RenderSystem.setShaderColor(shader[0], shader[1], shader[2], shader[3]);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            ctx.method_51448().method_22909();
        }
    }

    private static void quad(final Matrix4f m, final int tex, final int x, final int y, final int qw, final int qh) {
        RenderSystem.setShaderTexture(0, tex);
        RenderSystem.setShader(class_757::method_34542);
        final class_287 b = class_289.method_1348()
                .method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        // Texture v is flipped: the top edge samples v = 1 because in GL the first row of a
        // framebuffer texture is at the bottom.
        b.method_22918(m, x, y, 0F).method_22913(0F, 1F);
        b.method_22918(m, x, y + qh, 0F).method_22913(0F, 0F);
        b.method_22918(m, x + qw, y + qh, 0F).method_22913(1F, 0F);
        b.method_22918(m, x + qw, y, 0F).method_22913(1F, 1F);
        class_286.method_43433(b.method_60800());
    }

    /**
     * Also called on failure paths; keeping a "fallback" state lets describe still report why the
     * preview fell back.
     */
    public void release() {
        if (color != null) color.method_1238();
        if (mask != null) mask.method_1238();
        mask = null;
        color = null;
        drawn = null;
        w = h = 0;
        bytes = 0;
        if (!state.startsWith("fallback")) state = "none";
    }

    /** Строка состояния для отладки. */
    public String describe() {
        // The mb figure is the estimate from ensure, not measured memory, converted to MiB.
        return String.format(Locale.ROOT,
                "fbo=%s size=%dx%d mb=%.1f rebuilds=%d lastMs=%.2f bias=%.2f",
                disabled ? "off" : state, w, h, bytes / (1024.0 * 1024), rebuilds, lastNanos / 1_000_000.0, lodBias);
    }
}
