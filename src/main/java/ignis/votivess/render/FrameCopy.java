/*
 * Copies a centred 16:9 crop of the main framebuffer into an owned texture once per world frame,
 * just before the HUD, halving large crops through a chain of linear-filtered buffers, and
 * optionally runs an effects chain over a centred sub-crop of that copy. request() must arrive in
 * the current or previous frame: it rebuilds buffers through ensure() when the framebuffer or
 * target size changes and refreshes effect parameters through preparePost(). onBeforeHud() then
 * copies only when sizes still match the keys ensure() recorded, and runs the effects only after a
 * fresh copy. All state is static; fail() and postFail() latch off their halves until releaseAll()
 * clears the flags, and idleCheck() frees everything after two idle seconds outside the workshop.
 */
package ignis.votivess.render;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.quick.QuickGl;
import ignis.votivess.render.post.DepthKind;
import ignis.votivess.render.post.PostChain;
import ignis.votivess.render.post.PostInput;
import ignis.votivess.render.post.PostParams;
import ignis.votivess.workshop.Workshop;
import ignis.votivess.workshop.WorkshopSession;
import ignis.votivess.workshop.camera.ScenePick;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.class_1044;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Копия кадра мира (кроп 16:9 из основного кадрового буфера) в собственную
 * текстуру видоискателя мастерской. Большие кадры сводятся к размеру цели
 * цепочкой уменьшений пополам. Поверх копии при необходимости считается
 * превью с эффектами.
 */
public final class FrameCopy {
    private FrameCopy() {}

    /** Предел длины цепочки уменьшений. */
    private static final int MAX_CHAIN = 8;

    /** Через сколько миллисекунд без запросов вне мастерской ресурсы освобождаются. */
    private static final long IDLE_RELEASE_MS = 2_000L;

    /**
     * Registered once by id(); the wrapper reads frame's current GL name on each use, so rebuilds
     * need no re-registration.
     */
    private static final class_2960 ID = class_2960.method_60655("votivess", "workshop/frame");

    /** Промежуточные уменьшенные копии между кадром и {@code frame}. */
    private static final List<RenderFbo> chain = new ArrayList<>();
    /**
     * Final target of exactly the requested size; texture() hides it until copied is set.
     */
    private static RenderFbo frame;
    /**
     * Crop rectangle in top-down framebuffer coordinates, recorded by ensure() for the sizes in
     * the keys below.
     */
    private static FrameGeometry.Rect crop;
    /**
     * Framebuffer and target sizes the buffers were built for; onBeforeHud() copies only when all
     * four still match, and releaseGl() zeroes them.
     */
    private static int keyFbW;
    private static int keyFbH;
    private static int keyVw;
    private static int keyVh;
    /**
     * Set by a successful blit, reset by ensure() and releaseGl() so a freshly allocated, empty
     * texture is never handed out.
     */
    private static boolean copied;
    /**
     * Latched by fail(); request() still records sizes but stops rebuilding, and only releaseAll()
     * clears it.
     */
    private static boolean broken;
    private static String chainText = "";
    private static long frames;
    /**
     * Starts far below zero so the freshness test in onBeforeHud fails before the first request,
     * while frames - reqFrame in describe() still cannot overflow.
     */
    private static long reqFrame = Long.MIN_VALUE / 2;
    private static int reqW;
    private static int reqH;
    private static long lastRequestMs;
    private static long copies;
    private static long rebuilds;
    private static String lastError;
    private static boolean registered;

    /** Разовое чтение кадра в ОЗУ для стенда (см. {@link #onBeforeHud}); сбрасывается после чтения. */
    private record Probe(int w, int h, Consumer<int[]> onRead) {}
    /**
     * Pending one-shot read; onBeforeHud() takes and clears it before reading.
     */
    private static Probe probe;

    private static final class_2960 POST_ID = class_2960.method_60655("votivess", "workshop/post");
    /**
     * postSrc receives the crop flipped into GL orientation, postOut holds the chain output and
     * postTex the result flipped back to frame's orientation.
     */
    private static RenderFbo postSrc;
    private static RenderFbo postOut;
    private static RenderFbo postTex;
    /**
     * Null means no effects (no project or identity parameters); runPost(), postTexture() and
     * describe() all key off it.
     */
    private static PostParams postParams;
    private static FrameCrop.Aspect postAspect = FrameCrop.Aspect.R16_9;
    /**
     * Effect crop inside frame as x, y, w, h; assigned in the same call that sets postParams.
     */
    private static int[] postRectNow;
    private static boolean postReady;
    private static boolean postBroken;
    private static boolean postRegistered;
    private static long postRuns;
    private static double postMs = Double.NaN;
    /** Сколько кадров подряд превью с эффектами не укладывалось в бюджет. */
    private static int overBudget;

    /** Первая ошибка цепочки эффектов, для {@link #describe()}. */
    private static String postError;

    private static PostChain.Result postLast;

    /**
     * Задаёт размер цели в пикселях на ближайшие кадры; неположительный размер
     * снимает запрос.
     */
    public static void request(int vwPx, int vhPx) {
        // Clearing reqW alone is enough: the copy in onBeforeHud needs reqW > 0.
        if (vwPx <= 0 || vhPx <= 0) { reqW = reqH = 0; return; }
        reqW = vwPx;
        reqH = vhPx;
        // frames holds the number of the last onBeforeHud, so a request made after the HUD of
        // frame 10 sets reqFrame 10; frame 11 copies (10 >= 10) and frame 12 still copies (10 >=
        // 11 fails, so it doesn't). Copying stops one frame after requests stop.
        reqFrame = frames;
        lastRequestMs = System.currentTimeMillis();
        if (broken) return;

        class_276 main = class_310.method_1551().method_1522();
        try {
            // The values passed as fbW and fbH are the main framebuffer size; ensure() returns at
            // once when nothing changed.
            ensure(main.field_1482, main.field_1481, vwPx, vhPx);
        } catch (Throwable t) {
            fail("пересоздание", t);
            return;
        }
        // Runs on every request, so effect parameters follow project edits without a rebuild.
        preparePost(vwPx, vhPx);
    }

    /** {@code frameTex} — кроп в 16:9. {@code 0}, пока копии нет. */
    public static int texture() {
        return copied && frame != null ? frame.texture : 0;
    }

    public static int width() { return frame == null ? 0 : frame.width; }

    public static int height() { return frame == null ? 0 : frame.height; }

    /** Превью с эффектами; {@code 0}, пока его нет. */
    public static int postTexture() {
        // Also requires a live copy, so the effects preview vanishes together with frame's
        // texture.
        return postReady && postParams != null && postTex != null && texture() != 0 ? postTex.texture : 0;
    }

    /** Прямоугольник превью с эффектами внутри кадра: x, y, w, h; {@code null}, если превью нет. */
    public static int[] postRect() {
        // A copy, so callers cannot change the rectangle runPost() reads.
        return postTexture() == 0 ? null : postRectNow.clone();
    }

    /**
     * Registered lazily and once; the wrapper returns 0 while postTex is absent.
     */
    public static class_2960 postId() {
        if (!postRegistered) {
            class_310.method_1551().method_1531()
                    .method_4616(POST_ID, new View("postTex", () -> postTex == null ? 0 : postTex.texture));
            postRegistered = true;
        }
        return POST_ID;
    }

    public static class_2960 id() {
        if (!registered) {
            class_310.method_1551().method_1531()
                    .method_4616(ID, new View("frameTex", () -> frame == null ? 0 : frame.texture));
            registered = true;
        }
        return ID;
    }

    public static void release() {
        // Errors from PostChain.release are logged and swallowed, so release always finishes.
        releaseAll();
        try { PostChain.release(); } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS shot: PostChain.release — {}", t.toString());
        }
    }

    /**
     * Also clears both failure latches, so after a release (including the idle one) copying and
     * effects are tried again.
     */
    private static void releaseAll() {
        releaseGl();
        releasePost();
        SceneDepth.release();
        broken = false;
        postBroken = false;
        postError = null;
        reqW = reqH = 0;
        lastError = null;
    }

    /** Число прошедших кадров. */
    public static long frames() { return frames; }

    /** Перед HUD: кадр мира уже нарисован. */
    public static void onBeforeHud() {
        // Counted before any early return, so frames advances on every world frame, capture or
        // not.
        long f = ++frames;
        if (Workshop.capturing()) { CaptureJob.onBeforeHud(); return; }
        if (!Workshop.active()) return;

        class_276 main = class_310.method_1551().method_1522();
        Probe p = probe;
        // Cleared before reading so a failing read is never repeated on later frames.
        if (p != null) { probe = null; readProbe(main, p); }

        boolean copiedNow = false;
        // Копия только при свежем запросе и совпадении размеров с теми, под которые собраны буферы.
        if (!broken && frame != null && reqW > 0
                && reqFrame >= f - 1 // запрос этого или прошлого кадра
                && main.field_1482 == keyFbW && main.field_1481 == keyFbH
                && reqW == keyVw && reqH == keyVh) {
            try {
                blit(main);
                copied = true;
                copies++;
                copiedNow = true;
            } catch (Throwable t) {
                fail("копия", t);
            }
        }
        // Effects run only on a fresh copy, never on a stale image.
        if (copiedNow && postParams != null && !postBroken) runPost();
        // Notified on every active frame, with copiedNow telling whether frame holds this frame's
        // image.
        WorkshopShot.onWorldFrame(main, copiedNow);
    }

    /**
     * Область копии кадра в ОЗУ, RGBA; {@code null}, если копии нет или
     * область выходит за кадр.
     */
    static byte[] readRegion(int x, int y, int w, int h) {
        // Coordinates are in frame's pixels; any part outside frame yields null rather than a
        // partial read.
        if (!copied || frame == null || w <= 0 || h <= 0
                || x < 0 || y < 0 || x + w > frame.width || y + h > frame.height) return null;
        var buf = MemoryUtil.memAlloc(w * h * 4);
        try {
            CaptureGl.readRgba(frame.fbo, x, y, w, h, buf);
            var out = new byte[w * h * 4];
            buf.get(0, out);
            return out;
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    /** Освобождает буферы, если мастерская закрыта и запросов давно не было. */
    public static void idleCheck() {
        // Nothing allocated means nothing to free, so the clock is not even read.
        if (frame == null && chain.isEmpty() && postTex == null) return;
        if (Workshop.active()) return;
        // Example: the last request at 10 000 ms and a check at 12 001 ms releases everything; at
        // 12 000 ms it does not.
        if (System.currentTimeMillis() - lastRequestMs > IDLE_RELEASE_MS) releaseAll();
    }

    /** Заказывает разовое чтение кадра, ужатого до w×h, на следующем кадре. */
    public static void probe(int w, int h, Consumer<int[]> onRead) {
        // Replaces any pending probe; only the latest callback is called.
        probe = new Probe(w, h, onRead);
    }

    public static String describe() {
        class_276 main = class_310.method_1551().method_1522();
        StringBuilder sb = new StringBuilder();
        sb.append("frameTex ").append(frame == null ? "нет"
                : frame.texture + " " + frame.width + "×" + frame.height)
                .append(copied ? "" : " (без картинки)");
        sb.append(" · запрос ").append(reqW).append('×').append(reqH)
                .append(" (кадров назад ").append(frames - reqFrame).append(')');
        sb.append(" · fb ").append(main.field_1482).append('×').append(main.field_1481);
        // Before the first build, shows the crop that ensure() would choose for the current
        // framebuffer.
        sb.append(" · C ").append(crop == null ? FrameGeometry.crop169(main.field_1482, main.field_1481) : crop);
        sb.append(" · цепочка ").append(chainText.isEmpty() ? "нет" : chainText);
        sb.append(" · копий ").append(copies).append(" · пересозданий ").append(rebuilds);
        if (broken) sb.append(" · ВЫКЛЮЧЕНА");
        if (lastError != null) sb.append(" · сбой ").append(lastError);

        sb.append(" · эффекты ");
        if (postParams == null) {
            sb.append("нет");
        } else {
            // Non-null here because preparePost() assigns it in the same call that sets
            // postParams.
            int[] r = postRectNow;
            sb.append(postAspect.id).append(' ').append(r[2]).append('×').append(r[3])
                    .append('+').append(r[0]).append('+').append(r[1])
                    .append(postReady ? "" : " (ещё не посчитаны)");
            sb.append(String.format(Locale.ROOT,
                    " · прогонов %d, последний %.2f мс", postRuns, postMs));
            if (postLast != null) {
                sb.append(" · проходы ").append(postLast.ran());
                if (!postLast.ok()) sb.append(" · упал ").append(postLast.failedPass());
            }
            // Reports whether the depth texture came from this frame, an earlier one, or is
            // absent.
            sb.append(" · глубина ").append(!postParams.needsDepth() ? "не нужна"
                    : SceneDepth.fresh() ? "этого кадра"
                    : SceneDepth.texture() != 0 ? "прошлого кадра"
                    : "нет");
        }
        if (postBroken) sb.append(" · ЭФФЕКТЫ ВЫКЛЮЧЕНЫ");
        if (postError != null) sb.append(" · сбой цепочки ").append(postError);
        return sb.toString();
    }

    /** Время последнего прогона эффектов превью в мс; {@code NaN}, если эффектов нет. */
    static double postMs() { return postParams == null ? Double.NaN : postMs; }

    /** Превью с эффектами в ОЗУ, RGBA; {@code null}, если его нет. */
    static byte[] readPost() {
        if (postTexture() == 0) return null;
        int w = postTex.width, h = postTex.height;
        var buf = MemoryUtil.memAlloc(w * h * 4);
        try {
            CaptureGl.readRgba(postTex.fbo, 0, 0, w, h, buf);
            var out = new byte[w * h * 4];
            buf.get(0, out);
            return out;
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    /** Готовит параметры и буферы эффектов превью под текущий проект и размер цели. */
    private static void preparePost(int vw, int vh) {
        if (postBroken) return;
        try {
            WorkshopSession s = WorkshopSession.current();
            ProjectStore p = s == null ? null : s.project();
            PostParams params = p == null ? null : PostParams.of(p.state().frame());
            // Identity parameters change nothing, so the preview is skipped; existing effect
            // buffers are kept for reuse.
            if (params == null || params.identity()) {
                postParams = null;
                postReady = false;
                return;
            }
            FrameCrop.Aspect a = FrameCrop.Aspect.of(p.state().view().aspect());
            // Кроп по центру кадра.
            FrameCrop.Rect r = FrameCrop.rect(vw, vh, a, 0.5, 0.5);
            // Buffers are sized before parameters are published, so a failure here goes to
            // postFail() and never leaves parameters pointing at missing buffers.
            ensurePost(r.w(), r.h());
            postParams = params;
            postAspect = a;
            postRectNow = new int[] { r.x(), r.y(), r.w(), r.h() };
            // Depth is requested on each request so it keeps being produced while the effects need
            // it.
            if (params.needsDepth()) SceneDepth.request();
        } catch (Throwable t) {
            postFail("подготовка", t);
        }
    }

    private static void ensurePost(int w, int h) {
        // Reused as long as the crop size is unchanged; any size change rebuilds all three.
        if (postTex != null && postTex.width == w && postTex.height == h) return;
        releasePost();
        postSrc = RenderFbo.create(w, h, GL11C.GL_LINEAR);
        postOut = RenderFbo.create(w, h, GL11C.GL_LINEAR);
        // Nearest filtering on the displayed result, matching frame.
        postTex = RenderFbo.create(w, h, GL11C.GL_NEAREST);
        DaldelinSS.LOG.info("DaldelinSS shot: эффекты превью {}×{}", w, h);
    }

    /** Прогоняет цепочку эффектов по свежей копии кадра. */
    private static void runPost() {
        int[] r = postRectNow;
        int w = r[2], h = r[3];
        long t0 = System.nanoTime();
        // GL state is saved and restored in finally because this runs in the middle of the game's
        // frame.
        var saved = QuickGl.save(true);
        try {
            // A scissor test left enabled would clip the blits.
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
            // Кроп переносится с переворотом по Y, результат переворачивается обратно.
            blitRect(frame.fbo, r[0], r[1], r[0] + w, r[1] + h, postSrc.fbo, 0, h, w, 0);
            PostChain.Result res = PostChain.run(previewInput(w, h), postParams,
                    postOut.fbo, w, h, PostChain.Mode.PREVIEW);
            blitRect(postOut.fbo, 0, 0, w, h, postTex.fbo, 0, h, w, 0);
            postLast = res;
            postReady = true;
            postRuns++;
            // Only the first failed pass is recorded and logged; later frames still run the chain
            // without it.
            if (!res.ok() && postError == null) {
                postError = "проход " + res.failedPass();
                DaldelinSS.LOG.warn("DaldelinSS shot: превью — проход «{}» цепочки упал, кадр без него",
                        res.failedPass());
            }
        } catch (Throwable t) {
            postFail("прогон", t);
        } finally {
            QuickGl.restore(saved);
        }
        // Wall-clock time around the calls, measured even when the run failed.
        postMs = (System.nanoTime() - t0) / 1_000_000.0;
        // Пишет в лог один раз на серию, на третьем кадре подряд сверх бюджета.
        if (postMs > Consts.PREVIEW_POST_BUDGET_MS) {
            // Three over-budget frames log once; the fourth and later do not match 3, and one
            // frame within budget resets the count.
            if (++overBudget == 3) DaldelinSS.LOG.info(
                    "DaldelinSS shot: превью с эффектами {} мс > {} мс три кадра подряд ({}×{}, {})",
                    String.format(Locale.ROOT, "%.1f", postMs), Consts.PREVIEW_POST_BUDGET_MS, w, h, postParams.passes());
        } else overBudget = 0;
    }

    private static PostInput previewInput(int w, int h) {
        // Without depth texture the chain gets kind NONE and the full 0..1 range.
        int dt = postParams.needsDepth() ? SceneDepth.texture() : 0;
        DepthKind kind = dt != 0 ? DepthKind.DEVICE : DepthKind.NONE;

        // Координаты кропа внутри текстуры глубины.
        float u0 = 0f, v0 = 0f, u1 = 1f, v1 = 1f;
        if (dt != 0) {
            int dw = SceneDepth.width(), dh = SceneDepth.height();
            // Maps the same aspect crop onto the depth texture, whose size may differ from frame.
            FrameGeometry.Rect g = FrameGeometry.frame(dw, dh, postAspect);
            u0 = (float) g.x() / dw;
            u1 = (float) (g.x() + g.w()) / dw;
            // g отсчитывается сверху, v — снизу
            v0 = (float) (dh - g.y() - g.h()) / dh;
            v1 = (float) (dh - g.y()) / dh;
        }
        float[] sun = ScenePick.sun();
        float[] fog = ScenePick.fog();
        // The third and fourth values of the sun and fog arrays are passed on as flags, true when
        // above zero.
        return new PostInput(postSrc.texture, w, h, 0, 0, w, h,
                dt, kind, u0, v0, u1, v1,
                SceneDepth.near(), SceneDepth.far(),
                sun[0], sun[1], sun[2] > 0f, sun[3],
                fog[0], fog[1], fog[2], fog[3] > 0f);
    }

    /**
     * Nearest filter with equal source and target sizes copies pixels unchanged; bindings are left
     * changed, which runPost() undoes through QuickGl.restore.
     */
    private static void blitRect(int src, int sx0, int sy0, int sx1, int sy1,
                                 int dst, int dx0, int dy0, int dx1, int dy1) {
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, src);
        GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, dst);
        GL30C.glBlitFramebuffer(sx0, sy0, sx1, sy1, dx0, dy0, dx1, dy1,
                GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_NEAREST);
    }

    private static void releasePost() {
        // Skips buffers that were never created, so a half-built set can still be released.
        for (RenderFbo f : new RenderFbo[] { postSrc, postOut, postTex }) if (f != null) f.delete();
        postTex = postOut = postSrc = null;
        postParams = null;
        postReady = false;
        postLast = null;
        overBudget = 0;
    }

    private static void postFail(String what, Throwable t) {
        // Only the first failure is recorded; the effects stay off until releaseAll().
        if (postBroken) return;
        postBroken = true;
        postError = what + ": " + t;
        DaldelinSS.LOG.error("DaldelinSS shot: {} эффектов превью упал(а) — превью без эффектов до конца сеанса",
                what, t);
        // Errors while freeing are ignored so a broken GL state cannot throw out of the failure
        // handler.
        try { releasePost(); } catch (Throwable ignored) {}
    }

    private static void ensure(int fbW, int fbH, int vw, int vh) {
        // Nothing is rebuilt while both sizes are unchanged and frame exists.
        if (frame != null && fbW == keyFbW && fbH == keyFbH && vw == keyVw && vh == keyVh) return;

        releaseGl();
        // crop169 picks the 16:9 crop of the framebuffer.
        FrameGeometry.Rect c = FrameGeometry.crop169(fbW, fbH);

        // Уменьшаем пополам, пока кроп больше цели более чем вдвое.
        StringBuilder sizes = new StringBuilder();
        int w = c.w(), h = c.h();
        // Example: crop 3840×2160, target 640×360 yields 1920×1080 and 960×540, then stops (960 ≤
        // 1280, 540 ≤ 720); the final blit scales 960×540 to 640×360.
        while ((w > 2 * vw || h > 2 * vh) && chain.size() < MAX_CHAIN) {
            // Max keeps a link at least one pixel wide or high even when the crop is very thin.
            w = Math.max(1, w / 2);
            h = Math.max(1, h / 2);
            chain.add(RenderFbo.create(w, h, GL11C.GL_LINEAR));
            sizes.append(w).append('×').append(h).append(" → ");
        }
        // frame is recreated on every rebuild, so its GL name changes and texture users must ask
        // again.
        frame = RenderFbo.create(vw, vh, GL11C.GL_NEAREST);
        crop = c;
        keyFbW = fbW;  keyFbH = fbH;  keyVw = vw;  keyVh = vh;
        // The new texture is empty until the next successful blit.
        copied = false;
        rebuilds++;
        chainText = sizes.toString();
        DaldelinSS.LOG.info("DaldelinSS camera: frameTex {}×{} ← C {} ({}), fb {}×{}",
                vw, vh, c, chainText.isEmpty() ? "без цепочки" : "цепочка " + chainText + "frameTex", fbW, fbH);
    }

    /** Кроп кадра через цепочку уменьшений в {@code frame}, с переворотом по Y. */
    private static void blit(class_276 main) {
        // Bindings and scissor are saved because this runs between the game's own draws; finally
        // restores them even if a blit throws.
        int prevRead = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
        int prevDraw = GL11C.glGetInteger(GL30C.GL_DRAW_FRAMEBUFFER_BINDING);
        boolean scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
        try {
            if (scissor) GL11C.glDisable(GL11C.GL_SCISSOR_TEST);

            int src = main.field_1476;
            int sx0 = crop.x();
            // Turns the top-down crop into GL's bottom-up rows: framebuffer 1920×1200 with crop y
            // 60 and h 1080 gives sy0 1200-60-1080 = 60.
            int sy0 = main.field_1481 - crop.y() - crop.h();
            int sx1 = crop.x() + crop.w();
            int sy1 = sy0 + crop.h();

            for (RenderFbo f : chain) {
                GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, src);
                GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, f.fbo);
                // Each link halves the previous image with linear filtering, which a single large
                // downscale would not average.
                GL30C.glBlitFramebuffer(sx0, sy0, sx1, sy1, 0, 0, f.width, f.height,
                        GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_LINEAR);
                src = f.fbo;
                // After the first link the source is the whole previous link.
                sx0 = 0;  sy0 = 0;  sx1 = f.width;  sy1 = f.height;
            }

            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, src);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, frame.fbo);
            // Swapped destination y flips the image, so row 0 of frame is the top of the picture.
            GL30C.glBlitFramebuffer(sx0, sy0, sx1, sy1,
                    0, frame.height, frame.width, 0,
                    GL11C.GL_COLOR_BUFFER_BIT, GL11C.GL_LINEAR);

            // frame is still the draw framebuffer here, so only frame's alpha is forced to opaque,
            // whatever alpha the world frame held.
            opaqueAlpha();
        } finally {
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, prevRead);
            GL30C.glBindFramebuffer(GL30C.GL_DRAW_FRAMEBUFFER, prevDraw);
            if (scissor) GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
        }
    }

    /**
     * Делает альфу привязанного буфера непрозрачной; маска цвета и цвет
     * очистки восстанавливаются.
     */
    private static void opaqueAlpha() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The write mask and clear colour are saved first because the game's renderer keeps
            // its own expectations of both.
            ByteBuffer mask = stack.malloc(4);
            GL11C.glGetBooleanv(GL11C.GL_COLOR_WRITEMASK, mask);
            FloatBuffer clear = stack.mallocFloat(4);
            GL11C.glGetFloatv(GL11C.GL_COLOR_CLEAR_VALUE, clear);

            // Only alpha is written, so the copied colours stay untouched.
            GL11C.glColorMask(false, false, false, true);
            GL11C.glClearColor(0f, 0f, 0f, 1f);
            GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT);

            GL11C.glClearColor(clear.get(0), clear.get(1), clear.get(2), clear.get(3));
            GL11C.glColorMask(mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0);
        }
    }

    /** Читает кроп 16:9 основного кадра и отдаёт стенду ужатым. */
    private static void readProbe(class_276 main, Probe p) {
        // Reads the main framebuffer at full resolution, independent of frame and of any request.
        FrameGeometry.Rect c = FrameGeometry.crop169(main.field_1482, main.field_1481);
        ByteBuffer buf = null;
        var saved = QuickGl.save(false);
        int[] out = null;
        try {
            buf = MemoryUtil.memAlloc(c.w() * c.h() * 4);
            // With no pack buffer bound and alignment 1, rows land tightly packed in client
            // memory, as shrink() indexes them.
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 1);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, main.field_1476);
            // Same top-down to bottom-up conversion as in blit().
            GL11C.glReadPixels(c.x(), main.field_1481 - c.y() - c.h(), c.w(), c.h(),
                    GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, buf);
            out = shrink(buf, c.w(), c.h(), p.w(), p.h());
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS camera: чтение кадра для стенда — {}", t.toString());
        } finally {
            QuickGl.restore(saved);
            if (buf != null) MemoryUtil.memFree(buf);
        }
        // При сбое стенд получает null.
        p.onRead().accept(out);
    }

    /** Усредняет кадр блоками до w×h и упаковывает в {@code 0xAARRGGBB}, строки сверху вниз. */
    private static int[] shrink(ByteBuffer src, int sw, int sh, int w, int h) {
        // Block bounds come from integer division: sh 1080 to h 100 gives rows 0..9 for y 0 and
        // 10..20 for y 1; when upscaling, max(y0 + 1, …) keeps each block at least one pixel, so n
        // is never zero.
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Long arithmetic keeps y * sh from overflowing int on large frames.
            int y0 = (int) ((long) y * sh / h);
            int y1 = Math.max(y0 + 1, (int) ((long) (y + 1) * sh / h));
            for (int x = 0; x < w; x++) {
                int x0 = (int) ((long) x * sw / w);
                int x1 = Math.max(x0 + 1, (int) ((long) (x + 1) * sw / w));
                long r = 0, g = 0, b = 0;
                int n = 0;
                for (int yy = y0; yy < y1; yy++) {
                    // Source rows are bottom-up, so output row 0 reads the last source row.
                    int row = (sh - 1 - yy) * sw; // GL читает снизу
                    for (int xx = x0; xx < x1; xx++) {
                        int i = (row + xx) * 4;
                        r += src.get(i) & 0xFF;
                        g += src.get(i + 1) & 0xFF;
                        b += src.get(i + 2) & 0xFF;
                        n++;
                    }
                }
                // Alpha is always FF; source alpha is not read.
                out[y * w + x] = 0xFF000000 | ((int) (r / n) << 16)
                        | ((int) (g / n) << 8) | (int) (b / n);
            }
        }
        return out;
    }

    private static void releaseGl() {
        // Deletes every chain link before frame; keys are zeroed so the next request rebuilds.
        for (RenderFbo f : chain) f.delete();
        chain.clear();
        if (frame != null) { frame.delete(); frame = null; }
        crop = null;
        keyFbW = keyFbH = keyVw = keyVh = 0;
        copied = false;
        chainText = "";
    }

    private static void fail(String what, Throwable t) {
        // Latched: later failures keep the first message, and the copy stays off until
        // releaseAll().
        if (broken) return;
        broken = true;
        lastError = what + ": " + t;
        DaldelinSS.LOG.error("DaldelinSS camera: {} видоискателя упала(о) — копия выключена до конца сеанса", what, t);
        // Freeing errors are swallowed so the failure handler itself cannot throw.
        try { releaseGl(); } catch (Throwable ignored) {}
    }

    /** Текстура-обёртка над чужим GL-именем; своих ресурсов не держит и не освобождает. */
    private static final class View extends class_1044 {
        private final String name;
        private final IntSupplier id;

        View(String name, IntSupplier id) {
            this.name = name;
            this.id = id;
        }

        @Override public int method_4624() { return id.getAsInt(); }
        /**
         * Every override here except the name getter and toString does nothing, so the texture
         * manager never deletes buffers owned by FrameCopy.
         */
        @Override public void method_4528() { }
        public void method_4625(class_3300 manager) { }
        public void close() { }
        @Override public String toString() { return "DaldelinSS " + name + " " + method_4624(); }
    }
}
