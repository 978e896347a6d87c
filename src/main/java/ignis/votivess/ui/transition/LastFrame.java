package ignis.votivess.ui.transition;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;

import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_6367;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Один полноэкранный снимок кадра — последний кадр исчезающего экрана для
 * перехода. {@link #grab()} снимает его на render-thread, {@link #draw} рисует,
 * {@link #release()} освобождает FBO.
 *
 * <p>Снимок делается копией главного фреймбуфера через {@code glBlitFramebuffer},
 * без чтения пикселей.
 */
final class LastFrame {

    /** Снимок главного кадра; {@code null}, пока переход не снимал ни разу. */
    private static class_6367 copy;

    /** Снят ли кадр успешно для текущего {@link #copy}. */
    private static boolean valid;

    private LastFrame() {
    }

    /**
     * Копирует текущий главный фреймбуфер в снимок {@link #copy}. Только на
     * render-thread. Ошибка GL логируется, и {@link #valid()} остаётся {@code false}.
     */
    static boolean grab() {
        // Reset first so that any early return or GL error leaves the snapshot invalid and draw()
        // skips it.
        valid = false;
        class_310 mc = class_310.method_1551();
        if (!RenderSystem.isOnRenderThread()) {
            return false;
        }
        class_276 main = mc.method_1522();
        int w = main.field_1482;
        int h = main.field_1481;
        // Zero size is possible, for example with a minimised window; the blit is not performed
        // then.
        if (w <= 0 || h <= 0) {
            return false;
        }

        // Bindings and viewport are saved before the blit so the finally block can restore them
        // even on error.
        int prevRead = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int prevDraw = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int prevTex = GlStateManager._getInteger(GL11.GL_TEXTURE_BINDING_2D);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        try {
            // The FBO is recreated only when the size changes; the old one is freed to avoid
            // leaking GPU memory.
            if (copy == null || copy.field_1482 != w || copy.field_1481 != h) {
                if (copy != null) {
                    copy.method_1238();
                }
                copy = new class_6367(w, h, false, class_310.field_1703);
            }

            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.field_1476);
            // The blit copies colour only, 1:1 with no scaling; depth is not copied, and the
            // snapshot is created without depth (false).
            GlStateManager._glBlitFrameBuffer(
                0, 0, w, h,
                0, 0, w, h,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST
            );
            valid = true;
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: копия кадра для перехода не снята: {}", t.toString());
        } finally {
            // Откатываем bind'ы/viewport, чтобы дальнейшая отрисовка шла в прежний target.
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
            GlStateManager._bindTexture(prevTex);
            GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
        return valid;
    }

    /** Есть ли готовый снимок ушедшего кадра. */
    static boolean valid() {
        return valid && copy != null;
    }

    /** Рисует снимок в прямоугольник {@code (x, y, w, h)} текущей матрицы. */
    static void draw(class_332 ctx, float x, float y, float w, float h) {
        if (!valid()) {
            return;
        }
        // Flushes the queued batched draw of the context so it does not interleave with our direct
        // draw.
        ctx.method_51452();
        RenderSystem.setShaderTexture(0, copy.method_30277());
        RenderSystem.setShader(class_757::method_34542);
        // Blending is off: the snapshot is opaque and fully covers the rectangle.
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);

        Matrix4f matrix = ctx.method_51448().method_23760().method_23761();
        class_287 builder =
            class_289.method_1348().method_60827(
                class_293.class_5596.field_27382,
                class_290.field_1585
            );
        // V is flipped (top gets v=1) because GL framebuffer texture rows go bottom to top;
        // without this the frame is drawn upside down.
        builder.method_22918(matrix, x, y, 0F).method_22913(0F, 1F);
        builder.method_22918(matrix, x, y + h, 0F).method_22913(0F, 0F);
        builder.method_22918(matrix, x + w, y + h, 0F).method_22913(1F, 0F);
        builder.method_22918(matrix, x + w, y, 0F).method_22913(1F, 1F);
        class_286.method_43433(builder.method_60800());
    }

    /** Освобождает снимок. */
    static void release() {
        // Safe to call repeatedly: after release copy is null, and the next grab() creates the FBO
        // again.
        valid = false;
        if (copy != null) {
            copy.method_1238();
            copy = null;
        }
    }
}
