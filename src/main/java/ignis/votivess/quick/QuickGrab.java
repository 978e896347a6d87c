/*
 * Takes a one-shot screenshot of the world frame with the HUD, hand, labels and compat overlays
 * hidden, and reads the color and a thumbnail back from the GPU. arm checks the world, any shot in
 * flight and the config, and picks PBO readback or direct reading from a VRAM estimate. It then
 * stores the shot in the static armed field and raises the hiding flags. Each onBeforeHud counts
 * framesLeft down and captures at 1; onAfterTranslucent grabs depth on that same last frame first.
 * onEndTick warms targets up, times out a stuck shot after 2 s, drops stray hiding flags and polls
 * pending readbacks when HUD frames stop.
 */
package ignis.votivess.quick;

import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.RecordingProbe;
import ignis.votivess.compat.bubblechat.LogApiBridge;
import ignis.votivess.compat.firstperson.FirstPersonHide;
import ignis.votivess.compat.furniture.FurnitureOutlineHide;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.SsConfig;
import ignis.votivess.mixin.quick.QuickGameRendererAccessor;
import ignis.votivess.render.VramProbe;
import ignis.votivess.workshop.Workshop;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_757;

/**
 * All state is static, and a non-null armed means a shot is in flight, so arm and precheck refuse
 * another until capture, abort, timeout or shutdown clears it.
 */
public final class QuickGrab {

    /** Истина, пока HUD, рука и метки скрыты под кадр захвата. */
    public static boolean hiding;

    /** Слушатель провала быстрого захвата. */
    private static volatile Consumer<Failure> failListener;

    /**
     * Cleared before capture runs, and also on a failed frame, a timeout and shutdown.
     */
    private static QuickShot armed;
    /**
     * Stays above 1 while frames are still to be skipped; onBeforeHud captures when it reaches 1,
     * and depth is taken only at 1.
     */
    private static int framesLeft;
    /**
     * Start time for the 2000 ms timeout checked in onEndTick.
     */
    private static long armedAtNanos;

    public static void setFailListener(Consumer<Failure> l) {
        failListener = l;
    }

    /**
     * Returns whatever was last passed to setFailListener, which is null if nothing was set.
     */
    static Consumer<Failure> failListener() {
        return failListener;
    }

    /** Причина отказа взвода; {@link #why()} — машинный код причины. */
    public enum ArmFail {
        /**
         * NONE and NO_WORLD carry no machine code, so why() returns null for them.
         */
        NONE(null),
        NO_WORLD(null),
        /** Предыдущий снимок ещё в полёте. */
        BUSY("busy"),
        VRAM_LOW("vram"),
        NO_PBO("pbo"),
        /** Быстрый захват выключен в настройках. */
        DISABLED("off"),
        /** Цели миниатюры не создались. */
        NO_TARGETS("targets");

        private final String why;

        ArmFail(String why) {
            this.why = why;
        }

        public String why() {
            return why;
        }
    }

    /** Неудача кадра: {@code n} — номер кадра, {@code why} — машинная причина, {@code text} — описание. */
    public record Failure(String base, String sid, int n, long wall, String why, String text) {}

    // Состояние руки до скрытия — возвращается после захвата.
    private static boolean prevRenderHand = true;

    // Когда последний раз отработал onBeforeHud.
    private static long lastV2Nanos;

    /** Почему {@link #arm} отказал. */
    private static ArmFail lastFail = ArmFail.NONE;

    /** Проверка без взвода: можно ли сейчас снять кадр. */
    public static ArmFail precheck() {
        // Repeats only the first checks of arm and skips VRAM, PBO and target checks, so NONE does
        // not promise that arm succeeds.
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1773 == null)
            return ArmFail.NO_WORLD;
        if (armed != null)
            return ArmFail.BUSY;
        if (!SsConfig.get().quickFrame())
            return ArmFail.DISABLED;
        return ArmFail.NONE;
    }

    public static ArmFail lastFail() {
        return lastFail;
    }

    /** Взводит захват: кадр снимается через {@code hideFrames} кадров перед HUD. */
    public static boolean arm(String base, String sid, int n) {
        // Reset first so that a successful arm leaves NONE behind.
        lastFail = ArmFail.NONE;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1773 == null)
            return fail(ArmFail.NO_WORLD);
        if (armed != null)
            return fail(ArmFail.BUSY);
        // Быстрый захват выключен — снимаем только миниатюру.
        boolean thumbOnly = false;
        // With quick frames off, a thumbnail-only shot is still armed, but the method returns
        // false with lastFail DISABLED while busy() turns true.
        ArmFail reason = ArmFail.NONE;
        if (!SsConfig.get().quickFrame()) {
            thumbOnly = true;
            reason = ArmFail.DISABLED;
        }

        class_276 main = mc.method_1522();
        int w = main.field_1482;
        int h = main.field_1481;
        var shot = new QuickShot(base, sid, n, System.currentTimeMillis(), thumbOnly);
        shot.w = w;
        shot.h = h;

        // Stays true on the thumbnail-only path, which never touches depth.
        boolean depthFree = true;
        if (thumbOnly) {
            // If no set comes back, it fails before anything is hidden or armed.
            shot.set = QuickReadback.acquire(w, h, false);
            if (shot.set == null)
                return fail(ArmFail.NO_PBO);
        } else {
            // True when a depth target of this size already exists or depth is unavailable, so no
            // depth memory needs counting.
            depthFree = QuickDepthPass.ready(w, h) || QuickDepthPass.unavailable();
            // Оценка видеопамяти под набор PBO, цель глубины и цели миниатюры.
            long needBytes = QuickReadback.hasFree(w, h)
                    ? 0
                    : (long) w * h * 6 + 230400L;
            // needBytes is 0 when a free set of this size exists, else w*h*6 + 230400; at
            // 1920x1080 that is 12441600 + 230400 = 12672000, and a missing depth target adds
            // 2*w*h = 4147200.
            if (!depthFree)
                needBytes += 2L * w * h;
            if (!QuickReadback.thumbTargetsReady())
                needBytes += 1152000L;
            // VRAM is sampled only when something must be allocated, and -1, like any negative
            // probe result, skips the check below.
            int vram = needBytes > 0 ? VramProbe.sample().freeMb() : -1;
            // The shift binds after the addition, so bytes round up to whole MiB plus 64 MiB
            // headroom: 16819200 bytes gives 17, so needMb is 81.
            long needMb = (needBytes + (1 << 20) - 1 >> 20) + 64;
            // Direct reading leaves shot.set null.
            if (needBytes > 0 && vram >= 0 && vram < needMb) {
                // Видеопамяти мало — кадр читается напрямую, без набора PBO.
                shot.direct = true;
                DaldelinSS.LOG.info("DaldelinSS quick: свободно {} МБ (нужно {} + {}) — {} прямым чтением",
                        vram, needMb - 64, 64, shot.nn());
            } else {
                shot.set = QuickReadback.acquire(w, h, true);
                // Acquire can still fail with enough VRAM, and then it falls back to direct
                // reading as well.
                if (shot.set == null) {
                    shot.direct = true;
                    DaldelinSS.LOG.info(
                            "DaldelinSS quick: набора PBO нет — {} прямым чтением", shot.nn());
                }
            }
        }

        // Targets are prepared on every path, but only a thumbnail-only shot gives up without
        // them, releasing its set first.
        boolean thumbReady = prepareThumbs(true);
        if (thumbOnly && !thumbReady) {
            QuickReadback.release(shot.set, false);
            return fail(ArmFail.NO_TARGETS);
        }
        // Read before hideFrames, which depends on the pack name.
        shot.irisOn = QuickCompat.irisShadersOn();
        shot.packName = shot.irisOn ? QuickCompat.irisPackName() : null;
        try {
            if (!thumbOnly) {
                // A direct-read shot skips creating a missing depth target, and leaves an existing
                // one alone.
                if (!shot.direct || depthFree)
                    prepareDepth(w, h, true);
                shot.hideFrames = QuickCompat.hideFrames(shot.packName);
                class_757 gr = mc.field_1773;
                // Saved before the change so unhide can pass the same value back to method_35768.
                prevRenderHand = ((QuickGameRendererAccessor) gr).votivess$getRenderHand();
                gr.method_35768(false);
                // onEndTick clears this flag if it stays up with no shot armed.
                hiding = true;
                // The shot records what was hidden; the compat entries below are added only when
                // that hook reports itself active.
                shot.hidden.add("hud");
                shot.hidden.add("hand");
                shot.hidden.add("labels");
                shot.hidden.add("outline");
                // Registration comes before setHidden, and firstperson is listed only if a handler
                // actually got registered.
                FirstPersonHide.register();
                FirstPersonHide.setHidden(true);
                if (FirstPersonHide.handlerRegistered())
                    shot.hidden.add("firstperson");
                LogApiBridge.setBubblesHidden(true);
                if (LogApiBridge.bubblesHideAvailable())
                    shot.hidden.add("bubbles");
                FurnitureOutlineHide.setHidden(true);
                if (FurnitureOutlineHide.available()) {
                    shot.hidden.add("furniture_outline");
                }
            } else {
                shot.hideFrames = 1;
            }
        } catch (Throwable t) {
            // Вернуть поднятые флаги и набор PBO, затем пробросить исключение.
            unhide(shot);
            // armed was never set, so nothing stays in flight; lastFail remains NONE and the
            // exception reaches the caller.
            QuickReadback.release(shot.set, true);
            shot.set = null;
            throw t;
        }
        // Clamped to at least 1 so hideFrames of 0 still captures on the next onBeforeHud; with 3
        // the calls go 3→2, 2→1, then capture.
        framesLeft = Math.max(1, shot.hideFrames);
        armedAtNanos = System.nanoTime();
        armed = shot;
        if (!thumbOnly) {
            // Only full shots enter the frame store as PENDING.
            QuickFrameStore.mark(base, n, QuickFrameStore.State.PENDING);
        }
        return reason == ArmFail.NONE ? true : fail(reason);
    }

    /** Снимок ещё в полёте. */
    public static boolean busy() {
        return armed != null;
    }

    /**
     * Returns false so callers can write return fail(...).
     */
    private static boolean fail(ArmFail reason) {
        lastFail = reason;
        return false;
    }

    // ── Прогрев целей ─────────────────────────────────────────────────────────────

    private static boolean warmupWanted;

    /**
     * Written by onJoin and onDisconnect, read by warmup on each tick.
     */
    private static volatile boolean warmupAllowed;

    /**
     * Makes the warm-up timing log appear once.
     */
    private static boolean warmedUp;

    /** Размер окна, под который шёл прогрев — ждём, пока он перестанет меняться. */
    private static int warmW, warmH;

    /** Когда размер окна последний раз изменился. */
    private static long sizeSettledNanos;

    /**
     * If onBeforeHud has not run for this long, onEndTick polls readbacks itself.
     */
    private static final long IDLE_POLL_NS = 250_000_000L;
    /**
     * Window size must hold still this long before warm-up allocates.
     */
    private static final long WARM_SETTLE_NS = 500_000_000L;

    /** Пауза перед повторной попыткой прогрева глубины при нехватке видеопамяти. */
    private static final long WARM_VRAM_RETRY_NS = 2_000_000_000L;

    private static long warmVramRetryAt;
    private static boolean warmVramLow;

    public static void requestWarmup() {
        warmupWanted = true;
    }

    /** Вход в мир: прогрев разрешён вне реплея и при допуске бета-версии. */
    public static void onJoin() {
        // Decided once per join; requestWarmup then forces the first pass.
        warmupAllowed = !RecordingProbe.inReplay() && BetaGate.allowed();
        if (warmupAllowed) {
            requestWarmup();
        }
    }

    /** Выход из мира: прогрев запрещён. */
    public static void onDisconnect() {
        warmupAllowed = false;
        warmupWanted = false;
    }

    /**
     * Runs from onEndTick on every tick and returns early unless allowed, outside replay, with no
     * shot armed and a non-empty main target.
     */
    private static void warmup() {
        if (!warmupAllowed) {
            return;
        }
        if (RecordingProbe.inReplay()) {
            return;
        }
        if (armed != null) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return;
        }
        class_276 main = mc.method_1522();
        if (main == null || main.field_1482 <= 0 || main.field_1481 <= 0) {
            return;
        }
        int w = main.field_1482, h = main.field_1481;
        long now = System.nanoTime();
        // The first tick after start, while warmW is 0, also lands here and starts the settle
        // timer.
        if (w != warmW || h != warmH) {
            // Размер изменился — ждём, пока окно успокоится.
            warmW = w;
            warmH = h;
            sizeSettledNanos = now;
            return;
        }
        if (now - sizeSettledNanos < WARM_SETTLE_NS) {
            return;
        }
        boolean quick = SsConfig.get().quickFrame();
        // Depth counts only when quick frames are on, since the thumbnail-only path never uses it.
        boolean nothingToDo = QuickReadback.thumbTargetsSettled()
                && (!quick || QuickDepthPass.settled(w, h));
        if (!warmupWanted && nothingToDo)
            return;
        if (!warmupWanted && now < warmVramRetryAt && QuickReadback.thumbTargetsSettled())
            return;
        // Cleared before the work, so a failed preparation is retried only through the settled
        // checks.
        warmupWanted = false;
        long t0 = System.nanoTime();
        boolean thumbs = prepareThumbs(false);
        // Short-circuits, so VRAM is sampled only for an unsettled depth target, and prepareDepth
        // runs only when it fits.
        boolean depth = !quick
                || QuickDepthPass.settled(w, h)
                || (depthAffordable(w, h, now) && prepareDepth(w, h, false));
        if (!warmedUp) {
            warmedUp = true;
            DaldelinSS.LOG.info("DaldelinSS quick: цели прогреты за {} мс (миниатюра {}, глубина {})",
                    Math.round((System.nanoTime() - t0) / 1e6),
                    thumbs ? "да" : "нет", depth ? "да" : "нет");
        }
    }

    /**
     * At 1920x1080 it needs 4147200 bytes, which rounds to 4 MiB plus 64, so 68; a negative free
     * value counts as affordable.
     */
    private static boolean depthAffordable(int w, int h, long now) {
        int free = VramProbe.sample().freeMb();
        long needMb = ((long) w * h * 2 + (1 << 20) - 1 >> 20) + 64;
        if (free >= 0 && free < needMb) {
            // Starts the 2 s pause, and the message is logged once per low-memory run.
            warmVramRetryAt = now + WARM_VRAM_RETRY_NS;
            if (!warmVramLow) {
                warmVramLow = true;
                DaldelinSS.LOG.info(
                        "DaldelinSS quick: свободно {} МБ (нужно {} + {}) — цель глубины {}x{} прогрев не создаёт",
                        free, needMb - 64, 64, w, h);
            }
            return false;
        }
        // Enough memory ends the low run, so a later shortage logs again.
        warmVramLow = false;
        warmVramRetryAt = 0;
        return true;
    }


    /**
     * Any throwable is logged and turned into false, so arm and warmup carry on.
     */
    private static boolean prepareThumbs(boolean retryAfterFailure) {
        try {
            return QuickReadback.prepareThumbTargets(retryAfterFailure);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: цели миниатюры не созданы", t);
            return false;
        }
    }

    private static boolean prepareDepth(int w, int h, boolean retryAfterFailure) {
        try {
            return QuickDepthPass.prepare(w, h, retryAfterFailure);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: цель глубины не создана", t);
            return false;
        }
    }

    // ── Горячий путь ──────────────────────────────────────────────────────────────

    static void onAfterTranslucent(WorldRenderContext ctx) {
        // Depth is taken once per shot, and only on the frame that will be captured.
        QuickShot shot = armed;
        if (shot == null || framesLeft != 1 || shot.depthTried)
            return;
        // Внутри прохода портала или теневого прохода Iris глубину не снимаем.
        if (QuickCompat.portalPassDepth() > 0 || QuickCompat.irisShadowPass())
            return;
        // Set before the call, so a throwing or repeated pass in that frame does not try again.
        shot.depthTried = true;
        try {
            shot.depthCaptured = QuickDepthPass.capture(ctx, shot);
        } catch (Throwable t) {
            shot.depthCaptured = false;
            DaldelinSS.LOG.error("DaldelinSS quick: проход глубины упал", t);
        }
    }

    public static void onBeforeHud() {
        // onEndTick uses this time to notice that HUD frames have stopped.
        lastV2Nanos = System.nanoTime();
        boolean captured = false;
        QuickShot shot = armed;
        try {
            if (shot != null) {
                if (framesLeft > 1)
                    framesLeft--;
                else {
                    captured = true;
                    capture(shot);
                }
            }
        } catch (Throwable t) {
            // Drops the shot even if the failure came before capture cleared armed.
            armed = null;
            DaldelinSS.LOG.error("DaldelinSS quick: кадр захвата упал", t);
            if (shot != null) {
                unhide(shot);
                abort(shot, "кадр захвата упал: " + t, "gpu");
            }
        }
        try {
            // Polled on every HUD frame, shot or not; captured tells it a readback started this
            // frame.
            QuickReadback.poll(captured);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: отображение PBO упало", t);
        }
    }

    private static void capture(QuickShot shot) {
        armed = null; // независимо от исхода захват больше не взведён
        class_276 main = class_310.method_1551().method_1522();
        // Размер окна изменился после взвода — кадр не снимаем.
        if (main.field_1482 != shot.w || main.field_1481 != shot.h) {
            // Targets sized at arm no longer match, so the shot is dropped with machine reason
            // resize.
            unhide(shot);
            abort(shot, "окно сменило размер между F7 и кадром захвата", "resize");
            return;
        }
        String failed;
        try {
            // Returns null on success or a failure text; the shot's own why, if set, becomes the
            // machine reason, else gpu.
            failed = QuickReadback.readColorAndThumb(shot);
        } catch (Throwable t) {
            unhide(shot);
            DaldelinSS.LOG.error("DaldelinSS quick: чтение цвета упало", t);
            abort(shot, "чтение цвета: " + t, "gpu");
            return;
        }
        // Restored only after the read, so hidden elements stay hidden in the captured frame.
        unhide(shot);
        if (failed != null)
            abort(shot, failed, shot.why != null ? shot.why : "gpu");
    }

    private static void unhide(QuickShot shot) {
        // Для кадра только с миниатюрой ничего не скрывалось.
        if (shot.thumbOnly)
            return;
        unhide();
    }

    /**
     * Restores the hand flag saved at arm and lowers every hide flag; the recovery in onEndTick
     * calls it with no shot.
     */
    private static void unhide() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1773 != null)
            mc.field_1773.method_35768(prevRenderHand);
        hiding = false;
        FirstPersonHide.setHidden(false);
        // Пузыри остаются скрытыми, пока открыт воркшоп.
        LogApiBridge.setBubblesHidden(Workshop.active());
        FurnitureOutlineHide.setHidden(false);
    }

    /**
     * Frees the set and the shot's memory, logs the reason, then hands the machine reason to
     * QuickWriter.
     */
    private static void abort(QuickShot shot, String reason, String why) {
        QuickReadback.release(shot.set, false);
        shot.set = null;
        QuickReadback.freeMem(shot);
        DaldelinSS.LOG.warn("DaldelinSS quick: {} не снят — {}", shot.nn(), reason);
        QuickWriter.markFailed(shot, why);
    }

    // ── Тик ───────────────────────────────────────────────────────────────────────

    static void onEndTick() {
        // A throwing warm-up is only logged, so timeout, recovery and polling still run.
        try {
            warmup();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS quick: прогрев целей упал", t);
        }
        long now = System.nanoTime();
        QuickShot shot = armed;
        // The shot is dropped when no capture frame came within 2 s of arming.
        if (shot != null && now - armedAtNanos > 2_000_000_000L) {
            armed = null;
            unhide(shot);
            abort(shot, "кадр мира не нарисован за 2000 мс", "timeout");
        }
        // Флаги скрытия подняты без взведённого кадра — снимаем их.
        if (armed == null && hiding) {
            DaldelinSS.LOG.warn("DaldelinSS quick: флаги скрытия остались подняты без кадра — снимаю");
            unhide();
        }

        // Кадры перед HUD не идут — опрашиваем PBO из тика.
        if (QuickReadback.hasInflight() && now - lastV2Nanos > IDLE_POLL_NS) {
            try {
                // Outstanding readbacks would otherwise wait until HUD frames resume.
                QuickReadback.poll(false);
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS quick: отображение PBO (тик) упало", t);
            }
        }
        // Runs on every tick, whatever happened above.
        QuickReadback.maintain();
    }

    /**
     * An armed shot is marked failed with reason exit and its set is released before the readback,
     * depth and thumbnail parts shut down.
     */
    static void shutdown() {
        QuickShot shot = armed;
        if (shot != null) {
            armed = null;
            unhide(shot);
            QuickReadback.release(shot.set, true);
            shot.set = null;
            QuickWriter.markFailed(shot, "exit");
        }
        QuickReadback.shutdown();
        QuickDepthPass.shutdown();
        QuickThumbs.shutdown();
    }

    private QuickGrab() {
    }
}
