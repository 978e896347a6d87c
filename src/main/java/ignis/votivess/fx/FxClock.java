/*
 * Wraps one shared fixed-step timer for scene effects and reads or flips the pause flag kept in
 * the current workshop session's project scene state. The timer accessors pass straight through,
 * while pause lookups resolve the project again on every call through project().
 */
package ignis.votivess.fx;

import ignis.votivess.core.Consts;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.workshop.WorkshopSession;

/** Одни часы на все системы сцены; флаг паузы хранится в проекте. */
public final class FxClock {
    private FxClock() {}

    private static final FxTimer TIMER = new FxTimer(Consts.FX_STEP_MS, Consts.FX_MAX_STEPS);

    public static boolean paused() {
        var p = project();
        return p != null && p.state().scene().fxPaused();
    }

    public static void toggle() {
        var p = project();
        // With no session, no project or a closed project, toggle does nothing.
        if (p == null || p.isClosed()) return;
        var st = p.state();
        p.apply(st.withScene(st.scene().withFxPaused(!st.scene().fxPaused())), null);
    }

    public static double seconds() {
        return TIMER.seconds();
    }

    public static float partial() {
        return TIMER.partial();
    }

    public static long steps() {
        return TIMER.steps();
    }

    /** Сколько тиков сцены прошло с прошлого кадра. */
    static int frame(long nowNanos, boolean run) {
        // With run false this returns 0 and drops the reference time, so the first running frame
        // afterwards also yields 0.
        return TIMER.frame(nowNanos, run);
    }

    static void reset() {
        TIMER.reset();
    }

    private static ProjectStore project() {
        var s = WorkshopSession.current();
        return s == null ? null : s.project();
    }
}
