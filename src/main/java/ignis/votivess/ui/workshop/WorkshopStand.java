package ignis.votivess.ui.workshop;

import java.util.function.Function;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Стенд экрана мастерской: глаголы автопилота над открытым {@link WorkshopScreen}.
 *
 * <ul>
 *   <li>{@code wfxplace <kind> <u> <v>} — поставить эффект сцены в точку кадра;</li>
 *   <li>{@code wscroll <scene|frame> <top|end|N>} — прокрутить панель вкладки;</li>
 *   <li>{@code wtip <x> <y>} — подсказка в точке UI;</li>
 *   <li>{@code wres <1080p|1440p|4K>} — разрешение кадра;</li>
 *   <li>{@code wsavestate} — состояние кнопки сохранения; {@code wsaved} — ожидание итога
 *       сохранения;</li>
 *   <li>{@code wscene}, {@code wgizmo}, {@code wplay}, {@code wfly}, {@code wribbon},
 *       {@code wtimeline}, {@code wtabs} — описания частей экрана;</li>
 *   <li>{@code wpoint fx <id> [ось]} и {@code wpoint <preset|aspect|res> <i>} — точка UI метки
 *       эффекта или ячейки панели кадра.</li>
 * </ul>
 */
final class WorkshopStand {

    private static final String NO_SCREEN = "no workshop screen";

    /** Сколько ждать итога сохранения кадра по умолчанию. */
    private static final long SAVE_WAIT_MS = 60_000L;

    private WorkshopStand() {}

    static void register() {
        SpikeAutopilot.register("wfxplace", a -> on(s -> s.standPlace(a.trim())));
        SpikeAutopilot.register("wscroll", a -> on(s -> s.standScroll(a.trim())));
        SpikeAutopilot.register("wtip", a -> on(s -> s.describeTip(a.trim())));
        SpikeAutopilot.register("wres", a -> on(s -> s.pickRes(a.trim())));
        SpikeAutopilot.register("wsavestate", a -> on(WorkshopScreen::describeSave));
        // Registered as a wait on SaveTrack.poll() with a default of SAVE_WAIT_MS; its reply is
        // the same save-button description as wsavestate.
        SpikeAutopilot.registerWait("wsaved", a -> SaveTrack.poll(), SAVE_WAIT_MS,
                a -> on(WorkshopScreen::describeSave));
        SpikeAutopilot.register("wscene", a -> on(WorkshopScreen::describeScene));
        SpikeAutopilot.register("wgizmo", a -> on(WorkshopScreen::describeGizmo));
        SpikeAutopilot.register("wplay", a -> on(s -> s.overlay().describePlay()));
        SpikeAutopilot.register("wfly", a -> on(s -> s.fly().describe()));
        SpikeAutopilot.register("wribbon", a -> on(s -> s.ribbon().describe()));
        SpikeAutopilot.register("wtimeline", a -> on(s -> s.timeline().describe()));
        SpikeAutopilot.register("wtabs", a -> on(s ->
                "tab=" + s.tabs().tab().id + " labelTop=" + s.tabs().labelTop()));
        // Arguments are trimmed and split on runs of whitespace, so extra spaces between words do
        // not produce empty words.
        SpikeAutopilot.register("wpoint", a -> on(s -> point(s, a.trim().split("\\s+"))));
    }

    /**
     * Every verb runs against the live screen only; with none open it replies with NO_SCREEN
     * rather than calling the verb, so verbs never see a null screen.
     */
    private static String on(Function<WorkshopScreen, String> f) {
        WorkshopScreen s = WorkshopScreen.live();
        return s == null ? NO_SCREEN : f.apply(s);
    }

    private static String point(WorkshopScreen s, String[] a) {
        // Fewer than two words gets the usage text, so a[1] always exists below.
        if (a.length < 2) return "usage: wpoint fx <id> [axis] | wpoint <preset|aspect|res> <i>";
        // parseInt throws on a value that is not an integer; the autopilot reports it as an error.
        int[] p = a[0].equals("fx")
                ? s.overlay().point(a[1], a.length > 2 ? Integer.parseInt(a[2]) : -1)
                : s.framePanel().point(a[0], Integer.parseInt(a[1]));
        // A null point from either source is reported as "none" rather than as an error.
        return p == null ? "point=none" : "point=" + p[0] + "," + p[1];
    }
}
