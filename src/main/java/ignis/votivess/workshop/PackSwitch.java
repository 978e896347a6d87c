package ignis.votivess.workshop;

import com.replaymod.core.ReplayMod;
import com.replaymod.core.events.PreRenderCallback;
import com.replaymod.lib.de.johni0702.minecraft.gui.utils.EventRegistration;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.iris.IrisBridge;
import ignis.votivess.compat.iris.MacPackFilter;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.TestHooks;
import ignis.votivess.core.VersionGate;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.render.FrameCopy;
import ignis.votivess.render.WorkshopShot;

import java.util.Locale;
import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;
import net.minecraft.class_757;

/**
 * The Iris shader-pack switch in the workshop, as a small state machine.
 *
 * <p>A request puts up the veil ({@link State#VEIL}). Once the veil is drawn ({@link #veilDrawn()})
 * or, as a backup, after a few pre-render frames without it, the reload is scheduled with
 * {@link ReplayMod#runLater} and runs in {@link #apply}. A successful reload writes the pack id into
 * {@code view.pack} and starts the warm-up ({@link WarmupTracker}); a failed one, or a fallback
 * during the warm-up, puts the previous pack back and leaves a notice.
 */
public final class PackSwitch {

    private PackSwitch() {}

    public enum State {
        /** Nothing runs. Nothing is blocked. */
        IDLE,
        /** The veil is up; the reload has not started. */
        VEIL,
        /** The reload is running; input is blocked. */
        APPLY,
        /** The reload has run; the warm-up is waiting for live frames. */
        WARM
    }

    private static State state = State.IDLE;
    private static WorkshopSession owner;
    private static String target;
    private static String previous;
    /** view.pack before the switch wrote it — put back if the warm-up falls back. */
    private static String viewBefore;
    /** Whether the reload succeeded; cleared again if the warm-up falls back. */
    private static boolean succeeded;

    /** Whether the apply task has already been scheduled for this request. */
    private static boolean scheduled;
    /** Pre-render frames spent in VEIL without the task scheduled; after 3 it is scheduled anyway. */
    private static int veilWait;
    /** Arms a {@link Runtime#halt} during the next reload (stand only). Consumed immediately. */
    private static boolean killArmed;

    /** Number of accepted requests; wpackwait compares it with {@link #doneSeq}. */
    private static int seq;
    private static String notice;
    private static long pre;
    private static long blockUntilPre = -1;
    private static final WarmupTracker warm = new WarmupTracker();
    private static long warmT0;

    // Diagnostics of the last switch.
    /** seq of the last finished switch — wpackwait waits for this instead of the state, so a
     *  finish between two polls is not missed. */
    private static int doneSeq;
    private static long veilFrame = -1;
    private static long taskFrame = -1;
    /** Pre-render counters at scheduling and at the task run. */
    private static long veilPre = -1;
    private static long taskPre = -1;
    /** Whether the reload ran inside the game renderer's call stack. */
    private static Boolean taskInRender;
    /** How the task was scheduled: "экран" = from the drawn veil, "страховка: N" = after N
     *  pre-render frames without the veil. */
    private static String veilHow = "—";
    private static IrisBridge.Outcome outcome;
    private static IrisBridge.Outcome back;
    private static String resultKind = "—";
    private static double warmMs = Double.NaN;
    private static String warmEnd = "—";
    /** Reload duration of the last successful switch in seconds. */
    private static double recordedSec = -1;
    private static String lastNotice;
    private static String lastTarget;

    public static void init() {
        if (VersionGate.replayModSupported()) {
            // Pre-render drives the backup scheduling, the warm-up and the input gate.
            EventRegistration.register(PreRenderCallback.EVENT, PackSwitch::onPreRender);
        }

        // Read the pack catalog once at startup, only when the feature is available.
        ClientLifecycleEvents.CLIENT_STARTED
                .register(c -> {
                    if (MacPackFilter.active() && IrisBridge.present()
                            && VersionGate.full() && BetaGate.allowed()) {
                        PackCatalog.refreshAsync(null);
                    }
                });

        if (SpikeGate.enabled()) PackStand.register();
    }

    // --------------------------------------------------------------------------- entry point

    /**
     * Requests a switch to {@code packId}.
     *
     * @return {@code null} = accepted; otherwise a human reason for the refusal ({@code packId} may
     *         be {@code null}, which is refused).
     */
    public static String request(String packId) {
        if (!IrisBridge.present()) return "Iris нет";
        WorkshopSession s = WorkshopSession.current();
        if (s == null || s.phase() != WorkshopSession.Phase.READY) return "не READY";
        if (Workshop.transition() != Workshop.Transition.NONE) return "переход";
        // No switch while a capture or a shot is running.
        if (Workshop.capturing() || !WorkshopShot.idle()) return "идёт съёмка";
        // Only VEIL and APPLY refuse; a new request during WARM is accepted and takes over the
        // running warm-up.
        if (freezing()) return "уже собирается";
        if (packId == null) return "пака нет";

        String cur = PackCatalog.currentId();
        if (packId.equals(cur)) return "пак текущий";
        if (!PackCatalog.present(packId)) return "пака нет в shaderpacks";
        if (macBlocked(packId)) return "не для Mac";

        // Every field below is reset here so diagnostics and flags from an earlier switch never
        // leak into this one.
        seq++;
        owner = s;
        target = packId;
        previous = cur;
        viewBefore = null; // set once the reload has succeeded
        succeeded = false;
        scheduled = false;
        veilWait = 0;
        notice = null;
        taskPre = veilPre = taskFrame = veilFrame = -1;
        taskInRender = null;
        veilHow = "—";

        back = null;
        outcome = null;
        resultKind = "—";
        warmMs = Double.NaN;
        warmEnd = "—";
        recordedSec = -1;
        lastTarget = packId;
        state = State.VEIL;
        return null;
    }

    // With the Mac filter active, packs not known to be safe are refused.
    private static boolean macBlocked(String id) {
        if (!MacPackFilter.active()) return false;
        if (PackRows.OFF.equals(id)) return false;    // off — always available
        if (id.equals(PackCatalog.playerId())) return false; // a player's own pack stays its choice
        // Blocked unless the filter explicitly answers FALSE, so an unknown pack (null) is refused
        // as well.
        return !Boolean.FALSE.equals(MacPackFilter.blocked(id));
    }

    // --------------------------------------------------------------------------- queries

    public static State state() { return state; }
    public static String target() { return state == State.IDLE ? null : target; }
    /** The expected freeze in seconds for the running target, or -1 for "unknown". */
    public static double freezeSec() {
        String t = target();
        return t == null ? -1 : Measure.compileSec(t);
    }

    /** From the request until the reload has run — the veil stands and input is blocked. */
    public static boolean freezing() {
        return state == State.VEIL || state == State.APPLY;
    }

    /**
     * Input is blocked while freezing and for a few pre-render frames after the reload.
     */
    public static boolean inputBlocked() {
        return freezing() || pre < blockUntilPre;
    }

    /**
     * The veil has been drawn: schedule the reload for later.
     */
    public static void veilDrawn() {
        if (state != State.VEIL || scheduled) return;
        schedule("экран");
    }

    /**
     * The header text while a switch runs; {@code null} = nothing runs.
     */
    public static String headerLabel() {
        return switch (state) {
            case IDLE -> null;
            case VEIL, APPLY -> "собирается…";
            case WARM -> "прогрев…";
        };
    }

    /**
     * The pending failure notice, returned once and then cleared.
     */
    public static String takeNotice() {
        String n = notice;
        notice = null;
        return n;
    }

    /**
     * Diagnostic line for wpackwait.
     */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("state=").append(state);
        if (state != State.IDLE) sb.append(" target=").append(IrisBridge.label(target));
        sb.append(" | последняя: ").append(lastTarget == null ? "—" : IrisBridge.label(lastTarget))
                .append(" итог=").append(resultKind);
        if (outcome != null) {
            sb.append(String.format(Locale.ROOT, " reloadMs=%.0f", outcome.reloadMs()))
                    .append(" загружен=").append(outcome.loaded())
                    .append(" fallback=").append(outcome.fallback());
            if (outcome.revert() != null) {
                sb.append(" откат=[").append(outcome.revert().describe()).append("]");
            }
        }
        if (back != null) sb.append(" возврат=[").append(back.describe()).append("]");
        sb.append(" прогрев=").append(Double.isNaN(warmMs) ? "—" : Math.round(warmMs) + " мс")
                .append(" (").append(warmEnd).append(")");
        sb.append(" вуаль: кадр ").append(veilFrame).append(" / pre ").append(veilPre)
                .append(" (").append(veilHow).append(")")
                .append(", задача: кадр ").append(taskFrame).append(" / pre ").append(taskPre)
                .append(" в рендере=").append(taskInRender == null ? "—" : taskInRender ? "ДА" : "нет");
        sb.append(" notice=").append(lastNotice == null ? "—" : lastNotice);
        WorkshopSession s = WorkshopSession.current();
        ProjectStore p = s == null ? null : s.project();
        sb.append(" view.pack=").append(p == null ? "—" : p.state().view().pack());
        sb.append(String.format(Locale.ROOT, " compileSec=%s",
                recordedSec < 0 ? "—" : String.format(Locale.ROOT, "%.2f", recordedSec)))
                .append(" сейчас=").append(IrisBridge.label(IrisBridge.currentPack()));
        return sb.toString();
    }

    // --------------------------------------------------------------------------- spike stand

    static void armKill() { killArmed = true; }

    static int seq() { return seq; }

    /** The seq of the last finished switch. */
    static int doneSeq() { return doneSeq; }

    // --------------------------------------------------------------------------- internals

    /**
     * Schedules the reload via {@link ReplayMod#runLater} and records when and how it was scheduled.
     */
    private static void schedule(String how) {
        scheduled = true;
        veilHow = how;
        veilFrame = FrameCopy.frames();
        veilPre = pre;
        // Captured so a task queued for this request can tell later that a newer request replaced
        // it.
        int mySeq = seq;
        ReplayMod.instance.runLater(() -> apply(mySeq));
    }

    /**
     * Runs the Iris reload once the veil is in place, then starts the warm-up.
     */
    private static void apply(int mySeq) {
        // A task scheduled for an older request finds seq moved on and does nothing, so only the
        // newest request ever reloads.
        if (mySeq != seq || state != State.VEIL) return; // superseded or no longer veiling
        if (!sessionOk()) {
            finish("сеанс ушёл из READY");
            return;
        }
        taskFrame = FrameCopy.frames();
        taskPre = pre;
        // Recorded for diagnostics only.
        taskInRender = insideRender();
        state = State.APPLY;
        if (killArmed) {
            killArmed = false;
            // Stand only: halt the process while the reload runs.
            IrisBridge.armCrash(PackSwitch::halt);
        }
        try {
            IrisBridge.Outcome o = IrisBridge.apply(target);
            outcome = o;
            boolean failed = !o.ok();
            // A test hook can force a failure after a successful reload; then the previous pack
            // is applied back.
            if (!failed && packFail(target)) {
                // Reapplied without Iris's own revert, since the forced failure follows a reload
                // Iris counted as successful.
                back = IrisBridge.applyWithoutRevert(previous);
                failed = true;
            }
            if (failed) {
                // A revert from Iris wins over the stand's own return, which wins over a plain
                // failure.
                resultKind = o.revert() != null ? "откат"
                        : back != null ? "провал (стенд)" : "провал";
                failNotice();
            } else {
                resultKind = "ok";
                // The switch finishes only after the warm-up.
                succeeded = true;
                // The reload time becomes the pack's recorded compile time.
                recordedSec = o.reloadMs() / 1000.0;
                // The first argument is passed as -1 here; it is kept as is.
                Measure.record(-1, target, recordedSec);

                // Only the id is written into view.pack.
                viewBefore = writeViewPack(target);
            }
            DaldelinSS.LOG.info("DaldelinSS pack: смена на «{}» — {}", IrisBridge.label(target), o.describe());
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS pack: смена на «{}» упала", IrisBridge.label(target), t);
            resultKind = "сбой: " + t;
            failNotice();
        }

        // Keep input blocked for a few more pre-render frames after the reload.
        blockUntilPre = pre + 2 + 1;
        // WARM is entered even after a failure, so finish and doneSeq are reached only through the
        // warm-up or an abort.
        state = State.WARM;
        warm.start();
        warmT0 = System.nanoTime();
    }

    private static void failNotice() {
        notice = "Iris не собрал " + PackRows.inPhrase(target) + " — вернул " + PackRows.inPhrase(previous);
        lastNotice = notice;
        DaldelinSS.LOG.warn("DaldelinSS pack: {}", notice);
    }

    /** Whether TestHooks forces a failure for this pack, by id or label. */
    private static boolean packFail(String id) {
        String f = TestHooks.packFail();
        if (f == null) return false;
        return f.equalsIgnoreCase(id) || f.equalsIgnoreCase(IrisBridge.label(id));
    }

    /** Writes the id into view.pack and returns the old value. */
    private static String writeViewPack(String id) {
        ProjectStore p = owner == null ? null : owner.project();
        if (p == null) return null;
        ProjectState st = p.state();
        String before = st.view().pack();
        if (!id.equals(before)) p.apply(st.withView(st.view().withPack(id)), null);
        return before;
    }

    private static void onPreRender() {
        // Counted before the IDLE check so pre keeps advancing and the input block after a reload
        // can expire.
        pre++;
        if (state == State.IDLE) return;
        try {
            if (!sessionOk()) {
                finish("сеанс ушёл из READY");
                return;
            }
            // Nothing moves while a capture runs.
            if (!Workshop.capturing()) {
                // While a capture runs neither the backup counter nor the warm-up advances.
                if (state == State.VEIL && !scheduled) {
                    // Backup: the veil was not reported drawn, schedule the task after 3 frames.
                    if (++veilWait >= 3) {
                        schedule("страховка: " + veilWait + " кадров без вуали");
                    }
                } else if (state == State.WARM) {
                    tickWarm(class_310.method_1551());
                }
            }
        } catch (Throwable t) {
            // Drop the switch rather than break the render loop.
            DaldelinSS.LOG.error("DaldelinSS pack: сбой смены пака", t);
            finish("сбой: " + t);
        }
    }

    private static void tickWarm(class_310 mc) {
        switch (warm.tick(mc)) {
            case FALLBACK -> {
                // Only the first fallback after a successful reload acts; succeeded is cleared so
                // later fallbacks are ignored.
                if (succeeded) {
                    // A fallback during the warm-up means the requested pack did not take:
                    // restore the old view.pack, put the previous pack back and say so.
                    succeeded = false;
                    resultKind = "fallback в прогреве";
                    failNotice();
                    // view.pack is restored right away, while the pack itself is reapplied on a
                    // later task.
                    restoreViewPack();
                    var mySeq = seq;
                    var prev = previous;
                    ReplayMod.instance.runLater(() -> {
                        // A request accepted before this runs changes seq, and the old pack must
                        // not overwrite the new one.
                        if (mySeq != seq) return; // a newer request took over
                        back = IrisBridge.applyWithoutRevert(prev);
                    });
                }
            }
            case READY -> {
                warmEnd = "готов";
                finish(null);
            }
            case TIMEOUT -> {
                warmEnd = "не дождались";
                finish(null);
            }
            default -> { }
        }
    }

    /** Puts back the view.pack that was there before the switch. */
    private static void restoreViewPack() {
        ProjectStore p = owner == null ? null : owner.project();
        if (p == null) return;
        ProjectState st = p.state();
        if (!Objects.equals(st.view().pack(), viewBefore)) {
            p.apply(st.withView(st.view().withPack(viewBefore)), null);
        }
    }

    private static void finish(String why) {
        // Only a switch that reached the warm-up gets a warm-up duration.
        if (state == State.WARM) warmMs = (System.nanoTime() - warmT0) / 1_000_000.0;
        if (why != null) {
            // Aborted: no notice, the reason goes into the diagnostics.
            notice = null;
            if ("—".equals(resultKind)) resultKind = "прервано";
            warmEnd = why;
            DaldelinSS.LOG.info("DaldelinSS pack: смена на «{}» прервана — {}", IrisBridge.label(target), why);
        }
        state = State.IDLE;
        owner = null;
        // Set last, after the warm-up, so wpackwait reports a switch done only once its frames are
        // live.
        doneSeq = seq; // only now "done", so that the warm-up counts too
    }

    /**
     * Whether the game renderer (class_757) is on the current call stack.
     */
    private static boolean insideRender() {
        final String GR = class_757.class.getName();
        try {
            // Any failure walking the stack is reported as outside the renderer, since this value
            // is diagnostic only.
            return StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getClassName().equals(GR)));
        } catch (Throwable t) {
            return false;
        }
    }

    /** The owning session is still current, READY and not in a transition. */
    private static boolean sessionOk() {
        WorkshopSession s = WorkshopSession.current();
        // Compared by identity, so a new session replacing the owner counts as gone even if it is
        // READY too.
        return s != null && s == owner && s.phase() == WorkshopSession.Phase.READY
                && Workshop.transition() == Workshop.Transition.NONE;
    }

    /** Stand only: save the options, then an immediate {@link Runtime#halt}. */
    private static void halt() {
        DaldelinSS.LOG.warn("DaldelinSS pack: wpackset kill — Runtime.halt посреди смены пака");
        try {
            // Options are saved first because halt skips shutdown hooks and would lose them
            // otherwise.
            class_310.method_1551().field_1690.method_1640();
        } catch (Throwable ignored) {
            // The process halts anyway.
        }
        Runtime.getRuntime().halt(57);
    }
}
