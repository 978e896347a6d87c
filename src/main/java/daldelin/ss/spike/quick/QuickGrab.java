package daldelin.ss.spike.quick;

import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_757;

import daldelin.ss.mixin.quick.QuickGameRendererAccessor;
import daldelin.ss.spike.SpikeMetrics;

/**
 * Быстрый захват кадра.
 *
 * <p>Постановка прячет интерфейс и руку на несколько кадров, затем захват идёт в кадре мира:</p>
 * <pre>
 * arm → скрытие HUD/руки/меток на hideFrames кадров
 * onAfterTranslucent (последний кадр) → {@link QuickDepthPass#capture}
 * onBeforeHud → чтение цвета и миниатюры → {@link QuickReadback#poll(boolean)}
 * </pre>
 * <p>Если кадр мира не пришёл вовремя, клиентский тик снимает постановку и возвращает
 * скрытое, а отображение PBO дополнительно опрашивается по таймеру.</p>
 */
public final class QuickGrab {

    private QuickGrab() {
    }

    /** Код результата постановки захвата. */
    enum ArmResult {
        OK,
        /** Захват уже идёт. */
        BUSY,
        /** Мало свободной VRAM. */
        VRAM_LOW,
        /** Пул PBO не выдал набор. */
        NO_PBO,
        /** Не в мире или нет рендерера. */
        NO_WORLD
    }

    /** Пока включён — интерфейс прячется на время захвата. */
    public static boolean hiding = false;

    /** Потолок ожидания кадра захвата после постановки. */
    static final long ARM_TIMEOUT_NS = 2_000_000_000L;
    /** Ниже этого (МБ свободной VRAM) захват не ставим. */
    static final int VRAM_MIN_MB = 256;

    private static QuickShot armed;
    /** Сколько кадров ещё прятать интерфейс до кадра захвата. */
    private static int framesLeft;
    private static long armedAtNanos;

    /** RenderHand до F7 — восстанавливаем как было, а не бездумно true. */
    private static boolean prevRenderHand = true;
    /** Когда последний раз выполнялся onBeforeHud. */
    private static long lastV2Nanos;
    /** ≤0 — авто, 1+ — ручное число кадров скрытия. */
    static int hideOverride = -1;

    /**
     * Order matters: the world and busy checks come before any side effect, so a refusal leaves
     * nothing to undo. A negative VRAM reading means unknown and does not block arming.
     */
    static ArmResult arm(QuickShot shot) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1773 == null) {
            return ArmResult.NO_WORLD;
        }
        if (armed != null) {
            return ArmResult.BUSY;
        }
        long t0 = System.nanoTime();
        int vram = QuickCompat.freeVramMb();
        if (vram >= 0 && vram < VRAM_MIN_MB) {
            return ArmResult.VRAM_LOW;
        }
        class_276 main = mc.method_1522();
        shot.w = main.field_1482;
        shot.h = main.field_1481;
        // The PBO set is sized to the main framebuffer at arm time; capture() compares against
        // these same w/h and aborts if the window was resized in between.
        shot.set = QuickReadback.acquire(shot.w, shot.h);
        if (shot.set == null) {
            return ArmResult.NO_PBO;
        }
        // Оба шага изолированы — падение отключает только свой режим.
        boolean depthReady = false;
        boolean thumbReady = false;
        // A failure here only leaves depthReady or thumbReady false; arming still proceeds and the
        // result is written to the arm metric.
        try {
            depthReady = QuickDepthPass.prepare(shot.w, shot.h);
        } catch (Throwable t) {
            QuickSpike.LOG.error("DaldelinSS quick: цель глубины не создана", t);
        }
        try {
            thumbReady = QuickReadback.prepareThumbTargets();
        } catch (Throwable t) {
            QuickSpike.LOG.error("DaldelinSS quick: цели миниатюры не созданы", t);
        }

        shot.irisOn = QuickCompat.irisShadersOn();
        shot.packName = shot.irisOn ? QuickCompat.irisPackName() : null;
        // A manual override wins only when positive; zero or negative falls back to the automatic
        // count for the active Iris pack, or null without shaders.
        shot.hideFrames = hideOverride > 0 ? hideOverride : QuickCompat.autoHideFrames(shot.packName);

        class_757 gr = mc.field_1773;
        // The previous hand flag is saved before it is forced off, so unhide() restores the
        // player's own setting rather than true.
        prevRenderHand = ((QuickGameRendererAccessor) gr).votivess$quick$getRenderHand();
        gr.method_35768(false);
        hiding = true;
        shot.hidden.add("hud");
        shot.hidden.add("hand");
        shot.hidden.add("labels");
        shot.hidden.add("outline");
        // Иконки над головами игроков.
        shot.bubblesHidden = QuickCompat.setBubblesHidden(true);
        if (shot.bubblesHidden) {
            shot.hidden.add("bubbles");
        }
        // Обводка мебели.
        shot.furnitureOutlineHidden = QuickCompat.setFurnitureOutlineHidden(true);
        if (shot.furnitureOutlineHidden) {
            shot.hidden.add("furniture_outline");
        }
        if (QuickCompat.firstPersonHandlerRegistered()) {
            shot.hidden.add("firstperson");
        }
        // At least one frame is always counted; with hideFrames 3 the capture runs on the third
        // onBeforeHud, after two frames that only decrement.
        framesLeft = Math.max(1, shot.hideFrames);
        armedAtNanos = System.nanoTime();
        // armed is set last, once every hidden item is in place, so the tick timeout and shutdown
        // always find a fully prepared shot to undo.
        armed = shot;

        // Учёт попытки — с момента постановки: тайм-аут или крах захвата оставят след.
        shot.rec = QuickStats.begin(shot);
        shot.armMs = (System.nanoTime() - t0) / 1_000_000.0;
        QuickStats.mark(shot.rec, "arm", shot.armMs, 0L);
        SpikeMetrics.recordSilent("quick.arm", shot.armMs, String.format(Locale.ROOT,
                "%s vram=%d МБ depth=%s thumb=%s hide=%d", shot.label(), vram,
                depthReady ? "да" : "нет", thumbReady ? "да" : "нет", shot.hideFrames));
        return ArmResult.OK;
    }

    /** Начало кадра: передаётся в статистику. */
    public static void onFrameStart() {
        QuickStats.onFrameStart();
    }

    /** После полупрозрачного слоя в кадре захвата → проход глубины ({@link QuickDepthPass#capture}). */
    static void onAfterTranslucent(WorldRenderContext ctx) {
        QuickShot shot = armed;
        // Depth is taken only in the same frame that onBeforeHud will capture (framesLeft == 1),
        // and at most once per shot even if the event fires several times in that frame.
        if (shot == null || framesLeft != 1 || shot.depthTried) {
            return;
        }
        // Проходы порталов и теней Iris — не основной кадр.
        if (QuickCompat.portalPassDepth() > 0) {
            return;
        }
        if (QuickCompat.irisShadowPass()) {
            return;
        }
        // This is set before capture so that a throwing pass is not retried on a later portal or
        // shadow callback in the same frame.
        shot.depthTried = true;
        long t0 = System.nanoTime();
        try {
            shot.depthCaptured = QuickDepthPass.capture(ctx, shot);
        } catch (Throwable t) {
            shot.depthCaptured = false;
            QuickSpike.LOG.error("DaldelinSS quick: проход глубины упал", t);
        }
        shot.depthMs = (System.nanoTime() - t0) / 1_000_000.0;
        SpikeMetrics.recordSilent("quick.depth", shot.depthMs,
                shot.label() + (shot.depthCaptured ? "" : " без глубины"));
    }

    /**
     * Перед рисованием HUD: отсчёт кадров скрытия, затем захват; в конце — опрос PBO.
     */
    public static void onBeforeHud() {
        // This timestamp lets onEndTick tell whether HUD frames are still arriving or whether it
        // must poll the PBOs itself.
        lastV2Nanos = System.nanoTime();
        boolean captured = false;
        QuickShot shot = armed;
        if (shot != null) {
            if (framesLeft > 1) {
                framesLeft--;
                QuickStats.mark(shot.rec, "hide", 0.0, 0L);
            } else {
                captured = true;
                capture(shot);
            }
        }
        try {
            // Polling runs every frame, even with nothing armed, so readbacks still in flight
            // finish after the shot is done.
            QuickReadback.poll(captured);
        } catch (Throwable t) {
            QuickSpike.LOG.error("DaldelinSS quick: отображение PBO упало", t);
        }
    }

    /** Запрос чтения цвета и миниатюры; при смене размера окна захват отменяется. */
    private static void capture(QuickShot shot) {
        // The shot is cleared first, so a failure below cannot make it be captured again or timed
        // out later.
        armed = null;
        class_276 main = class_310.method_1551().method_1522();
        if (main.field_1482 != shot.w || main.field_1481 != shot.h) {
            unhide(shot);
            abort(shot, "окно сменило размер между F7 и кадром захвата");
            return;
        }
        long t0 = System.nanoTime();
        try {
            QuickReadback.readColorAndThumb(shot);
        } catch (Throwable t) {
            unhide(shot);
            QuickSpike.LOG.error("DaldelinSS quick: чтение цвета упало", t);
            abort(shot, "чтение цвета: " + t);
            return;
        }
        shot.readMs = (System.nanoTime() - t0) / 1_000_000.0;
        // Unhiding comes after the read, because the color buffer must still be free of the HUD
        // and hand when it is copied.
        unhide(shot);
        QuickStats.mark(shot.rec, "capture", shot.depthMs + shot.readMs, 0L);
        SpikeMetrics.recordSilent("quick.read", shot.readMs, shot.label());
    }

    /** Возвращает всё, что спрятала постановка. */
    private static void unhide(QuickShot shot) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1773 != null) {
            mc.field_1773.method_35768(prevRenderHand);
        }
        hiding = false;
        if (shot.bubblesHidden) {
            QuickCompat.setBubblesHidden(false);
        }
        if (shot.furnitureOutlineHidden) {
            QuickCompat.setFurnitureOutlineHidden(false);
        }
    }

    /** Общий провал захвата — PBO-пул не протекает. */
    private static void abort(QuickShot shot, String reason) {
        QuickReadback.release(shot.set, true);
        shot.set = null;
        QuickStats.finish(shot.rec, true, reason);
        QuickSpike.LOG.warn("DaldelinSS quick: {} не снят — {}", shot.nn(), reason);
        SpikeMetrics.note("quick.fail", shot.label() + " — " + reason);
    }

    /**
     * Конец клиентского тика: тайм-аут постановки, страховочный опрос PBO, если кадры
     * с HUD давно не шли, и обслуживание пула.
     */
    static void onEndTick() {
        long now = System.nanoTime();
        QuickShot shot = armed;
        // The two second limit is measured from arm; the shot is cleared before unhide and abort
        // so no later frame can capture it.
        if (shot != null && now - armedAtNanos > ARM_TIMEOUT_NS) {
            armed = null;
            unhide(shot);
            abort(shot, "кадр мира не нарисован за 2 с");
        }
        // The fallback poll fires only when no onBeforeHud has run for 250 ms, for example while
        // the world is not being drawn.
        if (QuickReadback.hasInflight() && now - lastV2Nanos > 250_000_000L) {
            try {
                QuickReadback.poll(false);
            } catch (Throwable t) {
                QuickSpike.LOG.error("DaldelinSS quick: отображение PBO (тик) упало", t);
            }
        }
        QuickReadback.maintain();
    }

    static boolean busy() {
        return armed != null;
    }

    /** Уход из игры: возвращаем скрытое, освобождаем ресурсы, дописываем статистику и метрики. */
    static void shutdown() {
        QuickShot shot = armed;
        // Here the shot is released directly instead of going through abort, so leaving the game
        // writes no failure warning or fail metric.
        if (shot != null) {
            armed = null;
            unhide(shot);
            QuickReadback.release(shot.set, true);
            QuickStats.finish(shot.rec, true, "выход из игры");
        }
        QuickReadback.shutdown();
        QuickDepthPass.shutdown();
        QuickStats.flushOpen();
        // The writer is stopped before metrics are flushed; each gets a bounded wait in
        // milliseconds so leaving the game cannot hang.
        QuickWriter.shutdown(2000L);
        SpikeMetrics.flush(1000L);
    }
}
