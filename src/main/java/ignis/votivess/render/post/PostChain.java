/*
 * Runs a planned list of post-processing passes into an output framebuffer on the render thread,
 * ping-ponging between two buffer indices. GL state and texture units are saved before the chain
 * and restored afterwards, even on failure. A pass that throws is recorded in a static set shared
 * by every run and skipped until release clears it. Each completed run replaces a single record
 * that describe formats, together with session counters from PostGl. exportBytes sizes a plan's
 * buffers without creating GL resources.
 */
package ignis.votivess.render.post;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.TestHooks;
import ignis.votivess.quick.QuickGl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Прогон списка проходов постобработки. Упавший проход пропускается до конца сеанса, остальные продолжают работать.
 */
public final class PostChain {

    private PostChain() {}

    public enum Mode {
        PREVIEW, EXPORT
    }

    /**
     * Итог прогона. {@code ms} — реальное wall-clock время, {@code ran} — что реально отработало.
     */
    public record Result(boolean ok, String failedPass, List<String> ran, double ms) {
    }

    /**
     * Names of passes that threw, shared by preview and export runs alike; only release empties
     * it.
     */
    private static final Set<String> FAILED = new HashSet<>();

    /**
     * Итог последнего прогона для {@link #describe()}.
     */
    private record Last(Mode mode, int w, int h, float px, List<String> plan, List<String> ran, double ms, int buffers,
            long bytes, boolean f16, String failed, boolean depth) {
    }

    /**
     * Null until the first run that gets past the guards; overwritten after each such run.
     */
    private static Last last;

    /**
     * Прогнать цепочку на out-FBO. При пустом входе или нулевом размере кадр не трогается.
     */
    public static Result run(PostInput in, PostParams params, int outFbo, int w, int h, Mode mode) {
        // An early return here leaves last untouched, so describe keeps showing the previous run,
        // and the failure is labelled "copy".
        if (in == null || params == null || in.colorTex() == 0 || in.srcW() <= 0 || in.srcH() <= 0 || w <= 0 || h <= 0) {
            DaldelinSS.LOG.warn("DaldelinSS post: пустой вход цепочки ({}×{}) — кадр не тронут", w, h);
            return new Result(false, "copy", List.of(), 0.0);
        }
        return run(new PostPlan(params, in, w, h, 0.0f), outFbo, mode);
    }

    static Result run(PostPlan plan, int outFbo, Mode mode) {
        // Unlike release, this throws instead of deferring to the render thread.
        if (!RenderSystem.isOnRenderThread()) {
            throw new IllegalStateException("DaldelinSS post: PostChain.run не на главном потоке");
        }
        long t0 = System.nanoTime();
        List<String> ran = new ArrayList<>();
        String failed = null;
        int buffers = 0;
        long bytes = 0L;
        boolean f16 = false;
        PostGl.Run gl = null;
        // GL-состояние и текстурные юниты сохраняются здесь и восстанавливаются в finally.
        QuickGl.Saved saved = QuickGl.save(true, true);
        PostGl.Units units = PostGl.saveUnits();
        try {
            PostGl.drainErrors();
            PostGl.prepareState();
            gl = new PostGl.Run(plan, mode == Mode.EXPORT, outFbo);
            gl.pass(plan.input());
            // Index of the buffer holding the latest result; the first pass reads index 0.
            int cur = 0;
            for (PostPlan.Pass pass : plan.passes) {
                String name = pass.name();
                if (FAILED.contains(name)) {
                    // Проход, упавший ранее, пропускается до конца сеанса, но отмечается как сбой.
                    if (failed == null) {
                        failed = name;
                    }
                    continue;
                }
                // Passes alternate between indices 0 and 1: three passes read 0→1, 1→0 and 0→1,
                // leaving cur at 1 for the output pass.
                int dst = 1 - cur;
                try {
                    // The test hook throws for the named pass, so it takes the same catch path as
                    // a real failure.
                    if (name.equals(TestHooks.postFail())) {
                        throw new IllegalStateException("стенд: -Dvotivess.test.postFail=" + name);
                    }
                    gl.pass(pass.builder().build(cur, dst));
                    // cur advances only after a successful pass, so a failed or skipped pass
                    // leaves the next pass reading the last good result.
                    cur = dst;
                    ran.add(name);
                } catch (Throwable t) {
                    FAILED.add(name);
                    if (failed == null) {
                        failed = name;
                    }
                    DaldelinSS.LOG.error("DaldelinSS post: проход {} упал — пропускается до конца сеанса", name, t);
                }
            }
            gl.pass(plan.output(cur));
            // These statistics are set only if the output pass is reached; otherwise they stay
            // zero.
            buffers = gl.assigned.size();
            bytes = gl.bytes();
            f16 = gl.anyF16();
        } catch (Throwable t) {
            // A failure outside any single pass is reported as "copy" only if no pass had already
            // failed.
            if (failed == null) {
                failed = "copy";
            }
            DaldelinSS.LOG.error("DaldelinSS post: цепочка не отработала ({} {}×{})", mode, plan.w, plan.h, t);
        } finally {
            // Guarded separately, so an error while freeing buffers cannot skip restoring texture
            // units and GL state.
            try {
                if (gl != null) {
                    gl.end();
                }
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS post: буферы цепочки не освобождены", t);
            }
            PostGl.restoreUnits(units);
            QuickGl.restore(saved);
        }
        // The time includes saving and restoring state, plus any failed passes.
        double ms = (System.nanoTime() - t0) / 1.0e6;
        List<String> planned = new ArrayList<>();
        // The plan list includes every pass, even those that were skipped.
        for (PostPlan.Pass pass : plan.passes) {
            planned.add(pass.name());
        }
        last = new Last(mode, plan.w, plan.h, plan.px, planned, List.copyOf(ran), ms, buffers, bytes, f16, failed,
                plan.depth);
        // ok is false whenever any pass failed or was skipped, even though the output pass may
        // still have written the frame.
        return new Result(failed == null, failed, List.copyOf(ran), ms);
    }

    /**
     * Оценка байт буферов цепочки для экспорта по сухому {@link PostPlan}, без создания GL-ресурсов. При identity или
     * нулевом размере — 0.
     */
    public static long exportBytes(int w, int h, PostParams params) {
        if (params == null || params.identity() || w <= 0 || h <= 0) {
            return 0L;
        }
        // An input of size w×h with fixed values lets PostPlan lay out its buffers without
        // touching GL.
        PostInput any = new PostInput(1, w, h, 0, 0, w, h, 1, DepthKind.DEVICE, 0f, 0f, 1f, 1f, 0.05f, 1000f, 0.5f, 0.5f,
                false, 0f, 0f, 0f, 0f, false);
        PostPlan plan = new PostPlan(params, any, w, h, 0.0f);
        long bytes = 0L;
        for (Map.Entry<Integer, int[]> entry : plan.buffers().entrySet()) {
            // Every buffer counts as 8 bytes per pixel: 1920×1080 gives 16,588,800 bytes.
            bytes += (long) entry.getValue()[0] * entry.getValue()[1] * 8L;
        }
        return bytes;
    }

    /**
     * Освободить ресурсы цепочки и сбросить список упавших проходов. Вне рендер-потока вызов откладывается на него.
     */
    public static void release() {
        if (!RenderSystem.isOnRenderThread()) {
            // The deferred call re-enters release on the render thread.
            RenderSystem.recordRenderCall(PostChain::release);
            return;
        }
        PostGl.release();
        // Clearing the set lets passes that failed earlier run again on the next call.
        FAILED.clear();
    }

    /**
     * Короткая строка состояния: последний прогон цепочки и счётчики сеанса.
     */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        // last is read once, so all fields come from the same record.
        Last s = last;
        if (s == null) {
            sb.append("прогонов не было");
        } else {
            sb.append(String.format(Locale.ROOT,
                    "%s %d×%d · px %.3f · глубина %s · план %s · прошли %s · %.2f мс", s.mode, s.w, s.h, s.px,
                    s.depth ? "есть" : "нет", s.plan.isEmpty() ? "—" : String.join("→", s.plan),
                    s.ran.isEmpty() ? "—" : String.join("→", s.ran), s.ms));
            sb.append(String.format(Locale.ROOT, " · буферы %d: %.1f МБ, %s", s.buffers, s.bytes / (1024.0 * 1024.0),
                    s.buffers == 0 ? "—" : (s.f16 ? "16F" : "8")));
            sb.append(" · сбой ").append(s.failed == null ? "—" : s.failed);
        }
        // The session counters are appended whether or not a run has happened.
        sb.append(String.format(Locale.ROOT,
                " ¦ сеанс: failed %s · программ %d, не собрались %s · пул превью %d: %.1f МБ · буферов создано %d",
                FAILED.isEmpty() ? "—" : String.join(",", FAILED), PostGl.programs(), PostGl.broken(),
                PostGl.poolSize(), PostGl.poolBytes() / (1024.0 * 1024.0), PostGl.created()));
        if (TestHooks.noFloat16()) {
            sb.append(" · noFloat16");
        }
        if (TestHooks.postFail() != null) {
            sb.append(" · postFail=").append(TestHooks.postFail());
        }
        return sb.toString();
    }
}
