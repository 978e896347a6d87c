package ignis.votivess.render;

import ignis.votivess.quick.QuickGl;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;

/**
 * Общие куски OpenGL для пайплайна кадра: очистка очереди ошибок, блит между
 * фреймбуферами и чтение RGBA с сохранением и возвратом стейта.
 */
final class CaptureGl {

    private CaptureGl() {}

    /** Итог очистки очереди OpenGL-ошибок (см. {@link #drainErrors()}). */
    record Errors(int count, int first, boolean oom) {
        String brief() {
            return count == 0 ? "нет"
                    : count + " (первая 0x" + Integer.toHexString(first)
                            + (oom ? ", OUT_OF_MEMORY" : "") + ")";
        }
    }

    /** Чистит очередь OpenGL-ошибок (не больше 64 за вызов). */
    static Errors drainErrors() {
        // At most 64 errors are read per call, so a driver that keeps reporting errors cannot hang
        // the loop; count then reads 64.
        int n = 0;
        int first = 0;
        boolean oom = false;
        for (; n < 64; n++) {
            int e = GL11C.glGetError();
            if (e == GL11C.GL_NO_ERROR) break;
            // Only the first error code is kept; OOM is flagged wherever it appears in the drained
            // run.
            if (n == 0) first = e;
            if (e == GL11C.GL_OUT_OF_MEMORY) oom = true;
        }
        return new Errors(n, first, oom);
    }

    /**
     * Блитит цвет фреймбуфера как есть (тот же размер, без фильтрации); биндинги
     * фреймбуферов и scissor возвращает как были.
     */
    static void blit(int src, int dst, int w, int h) {
        // Previous bindings are read before anything changes so the finally block can restore them
        // even if the blit fails.
        int prevRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int prevDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        boolean scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
        try {
            // Scissor is turned off because the scissor test also clips the blit's destination
            // rectangle.
            if (scissor) GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, src);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, dst);
            // Same source and destination size with NEAREST means a 1:1 copy; w and h must fit
            // both framebuffers.
            GL30C.glBlitFramebuffer(0, 0, w, h, 0, 0, w, h, GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_NEAREST);
        } finally {
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, prevRead);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, prevDraw);
            if (scissor) GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        }
    }

    /**
     * dst must have at least w*h*4 bytes remaining; with pack alignment 1 rows are packed tightly,
     * e.g. 3 px wide gives 12 bytes per row.
     */
    static void readRgba(int fbo, int x, int y, int w, int h, ByteBuffer dst) {
        QuickGl.Saved saved = QuickGl.save(false);
        try {
            // Читаем в клиентскую память, а не в pixel pack buffer, строки без выравнивания.
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, fbo);
            GL11C.glReadPixels(x, y, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, dst);
        } finally {
            QuickGl.restore(saved);
        }
    }
}
