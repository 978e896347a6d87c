/*
 * Queues a single high-resolution capture on request, takes a preview snapshot on the next frame,
 * then renders and reads back one frame through ReplayMod's EntityRendererHandler. The order is
 * request, then onFrame (snapshot and scheduling), then runPending, then run. Static fields carry
 * the state: pending holds the queued request, running blocks re-entry, and postProbe counts down
 * to a later VRAM re-measurement. In run, the finally block undoes every setup step it reached.
 * Metrics are logged afterwards, and the pixels go to CaptureIo to be written as PNG in the
 * background.
 */
package daldelin.ss.spike.capture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.replaymod.core.versions.MCVer;
import com.replaymod.render.RenderSettings;
import com.replaymod.render.hooks.EntityRendererHandler;
import com.replaymod.render.hooks.ForceChunkLoadingHook;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.class_1041;
import net.minecraft.class_156;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

import daldelin.ss.spike.SpikeMetrics;

/**
 * Запуск захвата по запросу и сам цикл захвата кадра в заданном разрешении
 * через рендер ReplayMod.
 */
public final class CaptureJob {
    private CaptureJob() {}

    /** Число кадров прогрева по умолчанию. */
    static final int DEFAULT_FRAMES = 60;

    /** Минимум свободной видеопамяти (МБ) после первого кадра по умолчанию; ниже — отказ. */
    static final int DEFAULT_MIN_FREE_MB = 400;

    /** Размер видоискателя, если он закрыт или его размер неизвестен. */
    private static final int VIEWFINDER_FALLBACK_W = 960;
    /**
     * Used by onFrame when the viewfinder is closed or reports a non-positive size. Width and
     * height fall back independently.
     */
    private static final int VIEWFINDER_FALLBACK_H = 540;

    /** Шаг времени между кадрами захвата, нс (60 кадров/с). */
    private static final long FRAME_NANOS = 1_000_000_000L / 60;

    /** Запрос старше этого (мс) не мешает поставить новый. */
    private static final long PENDING_STALE_MS = 3_000;

    /** Через сколько кадров после захвата повторно замеряется VRAM. */
    private static final int POST_PROBE_FRAMES = 30;

    /**
     * Only the output height is fixed here; the width always comes from ViewFormat.widthForHeight
     * for the chosen format.
     */
    public enum Res {
        P1440(1440, "1440p"),
        K4(2160, "4K");

        public final int height;
        public final String label;

        Res(int height, String label) {
            this.height = height;
            this.label = label;
        }
    }

    /**
     * Prefix of the PNG base name; run appends the output size and the format's fileTag.
     */
    private static final DateTimeFormatter FILE_TS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    /** Настройки захвата, замороженные на момент запроса. */
    private static final class Request {
        final Res res;
        final ViewFormat format;
        final int frames;
        final int minFreeMb;
        final long createdMs = class_156.method_658();

        /** Снимок главного кадра для превью, снятый в кадре после запроса. */
        FrameCopy.Snapshot snapshot;
        /**
         * Set before the copy is attempted, so a failed copy is not retried and runPending is
         * scheduled at most once per request.
         */
        boolean snapshotTaken;

        Request(Res res, ViewFormat format, int frames, int minFreeMb) {
            this.res = res;
            this.format = format;
            this.frames = frames;
            this.minFreeMb = minFreeMb;
        }
    }

    /**
     * Повторный замер VRAM через несколько кадров после захвата;
     * before — выборка, взятая до захвата.
     */
    private record PostProbe(VramProbe.Sample before, int[] framesLeft) {}

    /**
     * Set by request and cleared by runPending before the capture starts; isBusy and busyLabel
     * only read it.
     */
    private static Request pending;
    /**
     * True only while run executes inside runPending; request refuses new captures meanwhile.
     */
    private static boolean running;
    /**
     * Its framesLeft is a one-element array because record components are final, so onFrame counts
     * down in place. A new capture replaces any countdown still in progress.
     */
    private static PostProbe postProbe;

    /**
     * Volatile, so status text set during a capture is visible to readers on other threads.
     */
    private static volatile String lastLine = "захватов ещё не было";

    /** null — взведено; иначе причина отказа. */
    public static String request(Res res, ViewFormat format, int frames, int minFreeMb) {
        // Checks run in a fixed order: an active capture, then a non-stale queued request, then
        // the two world fields, then the field_1743 flag. A null return means the request is
        // armed.
        class_310 mc = class_310.method_1551();
        if (running)
            return "захват уже идёт";

        /* Запрос старше PENDING_STALE_MS не считается взведённым. */
        if (pending != null && class_156.method_658() - pending.createdMs < PENDING_STALE_MS)
            return "захват уже поставлен";

        if (mc.field_1687 == null || mc.field_1724 == null)
            return "нужен мир: живая игра или реплей";
        if (mc.field_1743)
            return "кадр мира сейчас не рисуется";

        // Overwrites any stale request together with its snapshot.
        pending = new Request(res, format, frames, minFreeMb);
        int w = format.widthForHeight(res.height);
        setLastLine("поставлен " + w + "×" + res.height + " " + format.label
                + " · прогрев " + frames);
        return null;
    }

    /**
     * Unlike request, this does not apply the PENDING_STALE_MS window, so a stale queued request
     * still counts as busy here.
     */
    static boolean isBusy() {
        return pending != null || running;
    }

    /** Размер поставленного захвата для подписи или null. */
    static String busyLabel() {
        // Reads pending into a local once, so the null check and the label use the same request.
        // Returns null while a capture is running, because pending is already cleared by then.
        Request r = pending;
        if (r == null)
            return null;
        return r.format.widthForHeight(r.res.height) + "×" + r.res.height;
    }

    static String lastLine() {
        return lastLine;
    }

    static void setLastLine(String line) {
        lastLine = line;
    }

    /**
     * @return true, если в этом кадре снят снимок превью.
     */
    static boolean onFrame(class_310 mc) {
        PostProbe p = postProbe;
        // The post-probe countdown runs on every frame, whether or not a request is queued. For
        // example, 3000 MB free before and 2950 MB after is logged as "-50".
        if (p != null && --p.framesLeft()[0] <= 0) {
            postProbe = null;
            VramProbe.Sample after = VramProbe.sample();
            String delta = after.known() && p.before().known()
                    ? ", разница с «до захвата» " + signed(after.freeMb() - p.before().freeMb()) + " МБ"
                    : "";
            SpikeMetrics.note("capture.vram.after",
                    "через 30 кадров: " + after.brief() + delta);
        }

        Request r = pending;
        // Only the first frame after a request takes a snapshot; later frames return false until a
        // new request arrives.
        if (r == null || r.snapshotTaken)
            return false;
        r.snapshotTaken = true;

        boolean copied = false;
        try {
            int vw = CaptureHooks.viewfinderOpen && CaptureHooks.vfWidth > 0
                    ? CaptureHooks.vfWidth : VIEWFINDER_FALLBACK_W;
            int vh = CaptureHooks.viewfinderOpen && CaptureHooks.vfHeight > 0
                    ? CaptureHooks.vfHeight : VIEWFINDER_FALLBACK_H;
            // The snapshot uses the viewfinder's dimensions. run later crops it to the format's
            // aspect ratio with FrameGeometry.fit.
            r.snapshot = FrameCopy.copy(mc.method_1522(), vw, vh);
            copied = true;
        } catch (Throwable t) {
            CaptureHooks.LOG.warn("DaldelinSS capture: снимок превью не снят, сравнения не будет", t);
        }
        // runPending is scheduled even when the copy failed; the capture then proceeds without a
        // preview.
        mc.method_18858(CaptureJob::runPending);
        return copied;
    }

    /** Выполняется на клиентском потоке, ставится из onFrame. */
    static void runPending() {
        Request r = pending;
        // pending is cleared before the capture starts, so the same request cannot run twice. The
        // finally below resets running, so a throw cannot leave the job locked.
        pending = null;
        if (r == null || running)
            return;
        running = true;
        try {
            run(r);
        } catch (Throwable t) {
            CaptureHooks.LOG.error("DaldelinSS capture: захват упал вне цикла", t);
            SpikeMetrics.note("capture.fail", "вне цикла: " + t);
            setLastLine("ОТКАЗ: " + t);
        } finally {
            running = false;
        }
    }

    private static void run(Request r) {
        class_310 mc = class_310.method_1551();
        class_1041 win = mc.method_22683();
        int outH = r.res.height;
        int outW = r.format.widthForHeight(outH);
        int wBefore = win.method_4489();
        int hBefore = win.method_4506();
        // The FOV scale is computed from the window size before it is resized to the output size.
        double k = FrameGeometry.fovTanScale(wBefore, hBefore, r.format);
        String pack = IrisInfo.packLabel();

        String what = outW + "×" + outH + " " + r.format.label + " · " + pack + " · N=" + r.frames
                + " · окно " + wBefore + "×" + hBefore
                + " · дальность " + mc.field_1690.method_42503().method_41753();

        /* Превью вырезается из снимка под формат до подмены экрана. */
        byte[] preview = null;
        int pw = 0;
        int ph = 0;
        // A preview is cropped only if the snapshot exists and FrameCopy still holds a frame. If
        // reading fails, the capture continues with preview null and size 0×0.
        if (r.snapshot != null && FrameCopy.hasFrame()) {
            try {
                FrameGeometry.Rect fr = FrameGeometry.fit(r.snapshot.vw(), r.snapshot.vh(), r.format);
                preview = FrameCopy.readRegion(fr);
                pw = fr.w();
                ph = fr.h();
            } catch (Throwable t) {
                CaptureHooks.LOG.warn("DaldelinSS capture: превью не прочитано", t);
                preview = null;
            }
        }
        // FrameCopy's frame is kept while the viewfinder is open and released otherwise.
        if (!CaptureHooks.viewfinderOpen)
            FrameCopy.release();

        /* VRAM до захвата: от неё считается пик. */
        VramProbe.Sample vBefore = VramProbe.sample();
        // minFree starts from the pre-capture sample and is folded with later samples through
        // VramProbe.minFree. A negative value is reported as an unknown peak further down.
        int minFree = vBefore.freeMb();

        long t0 = SpikeMetrics.start();
        class_437 originalScreen = mc.field_1755;
        boolean screenSwapped = false;
        boolean resized = false;
        EntityRendererHandler handler = null;
        ForceChunkLoadingHook hook = null;
        java.nio.ByteBuffer buf = null;
        byte[] pixels = null;
        String fail = null;

        double frame0Ms = Double.NaN;
        double warmSum = 0;
        int warmCount = 0;
        double lastFrameMs = Double.NaN;
        double readMs = Double.NaN;
        VramProbe.Sample vAfter0 = null;
        int framesDone = 0;
        // Reset here so the V2 count reported later covers only this capture; it is shown against
        // framesDone.
        CaptureHooks.v2CallsDuringCapture = 0;
        double restoreMs;

        try {
            /* GL-ошибки, накопленные до захвата, сливаем, чтобы не приписать их захвату. */
            CaptureGl.Errors pre = CaptureGl.drainErrors();
            if (pre.count() > 0)
                CaptureHooks.LOG.info("DaldelinSS capture: до захвата в очереди GL-ошибок: {}", pre.brief());

            /* Экран-блокер на время захвата. */
            CaptureBlockerScreen blocker = new CaptureBlockerScreen();
            // The blocker is sized with the same window dimensions that are used when the original
            // screen is re-initialised in finally.
            blocker.method_25423(mc, win.method_4486(), win.method_4502());
            mc.field_1755 = blocker;
            screenSwapped = true;

            // Installed before the loop and uninstalled in finally only if construction succeeded.
            hook = new ForceChunkLoadingHook(mc.field_1769);

            RenderSettings settings = new RenderSettings(
                    RenderSettings.RenderMethod.DEFAULT,
                    RenderSettings.EncodingPreset.PNG,
                    outW, outH, 60, 20 * 1024 * 1024,
                    null,
                    false, false, false, false, false,
                    null, 360, 180,
                    false, false, false,
                    RenderSettings.AntiAliasing.NONE,
                    "",
                    RenderSettings.EncodingPreset.PNG.getValue(), false);

            // Built with the requested frame count; setFramesDone advances it on each iteration.
            SsRenderInfo info = new SsRenderInfo(settings, outW, outH, r.frames);

            handler = new EntityRendererHandler(settings, info);

            // CaptureHooks reads these two values while frames render; finally resets them to 1.0
            // and false.
            CaptureHooks.fovTanScale = k;
            CaptureHooks.capturing = true;

            // tickDelta is taken once, so every frame renders the same partial tick and only the
            // time base advances.
            float tickDelta = mc.method_60646().method_60637(true);
            long timeBase = class_156.method_648();

            class_276 framebuffer = mc.method_1522();

            for (int i = 0; i < r.frames; i++) {
                // The capture stops if the window is closing; the partial result is reported as a
                // failure.
                if (GLFW.glfwWindowShouldClose(win.method_4490())) {
                    fail = "окно закрывается — захват прерван на кадре " + i;
                    break;
                }

                boolean last = i == r.frames - 1;
                long tf = SpikeMetrics.start();
                info.setFramesDone(i);

                // Resized on every iteration. The resized flag tells finally to restore
                // wBefore×hBefore.
                MCVer.resizeMainWindow(mc, outW, outH);
                resized = true;
                // The size check runs only on the first frame; a framebuffer that did not take the
                // output size aborts before any rendering.
                if (i == 0 && (framebuffer.field_1482 != outW || framebuffer.field_1481 != outH)) {
                    fail = "главный FBO не принял " + outW + "×" + outH
                            + " (" + framebuffer.field_1482 + "×" + framebuffer.field_1481 + ")";
                    break;
                }

                framebuffer.method_1235(true);
                RenderSystem.clear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT,
                        class_310.field_1703);
                handler.renderWorld(tickDelta, timeBase + i * FRAME_NANOS);
                framebuffer.method_1240();
                // framesDone counts completed renders and appears in failure messages and in the
                // V2 ratio.
                framesDone = i + 1;

                // The first frame is timed including glFinish, then checked for GL_OUT_OF_MEMORY
                // and for free VRAM below minFreeMb. With the default 400 MB, 350 MB free aborts
                // the capture. When frames is 1, this frame is also the last one and is read back
                // below.
                if (i == 0) {
                    /* Первый кадр: glFinish для честного замера, затем проверка OOM и свободной памяти. */
                    GL11C.glFinish();
                    frame0Ms = SpikeMetrics.elapsedMs(tf);
                    vAfter0 = VramProbe.sample();
                    minFree = VramProbe.minFree(minFree, vAfter0.freeMb());
                    CaptureGl.Errors e0 = CaptureGl.drainErrors();
                    SpikeMetrics.recordSilent("capture.frame", frame0Ms,
                            "i=0 glFinish · VRAM " + vAfter0.brief() + " · GL-ошибки " + e0.brief());
                    if (e0.oom()) {
                        fail = "не хватило видеопамяти: GL_OUT_OF_MEMORY на первом кадре "
                                + outW + "×" + outH;
                        break;
                    }
                    if (vAfter0.known() && vAfter0.freeMb() < r.minFreeMb) {
                        fail = "не хватило видеопамяти: после первого кадра свободно "
                                + vAfter0.freeMb() + " МБ < " + r.minFreeMb + " МБ (VramProbe этап 2)";
                        break;
                    }
                } else if (!last) {
                    double ms = SpikeMetrics.elapsedMs(tf);
                    warmSum += ms;
                    warmCount++;
                    SpikeMetrics.recordSilent("capture.frame", ms, "i=" + i);
                    if (i % 10 == 0)
                        minFree = VramProbe.minFree(minFree, VramProbe.sample().freeMb());
                }

                // lastFrameMs excludes any glFinish. For 3840×2160 the buffer holds 3840*2160*4 =
                // 33_177_600 RGBA bytes.
                if (last) {
                    lastFrameMs = SpikeMetrics.elapsedMs(tf);
                    long tr = SpikeMetrics.start();

                    /* Сливаем ошибки до чтения, чтобы ошибки чтения были видны отдельно. */
                    CaptureGl.drainErrors();

                    buf = MemoryUtil.memAlloc(outW * outH * 4);
                    // The read comes from the framebuffer's field_1476.
                    CaptureGl.readRgba(framebuffer.field_1476, 0, 0, outW, outH, buf);

                    CaptureGl.Errors er = CaptureGl.drainErrors();
                    if (er.oom()) {
                        fail = "не хватило видеопамяти: GL_OUT_OF_MEMORY при чтении кадра";
                        break;
                    }
                    if (er.count() > 0)
                        CaptureHooks.LOG.warn("DaldelinSS capture: GL-ошибки при чтении: {}", er.brief());

                    pixels = new byte[outW * outH * 4];
                    // Copied into a heap array because buf is freed in finally before the pixels
                    // are handed to CaptureIo.
                    buf.get(0, pixels);
                    readMs = SpikeMetrics.elapsedMs(tr);
                    minFree = VramProbe.minFree(minFree, VramProbe.sample().freeMb());

                    SpikeMetrics.recordSilent("capture.frame", lastFrameMs,
                            "i=" + i + " последний");
                }
            }

            // This covers a loop that ends without a read or a stated reason, for example frames
            // 0, which gives "(0/0)".
            if (fail == null && pixels == null)
                fail = "кадр не прочитан (" + framesDone + "/" + r.frames + ")";
        } catch (Throwable t) {
            /* Дальше — finally, откат всего поставленного. */
            fail = "исключение в цикле захвата на кадре " + framesDone + ": " + t;
            CaptureHooks.LOG.error("DaldelinSS capture: исключение в цикле захвата", t);
        } finally {
            /* Откат всего, что успели поставить. */
            long tr = SpikeMetrics.start();
            // Each undo step has its own try, so one failing step does not skip the later ones.
            // The order is handler, leftover-handler check, chunk hook, window size, screen,
            // native buffer, then the flags.
            if (handler != null) {
                try {
                    handler.close();
                } catch (Throwable t) {
                    CaptureHooks.LOG.error("DaldelinSS capture: handler.close", t);
                }
            }
            /* Если после close() обработчик остался в gameRenderer — снимаем его сами. */
            try {
                EntityRendererHandler.IEntityRenderer er
                        = (EntityRendererHandler.IEntityRenderer) mc.field_1773;
                // The leftover-handler check runs even when handler is null; a cast failure is
                // only logged.
                if (er.replayModRender_getHandler() != null) {
                    CaptureHooks.LOG.error("DaldelinSS capture: после close обработчик ReplayMod остался в gameRenderer — снимаю");
                    er.replayModRender_setHandler(null);
                }
            } catch (Throwable t) {
                CaptureHooks.LOG.error("DaldelinSS capture: проверка обработчика", t);
            }
            if (hook != null) {
                try {
                    hook.uninstall();
                } catch (Throwable t) {
                    CaptureHooks.LOG.error("DaldelinSS capture: hook.uninstall", t);
                }
            }
            if (resized) {
                try {
                    MCVer.resizeMainWindow(mc, wBefore, hBefore);
                } catch (Throwable t) {
                    CaptureHooks.LOG.error("DaldelinSS capture: возврат размера окна", t);
                }
            }
            if (screenSwapped) {
                try {
                    mc.field_1755 = originalScreen;
                    // The original screen is re-initialised because the window size changed during
                    // the capture.
                    if (originalScreen != null)
                        originalScreen.method_25410(mc, win.method_4486(), win.method_4502());
                } catch (Throwable t) {
                    CaptureHooks.LOG.error("DaldelinSS capture: возврат экрана", t);
                }
            }
            if (buf != null) {
                try {
                    MemoryUtil.memFree(buf);
                } catch (Throwable t) {
                    CaptureHooks.LOG.error("DaldelinSS capture: memFree", t);
                }
            }
            CaptureHooks.capturing = false;
            CaptureHooks.fovTanScale = 1.0;
            restoreMs = SpikeMetrics.elapsedMs(tr);
        }

        // totalMs includes the restore time in finally.
        double totalMs = SpikeMetrics.elapsedMs(t0);
        int v2 = CaptureHooks.v2CallsDuringCapture;
        boolean ok = fail == null;

        // Totals above 5000 ms are flagged in the note. The V2 call count is shown against frames
        // actually rendered.
        SpikeMetrics.record("capture.total", totalMs,
                what + " · " + (ok ? "PNG в очереди" : "ОТКАЗ")
                        + (totalMs > 5000 ? " · >5 с: риск «Не отвечает»" : "")
                        + " · V2 " + v2 + "/" + framesDone
                        + " · FOV×" + String.format(Locale.ROOT, "%.3f", k));
        if (!Double.isNaN(frame0Ms))
            SpikeMetrics.recordSilent("capture.frame0", frame0Ms, what + " · с glFinish");
        if (warmCount > 0)
            SpikeMetrics.recordSilent("capture.warmup", warmSum / warmCount,
                    "среднее на кадр, кадров " + warmCount);
        if (!Double.isNaN(readMs))
            SpikeMetrics.recordSilent("capture.readback", readMs,
                    outW + "×" + outH + " glReadPixels + копия в кучу");
        SpikeMetrics.recordSilent("capture.restore", restoreMs, "finally");

        // Peak is the free-memory drop from before to the minimum seen: 6000 MB before and a 4500
        // MB minimum give "+1500". Evictions are compared only up to the first frame.
        String peak = vBefore.known() && minFree >= 0
                ? "пик +" + (vBefore.freeMb() - minFree) + " МБ" : "пик неизвестен";
        String evict = vBefore.evictions() >= 0 && vAfter0 != null && vAfter0.evictions() >= 0
                ? " · вытеснений +" + (vAfter0.evictions() - vBefore.evictions()) + " к 1-му кадру" : "";
        SpikeMetrics.note("capture.vram", peak
                + " · до " + vBefore.brief()
                + (vAfter0 != null ? " · после 1-го кадра " + vAfter0.freeMb() + " МБ" : "")
                + " · мин " + minFree + " МБ" + evict
                + " · оценка главного FBO +"
                + mb(8L * outW * outH - 8L * wBefore * hBefore) + " МБ");

        // Scheduled after failures as well, so the VRAM re-measurement also follows an aborted
        // capture.
        postProbe = new PostProbe(vBefore, new int[]{ POST_PROBE_FRAMES });

        // On failure, nothing is written and the pixels are dropped.
        if (!ok) {
            SpikeMetrics.note("capture.fail", fail + " · " + what);
            setLastLine("ОТКАЗ: " + fail + String.format(Locale.ROOT, " · %.0f мс", totalMs));
            return;
        }

        /* PNG пишется в фоне через CaptureIo. */
        String base = LocalDateTime.now().format(FILE_TS)
                + "_" + outW + "x" + outH + "_" + r.format.fileTag;
        // When ok, the loop reached both the first and last frames, so frame0Ms and readMs are
        // real numbers here.
        setLastLine(String.format(Locale.ROOT,
                "%d×%d за %.0f мс (1-й кадр %.0f, прогрев %.1f/кадр, чтение %.0f) · %s · PNG пишется…",
                outW, outH, totalMs, frame0Ms, warmCount > 0 ? warmSum / warmCount : 0,
                readMs, peak));
        // The pixel array is handed to CaptureIo. preview may be null with pw and ph at 0.
        CaptureIo.submit(new CaptureIo.Output(base, outW, outH, pixels,
                preview, pw, ph, what));
    }

    private static String signed(int v) {
        // Zero is shown with a sign, as "+0"; negatives keep their own minus sign.
        return v >= 0 ? "+" + v : Integer.toString(v);
    }

    private static long mb(long bytes) {
        // Integer division truncates toward zero, so 49_766_400 bytes gives 47 and a shrink of 1.5
        // MB gives -1.
        return bytes / (1024 * 1024);
    }
}
