/*
 * Drives one workshop screenshot at a time through a static state machine. save checks
 * preconditions, resets the per-shot fields and starts WorkshopExport, passing onReady and onDone
 * as callbacks. onReady enters VEIL, and the veil counts as drawn either through veilDrawn or
 * after a frame budget counted in onPostRender. schedule then defers run through ReplayMod's
 * runLater, which captures through CaptureJob and delivers the frame to the export ticket. Every
 * path ends in finish, whose done flag lets only the first result reach the caller, while
 * onWorldFrame samples the first veil frame for an optional background comparison.
 */
package ignis.votivess.render;

import com.replaymod.core.ReplayMod;
import com.replaymod.core.events.PostRenderCallback;
import com.replaymod.lib.de.johni0702.minecraft.gui.utils.EventRegistration;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.core.SsThreads;
import ignis.votivess.core.VersionGate;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.frame.WorkshopExport;
import ignis.votivess.render.post.PostParams;
import ignis.votivess.workshop.PackSwitch;
import ignis.votivess.workshop.Workshop;
import ignis.votivess.workshop.WorkshopSession;
import ignis.votivess.workshop.camera.CameraRig;

import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

public final class WorkshopShot {

    private WorkshopShot() {}

    /**
     * Normal order is IDLE, PREPARING (export started), VEIL, CAPTURING, WRITING, then back to
     * IDLE through finish from any of them.
     */
    public enum State { IDLE, PREPARING, VEIL, CAPTURING, WRITING }

    /**
     * previewRect holds x, y, width and height in FrameCopy texture pixels, and is read only when
     * it has at least four entries.
     */
    public record Request(WorkshopExport.Request export, int[] previewRect) {}

    private static State state = State.IDLE;
    private static Request req;
    private static Consumer<WorkshopExport.Result> onMain;
    private static WorkshopExport.Ticket ticket;

    /**
     * Makes sure capture is scheduled once per shot, whether veilDrawn or the frame timeout in
     * onPostRender gets there first.
     */
    private static boolean scheduled;
    /**
     * Set only by finish, so late onReady, run or onDone callbacks and a second finish do nothing
     * for a shot that already ended.
     */
    private static boolean done;
    private static ShotLog log;
    private static ShotLog last;
    /**
     * Counts post-render frames and serves as the clock for the veil timeout, the input block and
     * the VRAM probe.
     */
    private static long rendered;
    private static long veilStart;
    /**
     * Starts at Long.MIN_VALUE so inputBlocked stays false until the first capture sets a real
     * deadline.
     */
    private static long blockUntil = Long.MIN_VALUE;
    /**
     * A value of -1 means no VRAM probe is pending.
     */
    private static long probeAt = -1;
    private static volatile double tanScale = 1.0;
    private static volatile double lastFovExp = Double.NaN;
    /**
     * Holds x scale, x shift and y shift for captureProjection, and null means no correction.
     */
    private static volatile double[] projectionFix;
    private static boolean veilNoted;
    /**
     * Stays at -1 until the first veil world frame records the Iris counter, which is then passed
     * into the capture plan.
     */
    private static int veilCounter = -1;

    /**
     * When set, onWorldFrame keeps a preview or main-framebuffer sample and capture compares the
     * result against it.
     */
    static boolean compareOn;
    static String testFail;

    private static byte[] preview;
    private static int[] previewRect;
    private static boolean previewFx;

    /**
     * Tightly packed RGBA bytes read from the main framebuffer inside the export frame rectangle
     * during the veil.
     */
    private static byte[] veilMain;
    private static int veilMainW, veilMainH;
    private static int veilFbW, veilFbH;
    private static FrameGeometry.Rect veilCrop;
    private static FrameGeometry.Rect veilFrame;
    private static int veilTexW, veilTexH;

    public static void init() {
        if (VersionGate.replayModSupported()) {
            EventRegistration.register(PostRenderCallback.EVENT, WorkshopShot::onPostRender);
        }
        WorldRenderEvents.START.register(ShotProbe::onWorldStart);
        SceneDepth.init();
        if (SpikeGate.enabled()) {
            ShotStand.register();
            FxStand.register();
        }
    }

    /**
     * Returns false with no state change when refuse gives a reason. Otherwise it returns true
     * even if begin throws, because that failure still reaches onMain through finish.
     */
    public static boolean save(Request r, Consumer<WorkshopExport.Result> onMain) {
        var why = refuse(r);
        if (why != null) {
            DaldelinSS.LOG.info("DaldelinSS shot: «Сохранить кадр» не принято — {}", why);
            return false;
        }
        var e = r.export();
        // A request without its own eye gets the camera rig's current one, so the export records
        // the viewpoint at click time.
        if (e.ownEye() == null) {
            e = new WorkshopExport.Request(e.base(), e.n(), e.wall(), e.pack(), e.state(),
                    e.lines(), e.w(), e.h(), CameraRig.ownEye());
            r = new Request(e, r.previewRect());
        }
        state = State.PREPARING;
        req = r;
        WorkshopShot.onMain = onMain;
        scheduled = false;
        done = false;
        preview = null;
        veilMain = null;
        veilNoted = false;
        veilCounter = -1;
        log = new ShotLog(e.w(), e.h(), e.pack());
        last = log;

        var project = WorkshopSession.current().project();
        // The project is flushed on the IO thread before export begins.
        SsThreads.run(SsThreads.io(), "мастерская: проект перед кадром", project::flush);
        try {
            var t = WorkshopExport.begin(e, WorkshopShot::onReady, WorkshopShot::onDone);
            // begin may already have led to finish through onDone, and keeping the ticket then
            // would leave a stale one after the shot ended.
            if (!done) ticket = t;
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS shot: экспорт не начат", t);
            finish(new WorkshopExport.Result(null, WorkshopExport.Failure.RENDER, "begin: " + t));
        }
        return true;
    }

    public static State state() { return state; }

    /**
     * Export must also be idle, so a previous shot still writing its file blocks a new one.
     */
    public static boolean idle() {
        return state == State.IDLE && !WorkshopExport.busy();
    }

    public static void veilDrawn() {
        if (state == State.VEIL && !scheduled) schedule(true);
    }

    /**
     * Input stays blocked for a few frames after capture through blockUntil, even once the state
     * has moved on.
     */
    public static boolean inputBlocked() {
        return state == State.PREPARING || state == State.VEIL
                || state == State.CAPTURING || rendered <= blockUntil;
    }

    public static String sizeLabel() {
        var r = req;
        return state == State.IDLE || r == null ? null
                : ShotRules.size(r.export().w(), r.export().h());
    }

    public static double fovTanScale() { return tanScale; }

    public static void noteFovExp(double fov) { lastFovExp = fov; }

    public static String describe() {
        var l = last;
        return "состояние " + state + (l == null ? " · захватов ещё не было" : " · " + l.describe());
    }

    static String lastCompare() {
        var l = last;
        return l == null ? "захватов ещё не было"
                : l.w + "×" + l.h + " · " + l.postBrief() + " · " + l.compare;
    }

    /**
     * Checks run in order and the first failing one is the reason reported, so a session outside
     * READY hides every later problem.
     */
    private static String refuse(Request r) {
        var mc = class_310.method_1551();
        var s = WorkshopSession.current();
        if (s == null || s.phase() != WorkshopSession.Phase.READY) return "сеанс не READY";
        if (Workshop.transition() != Workshop.Transition.NONE)
            return "переход " + Workshop.transition();
        if (PackSwitch.freezing()) return "собирается пак";
        if (!idle()) return "съёмка или экспорт уже идут (" + state + ")";
        if (mc.method_18506() != null) return "оверлей перезагрузки";
        if (!CameraRig.ready()) return "камера не готова";
        if (s.project() == null) return "проект не открыт";
        if (r == null || r.export() == null || r.export().w() <= 0 || r.export().h() <= 0)
            return "запрос пуст";
        return null;
    }

    /**
     * Runs itself again on the client thread when called from elsewhere. It is ignored unless the
     * shot is still PREPARING and not done.
     */
    private static void onReady() {
        var mc = class_310.method_1551();
        if (!mc.method_18854()) {
            mc.method_18858(WorkshopShot::onReady);
            return;
        }
        if (state != State.PREPARING || done) return;
        state = State.VEIL;
        log.state = "VEIL";
        log.tReady = System.nanoTime();
        CameraRig.settle();
        veilStart = rendered;
    }

    /**
     * drawn tells the log whether the veil was confirmed drawn or the frame budget ran out;
     * runLater defers the capture rather than running it inside the current callback.
     */
    private static void schedule(boolean drawn) {
        scheduled = true;
        log.veilDrawn = drawn;
        log.veilFrame = rendered;
        log.tVeil = System.nanoTime();
        log.msReadyToVeil = ShotLog.ms(log.tReady, log.tVeil);
        ReplayMod.instance.runLater(WorkshopShot::run);
    }

    /**
     * State is checked again because finish may have run between scheduling and this call; the
     * finally block logs freeze time even when capture throws.
     */
    private static void run() {
        if (state != State.VEIL || done) return;
        var l = log;
        var t = System.nanoTime();
        try {
            capture(l);
        } finally {
            l.msFreeze = ShotLog.ms(t, System.nanoTime());
            DaldelinSS.LOG.info("DaldelinSS shot: заморозка {}×{} · {} · {} с{}",
                    l.w, l.h,
                    l.pack == null ? "без обработки" : l.pack,
                    String.format(Locale.ROOT, "%.2f", l.msFreeze / 1000.0),
                    VramRules.slow(l.msFreeze)
                            ? " — дольше 5 с (план B «Не отвечает», §5 вопрос 12)" : "");
            if (SpikeGate.enabled()) ShotStand.note(l);
        }
    }

    /**
     * The session, transition and world are checked again because they can change between the veil
     * and the deferred capture.
     */
    private static void capture(ShotLog l) {
        l.taskFrame = rendered;
        l.msVeilToStart = ShotLog.ms(l.tVeil, System.nanoTime());
        var r = req;
        var s = WorkshopSession.current();
        if (s == null || s.phase() != WorkshopSession.Phase.READY
                || Workshop.transition() != Workshop.Transition.NONE
                || class_310.method_1551().field_1687 == null) {
            fail(ShotRules.Fail.SESSION_GONE, "сеанс ушёл из READY до захвата");
            return;
        }
        state = State.CAPTURING;
        l.state = "CAPTURING";

        CaptureJob.Outcome o;
        try {
            // Identity post parameters are passed as null so the job can skip post-processing.
            var post = PostParams.of(r.export().state().frame());
            o = CaptureJob.run(new CaptureJob.Plan(r.export().w(), r.export().h(),
                    r.export().pack(), testFail, compareOn && (preview != null || veilMain != null),
                    veilCounter, post.identity() ? null : post), l);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS shot: захват упал вне цикла", t);
            o = new CaptureJob.Outcome(null, ShotRules.Fail.EXCEPTION, "вне цикла: " + t, null);
        }

        // Both deadlines are set before the outcome is checked, so a failed capture also blocks
        // input and gets a VRAM probe.
        blockUntil = rendered + Consts.INPUT_BLOCK_FRAMES;
        probeAt = rendered + Consts.CAPTURE_POST_PROBE_FRAMES;

        if (!o.ok()) {
            fail(o.fail(), o.detail());
            return;
        }

        // The comparison is started before delivery and reads only the pixel array and the sampled
        // fields.
        if (o.pixels() != null) compareAsync(l, o.pixels(), r.export().w(), r.export().h());

        state = State.WRITING;
        l.state = "WRITING";
        try {
            WorkshopExport.deliver(ticket, o.frame());
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS shot: экспорт не принял кадр", t);
            // Errors while releasing the frame are ignored so finish still reports the failed
            // delivery.
            try { o.frame().method_1238(); } catch (Throwable ignored) {}
            finish(new WorkshopExport.Result(null, WorkshopExport.Failure.RENDER, "deliver: " + t));
        }
    }

    /**
     * VRAM-type failures map to NO_VRAM and all others to RENDER; an exception from abort is
     * logged and finish still runs.
     */
    private static void fail(ShotRules.Fail f, String detail) {
        var failure = f.vram() ? WorkshopExport.Failure.NO_VRAM : WorkshopExport.Failure.RENDER;
        if (log != null) log.state = "FAILED " + f;
        try {
            WorkshopExport.abort(ticket, failure, detail);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS shot: abort экспорта", t);
        }
        finish(new WorkshopExport.Result(null, failure, detail));
    }

    /**
     * Export may report completion off the client thread, so finish is posted back to it.
     */
    private static void onDone(WorkshopExport.Result r) {
        var mc = class_310.method_1551();
        if (!mc.method_18854()) {
            mc.method_18858(() -> finish(r));
            return;
        }
        finish(r);
    }

    /**
     * The consumer is cleared before it is called, so even if it throws the result is delivered at
     * most once per shot.
     */
    private static void finish(WorkshopExport.Result r) {
        if (done) return;
        done = true;
        state = State.IDLE;
        ticket = null;
        req = null;
        preview = null;
        veilMain = null;
        var l = log;
        if (l != null) {
            l.result = r == null ? "нет итога"
                    : r.ok() ? "ok " + r.fileName() : r.failure() + " · " + r.detail();
            // A FAILED state set by fail is kept so the log shows why the shot ended.
            if (!l.state.startsWith("FAILED")) l.state = "IDLE";
            l.msClickToFile = ShotLog.ms(l.tClick, System.nanoTime());
        }
        var c = onMain;
        onMain = null;
        if (c != null) {
            try {
                c.accept(r);
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS shot: экран не принял итог", t);
            }
        }
    }

    /**
     * Fallback trigger: if veilStart were 100 and the budget 3 frames, the frame that brings
     * rendered to 103 schedules capture with drawn false.
     */
    private static void onPostRender() {
        rendered++;
        CameraModGuard.update();
        if (FxStand.perfActive()) FxStand.onPostRender();
        if (state == State.VEIL && !scheduled && rendered - veilStart >= Consts.CAPTURE_VEIL_MAX_FRAMES) schedule(false);
        // The probe waits while Workshop is capturing, then samples once and clears probeAt.
        if (probeAt >= 0 && rendered >= probeAt && !Workshop.capturing()) {
            probeAt = -1;
            var l = last;
            if (l != null) l.vramAfter30 = VramProbe.sample();
        }
    }

    /**
     * Acts only on the first world frame seen in VEIL and stores the camera and Iris counter for
     * the capture.
     */
    static void onWorldFrame(class_276 main, boolean copied) {
        if (state != State.VEIL || veilNoted) return;
        veilNoted = true;
        veilCounter = ShotProbe.irisCounter();
        var l = log;
        if (l != null) l.veilCam = ShotProbe.now();
        if (!compareOn) return;
        var r = req;
        var rect = r == null ? null : r.previewRect();
        previewRect = rect;
        previewFx = false;
        int[] postRect = FrameCopy.postRect();
        // A post-effect copy is preferred over the plain preview region, and previewFx is set only
        // when that read returned data.
        if (copied && postRect != null) {
            preview = FrameCopy.readPost();
            previewRect = postRect;
            previewFx = preview != null;
        } else if (copied && rect != null && rect.length >= 4) {
            preview = FrameCopy.readRegion(rect[0], rect[1], rect[2], rect[3]);
        }
        if (r != null) {
            var g = FrameGeometry.frame(main.field_1482, main.field_1481,
                    FrameCrop.Aspect.nearest(r.export().w(), r.export().h()));
            veilFbW = main.field_1482;
            veilFbH = main.field_1481;
            veilCrop = FrameGeometry.crop169(main.field_1482, main.field_1481);
            veilFrame = g;
            veilTexW = FrameCopy.width();
            veilTexH = FrameCopy.height();
            if (previewFx) return;
            // When an effects preview exists, the main framebuffer read is skipped and geometry is
            // kept for the mapping only.
            int x = g.x();
            // GL rows are counted from the bottom of the framebuffer
            int glY = main.field_1481 - g.y() - g.h();
            // Four bytes per pixel, so a 640×360 frame needs 921,600 bytes; the native buffer is
            // freed in finally even when the read fails.
            var buf = MemoryUtil.memAlloc(g.w() * g.h() * 4);
            try {
                CaptureGl.readRgba(main.field_1476, x, glY, g.w(), g.h(), buf);
                var out = new byte[g.w() * g.h() * 4];
                buf.get(0, out);
                veilMain = out;
                veilMainW = g.w();
                veilMainH = g.h();
            } catch (Throwable t) {
                DaldelinSS.LOG.warn("DaldelinSS shot: снимок главного FBO вуали — {}", t.toString());
            } finally {
                MemoryUtil.memFree(buf);
            }
        }
    }

    /**
     * Fields are copied into locals first, because finish clears preview and veilMain while the IO
     * task may still be running.
     */
    private static void compareAsync(ShotLog l, byte[] pixels, int w, int h) {
        var pv = preview;
        var rect = previewRect;
        boolean fx = previewFx;
        var vm = veilMain;
        int vmW = veilMainW, vmH = veilMainH;
        var crop = veilCrop;
        var frame = veilFrame;
        int texW = veilTexW, texH = veilTexH;
        if (pv == null && vm == null) {
            l.compare = "превью нет";
            return;
        }
        l.compare = "считается…";
        SsThreads.run(SsThreads.io(), "wshotcmp", () -> {
            var sb = new StringBuilder();
            if (pv != null && rect != null && crop != null && frame != null && texW > 0 && texH > 0) {
                // Maps the preview rectangle from texture pixels to framebuffer pixels through the
                // 16:9 crop, then into export pixels. With crop width 1920 over texture 960, sx is
                // 2, and rect[0] 10 lands at crop.x plus 20; with frame.x 0, export width 3840 and
                // frame width 1920, kx is 2, giving x 40.
                double sx = (double) crop.w() / texW, sy = (double) crop.h() / texH;
                double wx0 = crop.x() + rect[0] * sx;
                double wy0 = crop.y() + rect[1] * sy;
                double kx = (double) w / frame.w(), ky = (double) h / frame.h();
                var small = FrameCompare.resample(pixels, w, h, true,
                        (wx0 - frame.x()) * kx, (wy0 - frame.y()) * ky,
                        rect[2] * sx * kx, rect[3] * sy * ky,
                        rect[2], rect[3]);
                sb.append(fx ? "превью с эффектами " : "превью ")
                        .append(FrameCompare.compare(small, pv, rect[2], rect[3]).describe());
                if (fx) {
                    double hfPv = FrameCompare.hfStd(pv, rect[2], rect[3]);
                    sb.append(String.format(Locale.ROOT,
                            " · SSIM %.3f · СКО ВЧ PNG/превью %.2f",
                            FrameCompare.ssim(small, pv, rect[2], rect[3]),
                            hfPv > 0 ? FrameCompare.hfStd(small, rect[2], rect[3]) / hfPv : Double.NaN));
                }
            } else {
                sb.append("превью нет");
            }
            if (vm != null) {
                // The export pixels and the veil sample are both brought to the veil size so they
                // are compared pixel for pixel.
                var png = FrameCompare.downscale(pixels, w, h, true, vmW, vmH);
                var main = FrameCompare.downscale(vm, vmW, vmH, true, vmW, vmH);
                sb.append(" | главный FBO вуали ")
                        .append(FrameCompare.compare(png, main, vmW, vmH).describe());
            }
            l.compare = sb.toString();
        });
    }

    static void setTanScale(double k) { tanScale = k; }

    static void setProjectionFix(double[] fix) { projectionFix = fix; }

    /**
     * Returns p unchanged for a null or identity fix. Otherwise it computes c times p, scaling
     * clip x by f[0] and subtracting f[1] and f[2] times w from clip x and y, which shifts the
     * image after projection.
     */
    public static Matrix4f captureProjection(Matrix4f p) {
        var f = projectionFix;
        if (f == null || (f[0] == 1 && f[1] == 0 && f[2] == 0)) return p;
        var c = new Matrix4f().m00((float) f[0]).m30((float) -f[1]).m31((float) -f[2]);
        return c.mul(p);
    }

    static double lastFovExp() { return lastFovExp; }
}
