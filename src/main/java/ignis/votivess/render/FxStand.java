/*
 * Registers autopilot commands that inspect rendering effects: a toggle for comparison with the
 * preview effects, depth at the frame centre, the scene point under a frame coordinate, sun and
 * fog state, saving the frame copy as PNG, and timing a run of frames. Each handler takes the raw
 * argument string and returns a text reply, and throws IllegalArgumentException on a malformed
 * argument. Frame saving reads the pixels on the calling thread and hands only the disk writes to
 * a background I/O thread. The timing state is static: perfStart sizes the arrays, onPostRender
 * fills one slot per frame, and perfResult reports once all slots are filled.
 */
package ignis.votivess.render;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.workshop.camera.ScenePick;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.class_1011;
import net.minecraft.class_243;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Рычаги автопилота для проверки эффектов: сравнение с эффектами превью, глубина,
 * точка под кадром, солнце и туман, сохранение кадра и замер времени кадра.
 */
final class FxStand {
    private FxStand() {
    }

    /**
     * Binds each command name to its handler; the wdepth and wsun handlers ignore their argument.
     */
    static void register() {
        SpikeAutopilot.register("wfxcmp", FxStand::wfxcmp);
        SpikeAutopilot.register("wdepth", arg -> SceneDepth.describe(SceneDepth.readCenter()));
        SpikeAutopilot.register("wpick", FxStand::wpick);
        SpikeAutopilot.register("wsun", arg -> wsun());
        SpikeAutopilot.register("wframe", FxStand::wframe);
    }

    /**
     * {@code wfxcmp on|off} включает и выключает сравнение с эффектами превью;
     * без аргумента отдаёт итог последнего сравнения.
     */
    private static String wfxcmp(String arg) {
        // The argument is trimmed and lowercased, so " On " counts as on; an empty argument
        // returns the last result and leaves the flag as it is.
        switch (arg.trim().toLowerCase(Locale.ROOT)) {
            case "on" -> WorkshopShot.compareOn = true;
            case "off" -> WorkshopShot.compareOn = false;
            case "" -> {
                return WorkshopShot.lastCompare();
            }
            default -> throw new IllegalArgumentException("wfxcmp on|off");
        }
        return "сравнение " + (WorkshopShot.compareOn ? "вкл" : "выкл")
                + " (с эффектами превью — postTex)";
    }

    /**
     * {@code wpick u v} — точка сцены под точкой кадра и нормаль;
     * {@code wpick plane u v y} — пересечение с плоскостью этой высоты.
     * В ответе и обратная проекция точки в кадр с отклонением Δ.
     */
    private static String wpick(String arg) {
        // After trim, an empty argument splits into a single empty token and falls through to the
        // usage error; "plane" is matched case-sensitively because it is not lowercased.
        var p = arg.trim().split("\\s+");
        double u;
        double v;
        ScenePick.Hit hit;
        if (p.length == 4 && "plane".equals(p[0])) {
            u = Double.parseDouble(p[1]);
            v = Double.parseDouble(p[2]);
            hit = ScenePick.pickPlane(u, v, Double.parseDouble(p[3]));
        } else if (p.length == 2) {
            u = Double.parseDouble(p[0]);
            v = Double.parseDouble(p[1]);
            hit = ScenePick.pick(u, v);
        } else {
            throw new IllegalArgumentException("wpick u v | wpick plane u v y");
        }
        if (hit == null) {
            return "матриц ещё нет";
        }
        class_243 pos = hit.pos();
        class_243 nrm = hit.normal();
        // The found point is projected back into the frame, and Δ is the projected position minus
        // the input; for example, u 0.5 projecting back to 0.50012 gives Δ +0.00012. A null
        // projection is reported as behind the camera.
        var back = ScenePick.project(pos.field_1352, pos.field_1351, pos.field_1350);
        return String.format(Locale.ROOT,
                "(%.4f, %.4f) → точка (%.4f, %.4f, %.4f) нормаль (%.0f, %.0f, %.0f) %s · обратно %s",
                u, v, pos.field_1352, pos.field_1351, pos.field_1350,
                nrm.field_1352, nrm.field_1351, nrm.field_1350,
                hit.surface() ? "поверхность" : "плоскость (промах)",
                back == null ? "за камерой"
                        : String.format(Locale.ROOT, "(%.4f, %.4f), Δ (%+.5f, %+.5f)",
                        back[0], back[1], back[0] - u, back[1] - v));
    }

    /** Положение солнца в кадре, его высота и цвет тумана. */
    private static String wsun() {
        // sun holds the frame position in [0] and [1], an in-frame flag in [2] (>0) and the height
        // in [3]; fog holds the colour in [0..2] and a known flag in [3].
        var sun = ScenePick.sun();
        var fog = ScenePick.fog();
        return String.format(Locale.ROOT, "солнце (%.4f, %.4f) %s, высота %.3f · туман (%.3f, %.3f, %.3f) %s",
                sun[0], sun[1], sun[2] > 0 ? "в кадре" : "вне кадра", sun[3],
                fog[0], fog[1], fog[2], fog[3] > 0 ? "известен" : "неизвестен");
    }

    /**
     * {@code wframe} — описание копии кадра; {@code wframe save} — кадр и область превью в PNG;
     * {@code wframe perf N} — начать замер N кадров; {@code wframe perf} — итог замера.
     */
    private static String wframe(String arg) {
        var p = arg.trim().split("\\s+");
        // Only the first token selects the branch, and "save" ignores any further tokens; a
        // non-numeric N throws NumberFormatException.
        return switch (p[0]) {
            case "" -> FrameCopy.describe();
            case "save" -> save();
            case "perf" -> p.length > 1 ? perfStart(Integer.parseInt(p[1])) : perfResult();
            default -> throw new IllegalArgumentException("wframe [save | perf N | perf]");
        };
    }

    /**
     * Counts saves for the life of the class. Combined with the frame number, it makes each file
     * name unique: frame 1234 on the third save gives stamp "1234-003".
     */
    private static int saves;

    private static String save() {
        int w = FrameCopy.width();
        int h = FrameCopy.height();
        // The pixels are read here, before the hand-off, so the background task only receives byte
        // arrays and sizes.
        var view = FrameCopy.readRegion(0, 0, w, h);
        if (view == null) {
            return "копии видоискателя нет";
        }
        var rect = FrameCopy.postRect();
        // The post image is read only when a post rectangle exists; rect[2] and rect[3] become its
        // PNG width and height.
        var post = rect == null ? null : FrameCopy.readPost();
        var stamp = String.format(Locale.ROOT, "%d-%03d", FrameCopy.frames(), ++saves);
        var dir = SsPaths.root().resolve("spike").resolve("frames");
        var viewFile = dir.resolve("frame-" + stamp + "-view.png");
        var postFile = post == null ? null : dir.resolve("frame-" + stamp + "-post.png");
        // Запись на диск уходит в фоновый поток ввода-вывода, кадр её не ждёт.
        SsThreads.run(SsThreads.io(), "wframe save", () -> {
            try {
                SsPaths.ensure(dir);
                write(viewFile, view, w, h);
                if (post != null) {
                    write(postFile, post, rect[2], rect[3]);
                }
            } catch (Exception e) {
                // A failure is only logged. The reply below is returned before the write finishes,
                // so it names the files without confirming they exist.
                DaldelinSS.LOG.warn("DaldelinSS shot: wframe save — {}", e.toString());
            }
        });
        return "votivess/spike/frames/" + viewFile.getFileName() + " " + w + "×" + h
                + (post == null ? "" : " · " + postFile.getFileName() + " " + rect[2] + "×"
                + rect[3] + " (postTex)");
    }

    private static void write(Path file, byte[] rgba, int w, int h)
            throws IOException {
        try (var img = new class_1011(w, h, false)) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixels are 4 bytes each (R, G, B, A), row-major; with w=2, pixel x=1, y=0
                    // starts at byte 4.
                    int i = (y * w + x) * 4;
                    // Packs blue into bits 16–23, green into 8–15 and red into 0–7, and forces
                    // alpha to 0xFF, so the source alpha byte is dropped.
                    img.method_4305(x, y, 0xFF000000| (rgba[i + 2] & 0xFF) << 16
                            | (rgba[i + 1] & 0xFF) << 8 | (rgba[i] & 0xFF));
                }
            }
            img.method_4314(file);
        }
    }

    /**
     * Per-frame wall time in milliseconds, kept in capture order to stay aligned with postMs; null
     * means no run has started.
     */
    private static double[] frameMs;
    /**
     * Preview-chain time for each frame as FrameCopy reports it; perfResult treats NaN as a frame
     * without effects.
     */
    private static double[] postMs;
    private static int perfN;
    private static int perfDone;
    /**
     * A value of 0 means there is no previous timestamp yet, so the next frame only sets one.
     */
    private static long perfLast;

    private static String perfStart(int n) {
        // The upper bound caps the two arrays at 100,000 doubles each.
        if (n <= 0 || n > 100_000) {
            throw new IllegalArgumentException("wframe perf N: 1…100000");
        }
        frameMs = new double[n];
        postMs = new double[n];
        perfN = n;
        perfDone = 0;
        // Resetting to 0 means a restart does not measure the gap since the previous run.
        perfLast = 0;
        return "замер " + n + " кадров начат · " + FrameCopy.describe();
    }

    /** Идёт ли сейчас замер. */
    static boolean perfActive() {
        // A null array means no run has ever started.
        return frameMs != null && perfDone < perfN;
    }

    /** Отмечает конец кадра: записывает время кадра и цепочки превью, пока идёт замер. */
    static void onPostRender() {
        long now = System.nanoTime();
        // The first call after perfStart records nothing and only sets perfLast, so N samples need
        // N+1 calls. After completion, calls still update perfLast but store nothing.
        if (perfLast != 0 && perfDone < perfN) {
            // Converts nanoseconds to milliseconds, so 16,600,000 ns is stored as 16.6.
            frameMs[perfDone] = (now - perfLast) / 1e6;
            postMs[perfDone] = FrameCopy.postMs();
            // The result is logged once, on the call that fills the last slot.
            if (++perfDone == perfN) {
                DaldelinSS.LOG.info("DaldelinSS shot: wframe perf — {}", perfResult());
            }
        }
        perfLast = now;
    }

    private static String perfResult() {
        if (frameMs == null) {
            return "замера не было";
        }
        if (perfDone < perfN) {
            return "идёт: " + perfDone + "/" + perfN;
        }
        // A sorted copy is used so that frameMs keeps its order. p50 is f[n/2] and p95 is
        // f[min(n-1, (int)(n*0.95))]: for n=10 these are f[5] and f[9], for n=100 they are f[50]
        // and f[95].
        var f = frameMs.clone();
        Arrays.sort(f);
        double sum = 0;
        for (var m : f) {
            sum += m;
        }
        double postSum = 0;
        int postN = 0;
        // NaN entries are skipped, so the preview average covers only frames with effects; if
        // every entry is NaN, the reply says there are no effects.
        for (var m : postMs) {
            if (!Double.isNaN(m)) {
                postSum += m;
                postN++;
            }
        }
        return String.format(Locale.ROOT,
                "кадров %d · кадр: средн. %.2f мс, p50 %.2f, p95 %.2f, макс. %.2f · цепочка превью (CPU): %s",
                perfN,
                sum / perfN, f[perfN / 2], f[Math.min(perfN - 1, (int) (perfN * 0.95))], f[perfN - 1],
                postN == 0 ? "эффектов нет"
                        : String.format(Locale.ROOT, "средн. %.2f мс на %d кадрах", postSum / postN, postN));
    }

}
