/*
 * Reads rendered frames back into CPU memory for quick shots and hands the results to QuickWriter.
 * readColorAndThumb either queues asynchronous glReadPixels into a pooled set of pixel-pack
 * buffers and puts the shot in inflight behind a fence, or, for direct shots, reads synchronously
 * and puts the result in directDone. Each poll call does one step of work: it delivers one direct
 * shot, or it checks the oldest inflight fence without blocking and copies one chunk of that
 * shot's current stage (thumbnail, colour, then depth) until the shot completes or fails. The
 * pool, both queues and the lazily built downscale targets are shared static state used with the
 * current GL context. shutdown drains the queues within a time budget and deletes every GL object.
 */
package ignis.votivess.quick;

import ignis.votivess.DaldelinSS;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

// Чтение кадров Quick-снимков: через пул PBO с fence или прямым glReadPixels,
// плюс цели даунскейла для миниатюры.

final class QuickReadback {

    /**
     * Intermediate downscale size, exactly twice the thumbnail on each axis, so the second blit
     * halves both dimensions.
     */
    static final int MID_W = 640;
    static final int MID_H = 360;
    /**
     * Fixed for every PboSet; at 4 bytes per RGBA pixel the thumbnail buffer is 320*180*4 =
     * 230,400 bytes.
     */
    static final int THUMB_W = 320;
    static final int THUMB_H = 180;

    private QuickReadback() {}

    // ==================== набор PBO ====================

    static final class PboSet {
        /**
         * acquire reuses a set only when w, h and full all match the request exactly.
         */
        final int w;
        final int h;
        /**
         * When false, only the thumb buffer is created and color and depth stay 0.
         */
        final boolean full;
        /**
         * GL buffer names; 0 means not allocated or already deleted, and delete skips zero names.
         */
        int color;
        int depth;
        int thumb;
        /**
         * Only sets with busy false may be reused, evicted by acquire or freed by maintain.
         */
        boolean busy;
        /**
         * Refreshed on acquire and release; maintain frees an idle set once this is more than 30 s
         * old.
         */
        long lastUsedNanos;

        PboSet(int w, int h, boolean full) {
            this.w = w;
            this.h = h;
            this.full = full;
        }

        /**
         * Four bytes per pixel to match the RGBA/UNSIGNED_BYTE reads; computed in long so large
         * dimensions cannot overflow int.
         */
        long colorSize() {
            return (long) w * h * 4L;
        }

        /**
         * Two bytes per pixel, so 1920x1080 gives 4,147,200 bytes.
         */
        long depthSize() {
            return (long) w * h * 2L;
        }

        long thumbSize() {
            return (long) THUMB_W * THUMB_H * 4L;
        }
    }

    /**
     * Holds at most two sets; acquire evicts idle ones to stay within that limit.
     */
    private static final ArrayList<PboSet> pool = new ArrayList<>();

    // Снимки, ожидающие fence или map/copy.
    private static final ArrayDeque<QuickShot> inflight = new ArrayDeque<>();

    // Прямое чтение уже зафиксировано, но буферы ещё не переданы писателю.
    private static final ArrayDeque<QuickShot> directDone = new ArrayDeque<>();

    // Ленивые переиспользуемые цели: кадр сжимается из main-color через mid640 в thumb320.
    private static int midTex;
    private static int midFbo;
    private static int thumbTex;
    private static int thumbFbo;
    /**
     * Set after a failed prepareThumbTargets so later calls do not retry unless asked to; cleared
     * by deleteThumbTargets.
     */
    private static boolean thumbFailed;

    /**
     * Set by shutdown; while true, shots still reach the writer but no thumbnail texture is
     * created.
     */
    private static boolean stopping;

    // Общий бюджет ожидания fence при завершении.
    private static final long EXIT_FENCE_NS = 1_000_000_000L;

    // Предел сброса накопившихся ошибок GL перед проверкой своей операции.
    private static final int GL_ERRORS_DRAIN = 16;

    // ==================== пул ====================

    // Берёт свободный набор точного размера и вида; в пуле не больше двух наборов.
    // PBO цвета и глубины выделяются только для полного снимка (full).
    static PboSet acquire(int w, int h, boolean full) {
        long now = System.nanoTime();
        // First pass reuses an idle set of identical size and kind, so a full request never
        // receives a thumbnail-only set.
        for (PboSet s : pool) {
            if (!s.busy && s.full == full && s.w == w && s.h == h) {
                s.busy = true;
                s.lastUsedNanos = now;
                return s;
            }
        }
        // Evicts idle sets until there is room for one more; busy sets are never evicted, so with
        // two busy sets nothing is deleted and acquire returns null.
        Iterator<PboSet> it = pool.iterator();
        while (it.hasNext() && pool.size() >= 2) {
            PboSet s = it.next();
            if (!s.busy) {
                delete(s);
                it.remove();
            }
        }
        // Both slots belong to shots still in flight; the caller gets null and has to skip this
        // capture.
        if (pool.size() >= 2) return null;

        PboSet s = new PboSet(w, h, full);
        // createPbo меняет привязку GL_PIXEL_PACK_BUFFER — восстанавливаем прежнюю.
        int prev = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
        int err;
        try {
            // Clearing older errors first lets the single glGetError below reflect only these
            // allocations.
            drainGlErrors();
            if (full) {
                s.color = createPbo(s.colorSize());
                s.depth = createPbo(s.depthSize());
            }
            s.thumb = createPbo(s.thumbSize());
            // Only GL_OUT_OF_MEMORY is acted on below; any other error code leaves the set in use.
            err = GL11C.glGetError();
        } finally {
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, prev);
        }
        // GL_OUT_OF_MEMORY при создании: освобождаем частичный набор, а не бросаем
        // исключение в render-поток.
        if (err == GL11C.GL_OUT_OF_MEMORY) {
            // The set was never added to the pool, so deleting its buffers is all the cleanup
            // needed.
            delete(s);
            DaldelinSS.LOG.info("DaldelinSS quick: набор PBO {}x{} не выделен (GL_OUT_OF_MEMORY)", w, h);
            return null;
        }
        // A new set is handed out already busy, just like a reused one.
        s.busy = true;
        s.lastUsedNanos = now;
        pool.add(s);
        return s;
    }

    /**
     * Considers only full sets, so an idle thumbnail-only set never counts as free.
     */
    static boolean hasFree(int w, int h) {
        for (PboSet s : pool) if (!s.busy && s.full && s.w == w && s.h == h) return true;
        return false;
    }

    // Возвращает имя нового PBO; он остаётся привязанным к GL_PIXEL_PACK_BUFFER.
    private static int createPbo(long size) {
        // glBufferData with no data only reserves size bytes; GL_STREAM_READ marks a buffer
        // written by GL and read back by the application.
        int id = GL15C.glGenBuffers();
        GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, id);
        GL15C.glBufferData(GL21C.GL_PIXEL_PACK_BUFFER, size, GL15C.GL_STREAM_READ);
        return id;
    }

    // keep=true — набор остаётся в пуле под следующий захват. keep=false — буферы освобождаются.
    static void release(PboSet s, boolean keep) {
        // Tolerates null because fail passes the shot's set even when none is attached.
        if (s == null) return;
        s.busy = false;
        s.lastUsedNanos = System.nanoTime();
        // Keeping only marks the set free; dropping deletes its buffers and removes it from the
        // pool.
        if (!keep) {
            delete(s);
            pool.remove(s);
        }
    }

    /**
     * Zeroing the names after deletion turns a repeated delete into a no-op.
     */
    private static void delete(PboSet s) {
        if (s.color != 0) GL15C.glDeleteBuffers(s.color);
        if (s.depth != 0) GL15C.glDeleteBuffers(s.depth);
        if (s.thumb != 0) GL15C.glDeleteBuffers(s.thumb);
        s.thumb = 0;
        s.depth = 0;
        s.color = 0;
    }

    // Освобождает свободные наборы, если размер кадра сменился или набор простаивал дольше 30 с.
    static void maintain() {
        if (pool.isEmpty()) return;
        long now = System.nanoTime();
        // Compared with each idle set's w and h; with no main target, only idleness can free a
        // set.
        class_276 main = net.minecraft.class_310.method_1551().method_1522();
        final long idleNs = 30_000_000_000L;
        Iterator<PboSet> it = pool.iterator();
        while (it.hasNext()) {
            PboSet s = it.next();
            if (s.busy) continue;
            boolean resized = main != null
                    && (main.field_1482 != s.w || main.field_1481 != s.h);
            // Example: a 1920x1080 set is freed at once after the frame becomes 2560x1440, while a
            // matching set is freed only after 30 s unused.
            if (!resized && now - s.lastUsedNanos <= idleNs) continue;
            delete(s);
            it.remove();
        }
    }

    static boolean hasInflight() {
        // True while either the PBO path or the direct path still holds a shot.
        return !inflight.isEmpty() || !directDone.isEmpty();
    }

    // ==================== планирование ====================

    // Возвращает причину неудачи или null.
    static String readColorAndThumb(QuickShot shot) {
        // Targets are only checked here, never created, so prepareThumbTargets must have succeeded
        // earlier for a thumbnail to be read.
        boolean thumbReady = thumbTargetsReady();
        // A thumbnail-only shot has nothing else to read, so missing targets fail it at once.
        if (shot.thumbOnly && !thumbReady) {
            return "нет целей миниатюры";
        }
        // Direct shots bypass the pool and fences entirely.
        if (shot.direct) {
            return readDirect(shot, thumbReady);
        }

        class_276 main = net.minecraft.class_310.method_1551().method_1522();
        int w = shot.w;
        int h = shot.h;

        QuickGl.Saved saved = QuickGl.save(false);
        try {
            // Alignment 1 keeps rows tightly packed, so the data is exactly w*h*4 bytes as the
            // buffers were sized.
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            if (!shot.thumbOnly) {
                // Полный кадр — в PBO цвета.
                GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.field_1476);
                GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, shot.set.color);
                // With a pack buffer bound, the last argument is an offset into it, so the read is
                // queued on the GPU and the call does not wait for the pixels.
                GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
            }
            if (thumbReady) {
                blitThumb(main, w, h);
                // blitThumb leaves thumbFbo bound for reading, so this reads the 320x180 result.
                GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, shot.set.thumb);
                GL11C.glReadPixels(0, 0, THUMB_W, THUMB_H, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
            } else {
                // Целей миниатюры нет: стадию миниатюры пропускаем.
                shot.stage = 1;
            }
            // One fence covers both reads; poll waits on it before mapping either buffer.
            shot.sync = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        } finally {
            QuickGl.restore(saved);
        }
        // Без fence ждать готовности нечем — это неудача снимка.
        if (shot.sync == 0L) return "glFenceSync вернул 0";
        // Start of the 2 s limit poll applies to this shot's fence.
        shot.captureNanos = System.nanoTime();
        // Appending keeps FIFO order, since poll only works on the head of inflight.
        inflight.addLast(shot);
        return null;
    }

    // Цепочка main→mid640→thumb320; перед blit отключается scissor. Оставляет thumbFbo
    // привязанным на чтение.
    private static void blitThumb(class_276 main, int w, int h) {
        // With scissor enabled, the blit would be clipped to the last scissor rectangle.
        GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        // Берём центральную область 16:9, без растяжения.
        int cw = w;
        int ch = h;
        int x0 = 0;
        int y0 = 0;
        // Compares aspect ratios in integers; wider than 16:9 crops the sides. Example 2560x1080:
        // 23,040 > 17,280, so cw = round(1080*16/9) = 1920 and x0 = (2560-1920)/2 = 320.
        if ((long) w * 9L > (long) h * 16L) {
            cw = Math.round(h * 16.0f / 9.0f);
            x0 = (w - cw) / 2;
        } else {
            // Otherwise crops top and bottom; exactly 16:9 such as 1920x1080 gives ch = 1080 and
            // y0 = 0, the whole frame.
            ch = Math.round(w * 9.0f / 16.0f);
            y0 = (h - ch) / 2;
        }
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.field_1476);
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, midFbo);
        // Each step filters linearly, so the exact halving in the second blit averages 2x2 blocks
        // of the mid image.
        GL30C.glBlitFramebuffer(x0, y0, x0 + cw, y0 + ch, 0, 0, MID_W, MID_H,
                GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_LINEAR);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, midFbo);
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, thumbFbo);
        GL30C.glBlitFramebuffer(0, 0, MID_W, MID_H, 0, 0, THUMB_W, THUMB_H,
                GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_LINEAR);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, thumbFbo);
    }

    // Синхронное чтение в CPU-память без PBO; готовый снимок уходит в directDone.
    private static String readDirect(QuickShot shot, boolean thumbReady) {
        class_276 main = net.minecraft.class_310.method_1551().method_1522();
        int w = shot.w;
        int h = shot.h;
        long t0 = System.nanoTime();
        QuickGl.Saved saved = QuickGl.save(false);
        try {
            drainGlErrors();
            // With no pack buffer bound, glReadPixels writes straight into the ByteBuffer and
            // returns only after the pixels are in CPU memory.
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            // Colour needs w*h*4 bytes, e.g. 8,294,400 for 1920x1080; an OutOfMemoryError from
            // memAlloc is caught below.
            shot.colorMem = MemoryUtil.memAlloc(w * h * 4);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.field_1476);
            GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE,
                    shot.colorMem);
            int err = GL11C.glGetError();
            // A failed colour read fails the whole shot, unlike the optional depth and thumbnail
            // parts below.
            if (err != GL11C.GL_NO_ERROR) {
                drainGlErrors();
                freeMem(shot);
                // why separates GPU memory exhaustion from every other GL failure.
                shot.why = err == GL11C.GL_OUT_OF_MEMORY ? "vram" : "gpu";
                return "прямое чтение цвета: ошибка GL 0x" + Integer.toHexString(err);
            }
            // If depth cannot be read, the shot continues and depthCaptured is cleared so the shot
            // no longer claims a depth image.
            if (shot.depthCaptured && !readDirectPart(shot, true,
                    () -> QuickDepthPass.readDirect(shot))) {
                shot.depthCaptured = false;
            }
            if (thumbReady) {
                // The part itself returns true; readDirectPart still checks glGetError to catch
                // failures in the blit or the read.
                readDirectPart(shot, false, () -> {
                    blitThumb(main, w, h);
                    GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
                    // Миниатюра 320×180 RGBA — 230 400 байт.
                    shot.thumbMem = MemoryUtil.memAlloc(THUMB_W * THUMB_H * 4);
                    GL11C.glReadPixels(0, 0, THUMB_W, THUMB_H, GL11C.GL_RGBA,
                            GL11C.GL_UNSIGNED_BYTE, shot.thumbMem);
                    return true;
                });
            }
        } catch (OutOfMemoryError e) {
            // Frees whatever was allocated before the failure and fails the shot with reason mem.
            freeMem(shot);
            shot.why = "mem";
            return "прямое чтение: не хватило памяти процесса на " + w + "x" + h;
        } finally {
            QuickGl.restore(saved);
        }

        // Covers all synchronous reads, including depth and thumbnail.
        shot.copyMs = (System.nanoTime() - t0) / 1_000_000.0;
        shot.captureNanos = System.nanoTime();
        // Stage 3 is the completed state, the same value skipEmptyStages uses to end the PBO
        // pipeline.
        shot.stage = 3;
        // Delivered to the writer by a later poll, not here.
        directDone.addLast(shot);
        return null;
    }

    // Необязательная часть прямого чтения: при неудаче её память освобождается, снимок живёт дальше.
    private static boolean readDirectPart(QuickShot shot, boolean depth, DirectPart part) {
        boolean ok;
        try {
            // An OutOfMemoryError from the part is treated like a GL error; other throwables reach
            // readDirect.
            ok = part.read();
        } catch (OutOfMemoryError e) {
            ok = false;
        }
        // Checked even when the part returned true, since GL reports failures only through
        // glGetError.
        int err = GL11C.glGetError();
        if (ok && err == GL11C.GL_NO_ERROR) return true;

        drainGlErrors();
        // Frees only the failed part's memory; the colour already read stays with the shot.
        if (depth && shot.depthMem != null) {
            MemoryUtil.memFree(shot.depthMem);
            shot.depthMem = null;
        } else if (!depth && shot.thumbMem != null) {
            MemoryUtil.memFree(shot.thumbMem);
            shot.thumbMem = null;
        }
        DaldelinSS.LOG.warn("DaldelinSS quick: {} — {} прямым чтением не прочитана{}",
                shot.nn(), depth ? "глубина" : "миниатюра",
                err == GL11C.GL_NO_ERROR ? "" : " (ошибка GL 0x"
                        + Integer.toHexString(err) + ")");
        return false;
    }

    @FunctionalInterface
    private interface DirectPart {
        boolean read();
    }

    /**
     * Bounded so a context that keeps reporting errors cannot keep this loop running.
     */
    private static void drainGlErrors() {
        for (int i = 0; i < GL_ERRORS_DRAIN
                && GL11C.glGetError() != GL11C.GL_NO_ERROR; i++) { }
    }

    // ==================== цели миниатюры ====================

    // Ленивое создание целей миниатюры. Успех — только когда собраны оба FBO; при неудаче всё
    // частично созданное удаляется и выставляется thumbFailed, повтор — только с retryAfterFailure.
    static boolean prepareThumbTargets(boolean retryAfterFailure) {
        // Already built: returns without touching any GL state.
        if (thumbTargetsReady()) return true;
        if (thumbFailed && !retryAfterFailure) return false;
        // colorTexture меняет привязку TEXTURE_BINDING_2D — сохраняем прежнюю.
        QuickGl.Saved saved = QuickGl.save(false, true);
        int prevTex = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        boolean ok = false;
        try {
            // All four objects are created before judging; success depends on the two FBO names,
            // since fboFor returns 0 for an incomplete framebuffer.
            midTex = colorTexture(MID_W, MID_H);
            midFbo = fboFor(midTex);
            thumbTex = colorTexture(THUMB_W, THUMB_H);
            thumbFbo = fboFor(thumbTex);
            ok = midFbo != 0 && thumbFbo != 0;
        } finally {
           // deleteThumbTargets resets thumbFailed to false, so the flag has to be set after it,
           // as the next line does.
           if (!ok) deleteThumbTargets();
           thumbFailed = !ok;
           GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, prevTex);
           QuickGl.restore(saved);
        }
        return ok;
    }

    static boolean thumbTargetsReady() {
        // A texture is not checked separately because a non-zero FBO was built around its texture.
        return thumbFbo != 0 && midFbo != 0;
    }

    // Цели либо готовы, либо последняя попытка их создать провалилась.
    static boolean thumbTargetsSettled() {
        // Lets callers stop waiting on thumbnail targets once the outcome is known either way.
        return thumbTargetsReady() || thumbFailed;
    }

    // FBO удаляются раньше своих текстур.
    private static void deleteThumbTargets() {
        if (thumbFbo != 0) GL30C.glDeleteFramebuffers(thumbFbo);
        if (midFbo != 0) GL30C.glDeleteFramebuffers(midFbo);
        if (thumbTex != 0) GL11C.glDeleteTextures(thumbTex);
        if (midTex != 0) GL11C.glDeleteTextures(midTex);
        midTex = 0;
        thumbTex = 0;
        midFbo = 0;
        thumbFbo = 0;
        // Also clears the failure flag, so the next prepareThumbTargets call starts from scratch.
        thumbFailed = false;
    }

    /**
     * Allocates uninitialised RGBA8 storage of w by h with a single level, clamped and linearly
     * filtered.
     */
    private static int colorTexture(int w, int h) {
        int tex = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, tex);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, w, h, 0,
                GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        return tex;
    }

    // Возвращает 0, если драйвер не собрал FBO; удаляет его, чтобы не утекать.
    private static int fboFor(int tex) {
        // Leaves the new framebuffer bound; prepareThumbTargets wraps these calls in QuickGl.save
        // and restore.
        int fbo = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0,
                GL11C.GL_TEXTURE_2D, tex, 0);
        if (GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER)
                != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            DaldelinSS.LOG.error("DaldelinSS quick: FBO миниатюры неполон");
            // Only the framebuffer is deleted; its texture is removed with the other targets by
            // prepareThumbTargets.
            GL30C.glDeleteFramebuffers(fbo);
            return 0;
        }
        return fbo;
    }

    // ==================== конвейер ====================

    // skipMap — в этом кадре ничего не передаём и не копируем.
    static void poll(boolean skipMap) {
        // A skipped frame does no readback work at all, not even a fence check.
        if (skipMap) return;
        // At most one unit of work per call: a finished direct shot takes priority and ends the
        // call.
        QuickShot done = directDone.pollFirst();
        if (done != null) {
            finishDirect(done);
            return;
        }
        if (inflight.isEmpty()) return;
        // Only the oldest shot is examined, so a slow fence delays every shot queued behind it.
        QuickShot shot = inflight.peekFirst();

        // Ожидание fence ограничено 120 кадрами или 2 с, после чего — последняя попытка на 50 мс.
        if (shot.sync != 0L) {
            long t0 = System.nanoTime();
            // A zero timeout makes this a non-blocking query of the fence.
            int r = GL32C.glClientWaitSync(shot.sync, 0, 0L);
            if (r == GL32C.GL_TIMEOUT_EXPIRED) {
                // Counts polls that found the fence unsignalled; at one poll per frame, 120 is
                // about two seconds at 60 fps.
                shot.waitFrames++;
                boolean tooLong = shot.waitFrames >= 120
                        || t0 - shot.captureNanos >= 2_000_000_000L;
                if (!tooLong) return;
                // The flush bit makes sure the fenced commands are submitted, so the 50 ms wait
                // can actually complete.
                r = GL32C.glClientWaitSync(shot.sync, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, 50_000_000L);
                if (r == GL32C.GL_TIMEOUT_EXPIRED || r == GL32C.GL_WAIT_FAILED) {
                    fail(shot, "GPU не отдал кадр за " + shot.waitFrames
                            + " кадр. / 2000 мс", "gpu");
                    return;
                }
            } else if (r == GL32C.GL_WAIT_FAILED) {
                fail(shot, "glClientWaitSync: WAIT_FAILED", "gpu");
                return;
            }
            // Once signalled the fence is deleted and zeroed, so later polls go straight to
            // copying.
            GL32C.glDeleteSync(shot.sync);
            shot.sync = 0L;
        }

        mapNext(shot);
    }

    private static void finishDirect(QuickShot shot) {
        // During shutdown no texture is created, but the shot still goes to the writer.
        if (!stopping && shot.thumbMem != null) {
            try {
                QuickThumbs.put(shot.sid, shot.n, shot.thumbMem, THUMB_W, THUMB_H);
            } catch (Throwable t) {
                // Миниатюра не должна рушить запись снимка.
                DaldelinSS.LOG.warn("DaldelinSS quick: текстура миниатюры {} не создана: {}",
                        shot.nn(), t.toString());
            }
        }
        QuickWriter.submit(shot);
    }

    // За вызов копируется одна порция текущей стадии (миниатюра, цвет, глубина).
    private static void mapNext(QuickShot shot) {
        // Stages with nothing to copy are skipped first; a shot already at stage 3 completes
        // without mapping.
        if (skipEmptyStages(shot)) {
            complete(shot);
            return;
        }
        int pbo;
        long size;
        // Stage 0 is the thumbnail, 1 the colour frame, anything higher the depth buffer.
        switch (shot.stage) {
            case 0:
                pbo = shot.set.thumb;
                size = shot.set.thumbSize();
                break;
            case 1:
                pbo = shot.set.color;
                size = shot.set.colorSize();
                break;
            default:
                pbo = shot.set.depth;
                size = shot.set.depthSize();
                break;
        }

        // off is how much of this stage is already copied. Example 3840x2160 colour: 33,177,600 >
        // 16,777,216, so the first call copies min(33,177,600, 16,588,800) = 16,588,800 and the
        // second the remaining 16,588,800; 1920x1080 (8,294,400) is copied in one call. (size+1)/2
        // rounds up so odd sizes also finish in two calls.
        long off = shot.stageCopied;
        // Буферы больше 16 МБ копируются за две порции.
        long len = size > 16_777_216L
                ? Math.min(size - off, (size + 1L) / 2L) : size - off;
        long t0 = System.nanoTime();
        // Привязка PACK_BUFFER восстанавливается даже при OOM посередине.
        int prev = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
        boolean ok = false;
        boolean oom = false;
        try {
            ByteBuffer dst;
            switch (shot.stage) {
                case 0:
                    // Destination memory for the whole stage is allocated on its first chunk and
                    // reused for the second.
                    if (shot.thumbMem == null) shot.thumbMem = MemoryUtil.memAlloc((int) size);
                    dst = shot.thumbMem;
                    break;
                case 1:
                    if (shot.colorMem == null) shot.colorMem = MemoryUtil.memAlloc((int) size);
                    dst = shot.colorMem;
                    break;
                default:
                    if (shot.depthMem == null) shot.depthMem = MemoryUtil.memAlloc((int) size);
                    dst = shot.depthMem;
                    break;
            }
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, pbo);
            // Maps only the range [off, off+len) and copies it to the same offset in the
            // destination.
            ByteBuffer src = GL30C.glMapBufferRange(GL21C.GL_PIXEL_PACK_BUFFER, off, len,
                    GL30C.GL_MAP_READ_BIT);
            // A null mapping leaves ok false, which fails the shot as a GPU error.
            if (src != null) {
                MemoryUtil.memCopy(MemoryUtil.memAddress(src),
                        MemoryUtil.memAddress(dst) + off, len);
                // glUnmapBuffer returns false if the data was lost while mapped, which also fails
                // the shot.
                ok = GL15C.glUnmapBuffer(GL21C.GL_PIXEL_PACK_BUFFER);
            }
        } catch (OutOfMemoryError e) {
            // Нехватка памяти процесса — обычная неудача снимка, не падение игры.
            ok = false;
            oom = true;
        } finally {
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, prev);
        }
        // Accumulates across chunks and stages.
        shot.copyMs += (System.nanoTime() - t0) / 1_000_000.0;

        if (!ok) {
            if (oom) {
                fail(shot, "memAlloc: не хватило памяти процесса", "mem");
            } else {
                fail(shot, "glMapBufferRange/glUnmapBuffer: буфер недоступен", "gpu");
            }
            return;
        }

        shot.stageCopied += len;
        if (shot.stageCopied < size) return;   // стадия ещё не докопирована

        // The thumbnail texture is created as soon as its stage finishes, before colour and depth
        // are copied.
        if (shot.stage == 0 && !stopping) {
            try {
                QuickThumbs.put(shot.sid, shot.n, shot.thumbMem, THUMB_W, THUMB_H);
            } catch (Throwable t) {
                DaldelinSS.LOG.warn("DaldelinSS quick: текстура миниатюры {} не создана: {}",
                        shot.nn(), t.toString());
            }
        }

        // Moves to the next stage with a fresh offset; empty stages are skipped at once, so no
        // extra poll is spent on them.
        shot.stage++;
        shot.stageCopied = 0L;
        if (skipEmptyStages(shot)) {
            complete(shot);
        }
    }

    private static boolean skipEmptyStages(QuickShot shot) {
        // Thumbnail-only shots end after stage 0; shots without depth end after stage 1.
        if (shot.stage == 1 && shot.thumbOnly) {
            shot.stage = 3;
        }
        if (shot.stage == 2 && !shot.depthCaptured) {
            shot.stage = 3;
        }
        return shot.stage >= 3;
    }

    private static void complete(QuickShot shot) {
        // The set returns to the pool intact for the next capture of the same size and kind.
        inflight.remove(shot);
        release(shot.set, true);
        shot.set = null;
        QuickWriter.submit(shot);
    }

    private static void fail(QuickShot shot, String reason, String why) {
        // Works at any point in the pipeline: removes the shot, deletes any fence, frees its set
        // and CPU buffers, then reports the reason.
        inflight.remove(shot);
        if (shot.sync != 0L) {
            GL32C.glDeleteSync(shot.sync);
            shot.sync = 0L;
        }
        // A failed shot's set is deleted rather than reused.
        release(shot.set, false);
        shot.set = null;
        freeMem(shot);
        DaldelinSS.LOG.warn("DaldelinSS quick: {} не снят — {}", shot.nn(), reason);
        QuickWriter.markFailed(shot, why);
    }

    /**
     * Nulling each buffer after freeing makes repeated calls harmless.
     */
    static void freeMem(QuickShot shot) {
        if (shot.thumbMem != null) MemoryUtil.memFree(shot.thumbMem);
        if (shot.colorMem != null) MemoryUtil.memFree(shot.colorMem);
        if (shot.depthMem != null) MemoryUtil.memFree(shot.depthMem);
        shot.depthMem = null;
        shot.colorMem = null;
        shot.thumbMem = null;
    }

    // ==================== завершение ====================

    // Передаёт писателю готовое, дожидается fence в пределах общего бюджета и докопирует
    // стадии; остальное помечается неудачей. Затем освобождает все GL-ресурсы.
    static void shutdown() {
        // Set first so shots finished during exit skip thumbnail texture creation.
        stopping = true;
        QuickShot d;
        // Direct shots are already in CPU memory and go to the writer without a thumbnail texture.
        while ((d = directDone.pollFirst()) != null) {
            QuickWriter.submit(d);
        }
        // One deadline for all shots: if earlier waits use up the second, later shots get only a
        // zero-timeout check.
        long deadline = System.nanoTime() + EXIT_FENCE_NS;
        // Iterates over a copy because fail and complete remove shots from inflight inside the
        // loop.
        for (QuickShot shot : new ArrayList<>(inflight)) {
            if (!inflight.contains(shot)) continue;
            if (!waitAtExit(shot, deadline)) {
                fail(shot, "игра закрывается — GPU не отдал кадр", "exit");
                continue;
            }
            // Up to eight copy steps; with at most two chunks per stage a full shot needs five
            // (thumbnail 1, colour 2, depth 2).
            for (int i = 0; i < 8 && inflight.contains(shot); i++) {
                mapNext(shot);
            }
            if (inflight.contains(shot)) {
                fail(shot, "игра закрывается — кадр не дочитан", "exit");
            }
        }
        inflight.clear();

        // Deletes every set, including those still marked busy.
        for (PboSet s : pool) delete(s);
        pool.clear();
        deleteThumbTargets();
    }

    private static boolean waitAtExit(QuickShot shot, long deadline) {
        if (shot.sync == 0L) return true;
        // A passed deadline becomes a zero timeout, a single check of the fence.
        long left = Math.max(0L, deadline - System.nanoTime());
        int r = GL32C.glClientWaitSync(shot.sync, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, left);
        // A timeout and a wait failure both return false, and the caller then fails the shot.
        if (r != GL32C.GL_ALREADY_SIGNALED && r != GL32C.GL_CONDITION_SATISFIED) {
            return false;
        }
        GL32C.glDeleteSync(shot.sync);
        shot.sync = 0L;
        return true;
    }
}
