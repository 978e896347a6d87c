package ignis.votivess.ui.workshop;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.ui.edit.ActionLog;
import ignis.votivess.ui.edit.EditorShell;
import ignis.votivess.workshop.WorkshopSession;
import ignis.votivess.workshop.camera.CameraRig;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/** Клавишный «полёт» по сцене — свободная камера {@code WASD}+{@code Space}.*/
final class CameraFly {
    /** Метка жеста истории: все тики полёта — одна запись. */
    static final String KEY = "cam.fly";
    /** Зажатые клавиши — чтобы отличить автоповтор от нового нажатия. */
    private final Set<Integer> down = new HashSet<>();
    private final Set<Integer> armed = new HashSet<>();
    private long shiftAt;
    private long lastNs;
    /** Проект, над снимком которого идёт серия; {@code null} — серия не идёт. */
    private ProjectStore project;
    private int n;
    private ProjectState.Camera startCamera;
    /** Серия держится на одном только {@code Shift} — кнопка «Камера» ещё может её оборвать. */
    private boolean shiftOnly;
    private String block = "-";
    /** Диагностика серий для {@link #describe()}. */
    private int series;
    private int rollbacks;
    private long seriesFrames;
    private double seriesPath;
    private final WorkshopSession session;
    private final WorkshopScreen screen;

    CameraFly(WorkshopSession session, WorkshopScreen screen) {
        this.session = session;
        this.screen = screen;
    }

    /**
     * Запоминает нажатие; возвращает {@code true} для автоповтора. Новое нажатие клавиши, не относящейся
     * к полёту и не модификатора, прерывает серию.
     */
    boolean noteKey(int keyCode) {
        // GLFW codes outside 32..348 (space to menu) are not tracked; they end the series and are
        // never reported as repeats.
        if (!valid(keyCode)) {
            interrupt();
            return false;
        }
        // Set.add returns false when the key is already held, so a repeat never counts as a new
        // press and never interrupts the series.
        boolean repeat = !down.add(keyCode);
        if (!repeat && !EditorShell.flyKey(keyCode) && !modifier(keyCode)) {
            interrupt();
        }
        return repeat;
    }

    /** Фиксируем только фактическое нажатие, а не текущее удержание. */
    void arm(int keyCode) {
        if (!EditorShell.flyKey(keyCode)) {
            return;
        }
        // shiftAt is stamped only when no Shift is armed yet, so pressing the second Shift does
        // not restart the 120 ms delay.
        if (shift(keyCode) && !shiftArmed()) {
            shiftAt = System.nanoTime();
        }
        armed.add(keyCode);
    }

    /** Клавиша автоматически снимает собственное участие в серии. */
    void keyReleased(int keyCode) {
        down.remove(keyCode);
        armed.remove(keyCode);
    }

    /** Нажатие «Камера» прерывает серию на одном {@code Shift} и откатывает её. */
    void cameraPressed() {
        if (project != null && shiftOnly) {
            interrupt();
        }
    }

    /** {@code Shift} сейчас занят полётом. */
    boolean shiftIsFlight() {
        return project != null && !shiftOnly && shiftArmed();
    }

    void interrupt() {
        CameraRig.flyStop();
        endSeries(true);
        armed.clear();
    }

    void frame(String block) {
        long now = System.nanoTime();
        // A gap over half a second between frames (a pause or a hidden screen) resets the rig's
        // fly state so the next frame does not move by the whole gap.
        if (lastNs != 0L && now - lastNs > Consts.CAM_FLY_GAP_MS * 1_000_000L) {
            CameraRig.flyReset();
        }
        lastNs = now;
        down.removeIf(k -> !EditorShell.keyHeld(k));
        armed.removeIf(k -> !EditorShell.keyHeld(k));
        this.block = block == null ? "-" : block;

        // Полёт действует только на своём кадре: открытый блок, иной снимок или чужой проект — и он
        // останавливается сам, не дожидаясь следующего нажатия.
        SnapCatalog.Entry e = session.snap();
        // A series is bound to the session's current project and snapshot number. With no series
        // running, any frame with no open block counts as its own frame.
        boolean ownFrame = block == null && (project == null
                || session.project() == project && !project.isClosed()
                && e != null && e.n() == n);
        if (!ownFrame) {
            // Only interrupt when there is something to stop; interrupt also clears armed keys, so
            // a key held across a block must be pressed again.
            if (project != null || !armed.isEmpty()) {
                interrupt();
            }
            CameraRig.flyFrame(false, false, false, false, false, false, 1.0);
            return;
        }
        // While either Control is held, the speed factor passed to the rig is 3.0 instead of 1.0.
        boolean ctrl = EditorShell.keyHeld(GLFW.GLFW_KEY_LEFT_CONTROL) || EditorShell.keyHeld(GLFW.GLFW_KEY_RIGHT_CONTROL);
        boolean w = armed.contains(GLFW.GLFW_KEY_W), s = armed.contains(GLFW.GLFW_KEY_S);
        boolean a = armed.contains(GLFW.GLFW_KEY_A), d = armed.contains(GLFW.GLFW_KEY_D), up = armed.contains(GLFW.GLFW_KEY_SPACE);
        boolean others = w || s || a || d || up;
        // Shift flies down only after being armed for at least 120 ms, and never
        // while the shell has a selection. Ctrl+Shift alone cannot start a series, so that chord
        // stays free for other use; once a series runs, it is allowed.
        boolean downKey = shiftArmed() && now - shiftAt >= Consts.CAM_FLY_SHIFT_MS * 1_000_000L
                && !screen.shell().hasSelection()
                && (project != null || others || !ctrl);
        boolean keys = others || downKey;
        if (project == null && keys && e != null && session.project() != null) {
            start(session.project(), e.n());
        }
        if (project == null) {
            CameraRig.flyFrame(false, false, false, false, false, false, 1.0);
            return;
        }
        // Any movement key besides Shift makes the series permanent, so cameraPressed and rollback
        // no longer undo it.
        if (others) {
            shiftOnly = false;
        }

        double len = CameraRig.flyFrame(w, s, a, d, up, downKey, ctrl ? Consts.CAM_FLY_FAST : 1.0);
        if (len > 0) {
            seriesFrames++;
            seriesPath += len;
            // The gesture is reopened if something else closed it, so every pose write in the
            // series stays in one KEY history entry.
            if (!project.history().inGesture()) {
                project.history().beginGesture(KEY);
            }
            WorkshopFrameSource.writePose(project, n, KEY);
        }
        // The series ends without rollback only after the keys are released and the rig has
        // stopped gliding, so the glide tail is still recorded.
        if (!keys && !CameraRig.flyGliding()) {
            endSeries(false);
        }
    }

    private void start(ProjectStore p, int snapN) {
        project = p;
        n = snapN;
        // A missing snapshot gives a null start camera; rollback then restores null on an empty
        // snapshot.
        ProjectState.Snap s = p.state().snap(snapN);
        startCamera = s == null ? null : s.camera();
        shiftOnly = true;
        seriesFrames = 0;
        seriesPath = 0;
        series++;
        // Жест истории открывается сразу при старте серии.
        p.history().beginGesture(KEY);
        ActionLog.note("cam:fly");
        if (SpikeGate.enabled()) {
            DaldelinSS.LOG.info("DaldelinSS workshop: жест камеры fly, клавиши {}", names(armed));
        }
    }

    private void endSeries(boolean rollback) {
        ProjectStore p = project;
        if (p == null) {
            return;
        }
        // project is cleared first, so nested or repeated calls through interrupt do nothing.
        project = null;
        // Закрытый проект не трогаем.
        if (p.isClosed()) {
            return;
        }
        // Only a pure-Shift series is undone, by writing the start camera back into the state
        // under the same history key and snapping the rig to it.
        if (rollback && shiftOnly) {
            // Серия на одном Shift: возвращаем камеру к точке старта.
            ProjectState s = p.state();
            ProjectState.Snap old = s.snap(n);
            p.apply(s.withSnap(n, (old == null ? ProjectState.Snap.EMPTY : old).withCamera(startCamera)),
                    KEY);
            CameraRig.set(startCamera, 0L);
            rollbacks++;
        }
        // The gesture is closed only if it is still this class's own, so another tool's open
        // gesture is left alone.
        if (KEY.equals(p.history().gestureKey())) {
            p.history().endGesture();
        }
    }

    private boolean shiftArmed() {
        return armed.contains(GLFW.GLFW_KEY_LEFT_SHIFT) || armed.contains(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    private static boolean shift(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_LEFT_SHIFT || keyCode == GLFW.GLFW_KEY_RIGHT_SHIFT;
    }

    private static boolean modifier(int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_CONTROL, GLFW.GLFW_KEY_RIGHT_ALT -> true;
            default -> false;
        };
    }

    private static boolean valid(int keyCode) {
        // Matches the GLFW printable and function key range, from space to menu.
        return keyCode >= GLFW.GLFW_KEY_SPACE && keyCode <= GLFW.GLFW_KEY_MENU;
    }

    /** Зажата ли любая из трёх кнопок мыши. */
    static boolean mouseHeld() {
        // The window handle comes from the client's window; all three buttons are polled directly
        // from GLFW.
        long w = class_310.method_1551().method_22683().method_4490();
        return GLFW.glfwGetMouseButton(w, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetMouseButton(w, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS
                || GLFW.glfwGetMouseButton(w, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS;
    }

    private static String names(Set<Integer> keys) {
        Set<String> out = new TreeSet<>();
        for (int k : keys) {
            out.add(switch (k) {
                case GLFW.GLFW_KEY_W -> "W";
                case GLFW.GLFW_KEY_S -> "S";
                case GLFW.GLFW_KEY_A -> "A";
                case GLFW.GLFW_KEY_D -> "D";
                case GLFW.GLFW_KEY_SPACE -> "SPACE";
                case GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT -> "SHIFT";
                default -> Integer.toString(k);
            });
        }
        return String.join("+", out);
    }

    /** Строка состояния полёта для диагностики. */
    String describe() {
        // Locale.ROOT keeps the decimal point fixed whatever the user locale is.
        return String.format(Locale.ROOT,
                "fly armed=%s series=%s speed=%.2f glide=%s shiftOnly=%s block=%s |"
                        + " серий %d, откатов %d, последняя: кадров %d, путь %.3f",
                armed.isEmpty() ? "-" : names(armed), project == null ? "off" : "on n=" + n,
                CameraRig.flySpeed(), CameraRig.flyGliding(), shiftOnly, block,
                series, rollbacks, seriesFrames, seriesPath);
    }

}
