/*
 * Keeps a bounded in-memory journal of workshop screen activity for the /wscreens command.
 * command("on") clears the journal and counters, looks up the optional DaldelinMenu handles,
 * records a fullFrames baseline and starts recording. From then on frame() must run every frame to
 * count frames and log screen changes, while note and noteReopen add transition events. Every
 * entry point is synchronized on the class because all of them share the static counters and the
 * deque. "off" stops counting but keeps the data, so a later "dump" still shows it.
 */
package ignis.votivess.workshop;

import ignis.votivess.compat.menu.MenuProbe;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayDeque;
import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * {@code /wscreens}: журнал экранов при работе мастерской. Пишет события
 * переходов и покадрово смотрит на текущий экран, считая кадры без экрана при
 * мастерской, кадры с HoldScreen и активные циклы DaldelinMenu.
 */
final class ScreenJournal {

    /**
     * add() drops the oldest line once there are more than this many, so a dump shows only the
     * latest 240 entries.
     */
    private static final int CAP = 240;
    private static final String LOADING_STATE = "ignis.votivemenu.LoadingState";

    private static boolean on;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static long frames;
    private static long nullFrames;
    private static long holdFrames;
    private static long cycleFrames;
    /**
     * -1 means fullFrames could not be read when recording started; summary then prints "нет"
     * instead of a difference.
     */
    private static long fullFramesStart = -1;
    /**
     * frame() logs a line only when this simple name changes. Resetting it to null on "on" makes
     * the first frame always log, because name() returns the string "null", never null.
     */
    private static String lastScreen;

    private static boolean resolved;
    private static MethodHandle cycleActive;
    private static MethodHandle fullFrames;

    private ScreenJournal() {}

    /** Команда {@code /wscreens}: on|off|dump. */
    static synchronized String command(String arg) {
        // The argument is trimmed and lower-cased, so " ON " also works; an empty argument acts
        // like dump.
        switch (arg.trim().toLowerCase(Locale.ROOT)) {
            case "on" -> {
                lines.clear();
                frames = nullFrames = holdFrames = cycleFrames = 0;
                lastScreen = null;
                // resolve() runs once per game run. If the first "on" found no DaldelinMenu handles,
                // later "on" calls do not look again.
                resolve();
                // This baseline is taken after resolve(), so it is -1 whenever the handle is
                // missing.
                fullFramesStart = fullFrames();
                on = true;
                return "on; DaldelinMenu: cycleActive " + (cycleActive != null ? "есть" : "нет")
                        + ", fullFrames " + (fullFrames != null ? "есть" : "нет");
            }
            case "off" -> {
                on = false;
                return summary();
            }
            case "dump", "" -> {
                return summary() + " | " + String.join(" | ", lines);
            }
            // The exception message doubles as the usage hint.
            default -> throw new IllegalArgumentException("wscreens on|off|dump");
        }
    }

    /** Переход мастерской: от кого, к кому, событие. */
    static synchronized void note(class_437 from, class_437 to, String event) {
        if (!on) return;
        add("#" + frames + " " + name(from) + " → " + name(to) + ": " + event);
    }

    /** Мастерская переоткрыта поверх чужого экрана. */
    static synchronized void noteReopen(class_437 foreign) {
        if (!on) return;
        add("#" + frames + " переоткрыта мастерская (был " + name(foreign) + ")");
    }

    static synchronized void frame(class_310 mc) {
        if (!on) return;
        frames++;
        class_437 s = mc.field_1755;
        // Only frames with no screen while the workshop is busy and not capturing count as gaps.
        if (s == null && Workshop.busy() && !Workshop.capturing()) nullFrames++;
        if (MenuProbe.isHoldScreen(s)) holdFrames++;
        if (cycleActive()) cycleFrames++;
        String n = name(s);
        if (!n.equals(lastScreen)) {
            add("#" + frames + " кадр: " + n + (Workshop.busy() ? " (мастерская " + Workshop.transition() + ')' : ""));
            lastScreen = n;
        }
    }

    /**
     * The fullFrames figure is a delta; for example, a baseline of 100 and a current value of 160
     * print "+60".
     */
    private static String summary() {
        long full = fullFrames();
        return "кадров " + frames
                + ", без экрана при мастерской " + nullFrames
                + ", HoldScreen " + holdFrames
                + ", cycleActive " + (cycleActive == null ? "нет" : cycleFrames)
                + ", fullFrames +" + (full >= 0 && fullFramesStart >= 0 ? full - fullFramesStart : "нет");
    }

    private static void add(String line) {
        lines.addLast(line);
        while (lines.size() > CAP) lines.removeFirst();
    }

    /** Простые имена, без полных пакетов. */
    private static String name(class_437 s) {
        return s == null ? "null" : s.getClass().getSimpleName();
    }

    /** Один раз: есть ли что щупать у DaldelinMenu. Нет — молчим. */
    private static void resolve() {
        if (resolved) return;
        resolved = true;
        // Without DaldelinMenu both handles stay null, and because resolved is already true they
        // are never looked up again.
        if (!MenuProbe.loaded()) return;
        try {
            // initialize=false loads the class without running its static initializers.
            Class<?> state = Class.forName(LOADING_STATE, false, ScreenJournal.class.getClassLoader());
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            try {
                cycleActive = lk.findStatic(state, "cycleActive", MethodType.methodType(boolean.class));
            } catch (ReflectiveOperationException ignored) { /* метода нет — цикл не щупаем */ }
            // Each handle is looked up separately, so a missing cycleActive does not prevent
            // finding fullFrames.
            try {
                fullFrames = lk.findStatic(state, "fullFrames", MethodType.methodType(int.class));
            } catch (ReflectiveOperationException ignored) { /* счётчика нет */ }
        } catch (Throwable ignored) {
            /* щупа нет — журнал всё равно пишет свои события и кадры */
        }
    }

    private static boolean cycleActive() {
        if (cycleActive == null) return false;
        try {
            // invokeExact needs the call-site type to match ()boolean exactly, which is why the
            // cast is required.
            return (boolean) cycleActive.invokeExact();
        } catch (Throwable t) {
            // After any failure the handle is dropped for the rest of the run, and summary then
            // prints "нет" even if some frames were already counted.
            cycleActive = null;
            return false;
        }
    }

    private static long fullFrames() {
        if (fullFrames == null) return -1;
        try {
            // The int result is widened to long so that -1 stays free to mean unavailable.
            return (int) fullFrames.invokeExact();
        } catch (Throwable t) {
            fullFrames = null;
            return -1;
        }
    }
}
