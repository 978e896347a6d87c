/*
 * Registers named text commands with SpikeAutopilot that drive the open editor through its
 * EditorProbe, synthesize keyboard input and step the mouse. Most commands go through on, which
 * replies NO_EDITOR when no editor screen is open. Key commands record each key with EditorShell
 * and then dispatch it to the keyboard handler with a modifier mask built from the recorded keys.
 * qwait and khold are wait commands: qwait polls until the list reports stable, and khold keeps
 * keys down across frames through the single KeyHold in progress. install only takes effect when
 * EditorScreens.install calls it behind SpikeGate.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.core.TestHooks;
import ignis.votivess.frame.TextPreview;
import ignis.votivess.ui.VssLayout;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

import daldelin.ss.spike.SpikeAutopilot;

public final class EditorStand {

    private EditorStand() {
    }

    public static void simulateShift(boolean on) {
        EditorShell.simulateShift(on);
    }

    /**
     * Timeout for qwait, and also the grace period beyond a khold duration after which a leftover
     * hold counts as expired.
     */
    private static final long WAIT_MS = 5000;
    static void install() {
        SpikeAutopilot.register("qstate", arg -> frameState());
        SpikeAutopilot.register("vscale", arg -> {
            TestHooks.setScale(Integer.parseInt(arg.trim()));
            class_310.method_1551().method_15993();
            // The reply reports scale, mode and field size as read after the scale change and the
            // method_15993 call.
            return "S=" + VssLayout.scale()
                    + " mode=" + VssLayout.mode()
                    + " field=" + VssLayout.width() + "x" + VssLayout.height();
        });
        SpikeAutopilot.register("qformat", arg -> on(q -> q.pickFormat(arg.trim()) + " -> " + q.describeFrame()));
        SpikeAutopilot.register("qlist", arg -> on(q -> {
            // A blank argument lists from 0 with count 40; "5" gives from 5, count 40; "5 10"
            // gives from 5, count 10.
            String[] p = arg.isBlank() ? new String[0] : arg.trim().split("\\s+");
            int f = p.length > 0 ? Integer.parseInt(p[0]) : 0;
            int c = p.length > 1 ? Integer.parseInt(p[1]) : 40;
            return q.describeList(f, c);
        }));
        SpikeAutopilot.register("qscroll", arg -> on(q -> {
            int[] c = q.listCenter();
            double dy = Double.parseDouble(arg.trim());
            // The list centre comes in render units and is converted with guiOf, and the scroll is
            // sent with 0 horizontal and dy vertical.
            class_310.method_1551().field_1755.method_25401(guiOf(c[0]), guiOf(c[1]), 0.0, dy);
            return "scroll " + dy + " -> " + q.describeList(0, 0);
        }));
        SpikeAutopilot.registerWait("qwait", arg -> {
            EditorProbe q = EditorScreens.current();
            // Throws NoEditor when no editor is open, returns null while the list is unstable and
            // returns its description once it is stable; the second function describes the list
            // whether or not it is stable.
            if (q == null) throw new NoEditor();
            return q.listStable() ? q.describeList(0, 0) : null;
        }, WAIT_MS, arg -> {
            EditorProbe q = EditorScreens.current();
            return q == null ? NO_EDITOR : q.describeList(0, 0);
        });
        SpikeAutopilot.register("qcheck", arg -> on(q -> q.checkLine(arg.trim())));
        SpikeAutopilot.register("qopen", arg -> on(q -> q.openLine(arg.trim())));
        SpikeAutopilot.register("qfocus", arg -> on(q -> q.focusField(arg.trim())));
        // The argument is passed untrimmed, so leading and trailing spaces are typed too.
        SpikeAutopilot.register("qtype", arg -> on(q -> q.typeText(arg)));
        SpikeAutopilot.register("qslider", arg -> on(q -> {
            String[] p = arg.trim().split("\\s+");
            // Expects "<which> <value>" with an integer value.
            return q.dragSlider(p[0], Integer.parseInt(p[1]));
        }));
        SpikeAutopilot.register("qadd", arg -> on(EditorProbe::addOwnLine));
        SpikeAutopilot.register("qedstate", arg -> on(EditorProbe::editorState));

        SpikeAutopilot.register("qtext", arg -> on(EditorProbe::describeText));
        SpikeAutopilot.register("qseltext", arg -> on(q -> {
            String[] p = arg.trim().split("\\s+");
            // Shift is on only when a second token equals "shift", ignoring case.
            return q.selectText(p[0], p.length > 1 && p[1].equalsIgnoreCase("shift"));
        }));

        SpikeAutopilot.register("qmenu", arg -> on(EditorProbe::describeMenu));
        SpikeAutopilot.register("qmenupick", arg -> on(q -> q.pickMenu(arg.trim())));
        SpikeAutopilot.register("qsave", arg -> on(EditorProbe::clickSave));
        SpikeAutopilot.register("qnotice", arg -> on(EditorProbe::describeNotice));
        SpikeAutopilot.register("etab", arg -> on(q -> q.pickTab(arg.trim().toLowerCase(Locale.ROOT))));
        SpikeAutopilot.register("qlayout", arg -> on(q -> "rects".equalsIgnoreCase(arg.trim())
                ? q.layoutRects() : q.describeLayout()));
        SpikeAutopilot.register("alog", arg ->
                ActionLog.dump(arg.trim().equalsIgnoreCase("clear")));
        SpikeAutopilot.register("qfx", arg -> on(q -> q.describeFx() + " | " + q.describeFocus()));
        SpikeAutopilot.register("qfxset", arg -> on(q -> {
            String t = arg.trim();
            // Splits at the first space, so the path has no spaces but the value may: "a.b hello
            // world" sets path "a.b" to "hello world".
            int sp = t.indexOf(' ');
            if (sp < 0) return "usage: qfxset <путь> <значение>";
            return q.setFx(t.substring(0, sp), t.substring(sp + 1));
        }));
        SpikeAutopilot.register("qcrisp", arg -> {
            String t = arg.trim().toLowerCase(Locale.ROOT);
            // The argument is lower-cased first; "bias 0.5" reads the float after the five
            // characters of "bias ", and an empty argument changes nothing and only reports.
            if (t.equals("fbo off")) TextPreview.setDisabled(true);
            else if (t.equals("fbo on")) TextPreview.setDisabled(false);
            else if (t.startsWith("bias ")) TextPreview.setLodBias(Float.parseFloat(t.substring(5)));
            else if (!t.isEmpty()) return "usage: qcrisp [fbo on|off | bias <f>]";
            return on(EditorProbe::describeCrisp);
        });
        SpikeAutopilot.register("qsize", arg -> on(q -> {
            String[] p = arg.trim().split("\\s+");
            return p.length < 2 ? "usage: qsize <ref> <n>" : q.setRawSize(p[0], Integer.parseInt(p[1]));
        }));
        SpikeAutopilot.register("qmagnet", arg -> on(q -> {
            String[] p = arg.trim().split("\\s+");
            // Splitting an empty trimmed argument yields one empty token, which this check
            // catches.
            if (p.length == 0 || p[0].isEmpty()) return "usage: qmagnet <gid> [x y]";
            // The position is set only when both x and y are given; "g1 10" passes null.
            double[] at = p.length >= 3 ? new double[]{Double.parseDouble(p[1]), Double.parseDouble(p[2])} : null;
            return q.magnet(p[0], at);
        }));
        SpikeAutopilot.register("kdown", arg -> {
            // Keys are pressed in the order given, and the reply lists every simulated key still
            // held.
            for (int code : codes(arg.trim().split("\\s+"))) press(code, true);
            return "down " + held();
        });
        SpikeAutopilot.register("kup", arg -> {
            // "all" releases each key EditorShell records as simulated, copied into an array
            // before any release happens.
            int[] cs = arg.trim().equalsIgnoreCase("all")
                    ? EditorShell.simulatedKeys().stream().mapToInt(Integer::intValue).toArray()
                    : codes(arg.trim().split("\\s+"));
            for (int code : cs) press(code, false);
            return "up " + held();
        });
        // Polls KeyHold.poll with the command argument for up to 600_000 ms.
        SpikeAutopilot.registerWait("khold", KeyHold::poll, 600_000);

        // Шаг мыши без нажатия и отпускания: перемещение и перетаскивание левой кнопкой.
        SpikeAutopilot.register("mstep", arg -> {
            String[] p = arg.trim().split("\\s+");
            class_437 s = class_310.method_1551().field_1755;
            if (s == null) return "no screen";
            // Coordinates are given in render units and converted with guiOf.
            double x = guiOf(Integer.parseInt(p[0])), y = guiOf(Integer.parseInt(p[1]));
            s.method_16014(x, y);
            s.method_25403(x, y, 0, 0.0, 0.0);
            return "step " + p[0] + "," + p[1] + " (кнопка зажата, отпустит mup)";
        });
    }

    /** Единицы рендера → координаты GUI (центр квадрата → mouseMoved/mouseClicked). */
    private static double guiOf(int u) {
        // Adding 0.5 aims at the middle of unit u; u=10 at matrixScale 2.0 gives 21.0.
        return (u + 0.5) * VssLayout.matrixScale();
    }

    private static final String NO_EDITOR = "no editor screen";

    /**
     * One hold at a time lives in cur: the first poll presses the keys and returns null, later
     * polls count frames and return null until ms have passed, then release the keys and return a
     * report.
     */
    private static final class KeyHold {
        private static KeyHold cur;

        private final String args;
        private final int[] codes;
        private final long ms, startNs;
        private int frames;

        private KeyHold(String args, int[] codes, long ms) {
            this.args = args;
            this.codes = codes;
            this.ms = ms;
            this.startNs = System.nanoTime();
        }

        static String poll(String args) {
            long now = System.nanoTime();
            // Чужой или просроченный захват отпускаем
            if (cur != null && (!cur.args.equals(args)
                    || now - cur.startNs > (cur.ms + WAIT_MS) * 1_000_000L)) {
                // A hold with other args, or older than its ms plus WAIT_MS (7000 ms for a 2000 ms
                // hold), is released before a new one can start.
                cur.release();
                cur = null;
            }
            if (cur == null) {
                // "1500 LEFT_SHIFT A" holds LEFT_SHIFT and A for 1500 ms; fewer than two tokens is
                // rejected.
                String[] p = args.trim().split("\\s+");
                if (p.length < 2) throw new IllegalArgumentException("khold <мс> <KEY> [KEY…]");
                int[] cs = codes(Arrays.copyOfRange(p, 1, p.length));
                cur = new KeyHold(args, cs, Long.parseLong(p[0]));
                for (int code : cs) press(code, true);
                return null;
            }
            cur.frames++;
            long took = (now - cur.startNs) / 1_000_000L;
            if (took < cur.ms) return null;
            KeyHold h = cur;
            // cur is cleared before release, so a failing release cannot leave the finished hold
            // in place.
            cur = null;
            h.release();
            return "held " + h.args.trim() + " → вышло " + took + " мс, кадров " + h.frames;
        }

        private void release() {
            // Keys are released in reverse order, so modifiers listed first are still held while
            // later keys are released.
            for (int i = codes.length - 1; i >= 0; i--) press(codes[i], false);
        }
    }

    private static int[] codes(String[] names) {
        int[] out = new int[names.length];
        for (int i = 0, n = names.length; i < n; i++) {
            try {
                // Names are upper-cased and looked up as GLFW_KEY_ constants: "a" gives GLFW_KEY_A
                // and "left_shift" gives GLFW_KEY_LEFT_SHIFT; an unknown name throws
                // IllegalArgumentException.
                out[i] = GLFW.class.getField("GLFW_KEY_" + names[i].toUpperCase(Locale.ROOT)).getInt(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("unknown key " + names[i]);
            }
        }
        return out;
    }

    private static void press(int code, boolean down) {
        class_310 mc = class_310.method_1551();
        // The key is recorded before the mask is built, so the mask reflects EditorShell.keyHeld
        // after this change.
        EditorShell.simulateKey(code, down);
        int mods = 0;
        if (EditorShell.keyHeld(GLFW.GLFW_KEY_LEFT_SHIFT) || EditorShell.keyHeld(GLFW.GLFW_KEY_RIGHT_SHIFT)) mods |= GLFW.GLFW_MOD_SHIFT;
        if (EditorShell.keyHeld(GLFW.GLFW_KEY_LEFT_CONTROL) || EditorShell.keyHeld(GLFW.GLFW_KEY_RIGHT_CONTROL)) mods |= GLFW.GLFW_MOD_CONTROL;
        if (EditorShell.keyHeld(GLFW.GLFW_KEY_LEFT_ALT) || EditorShell.keyHeld(GLFW.GLFW_KEY_RIGHT_ALT)) mods |= GLFW.GLFW_MOD_ALT;
        long window = mc.method_22683().method_4490();
        // Dispatches through the client's keyboard handler as a press or a release.
        mc.field_1774.method_1466(window, code, GLFW.glfwGetKeyScancode(code), down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, mods);
    }

    private static String held() {
        return "held=" + EditorShell.simulatedKeys();
    }

    public static String frameState() {
        EditorProbe q = EditorScreens.current();
        if (q != null) return q.describeFrame();
        // Without an editor probe, reports the simple class name of the object in field_1755, or
        // "null".
        class_437 s = class_310.method_1551().field_1755;
        return "screen=" + (s == null ? "null" : s.getClass().getSimpleName());
    }

    private static String on(Function<EditorProbe, String> command) {
        EditorProbe q = EditorScreens.current();
        // Returns NO_EDITOR instead of running the command when no editor screen is open.
        return q == null ? NO_EDITOR : command.apply(q);
    }

    private static final class NoEditor extends RuntimeException {

        NoEditor() {
            // Suppression and stack trace are disabled, so the wait failure carries only the
            // message; toString reports it as a timeout.
            super(NO_EDITOR, null, false, false);
        }

        @Override
        public String toString() {
            return "timeout " + NO_EDITOR;
        }
    }

}
