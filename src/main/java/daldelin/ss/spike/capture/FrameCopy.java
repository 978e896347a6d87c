/*
 * Downscales the centered 16:9 crop of a framebuffer into a vw×vh frame FBO that the viewfinder
 * reads back. copy first calls ensure, which rebuilds a chain of half-size LINEAR FBOs and the
 * NEAREST frame only when the crop or target size changes. It then blits the crop down the chain
 * and into the frame, with framebuffer bindings saved and restored around the blits. readRegion
 * and frameTexture expose the result, release frees everything, and every 300 copies the average
 * time is recorded.
 */
package daldelin.ss.spike.capture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_276;

import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;

import daldelin.ss.spike.SpikeMetrics;

/**
 * Копия центрального 16:9-кропа главного буфера в кадр вьюфайндера: цепочка
 * половинных FBO (LINEAR), затем blit в целевой кадр с переворотом по вертикали.
 */
final class FrameCopy {

    private FrameCopy() {
    }

    /** Предельная длина цепочки понижения. */
    private static final int MAX_CHAIN = 8;

    private static final List<CaptureGl.Fbo> chain = new ArrayList<>();
    private static CaptureGl.Fbo frame;
    /**
     * Crop and frame sizes the current chain and frame were built for; ensure compares against
     * them.
     */
    private static int keyCw, keyCh, keyVw, keyVh;
    /**
     * copies counts calls, and cpuMsAcc sums their time until the next 300-call report.
     */
    private static long copies;
    private static double cpuMsAcc;

    /** Что именно скопировано: размер буфера, кроп и размер кадра. */
    record Snapshot(int fbW, int fbH, FrameGeometry.Rect crop, int vw, int vh) {
    }

    /** Копирует 16:9-кроп буфера {@code main} в кадр vw×vh. */
    static Snapshot copy(class_276 main, int vw, int vh) {
        long t0 = SpikeMetrics.start();
        int fbW = main.field_1482, fbH = main.field_1481;
        FrameGeometry.Rect c = FrameGeometry.crop169(fbW, fbH);
        ensure(c.w(), c.h(), vw, vh);
        CaptureGl.FboBindings saved = CaptureGl.FboBindings.save();
        try {
            // The scissor test also clips framebuffer blits, so it is turned off before copying.
            saved.disableScissor();
            int src = main.field_1476;
            int sx0 = c.x(), sy0 = c.y(), sx1 = c.x() + c.w(), sy1 = c.y() + c.h();
            // Each level reads the whole previous level: the first blit reads the crop rectangle
            // of main, and later ones read from 0,0 to the previous FBO's size. For example, a
            // 3840×2160 crop into a 640×360 frame goes through 1920×1080 and 960×540, and the
            // final blit takes 960×540 to 640×360.
            for (CaptureGl.Fbo f : chain) {
                GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, src);
                GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, f.fbo);
                GL30C.glBlitFramebuffer(sx0, sy0, sx1, sy1, 0, 0, f.width, f.height,
                        GL30C.GL_COLOR_BUFFER_BIT, GL30C.GL_LINEAR);
                src = f.fbo;
                sx0 = 0;
                sy0 = 0;
                sx1 = f.width;
                sy1 = f.height;
            }
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, src);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, frame.fbo);
            // переворот по вертикали прямо в blit'е
            GL30C.glBlitFramebuffer(sx0, sy0, sx1, sy1, 0, vh, vw, 0,
                    GL30C.GL_COLOR_BUFFER_BIT, GL30C.GL_LINEAR);
        } finally {
            saved.restore();
        }
        cpuMsAcc += SpikeMetrics.elapsedMs(t0);
        // The reported value is an average over exactly 300 calls, because the sum is reset after
        // each report.
        if ((++copies % 300) == 0) {
            SpikeMetrics.recordSilent("capture.viewfinder.copy", cpuMsAcc / 300,
                    "CPU, среднее за 300 кадров · C " + c + " → " + vw + "×" + vh
                            + " · цепочка " + chain.size());
            cpuMsAcc = 0;
        }
        return new Snapshot(fbW, fbH, c, vw, vh);
    }

    /**
     * Пересоздаёт ресурсы при смене размеров: половинит кроп, пока он больше
     * кадра вдвое (не более MAX_CHAIN шагов), и создаёт кадр с NEAREST.
     */
    private static void ensure(int cw, int ch, int vw, int vh) {
        if (frame != null && cw == keyCw && ch == keyCh && vw == keyVw && vh == keyVh) return;
        release();
        StringBuilder sizes = new StringBuilder();
        int w = cw, h = ch;
        // Halving stops once the level is at most twice the frame on both axes, or after MAX_CHAIN
        // steps. A crop that is already that small gives an empty chain, and the frame then reads
        // main directly.
        while ((w > 2 * vw || h > 2 * vh) && chain.size() < MAX_CHAIN) {
            w = Math.max(1, w / 2);
            h = Math.max(1, h / 2);
            chain.add(CaptureGl.Fbo.create(w, h, GL30C.GL_LINEAR));
            sizes.append(w).append('×').append(h).append(" → ");
        }
        frame = CaptureGl.Fbo.create(vw, vh, GL30C.GL_NEAREST);
        keyCw = cw;
        keyCh = ch;
        keyVw = vw;
        keyVh = vh;
        SpikeMetrics.recordSilent("capture.viewfinder.rebuild", Double.NaN, String.format(Locale.ROOT,
                "C %d×%d → %sframeTex %d×%d", cw, ch, sizes, vw, vh));
    }

    /** GL-имя текстуры кадра или 0, если кадра нет. */
    static int frameTexture() {
        return frame == null ? 0 : frame.texture;
    }

    static boolean hasFrame() {
        return frame != null;
    }

    /** Читает область {@code r} кадра в RGBA-массив; null, если кадра нет. */
    static byte[] readRegion(FrameGeometry.Rect r) {
        if (frame == null) return null;
        // r must lie inside the frame; the off-heap buffer is freed even if the read throws.
        ByteBuffer buf = MemoryUtil.memAlloc(r.w() * r.h() * 4);
        try {
            CaptureGl.readRgba(frame.fbo, r.x(), r.y(), r.w(), r.h(), buf);
            byte[] out = new byte[r.w() * r.h() * 4];
            buf.get(0, out);
            return out;
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    static void release() {
        for (CaptureGl.Fbo f : chain) f.delete();
        chain.clear();
        if (frame != null) {
            frame.delete();
            frame = null;
        }
        // Clearing the key together with frame = null makes the next ensure rebuild.
        keyCw = keyCh = keyVw = keyVh = 0;
    }
}
