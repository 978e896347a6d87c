/*
 * Exports a workshop frame in steps. The caller begins a job on the render thread. Frame text is
 * built on an io thread, and onReady runs once it is done so the caller can capture. The captured
 * frame comes back through deliver to have text laid on and pixels read, and FrameExport.finish
 * ends the job. Job plugs into FrameExport.Job with size, metadata, cleanup, TextCheck and an
 * answer that turns the outcome into a Result. A ticket whose job FrameExport.isCurrent rejects
 * has its frame released and nothing else done.
 */
package ignis.votivess.frame;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.fx.SceneRuntime;
import ignis.votivess.logs.FormatBook;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.lwjgl.system.MemoryUtil;

public final class WorkshopExport {
    /**
     * Public mirror of FrameExport.Fail; the two are converted by the fail(Failure) and
     * failure(Fail) methods below.
     */
    public enum Failure {
        BUSY,
        NO_VRAM,
        NO_SPACE,
        RENDER,
    }

    // wall <= 0 — взять текущее время; ownEye может быть null
    public record Request(String base, int n, long wall, String pack, ProjectState state,
            Map<String, ProjectLog.RpLine> lines, int w,
            int h, double[] ownEye) {
        /**
         * Shorter form for callers without an own eye position; ownEye becomes null.
         */
        public Request(String base, int n, long wall, String pack, ProjectState state,
                Map<String, ProjectLog.RpLine> lines, int w, int h) {
            this(base, n, wall, pack, state, lines, w, h, null);
        }
    }

    public record Result(Path file, Failure failure, String detail) {
        /**
         * A success does not guarantee a file: file may still be null, and then fileName is null.
         */
        public boolean ok() {
            return failure == null;
        }

        public String fileName() {
            return failure == null && file != null ? file.getFileName().toString() : null;
        }

        public String message() {
            if (failure == null) return fileName();
            return switch (failure) {
                // BUSY gives an empty message rather than an error text.
                case BUSY -> "";
                case NO_VRAM -> "Кадр не сохранён: не хватило видеопамяти";
                case NO_SPACE -> "Кадр не сохранён: нет места на диске";
                case RENDER -> "Кадр не сохранён: ошибка рендера, подробности в логе";
            };
        }
    }

    public interface Ticket {
        Request request();
    }

    public static Ticket begin(Request r, Runnable onReady, Consumer<Result> onDone) {
        RenderSystem.assertOnRenderThread();
        // Output always goes to SsPaths.screenshotsDir().
        return start(new Job(r, onReady, onDone, SsPaths.screenshotsDir()));
    }

    // текст кадра собирается в фоне; onReady вызывается на потоке клиента, когда он готов
    static Job start(Job job) {
        // When FrameExport.begin returns false, no text work is scheduled and the same job is
        // still returned as the ticket.
        if (!FrameExport.begin(job)) return job;
        SsThreads.run(SsThreads.io(), "экспорт кадра мастерской " + job.base + "/" + job.n + ": текст",
                () -> prepareText(job));
        return job;
    }

    private static void prepareText(Job job) {
        // Both the failure and the success path are posted back through mc.method_18858 rather
        // than run on the io thread.
        class_310 mc = class_310.method_1551();
        try {
            FormatBook book = FrameText.loadBook();
            // Lines not given in the Request are derived from the logs here, off the caller's
            // thread.
            if (job.lines == null) job.lines = FrameExport.frameLinesFromLogs(job.state);
            job.frameLines = FrameText.lines(job.state.text(), job.lines, book);
            job.specs = FrameText.specs(job.state.text(), job.lines, book);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS frame: текст кадра мастерской {}/{} не собран",
                    job.base, job.n, t);
            mc.method_18858(() -> fail(job, FrameExport.Fail.RENDER, t.toString()));
            return;
        }
        mc.method_18858(() -> {
            // The job may have been replaced or aborted while the text was built; then neither
            // textReady nor onReady is touched.
            if (!FrameExport.isCurrent(job)) return;
            // Set before onReady so that a deliver made from inside onReady passes the textReady
            // check.
            job.textReady = true;
            try {
                job.onReady.run();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS frame: захват мастерской {}/{} не начат",
                        job.base, job.n, t);
                fail(job, FrameExport.Fail.RENDER, t.toString());
            }
        });
    }

    // принимает захваченный кадр; кадр освобождается в любом случае
    public static void deliver(Ticket t, class_6367 frame) {
        RenderSystem.assertOnRenderThread();
        // A foreign ticket or a stale job still has its frame released, so the caller never has
        // to.
        if (!(t instanceof Job job) || !FrameExport.isCurrent(job)) {
            if (frame != null) frame.method_1238();
            return;
        }
        if (frame == null) {
            fail(job, FrameExport.Fail.RENDER, "захват не отдал кадр");
            return;
        }
        // Live effects are sampled at delivery time and end up in the PNG metadata via
        // FrameLook.scene.
        job.live = liveEffects();
        class_310 mc = class_310.method_1551();
        int w = job.w();
        int h = job.h();
        String why;
        // Every failure here counts as RENDER except the OUT_OF_MEMORY marker from textAndRead,
        // which becomes NO_VRAM.
        FrameExport.Fail kind = FrameExport.Fail.RENDER;
        // GL state is saved before any drawing and restored in finally, along with the frame
        // release, whatever happens.
        FrameExport.ExportGl.Saved saved = FrameExport.ExportGl.save();
        try {
            if (!job.textReady) {
                why = "текст кадра ещё не готов";
            } else if (frame.field_1482 != w || frame.field_1481 != h) {
                why = "кадр " + frame.field_1482 + "×" + frame.field_1481
                        + " вместо " + w + "×" + h;
            } else {
                // Errors already queued are drained first so later checks only see errors from
                // this export.
                FrameExport.ExportGl.drainErrors();
                job.layout = TextLayout.layout(job.specs, w, h, h, GlyphMetrics.of(mc.field_1772));
                // снимок до наложения текста — для проверки TextCheck
                if (job.textCheckOn) job.before = FrameExport.ExportGl.readSync(frame.field_1476, w, h);
                why = FrameExport.textAndRead(job, frame);
                if (FrameExport.OUT_OF_MEMORY.equals(why)) kind = FrameExport.Fail.NO_VRAM;
            }
        } catch (Throwable e) {
            DaldelinSS.LOG.error("DaldelinSS frame: текст в кадр мастерской {}/{} не лёг",
                    job.base, job.n, e);
            why = e.toString();
        } finally {
            frame.method_1238();
            FrameExport.ExportGl.restore(saved);
        }
        // A null why means textAndRead accepted the frame, and the job is left to FrameExport to
        // finish.
        if (why != null) fail(job, kind, why);
    }

    public static void abort(Ticket t, Failure f, String detail) {
        RenderSystem.assertOnRenderThread();
        // Aborts for stale or foreign tickets are ignored.
        if (t instanceof Job job && FrameExport.isCurrent(job)) fail(job, fail(f), detail);
    }

    public static boolean busy() {
        return FrameExport.busy();
    }

    public static void openFolder(Path file) {
        FrameExport.openFolder(file);
    }

    // id живых эффектов сцены; null, если сцену прочитать не удалось
    private static Set<String> liveEffects() {
        try {
            Set<String> ids = new HashSet<>();
            for (SceneRuntime.Fx fx : SceneRuntime.effects()) {
                if (fx.state() == SceneRuntime.State.LIVE) ids.add(fx.id());
            }
            // Returned as an unmodifiable copy.
            return Set.copyOf(ids);
        } catch (Throwable t) {
            // Warns only the first time; later failures just return null.
            if (!noSceneWarned) {
                noSceneWarned = true;
                DaldelinSS.LOG.warn("DaldelinSS frame: эффекты сцены не прочитаны ({}) — в iTXt их не будет",
                        t.toString());
            }
            return null;
        }
    }

    private static boolean noSceneWarned;

    private static void fail(Job job, FrameExport.Fail f, String detail) {
        // A failure outcome carries no file.
        FrameExport.finish(job, new FrameExport.Outcome(null, f, detail));
    }

    private static FrameExport.Fail fail(Failure f) {
        return switch (f) {
            case BUSY -> FrameExport.Fail.BUSY;
            case NO_VRAM -> FrameExport.Fail.NO_VRAM;
            case NO_SPACE -> FrameExport.Fail.NO_SPACE;
            case RENDER -> FrameExport.Fail.RENDER;
        };
    }

    private static Failure failure(FrameExport.Fail f) {
        if (f == null) return null;
        return switch (f) {
            case BUSY -> Failure.BUSY;
            case NO_VRAM -> Failure.NO_VRAM;
            case NO_SPACE -> Failure.NO_SPACE;
            // NO_FRAME has no public counterpart, so it is reported as RENDER.
            case NO_FRAME, RENDER -> Failure.RENDER;
        };
    }

    /**
     * Serves as the caller's Ticket and as the FrameExport job; fields set in prepareText are read
     * later by deliver.
     */
    static final class Job extends FrameExport.Job implements Ticket {
        final Request request;
        final Runnable onReady;
        final Consumer<Result> onDone;
        boolean textReady;
        Set<String> live;
        final boolean textCheckOn;
        /**
         * Native buffer from readSync holding the frame before text; released in free.
         */
        ByteBuffer before;

        Job(Request r, Runnable onReady, Consumer<Result> onDone, Path outDir) {
            super(r.base(), r.n(), r.state(), r.lines());
            this.request = r;
            this.onReady = onReady;
            this.onDone = onDone;
            this.outDir = outDir;
            // e.g. wall 0 or negative takes the current time at construction.
            this.wall = r.wall() > 0 ? r.wall() : System.currentTimeMillis();
            this.pack = r.pack();
            this.aspect = FrameCrop.Aspect.of(r.state().view().aspect());
            // The flag is copied once, so toggling textCheck mid-export does not change this job.
            this.textCheckOn = textCheck;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        int w() {
            return request.w();
        }

        @Override
        int h() {
            return request.h();
        }

        @Override
        PngMetaWriter.Meta meta() {
            // Without chain parameters the look is NONE; otherwise it is computed with an empty
            // set.
            FrameMeta.Look look = QuickExport.chainParams(state.frame()) == null
                    ? FrameMeta.Look.NONE : FrameLook.look(state.frame(), Set.of());
            return FrameMeta.build(
                    FrameExport.software(), "workshop", base, n, wall, w(), h(), aspect.id, pack,
                    FrameExport.metaLines(frameLines), look,
                    FrameLook.scene(state.scene(), live, request.ownEye()));
        }

        @Override
        void answer(FrameExport.Outcome o) {
            // Converts the internal outcome so callers only see the public Failure values.
            onDone.accept(new Result(o.file(), failure(o.fail()), o.detail()));
        }

        @Override
        void free() {
            if (before != null) MemoryUtil.memFree(before);
            // Cleared so a repeated free does not release the buffer twice.
            before = null;
        }

        @Override
        void check() {
            // The check needs the before snapshot, the read pixels and the layout; if any is
            // missing no report is written.
            if (before == null || pixels == null || layout == null) return;
            // Report reads like "base/3 1280×720 " followed by the TextCheck result.
            lastTextCheck = base + "/" + n + " " + w() + "×" + h() + " "
                    + TextCheck.run(layout, before, pixels, w(), h());
        }
    }

    // включает снимок кадра до текста и запись отчёта TextCheck
    static volatile boolean textCheck;
    /**
     * Holds "none" until the first check writes a report.
     */
    static volatile String lastTextCheck = "none";
}
