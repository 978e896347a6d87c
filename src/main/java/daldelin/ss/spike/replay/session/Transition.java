package daldelin.ss.spike.replay.session;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_310;
import net.minecraft.class_424;
import net.minecraft.class_434;
import net.minecraft.class_435;
import net.minecraft.class_437;

import daldelin.ss.spike.SpikeMetrics;

/**
 * Единый переходный экран между кусками: открывается, обновляется и закрывается отсюда,
 * а загрузочные экраны на время перехода подменяются им.
 */
public final class Transition {

    /** Имя класса экрана, который тоже подменяется переходным. */
    private static final String VOTIVEMENU_HOLD_SCREEN = "ignis.votivemenu.HoldScreen";

    private static TransitionScreen screen;
    /** Уже отмеченные чужие экраны — по имени класса, один раз на класс. */
    private static final Set<String> foreignNoted = new HashSet<>();

    private Transition() {}

    /** Non-null между {@link #begin} и {@link #end}. */
    public static class_437 screenOrNull() {
        return screen;
    }

    public static boolean active() {
        return screen != null;
    }

    /** Открыть переход (или обновить заголовок, если он уже открыт). */
    public static void begin(String title) {
        if (screen == null) {
            screen = new TransitionScreen();
            // Foreign screens are noted once per transition: the set is reset only when a new
            // screen is created, not when the title is updated.
            foreignNoted.clear();
        }
        screen.setTitleLine(title);
        class_310 mc = class_310.method_1551();
        // The screen is reopened only when it is not already current, so repeated begin calls just
        // change the title.
        if (mc.field_1755 != screen) mc.method_1507(screen);
    }

    /** Обновить строку стадии, если переход открыт. */
    public static void stage(String stage) {
        if (screen != null) screen.setStage(stage);
    }

    public static double seconds() {
        return screen == null ? 0.0 : screen.seconds();
    }

    public static void end() {
        TransitionScreen was = screen;
        // The field is cleared before closing so that active() is already false while the screen
        // closes.
        screen = null;
        class_310 mc = class_310.method_1551();
        // Only the transition's own screen is closed; if another screen has replaced it, that
        // screen is left open.
        if (was != null && mc.field_1755 == was) mc.method_1507(null);
    }

    /**
     * Нужно ли подменить экран переходным: null, загрузочные экраны ванили
     * или {@link #VOTIVEMENU_HOLD_SCREEN}.
     */
    public static boolean substitutes(class_437 s) {
        // The null check comes first, so getClass is never called on null.
        return s == null
                || s instanceof class_435
                || s instanceof class_424
                || s instanceof class_434
                || VOTIVEMENU_HOLD_SCREEN.equals(s.getClass().getName());
    }

    /**
     * Чужой экран мимо подмены — в трейс один раз на класс.
     */
    public static void noteForeign(class_437 s) {
        String name = s.getClass().getName();
        // Set.add returns false for an already seen class name, which suppresses repeat notes.
        if (foreignNoted.add(name)) {
            SpikeMetrics.note("replay.v11",
                    "мимо подмены прошёл экран " + name);
        }
    }
}
