/*
 * Captures one frame into a separate off-screen target by driving ReplayMod's
 * EntityRendererHandler for a computed number of frames at the output size. run() computes the
 * frame count, scaling and geometry from the pre-resize window and checks the memory budget. It
 * then resets the shared static state, swaps in a blocker screen, and resizes the window on every
 * frame. onBeforeHud() reads that static state during the last frame and either copies the main
 * framebuffer or runs the post chain into the target. run() then restores the game state in its
 * finally block and builds an Outcome, reading pixels back only on success.
 */
package ignis.votivess.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.replaymod.core.versions.MCVer;
import com.replaymod.render.RenderSettings;
import com.replaymod.render.hooks.EntityRendererHandler;
import com.replaymod.render.hooks.ForceChunkLoadingHook;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.frame.FrameCrop;
import ignis.votivess.quick.QuickGl;
import ignis.votivess.render.post.DepthKind;
import ignis.votivess.render.post.PostChain;
import ignis.votivess.render.post.PostInput;
import ignis.votivess.render.post.PostParams;
import ignis.votivess.workshop.Workshop;
import ignis.votivess.workshop.camera.CameraRig;
import ignis.votivess.workshop.camera.ScenePick;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1041;
import net.minecraft.class_156;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_374;
import net.minecraft.class_437;
import net.minecraft.class_6367;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

/**
 * Захват кадра в отдельную цель через рендер-обработчик ReplayMod.
 * Окно временно переводится в целевой размер, прогревается заданное число
 * кадров, а последний кадр копируется (или проходит пост-цепочку) в цель
 * из {@link #onBeforeHud()}. Всё состояние игры восстанавливается в finally.
 */
final class CaptureJob {

    private CaptureJob() {
    }

    /** Временной шаг кадра в наносекундах — ~60 FPS. */
    private static final long FRAME_NANOS = 1_000_000_000L / 60;

    /** Цель захвата, видимая из V2. Живёт всего один захват. */
    private static class_6367 target;
    /** true — текущий кадр последний: копируем композит в цель. */
    private static boolean lastFrame;
    /** Последний кадр скопирован в цель. */
    private static boolean blitted;
    /** Сколько раз вызывался V2 за захват. */
    private static int v2Calls;
    /** Кадров, на которых был виден тост. */
    private static int toastFrames;
    /** Причина, почему копирование не прошло, если не прошло. */
    private static String blitError;
    /** Камера последнего кадра. */
    private static ShotProbe.Cam lastCam;

    /** Эффекты: параметры цепочки, её результат и ошибки. */
    private static PostParams post;
    /**
     * A non-null result or error also blocks onBeforeHud() from running the chain a second time
     * within one capture.
     */
    private static PostChain.Result postResult;
    private static String postError;
    private static boolean postOom;
    private static boolean postDepth;
    /**
     * NaN until runPost() finishes, so the log can tell that the chain never ran.
     */
    private static double postMs = Double.NaN;
    /**
     * Unlike post and postResult, this is not cleared in the finally block of run(), because
     * noteErrors reads it after that block.
     */
    private static CaptureGl.Errors postErrors;

    /**
     * V2 — вызывается перед отрисовкой HUD. На последнем кадре захвата
     * копирует композит главного FBO в цель либо прогоняет пост-цепочку.
     */
    static void onBeforeHud() {
        // Counted on every call, not just the last frame, so the log can compare calls with frames
        // done.
        v2Calls++;
        if (Toasts.present()) {
            toastFrames++;
        }
        class_6367 t = target;
        // The copy happens only once: on the last frame, while a capture target exists, nothing
        // has been copied yet, and the post chain has neither produced a result nor failed.
        if (lastFrame && t != null && !blitted && postResult == null && postError == null) {
            class_276 main = class_310.method_1551().method_1522();
            // The main framebuffer must already have the target's size, e.g. 1920×1080 against
            // 1920×1080; a leftover 1280×720 falls through to blitError.
            if (main.field_1482 == t.field_1482 && main.field_1481 == t.field_1481) {
                // With no post parameters the composite is copied unchanged; otherwise the chain
                // writes into the target itself.
                if (post == null) {
                    CaptureGl.blit(main.field_1476, t.field_1476, t.field_1482, t.field_1481);
                    blitted = true;
                } else {
                    runPost(main, t);
                }
                // The camera is recorded only when the sizes matched, so a failed size check
                // leaves lastCam null.
                lastCam = ShotProbe.now();
                return;
            }
            // lastFrame stays true here, so a later call on the same frame re-checks the sizes and
            // may overwrite this text.
            blitError = "главный FBO " + main.field_1482 + "×" + main.field_1481
                + " ≠ цели " + t.field_1482 + "×" + t.field_1481;
            return;
        }
    }

    /** Пост-цепочка эффектов вместо простого копирования. */
    private static void runPost(class_276 main, class_6367 t) {
        int w = t.field_1482;
        int h = t.field_1481;
        long t0 = System.nanoTime();
        // GL state is saved before the chain alters it and restored in finally, even when a pass
        // throws.
        QuickGl.Saved saved = QuickGl.save(true);
        try {
            // Scissor is disabled so that every pass covers the full w×h target.
            GL11C.glDisable(GL11C.GL_SCISSOR_TEST);

            //Глубина сцены годится, только если снята в этом же размере.
            int dt = post.needsDepth() && SceneDepth.fresh()
                && SceneDepth.width() == w && SceneDepth.height() == h
                ? SceneDepth.texture() : 0;
            // Scene depth is used only when the chain needs it, it is fresh, and it was taken at
            // this size: depth from 1280×720 with a 1920×1080 target gives dt = 0 and
            // DepthKind.NONE.
            postDepth = dt != 0;
            // Elements 0–2 of sun and 0–2 of fog are passed through as-is, while sun[2] and fog[3]
            // become booleans by testing whether they are greater than zero.
            float[] sun = ScenePick.sun();
            float[] fog = ScenePick.fog();
            PostInput in = new PostInput(main.method_30277(), w, h,
                0, 0, w, h,
                dt, dt != 0 ? DepthKind.DEVICE : DepthKind.NONE,
                0f, 0f, 1f, 1f,
                SceneDepth.near(), SceneDepth.far(),
                sun[0], sun[1], sun[2] > 0f, sun[3],
                fog[0], fog[1], fog[2], fog[3] > 0f);

            // EXPORT mode renders the chain output straight into the target's field_1476, so no
            // separate copy follows.
            PostChain.Result r = PostChain.run(in, post, t.field_1476,
                w, h, PostChain.Mode.EXPORT);
            postResult = r;
            // Only an ok() result counts as copied; a failed pass leaves blitted false and records
            // which pass failed.
            if (r.ok()) blitted = true;
            else postError = "проход «" + r.failedPass() + "» упал";
        } catch (Throwable err) {
            // Every Throwable is caught so that a chain failure cannot escape into the world
            // render; run() later reports it as Fail.POST.
            postError = "исключение: " + err;
            DaldelinSS.LOG.error("DaldelinSS shot: пост-цепочка захвата {}×{}", w, h, err);
        } finally {
            QuickGl.restore(saved);
        }
        // For example, 12_500_000 ns gives 12.5 ms; the time includes the state restore.
        postMs = (System.nanoTime() - t0) / 1_000_000.0;
        // Errors are drained after the restore, so any errors raised by the restore are counted
        // too; an OOM among them raises postOom, which run() reports before postError.
        postErrors = CaptureGl.drainErrors();
        if (postErrors.oom()) postOom = true;
    }

    /** Результат захвата: цель с кадром либо причина отказа. */
    record Outcome(class_6367 frame, ShotRules.Fail fail, String detail, byte[] pixels) {
        /**
         * A capture succeeded exactly when no Fail kind is set; on success frame holds the target,
         * and pixels is filled only if the plan asked for it.
         */
        boolean ok() {
            return fail == null;
        }
    }

    /** Что снимать — решено снаружи. */
    record Plan(int w, int h, String pack, String testFail, boolean readPixels,
                int veilCounter, PostParams post) {
    }

    /** Искусственное падение для автотеста. */
    private static final class TestFail extends RuntimeException {
        /**
         * The Fail kind that run() reports in place of a generic EXCEPTION.
         */
        final ShotRules.Fail kind;

        TestFail(ShotRules.Fail kind) {
            super("стенд: wshotfail " + kind);
            this.kind = kind;
        }
    }

    /**
     * Runs one full capture and never throws to the caller: every failure ends in an Outcome with
     * a Fail kind and detail text. The target is created before any game state is changed, so
     * early failures need no restore.
     */
    static Outcome run(Plan p, ShotLog log) {
        class_310 mc = class_310.method_1551();
        class_1041 win = mc.method_22683();
        int outW = p.w();
        int outH = p.h();

        //Размеры окна — до ресайза: от них считаются k и геометрия кадра.
        int wBefore = win.method_4489();
        int hBefore = win.method_4506();
        // The frame count is derived from the pack's warm-up and aligned using the plan's
        // veilCounter and the counter read here before capture.
        int startCounter = ShotProbe.irisCounter();
        int baseFrames = ShotRules.warmup(p.pack());
        int frames = ShotRules.alignedFrames(baseFrames, p.veilCounter(), startCounter);
        // k and projFix use the pre-resize window size together with the output size; they are
        // installed into WorkshopShot for the whole capture.
        double k = ShotRules.fovTanScale(wBefore, hBefore, outW, outH);
        FrameGeometry.Rect frameRect = FrameGeometry.frame(wBefore, hBefore,
            FrameCrop.Aspect.nearest(outW, outH));
        double[] projFix = ShotRules.projectionFix(wBefore, hBefore, frameRect, outW, outH);

        log.frameRect = frameRect;
        log.projectionFix = projFix;
        log.frames = frames;
        log.counterVeil = p.veilCounter();
        log.counterStart = startCounter;
        log.k = k;
        log.fovPreview = CameraRig.fov();
        log.winBeforeW = wBefore;
        log.winBeforeH = hBefore;

        //Память под пост-цепочку и глубину сцены.
        long postBytes;
        // The memory estimate covers the export chain plus scene depth when required; if the
        // estimate throws, the capture is refused before anything is allocated.
        try {
            postBytes = p.post() == null ? 0
                : PostChain.exportBytes(outW, outH, p.post())
                  + (p.post().needsDepth() ? SceneDepth.bytes(outW, outH) : 0);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS shot: память цепочки {}×{} не посчитана",
                outW, outH, t);
            return new Outcome(null, ShotRules.Fail.EXCEPTION,
                "PostChain.exportBytes: " + t, null);
        }
        int postMb = VramRules.mb(postBytes);
        log.postPasses = p.post() == null ? null : p.post().passes();
        log.postMb = postMb;

        VramProbe.Sample vBefore = VramProbe.sample();
        // Stage one of the budget is only described into the log; run() does not branch on its
        // result.
        VramBudget.Check stage1 = VramBudget.check(outW, outH, p.pack(),
            wBefore, hBefore, vBefore, postBytes);
        log.vramBefore = vBefore;
        log.vramMin = vBefore.freeMb();
        log.vramStage1 = VramBudget.describe(stage1, p.pack());

        DaldelinSS.LOG.info("DaldelinSS shot: {}×{} · VramProbe этап 1: {}",
            outW, outH, log.vramStage1);

        long t0 = System.nanoTime();

        //Ошибки GL, накопленные до захвата, — не наши: забираем их заранее.
        CaptureGl.Errors pre = CaptureGl.drainErrors();
        // Draining before the capture means that later counts include only errors raised from here
        // on.
        if (pre.count() > 0) {
            DaldelinSS.LOG.info("DaldelinSS shot: до захвата в очереди GL-ошибок: {}", pre.brief());
        }

        class_6367 fbOut;
        try {
            // If creation fails, nothing has been swapped or resized yet, so returning directly is
            // enough.
            fbOut = createTarget(outW, outH);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS shot: цель {}×{} не создана", outW, outH, t);
            return new Outcome(null, ShotRules.Fail.EXCEPTION,
                "цель " + outW + "×" + outH + ": " + t, null);
        }

        class_437 origScreen = mc.field_1755;
        boolean screenSwapped = false;
        boolean resized = false;
        EntityRendererHandler handler = null;
        ForceChunkLoadingHook hook = null;

        ShotRules.Fail fail = null;
        String detail = null;
        byte[] pixels = null;
        double warmSum = 0;
        int warmCount = 0;

        // Shared state is reset before the try block so that onBeforeHud() never sees values left
        // over from an earlier capture.
        target = fbOut;
        lastFrame = false;
        blitted = false;
        lastCam = null;
        blitError = null;
        v2Calls = 0;
        toastFrames = 0;
        post = p.post();
        postResult = null;
        postError = null;
        postOom = false;
        postDepth = false;
        postMs = Double.NaN;
        postErrors = null;

        try {
            //На время захвата ставим экран-блокер.
            CaptureBlockerScreen blocker = new CaptureBlockerScreen();
            // The blocker is initialised with the current scaled window size before it replaces
            // the screen; screenSwapped makes sure finally puts the original screen back.
            blocker.method_25423(mc, win.method_4486(), win.method_4502());
            mc.field_1755 = blocker;
            screenSwapped = true;

            // The hook is held so that finally can call uninstall on it.
            hook = new ForceChunkLoadingHook(mc.field_1769);

            // Output size and 60 fps come from the plan and the frame rate; every other argument
            // is a fixed literal.
            var settings = new RenderSettings(
                RenderSettings.RenderMethod.DEFAULT,
                RenderSettings.EncodingPreset.PNG,
                outW, outH, 60, 20_971_520,
                null, false, false, false, false, false, null,
                360, 180, false, false, false,
                RenderSettings.AntiAliasing.NONE, "",
                RenderSettings.EncodingPreset.PNG.getValue(), false);

            // The render info receives the total frame count, and setFramesDone is updated on each
            // iteration.
            var info = new SsRenderInfo(settings, outW, outH, frames);
            handler = new EntityRendererHandler(settings, info);

            // These are set before capturing is switched on, and finally resets them in the
            // reverse order.
            WorkshopShot.setTanScale(k);
            WorkshopShot.setProjectionFix(projFix);
            Workshop.setCapturing(true);

            // tickDelta is read once and reused for every frame; only the time passed to
            // renderWorld moves forward, by FRAME_NANOS per frame.
            float tickDelta = mc.method_60646().method_60637(true);
            long timeBase = class_156.method_648();

            class_276 fb = mc.method_1522();

            // With frames = 5, i = 0 is the checked first frame, i = 1..3 are warm-up frames, and
            // i = 4 is the last frame.
            for (int i = 0; i < frames; i++) {
                if (GLFW.glfwWindowShouldClose(win.method_4490())) {
                    fail = ShotRules.Fail.WINDOW_CLOSING;
                    detail = "окно закрывается — захват прерван на кадре " + i;
                    break;
                }
                // With frames = 1, i = 0 is also the last frame: lastFrame is true so the copy
                // still happens, but the i == 0 branch below wins, so the last-frame timing and
                // the "last" test fault are skipped.
                boolean last = (i == frames - 1);

                long frameT0 = System.nanoTime();
                info.setFramesDone(i);

                // The resize is repeated on every frame; resized is set only after the first call
                // returns, so a throw on that first call leaves the window size to be restored by
                // nobody.
                MCVer.resizeMainWindow(mc, outW, outH);
                resized = true;

                if (i == 0) {
                    //Главный FBO обязан принять целевой размер.
                    log.winDuringW = fb.field_1482;
                    log.winDuringH = fb.field_1481;
                    // If the main framebuffer did not take the size on frame 0, onBeforeHud()
                    // could never copy, so the capture is stopped here.
                    if (fb.field_1482 != outW || fb.field_1481 != outH) {
                        fail = ShotRules.Fail.FB_REJECTED;
                        detail = "главный FBO не принял " + outW + "×" + outH
                            + " (" + fb.field_1482 + "×" + fb.field_1481 + ")";
                        break;
                    }
                }

                // Set before rendering, because onBeforeHud() runs inside the renderWorld call
                // below.
                lastFrame = last;
                if (last && post != null && post.needsDepth()) {
                    //Глубина нужна только на последнем кадре.
                    SceneDepth.request();
                }
                // The main framebuffer is bound and its colour and depth are cleared before each
                // world render.
                fb.method_1235(true);
                RenderSystem.clear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT, class_310.field_1703);

                //Полный кадр мира; на последнем из него вызывается V2.
                handler.renderWorld(tickDelta, timeBase + i * FRAME_NANOS);
                fb.method_1240();

                // Kept up to date on every iteration so that failure text and exception text can
                // report how far the loop got.
                log.framesDone = i + 1;

                if (i == 0) {
                    // glFinish makes frame-0 timing and the VRAM sample include the GPU work that
                    // is still queued.
                    GL11C.glFinish();
                    log.msFrame0 = ShotLog.ms(frameT0, System.nanoTime());
                    VramProbe.Sample v0 = VramProbe.sample();
                    log.vramAfter0 = v0;
                    log.vramMin = VramProbe.minFree(log.vramMin, v0.freeMb());
                    CaptureGl.Errors e0 = CaptureGl.drainErrors();
                    noteErrors(log, e0);

                    if (e0.oom()) {
                        fail = ShotRules.Fail.GL_OOM;
                        detail = "GL_OUT_OF_MEMORY на первом кадре " + outW + "×" + outH;
                        break;
                    }
                    // Stage two of the budget: with 900 MB free and postMb = 700, 200 MB remain,
                    // and the capture fails if that is below Consts.CAPTURE_MIN_FREE_MB. The check
                    // is skipped when free memory is unknown.
                    if (v0.known() && (v0.freeMb() - postMb) < Consts.CAPTURE_MIN_FREE_MB) {
                        fail = ShotRules.Fail.LOW_VRAM;
                        detail = "после первого кадра свободно " + v0.freeMb() + " МБ"
                            + (postMb > 0 ? ", эффектам нужно ≈ " + postMb + " МБ," : "")
                            + " < 256 МБ (VramProbe этап 2)";
                        break;
                    }
                    // Test faults are raised as TestFail so that the catch below reports their own
                    // Fail kind.
                    if ("frame0".equals(p.testFail())) {
                        throw new TestFail(ShotRules.Fail.TEST_FRAME0);
                    }
                } else if (!last) {
                    // Only frames strictly between the first and the last are averaged into
                    // msWarm.
                    warmSum += ShotLog.ms(frameT0, System.nanoTime());
                    warmCount++;
                    // Sampling runs only on warm-up frames whose index is a multiple of 10, e.g. i
                    // = 10 and i = 20, so short captures below 11 frames sample only frame 0.
                    if (i % 10 == 0) {
                        //VRAM замеряем раз в 10 кадров прогрева.
                        log.vramMin = VramProbe.minFree(log.vramMin,
                            VramProbe.sample().freeMb());
                    }
                } else {
                    // The FOV is read after the last render, which is when WorkshopShot recorded
                    // it.
                    log.msLast = ShotLog.ms(frameT0, System.nanoTime());
                    log.fovExp = WorkshopShot.lastFovExp();
                    if ("last".equals(p.testFail())) {
                        throw new TestFail(ShotRules.Fail.TEST_LAST);
                    }
                }
            }

            // Failures are checked in order of priority: a loop failure stays, then post OOM, then
            // a post error, then a missing copy, so an OOM that also failed a pass is reported as
            // GL_OOM.
            if (fail == null && postOom) {
                fail = ShotRules.Fail.GL_OOM;
                detail = "GL_OUT_OF_MEMORY в пост-цепочке " + outW + "×" + outH;
            }
            if (fail == null && postError != null) {
                fail = ShotRules.Fail.POST;
                detail = "пост-цепочка " + outW + "×" + outH + ": " + postError;
            }
            // This catches a last frame where onBeforeHud() was never called or its size check
            // failed; blitError then says why.
            if (fail == null && !blitted) {
                fail = ShotRules.Fail.NO_BLIT;
                detail = "V2-в не скопировал последний кадр ("
                    + log.framesDone + "/" + frames + ", V2 " + v2Calls
                    + (blitError != null ? ", " + blitError : "") + ")";
            }
        } catch (TestFail t) {
            // Test faults are logged as warnings and keep their own kind.
            fail = t.kind;
            detail = t.getMessage();
            DaldelinSS.LOG.warn("DaldelinSS shot: {}", t.getMessage());
        } catch (Throwable t) {
            // Any other throw inside the loop becomes EXCEPTION with the frame count reached.
            fail = ShotRules.Fail.EXCEPTION;
            detail = "исключение в цикле захвата на кадре " + log.framesDone + ": " + t;
            DaldelinSS.LOG.error("DaldelinSS shot: исключение в цикле захвата", t);
        } finally {
            long restoreT0 = System.nanoTime();

            // These are cleared first so that any late call to onBeforeHud() during the restore
            // does nothing.
            target = null;
            lastFrame = false;

            //Каждый шаг восстановления завёрнут отдельно, чтобы сбой одного
            //не помешал остальным.
            if (handler != null) {
                try {
                    handler.close();
                } catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS shot: handler.close", t);
                }
            }
            try {
                // Even after close, the game renderer is checked directly, and a handler left
                // behind is removed by force; handlerRemoved records the final state.
                var gr = (EntityRendererHandler.IEntityRenderer) mc.field_1773;
                if (gr.replayModRender_getHandler() != null) {
                    DaldelinSS.LOG.error("DaldelinSS shot: после close обработчик ReplayMod остался в gameRenderer — снимаю");
                    gr.replayModRender_setHandler(null);
                }
                log.handlerRemoved = gr.replayModRender_getHandler() == null;
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS shot: проверка обработчика", t);
            }
            if (hook != null) {
                try {
                    hook.uninstall();
                    log.hookRemoved = true;
                } catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS shot: hook.uninstall", t);
                }
            } else {
                //Хука не было — снимать нечего.
                log.hookRemoved = true;
            }
            // The window goes back to its pre-capture size only if at least one resize call
            // returned.
            if (resized) {
                try {
                    MCVer.resizeMainWindow(mc, wBefore, hBefore);
                } catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS shot: возврат размера окна", t);
                }
            }
            if (screenSwapped) {
                try {
                    // The original screen, possibly null, is put back, and a non-null one is
                    // re-initialised at the restored window size.
                    mc.field_1755 = origScreen;
                    if (origScreen != null) {
                        origScreen.method_25410(mc, win.method_4486(), win.method_4502());
                    }
                } catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS shot: возврат экрана", t);
                }
            }
            try {
                // The WorkshopShot resets below are not wrapped in try, so a throw from them would
                // skip the rest of this block.
                Workshop.setCapturing(false);
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS shot: снятие capturing", t);
            }
            WorkshopShot.setTanScale(1.0);
            WorkshopShot.setProjectionFix(null);
            // Depth for this output size is dropped only when post parameters were given.
            if (post != null) {
                try {
                    SceneDepth.dropAfterCapture(outW, outH);
                } catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS shot: глубина захвата не удалена", t);
                }
            }

            // The post results are copied into the log before post and postResult are cleared;
            // postError and postErrors stay set until the next capture resets them.
            log.postRan = postResult == null ? null : postResult.ran();
            log.postMs = postMs;
            log.postDepth = postDepth;
            log.postError = postError;
            post = null;
            postResult = null;

            log.msRestore = ShotLog.ms(restoreT0, System.nanoTime());
        }

        //Ошибки пост-цепочки учитываем в общем счёте захвата.
        if (postErrors != null) {
            // Post-chain GL errors are added here, after the frame-0 errors, so glFirst favours
            // errors seen earlier.
            noteErrors(log, postErrors);
        }

        log.v2Calls = v2Calls;
        log.toastFrames = toastFrames;
        log.captureCam = lastCam;
        NeighborFbos.lastCaptureW = outW;
        NeighborFbos.lastCaptureH = outH;
        log.winAfterW = win.method_4489();
        log.winAfterH = win.method_4506();
        // fbBack and screenBack check that the restore actually took effect, not just that it ran.
        log.fbBack = mc.method_1522().field_1482 == wBefore
            && mc.method_1522().field_1481 == hBefore;
        log.screenBack = mc.field_1755 == origScreen;

        // When there were no warm-up frames, for example frames ≤ 2, msWarm keeps its prior value.
        if (warmCount > 0) {
            log.msWarm = warmSum / warmCount;
        }

        // Pixels are read only after a successful capture and after the window is restored; the
        // read goes through fbOut directly.
        if (fail == null) {
            long readT0 = System.nanoTime();
            try {
                if ("read".equals(p.testFail())) {
                    throw new TestFail(ShotRules.Fail.TEST_READ);
                }
                // Pixels are read only when the plan asks for them; otherwise Outcome.pixels stays
                // null.
                if (p.readPixels()) {
                    pixels = readTarget(fbOut);
                }
            } catch (TestFail t) {
                fail = t.kind;
                detail = t.getMessage();
            } catch (Throwable t) {
                fail = ShotRules.Fail.EXCEPTION;
                detail = "чтение кадра для сравнения: " + t;
                DaldelinSS.LOG.error("DaldelinSS shot: чтение кадра", t);
            }
            log.msRead = ShotLog.ms(readT0, System.nanoTime());
        }

        // The last drain counts errors from the restore and the read-back.
        CaptureGl.Errors after = CaptureGl.drainErrors();
        noteErrors(log, after);

        log.msTotal = ShotLog.ms(t0, System.nanoTime());
        // A capture longer than 5000 ms adds a warning to the log line.
        DaldelinSS.LOG.info(
            "DaldelinSS shot: {}×{} · {} · N {} · окно {}×{} · k {} · {} мс"
                + " (кадр 0 {}, прогрев {}/кадр) · V2 {}/{} · VRAM до {}, после кадра 0 {}, мин {} · {} · GL-ошибок {}{}",
            outW, outH, p.pack() == null ? "без обработки" : p.pack(), frames,
            wBefore, hBefore,
            String.format(Locale.ROOT, "%.4f", k), Math.round(log.msTotal),
            Math.round(log.msFrame0), String.format(Locale.ROOT, "%.1f", log.msWarm),
            v2Calls, log.framesDone, vBefore.brief(),
            log.vramAfter0 == null ? "—" : log.vramAfter0.brief(), log.vramMin,
            log.postBrief(), log.glErrors,
            log.msTotal > 5_000 ? " · > 5 с: риск «Не отвечает»" : "");

        // On failure the target is passed to method_1238 and not returned, so only a successful
        // Outcome hands fbOut to the caller.
        if (fail != null) {
            try {
                fbOut.method_1238();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS shot: удаление цели", t);
            }
            DaldelinSS.LOG.warn("DaldelinSS shot: отказ {} — {}", fail, detail);
            return new Outcome(null, fail, detail, null);
        }
        return new Outcome(fbOut, null, null, pixels);
    }

    private static class_6367 createTarget(int w, int h) {
        //Создание цели трогает состояние GL — сохраняем и возвращаем его.
        QuickGl.Saved saved = QuickGl.save(false, true);
        try {
            // GL state is saved with the flags (false, true) and restored even if construction
            // throws.
            return new class_6367(w, h, false, class_310.field_1703);
        } finally {
            QuickGl.restore(saved);
        }
    }

    private static byte[] readTarget(class_6367 fb) {
        int w = fb.field_1482;
        int h = fb.field_1481;
        // Four bytes per pixel: 1920×1080 needs 8_294_400 bytes of native memory, which is freed
        // in finally.
        ByteBuffer buf = MemoryUtil.memAlloc(w * h * 4);
        try {
            CaptureGl.readRgba(fb.field_1476, 0, 0, w, h, buf);
            byte[] out = new byte[w * h * 4];
            // An absolute get copies the whole buffer into the heap array without moving the
            // buffer's position.
            buf.get(0, out);
            return out;
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    private static void noteErrors(ShotLog log, CaptureGl.Errors e) {
        // Empty batches are skipped so that glFirst stays tied to the first batch that had errors.
        if (e.count() == 0) {
            return;
        }
        // Batches of 0, 2 and 1 errors give glErrors = 3, with glFirst taken from the batch of 2.
        if (log.glErrors == 0) {
            log.glFirst = e.brief();
        }
        log.glErrors += e.count();
    }

    /**
     * Наличие тостов в менеджере тостов. Поля с видимыми тостами и очередью
     * находятся рефлексией по типу (List и Deque), а не по имени.
     */
    private static final class Toasts {

        /**
         * Set before the field scan runs, so resolve() is attempted once per game session even if
         * it finds nothing.
         */
        private static boolean resolved;
        private static Field visible;
        private static Field queue;

        /** Есть ли сейчас тосты — видимые или в очереди. */
        static boolean present() {
            try {
                // When neither field is found, present() returns false on every later call without
                // touching the manager.
                if (!resolved) {
                    resolve();
                }
                if (visible == null && queue == null) {
                    return false;
                }
                class_374 manager = class_310.method_1551().method_1566();
                // Visible and queued toasts are added together; any positive sum counts the frame.
                return size(visible, manager) + size(queue, manager) > 0;
            } catch (Throwable t) {
                //Не удалось прочитать — больше не пытаемся.
                visible = queue = null;
                // Nulling both fields while resolved stays true makes every later call return
                // false at once.
                return false;
            }
        }

        private static int size(Field f, class_374 tm)
                throws IllegalAccessException {
            if (f == null) {
                return 0;
            }
            Object value = f.get(tm);
            // A value that is not a Collection, including null, counts as zero.
            return value instanceof Collection<?> c ? c.size() : 0;
        }

        private static void resolve() {
            // Each of the two fields takes the first matching field in getDeclaredFields order.
            resolved = true;
            for (Field f : class_374.class.getDeclaredFields()) {
                // List is tested first, so a field whose type is both a List and a Deque becomes
                // visible if visible is still unset.
                if (List.class.isAssignableFrom(f.getType()) && visible == null) {
                    f.setAccessible(true);
                    visible = f;
                } else if (Deque.class.isAssignableFrom(f.getType()) && queue == null) {
                    f.setAccessible(true);
                    queue = f;
                }
            }
        }
    }
}
