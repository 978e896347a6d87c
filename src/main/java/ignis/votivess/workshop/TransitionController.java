package ignis.votivess.workshop;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.menu.MenuProbe;
import ignis.votivess.ui.transition.TransitionScreen;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_424;
import net.minecraft.class_434;
import net.minecraft.class_435;
import net.minecraft.class_437;

/**
 * Вратарь экранов мастерской.
 * <p>
 * Пока идёт переход, перед игроком стоит экран перехода, и экраны-подмены ({@link #substitutes})
 * заменяются им. Прочие экраны пропускаются и отмечаются в журнале.
 * <p>
 * {@link #onSetScreen} возвращает {@code true} — вызов setScreen отменяется.
 */
public final class TransitionController {

    private static TransitionScreen screen;
    private static boolean on;

    /** Момент начала перехода — только для замера ({@link #seconds}). */
    private static long beganAt;

    /** Классы экранов, уже прошедших мимо подмены за текущий переход (в лог — по разу). */
    private static final Set<String> foreignNoted = new HashSet<>();

    private TransitionController() {}

    /** Экран перехода, если переход идёт (иначе — null). */
    public static TransitionScreen screenOrNull() { return on ? screen : null; }

    /** Переход идёт. */
    public static boolean active() { return on; }

    /** Экран перехода для данных действий; создаётся заново, если действия сменились. */
    static TransitionScreen instance(TransitionScreen.Actions actions) {
        // The check compares the actions by reference, so an equal but distinct Actions object
        // still makes a new screen, which drops the old screen's state.
        if (screen == null || screen.actions() != actions) screen = new TransitionScreen(actions);
        return screen;
    }

    /** Открыть экран перехода и удерживать его. */
    static void begin(TransitionScreen s) {
        // Calling begin again mid-transition keeps the clock and the foreign-screen log, but may
        // swap the held screen.
        if (!on) {
            foreignNoted.clear(); // новый переход — чужие экраны отмечаем заново
            beganAt = System.nanoTime();
        }
        screen = s;
        on     = true;
        class_310 mc = class_310.method_1551();
        // The screen is only set when it differs from the current one, because setScreen with the
        // held screen would otherwise reopen it; onSetScreen lets that call through.
        if (mc.field_1755 != s) mc.method_1507(s);
    }

    /** Отпустить вратаря — следующий setScreen пройдёт как обычно. */
    static void end() { on = false; }

    /** Перезапустить отсчёт длительности перехода. */
    static void restartClock() { beganAt = System.nanoTime(); }

    /** Сколько длится переход, сек ({@code 0} — перехода нет). */
    static double seconds() { return on ? (System.nanoTime() - beganAt) / 1e9 : 0.0; }

    /** Полный сброс: переход выключен, экран забыт. */
    static void release() { on = false; screen = null; }

    /** Экраны, которые во время перехода заменяются экраном перехода. */
    public static boolean substitutes(class_437 s) {
        // Null counts as a substitute, so closing a screen during a transition puts the transition
        // screen back instead of leaving an empty screen.
        return s == null
                || s instanceof class_435
                || s instanceof class_424
                || s instanceof class_434
                || MenuProbe.isHoldScreen(s);
    }

    /**
     * Перехват {@code setScreen}. {@code true} — вызов отменён. {@code current} берётся из
     * {@code mc.field_1755}, который здесь ещё не перезаписан.
     */
    public static boolean onSetScreen(class_310 mc, class_437 next) {
        class_437 current = mc.field_1755;
        TransitionScreen transition = screenOrNull();
        // With no transition, closing is blocked only while the workshop is active, its transition
        // is NONE and its screen exists; every other setScreen passes.
        if (transition == null) {
            // Перехода нет, но мастерская активна: закрытие экрана (setScreen(null)) не пускаем,
            // экран мастерской остаётся или возвращается на место.
            var session = WorkshopSession.current();
            WorkshopSessionScreen sessionScreen = session == null ? null : session.screenInstance();
            if (next == null && sessionScreen != null && Workshop.active()
                    && Workshop.transition() == Workshop.Transition.NONE) {
                if (current == sessionScreen) {
                    ScreenJournal.note(current, null, "отменён: экран мастерской остаётся");
                } else {
                    ScreenJournal.note(current, null, "подменён экраном мастерской");
                    // This nested setScreen reenters this method with a non-null screen, so it
                    // passes through instead of recursing.
                    mc.method_1507(sessionScreen);
                }
                return true;
            }
            ScreenJournal.note(current, next, "прошёл");
            return false;
        }
        // Reopening the transition screen passes only when it is not already shown, which avoids
        // reinitialising it.
        if (next == transition) {
            if (current == transition) {
                ScreenJournal.note(current, next, "отменён: уже стоит");
                return true;
            }
            ScreenJournal.note(current, next, "прошёл");
            return false;
        }
        if (!substitutes(next)) {
            noteForeign(next);
            ScreenJournal.note(current, next, "прошёл мимо подмены");
            return false;
        }
        // Подмена: вместо next ставим экран перехода (если его ещё нет на экране)
        if (current != transition) {
            ScreenJournal.note(current, next, "подменён экраном перехода");
            // A nested call with transition as the next screen passes via the branch above.
            mc.method_1507(transition);
        } else {
            ScreenJournal.note(current, next, "отменён: переход уже на экране");
        }
        return true;
    }

    private static void noteForeign(class_437 s) {
        String name = s.getClass().getName();
        // Each class is logged once per transition; begin clears the set when a new transition
        // starts.
        if (foreignNoted.add(name)) {
            DaldelinSS.LOG.info("DaldelinSS workshop: посреди перехода прошёл экран {}", name);
        }
    }
}
