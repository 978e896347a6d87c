/*
 * Takes frames off the GPU asynchronously through pixel pack buffers, so the render thread never
 * stalls waiting for them. readColorAndThumb queues glReadPixels into a pooled PboSet plus a fence
 * and appends the shot to a FIFO. poll, called once per tick, checks only the head shot's fence
 * and then copies at most one buffer chunk into native memory. Stages run thumbnail (0), color
 * (1), depth (2) and done (3), after which the set returns to the pool and the shot goes to
 * QuickWriter. A failure instead drops the set and frees the memory. The pool, the queue and the
 * downscale FBOs are static, shared by all shots, and torn down by shutdown.
 */
package daldelin.ss.spike.quick;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

import daldelin.ss.spike.SpikeMetrics;

// Асинхронное чтение кадра через PBO: при снимке ставится glReadPixels в буфер и fence, а забирается
// готовое раз в тик — по одному отображению буфера за вызов, без ожидания GPU на месте.
final class QuickReadback {

    private QuickReadback() {}

    /**
     * Target sizes for the two-step thumbnail downscale: the 16:9 crop is blitted to 640×360 and
     * then halved to 320×180.
     */
    static final int MID_W = 640;
    static final int MID_H = 360;
    static final int THUMB_W = 320;
    static final int THUMB_H = 180;

    // Буферы крупнее этого порога копируются в память за два захода, по половине.
    static final long HALF_THRESHOLD = 16L * 1024 * 1024; // 16 МБ

    // Набор PBO (цвет, глубина, миниатюра) под конкретное разрешение. Размер набора не меняется:
    // при другом разрешении заводится новый набор.
    static final class PboSet {
        final int w;
        final int h;
        int color;
        int depth;
        int thumb;
        /**
         * Set by acquire and cleared by release; a busy set is never evicted by acquire or
         * maintain.
         */
        boolean busy;
        /**
         * Idle timestamp that maintain compares against POOL_IDLE_NS.
         */
        long lastUsedNanos;

        PboSet(int w, int h) {
            this.w = w;
            this.h = h;
        }

        /**
         * 4 bytes per pixel for RGBA8 and 2 for depth; long math keeps large w×h from overflowing
         * int.
         */
        long colorSize() {
            return (long) this.w * this.h * 4;
        }

        long depthSize() {
            return (long) this.w * this.h * 2;
        }

        /**
         * Fixed at 230,400 bytes whatever the frame size, because the thumbnail is always read at
         * 320×180.
         */
        long thumbSize() {
            return THUMB_W * THUMB_H * 4L;
        }
    }

    /**
     * At most two sets exist at once, so at most two shots can be reading back concurrently.
     */
    static final int POOL_MAX = 2;
    static final long POOL_IDLE_NS = 30L * 1_000_000_000L; // простой пары, после которого она уходит с GPU
    /**
     * A shot whose fence has not signalled after 120 polls or 2 s since capture gets one last
     * blocking wait of FINAL_WAIT_NS (50 ms).
     */
    static final int WAIT_FRAMES_MAX = 120;
    static final long WAIT_NS_MAX = 2_000_000_000L;
    static final long FINAL_WAIT_NS = 50_000_000L;

    private static final ArrayList<PboSet> pool = new ArrayList<>();
    /**
     * FIFO of shots awaiting readback; poll only ever works on the head, so shots complete in
     * capture order.
     */
    private static final ArrayDeque<QuickShot> inflight = new ArrayDeque<>();

    // Вписанные в 16:9 уменьшенки кадра для миниатюры — блитом на GPU, читать в CPU надо только крошку.
    // Общие на все кадры, удаляются в shutdown(). Мелочь: 640×360 + 320×180 RGBA8 ≈ 1.1 МБ видеопамяти.
    private static int midTex;
    private static int midFbo;
    private static int thumbTex;
    private static int thumbFbo;

    /**
     * Returns a busy set sized w×h, reusing an idle one of the same size first; null means the
     * pool is full of busy sets and the caller must skip the capture.
     */
    static PboSet acquire(int w, int h) {
        long now = System.nanoTime();
        for (PboSet s : pool) {
            if (!s.busy && s.w == w && s.h == h) {
                s.busy = true;
                s.lastUsedNanos = now;
                return s;
            }
        }
        // Свободной под такой размер нет. Простаивающие пары уходят в том числе и при другом
        // размере — иначе для нового разрешения не найдётся места в пуле.
        Iterator<PboSet> it = pool.iterator();
        // Deletes idle sets only while the pool is at capacity, so a set of another size is freed
        // just enough to make room.
        while (it.hasNext() && pool.size() >= POOL_MAX) {
            PboSet s = it.next();
            if (!s.busy) {
                delete(s);
                it.remove();
            }
        }
        if (pool.size() >= POOL_MAX) {
            // Все пары заняты чтением — новой не будет.
            return null;
        }
        PboSet s = new PboSet(w, h);
        // The current pack-buffer binding is saved and rebound in finally, so creating buffers
        // does not disturb the game's GL state even if a call throws.
        int prev = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
        try {
            s.color = createPbo(s.colorSize());
            s.depth = createPbo(s.depthSize());
            s.thumb = createPbo(s.thumbSize());
        } finally {
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, prev);
        }
        s.busy = true;
        s.lastUsedNanos = now;
        pool.add(s);
        return s;
    }

    // Буфер под чтение с GPU: GL_STREAM_READ.
    private static int createPbo(long size) {
        int id = GL15C.glGenBuffers();
        GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, id);
        // Allocates storage without data; GL_STREAM_READ hints that the GPU writes the buffer once
        // and the CPU reads it once.
        GL15C.glBufferData(GL21C.GL_PIXEL_PACK_BUFFER, size, GL15C.GL_STREAM_READ);
        return id;
    }

    // keep — пара возвращается в пул; иначе её буферы удаляются и она уходит из пула.
    static void release(PboSet s, boolean keep) {
        if (s == null) {
            return;
        }
        // A kept set stays in the pool with a fresh timestamp, so maintain's 30 s idle clock
        // restarts from the release.
        s.busy = false;
        s.lastUsedNanos = System.nanoTime();
        if (!keep) {
            delete(s);
            pool.remove(s);
        }
    }

    private static void delete(PboSet s) {
        if (s.color != 0) {
            GL15C.glDeleteBuffers(s.color);
        }
        if (s.depth != 0) {
            GL15C.glDeleteBuffers(s.depth);
        }
        if (s.thumb != 0) {
            GL15C.glDeleteBuffers(s.thumb);
        }
        // Zeroed ids make a repeat delete a no-op, since the id checks above skip them.
        s.color = s.depth = s.thumb = 0;
    }

    // Отпустить свободные пары, что простояли дольше POOL_IDLE_NS или не подходят под текущий размер
    // основного фреймбуфера.
    static void maintain() {
        if (pool.isEmpty()) {
            return;
        }
        long now = System.nanoTime();
        // Framebuffer size is read fresh on each call; a null framebuffer disables the size check,
        // leaving only idle-time eviction.
        class_276 main = class_310.method_1551().method_1522();
        Iterator<PboSet> it = pool.iterator();
        while (it.hasNext()) {
            PboSet s = it.next();
            if (s.busy) {
                continue;
            }
            // A set that no longer matches the framebuffer size could never be picked by acquire
            // for the current resolution, so it is freed at once.
            boolean resized = main != null && (main.field_1482 != s.w || main.field_1481 != s.h);
            if (resized || now - s.lastUsedNanos > POOL_IDLE_NS) {
                delete(s);
                it.remove();
            }
        }
    }

    static boolean hasInflight() {
        return !inflight.isEmpty();
    }

    // ---- Постановка ----

    // Запускает чтение кадра. Цвет — целиком, RGBA8. Миниатюра — в свой буфер, но через блит вписанной
    // в 16:9 уменьшенки (кадр → 640×360 → 320×180), чтобы читать с GPU только маленькую картинку.
    // Без целей миниатюры читается только полный кадр.
    static void readColorAndThumb(QuickShot shot) {
        // Precondition: shot.set was acquired for shot.w×shot.h, otherwise glReadPixels would
        // overrun the color PBO.
        class_276 main = class_310.method_1551().method_1522();
        int w = shot.w;
        int h = shot.h;
        QuickGl.Saved saved = QuickGl.save(false);
        try {
            // Rows are packed with no padding, so the PBO layout is exactly w×h×4 bytes as
            // colorSize() assumes.
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.field_1476);
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, shot.set.color);
            // With a pack buffer bound, the last argument is an offset into the PBO, so this call
            // only queues the copy and returns without waiting.
            GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
            if (thumbFbo != 0 && midFbo != 0) {
                // glBlitFramebuffer honours the scissor test, so leaving it on could clip the
                // downscaled image.
                GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
                int cw = w;
                int ch = h;
                int x0 = 0;
                int y0 = 0;
                // Integer cross-multiplication compares aspect ratios exactly. Example: 2560×1080
                // gives 23040 > 17280, so cw=1920, x0=320; 1920×1200 goes to the else branch with
                // ch=1080, y0=60; an exact 16:9 frame keeps ch=h, y0=0.
                if (w * 9L > h * 16L) { // экран шире 16:9 — снимаем бока
                    cw = Math.round(h * 16f / 9f);
                    x0 = (w - cw) / 2;
                } else { // высок — снимаем верх и низ
                    ch = Math.round(w * 9f / 16f);
                    y0 = (h - ch) / 2;
                }
                GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.field_1476);
                GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, midFbo);
                // Linear filtering on a 1/2 or smaller step per blit keeps the result smoother
                // than one large jump straight to 320×180.
                GL30C.glBlitFramebuffer(x0, y0, x0 + cw, y0 + ch, 0, 0, MID_W, MID_H, GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_LINEAR);
                GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, midFbo);
                GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, thumbFbo);
                GL30C.glBlitFramebuffer(0, 0, MID_W, MID_H, 0, 0, THUMB_W, THUMB_H, GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_LINEAR);
                GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, thumbFbo);
                GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, shot.set.thumb);
                GL11C.glReadPixels(0, 0, THUMB_W, THUMB_H, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
            } else {
                // Starting at stage 1 makes mapNext skip the thumbnail PBO, which holds nothing
                // for this shot.
                shot.stage = 1; // FBO не собрались — миниатюры не будет, пишем только полный кадр
            }
            // The fence is inserted after all reads, so it signals only once both PBO writes are
            // done.
            shot.sync = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        } finally {
            QuickGl.restore(saved);
        }
        // Timestamp taken after queueing; poll measures WAIT_NS_MAX from here.
        shot.captureNanos = System.nanoTime();
        inflight.addLast(shot);
    }

    /**
     * Creates the shared downscale targets once; later calls return true immediately while both
     * FBOs exist.
     */
    static boolean prepareThumbTargets() {
        if (thumbFbo != 0 && midFbo != 0) {
            return true;
        }
        QuickGl.Saved saved = QuickGl.save(false);
        int prevTex = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
        boolean ok = false;
        try {
            midTex = colorTexture(MID_W, MID_H);
            midFbo = fboFor(midTex);
            thumbTex = colorTexture(THUMB_W, THUMB_H);
            thumbFbo = fboFor(thumbTex);
            ok = midFbo != 0 && thumbFbo != 0;
        } finally {
            // On partial failure everything created so far is deleted, so the targets are either
            // all present or all zero.
            if (!ok) {
                deleteThumbTargets();
            }
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, prevTex);
            QuickGl.restore(saved);
        }
        return ok;
    }

    private static void deleteThumbTargets() {
        if (thumbFbo != 0) {
            GL30C.glDeleteFramebuffers(thumbFbo);
        }
        if (midFbo != 0) {
            GL30C.glDeleteFramebuffers(midFbo);
        }
        if (thumbTex != 0) {
            GL11C.glDeleteTextures(thumbTex);
        }
        if (midTex != 0) {
            GL11C.glDeleteTextures(midTex);
        }
        midTex = thumbTex = midFbo = thumbFbo = 0;
    }

    private static int colorTexture(int w, int h) {
        int tex = GL11C.glGenTextures();
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, tex);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_S, GL12C.GL_CLAMP_TO_EDGE);
        GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_WRAP_T, GL12C.GL_CLAMP_TO_EDGE);
        // A null pointer allocates RGBA8 storage without uploading anything; the blits fill it
        // later.
        GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL30C.GL_RGBA8, w, h, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        return tex;
    }

    private static int fboFor(int tex) {
        int fbo = GL30C.glGenFramebuffers();
        GL30C.glBindFramebuffer(GL30C.GL_FRAMEBUFFER, fbo);
        GL30C.glFramebufferTexture2D(GL30C.GL_FRAMEBUFFER, GL30C.GL_COLOR_ATTACHMENT0, GL11C.GL_TEXTURE_2D, tex, 0);
        // An incomplete FBO is deleted and reported as 0, which makes prepareThumbTargets fail and
        // delete the textures too.
        if (GL30C.glCheckFramebufferStatus(GL30C.GL_FRAMEBUFFER) != GL30C.GL_FRAMEBUFFER_COMPLETE) {
            QuickSpike.LOG.error("DaldelinSS quick: FBO миниатюры неполон");
            GL30C.glDeleteFramebuffers(fbo);
            return 0;
        }
        return fbo;
    }

    // ---- Раз в тик: сбор готового ----

    // Берёт первый кадр в очереди: если fence ещё не сработал — просто ждём следующего тика, иначе
    // копируем очередной кусок буфера. skipMap — в этот тик ничего не забирать.
    static void poll(boolean skipMap) {
        // skipMap lets the caller defer all readback work for this tick; the shot simply waits
        // longer.
        if (inflight.isEmpty() || skipMap) {
            return;
        }
        QuickShot shot = inflight.peekFirst();
        if (shot.sync != 0L) {
            long t0 = System.nanoTime();
            // A zero timeout only polls the fence and never blocks the render thread.
            int r = GL32C.glClientWaitSync(shot.sync, 0, 0L);
            if (r == GL32C.GL_TIMEOUT_EXPIRED) {
                shot.waitFrames++;
                // Example: a fence still pending on the 120th poll, or 2 s after captureNanos,
                // triggers the final wait below.
                boolean tooLong = shot.waitFrames >= QuickReadback.WAIT_FRAMES_MAX || t0 - shot.captureNanos >= QuickReadback.WAIT_NS_MAX;
                if (!tooLong) {
                    QuickStats.mark(shot.rec, "wait", (System.nanoTime() - t0) / 1_000_000.0, 0);
                    return; // доедет — заберём
                }
                // Ждём уже слишком долго. Даём дочитать ещё FINAL_WAIT_NS, а не успеет — теряем кадр.
                r = GL32C.glClientWaitSync(shot.sync, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, QuickReadback.FINAL_WAIT_NS);
                // The flush bit forces queued commands to the GPU so the fence can actually signal
                // within 50 ms.
                QuickStats.mark(shot.rec, "wait", (System.nanoTime() - t0) / 1_000_000.0, 0);
                // Reaching this point with ALREADY_SIGNALED or CONDITION_SATISFIED falls through
                // to mapping.
                if (r == GL32C.GL_TIMEOUT_EXPIRED || r == GL32C.GL_WAIT_FAILED) {
                    fail(shot, "GPU не отдал кадр за " + shot.waitFrames + " кадр. / " + QuickReadback.WAIT_NS_MAX / 1_000_000_000L + " с");
                    return;
                }
            } else if (r == GL32C.GL_WAIT_FAILED) {
                fail(shot, "glClientWaitSync: WAIT_FAILED");
                return;
            }
            // Sync is zeroed once deleted, so later polls of this shot go straight to mapNext
            // without waiting again.
            GL32C.glDeleteSync(shot.sync);
            shot.sync = 0L;
        }
        mapNext(shot);
    }

    private static void mapNext(QuickShot shot) {
        // Depth is copied only when depthCaptured was set; otherwise the shot ends after the color
        // stage.
        if (shot.stage == 2 && !shot.depthCaptured) {
            shot.stage = 3; // глубину не снимали — пишем без неё
        }
        if (shot.stage >= 3) {
            complete(shot);
            return;
        }
        int pbo;
        long size;
        switch (shot.stage) {
            case 0 -> {
                pbo = shot.set.thumb;
                size = shot.set.thumbSize();
            }
            case 1 -> {
                pbo = shot.set.color;
                size = shot.set.colorSize();
            }
            default -> {
                pbo = shot.set.depth;
                size = shot.set.depthSize();
            }
        }
        long off = shot.stageCopied;
        // Small buffers are copied whole; large ones in halves, the second chunk being whatever
        // remains after the first offset.
        long len = size > QuickReadback.HALF_THRESHOLD ? Math.min(size - off, (size + 1) / 2) : size - off;
        long t0 = System.nanoTime();
        // The prior pack-buffer binding is restored in finally, whatever the outcome of map or
        // copy.
        int prev = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
        boolean ok = false;
        try {
            // Нативные буферы на весь размер этапа, заводятся при первом куске и живут в shot до freeMem.
            ByteBuffer dst;
            switch (shot.stage) {
                // The stage buffer is allocated whole on the first chunk and reused for the
                // second, which writes at offset off.
                case 0 -> dst = shot.thumbMem != null ? shot.thumbMem : (shot.thumbMem = MemoryUtil.memAlloc((int) size));
                case 1 -> dst = shot.colorMem != null ? shot.colorMem : (shot.colorMem = MemoryUtil.memAlloc((int) size));
                default -> dst = shot.depthMem != null ? shot.depthMem : (shot.depthMem = MemoryUtil.memAlloc((int) size));
            }
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, pbo);
            // Maps only [off, off+len), so each call touches just this tick's chunk.
            ByteBuffer src = GL30C.glMapBufferRange(GL21C.GL_PIXEL_PACK_BUFFER, off, len, GL30C.GL_MAP_READ_BIT);
            if (src != null) {
                MemoryUtil.memCopy(MemoryUtil.memAddress(src), MemoryUtil.memAddress(dst) + off, len);
                // glUnmapBuffer returns false if the buffer contents were lost while mapped, which
                // fails the shot.
                ok = GL15C.glUnmapBuffer(GL21C.GL_PIXEL_PACK_BUFFER);
            }
        } catch (OutOfMemoryError e) {
            // LWJGL's memAlloc reports allocation failure as OutOfMemoryError; it is treated like
            // an unavailable buffer.
            ok = false;
        } finally {
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, prev);
        }
        double ms = (System.nanoTime() - t0) / 1_000_000.0;
        shot.copyMs += ms;
        QuickStats.mark(shot.rec, "map", ms, len);
        // Timing is recorded even for a failed chunk, before the failure is handled.
        SpikeMetrics.recordSilent("quick.pbo.map", ms, String.format(Locale.ROOT, "%s буфер=%s байт=%d с=%d", shot.nn(), shot.stage == 0 ? "thumb" : shot.stage == 1 ? "color" : "depth", len, off));
        if (!ok) {
            fail(shot, "glMapBufferRange/glUnmapBuffer: буфер недоступен");
            return;
        }
        // When a stage's bytes are all copied the shot moves on, skipping depth if it was not
        // captured, and completes as soon as stage 3 is reached.
        shot.stageCopied += len;
        if (shot.stageCopied >= size) {
            shot.stage++;
            shot.stageCopied = 0L;
            if (shot.stage == 2 && !shot.depthCaptured) {
                shot.stage = 3;
            }
            if (shot.stage >= 3) {
                complete(shot);
            }
        }
    }

    private static void complete(QuickShot shot) {
        // The set goes back to the pool right away, since the pixels now live in the shot's native
        // buffers; freeing them falls to whoever consumes the shot after QuickWriter.submit.
        inflight.remove(shot);
        release(shot.set, true);
        shot.set = null; // данные уже на нативных буферах shot — пару освободили
        QuickStats.finish(shot.rec, false, null);
        QuickWriter.submit(shot);
    }

    private static void fail(QuickShot shot, String reason) {
        // A set is deleted rather than pooled after a failure, and any partial native copies are
        // freed here.
        inflight.remove(shot);
        if (shot.sync != 0L) {
            GL32C.glDeleteSync(shot.sync);
            shot.sync = 0L;
        }
        release(shot.set, false); // после сбоя пару не переиспользуем — удаляем целиком
        shot.set = null;
        freeMem(shot);
        QuickStats.finish(shot.rec, true, reason);
        QuickSpike.LOG.warn("DaldelinSS quick: {} не снят — {}", shot.nn(), reason);
        SpikeMetrics.note("quick.fail", shot.label() + " — " + reason);
    }

    /**
     * Fields are nulled after freeing, so calling this twice frees nothing twice.
     */
    static void freeMem(QuickShot shot) {
        if (shot.thumbMem != null) {
            MemoryUtil.memFree(shot.thumbMem);
        }
        if (shot.colorMem != null) {
            MemoryUtil.memFree(shot.colorMem);
        }
        if (shot.depthMem != null) {
            MemoryUtil.memFree(shot.depthMem);
        }
        shot.depthMem = shot.colorMem = shot.thumbMem = null;
    }

    // ---- Жизненный цикл ----

    static void shutdown() {
        // Кадры, что ещё в полёте, бросаем и отмечаем как несостоявшиеся.
        for (QuickShot shot : new ArrayList<>(inflight)) {
            // Each pending shot's fence and native memory are released and its stats are closed as
            // failed.
            if (shot.sync != 0L) {
                GL32C.glDeleteSync(shot.sync);
            }
            shot.sync = 0L;
            freeMem(shot);
            QuickStats.finish(shot.rec, true, "выход из игры");
        }
        inflight.clear();
        // Busy sets still owned by pending shots are deleted too, since those shots were dropped
        // above.
        for (PboSet s : pool) {
            delete(s);
        }
        pool.clear();
        deleteThumbTargets();
    }
}
