package ignis.votivess.model;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

/**
 * История правок: стеки снимков неизменяемой модели ProjectState для
 * undo/redo. Правки одного ключа, идущие чаще MERGE_MS, сливаются в один
 * шаг; жест (beginGesture/endGesture) даёт один шаг целиком.
 */
public final class History {
    public static final int DEPTH = 200;
    public static final long MERGE_MS = 1200L;

    /**
     * Values of diff: a snapshot number 0 or above, or one of these two negatives.
     */
    static final int VISIBLE = -1;  // изменение видно с любого снимка
    static final int NOTHING = -2;  // изменений нет

    /**
     * Владелец состояния: state() — текущее состояние, travelTo — переход
     * к восстановленному.
     */
    interface Host {
        ProjectState state();
        void travelTo(ProjectState state);
    }

    /**
     * Результат перехода: откуда, куда и сколько промежуточных шагов
     * пройдено без видимых изменений.
     */
    public record Travel(ProjectState from, ProjectState to, int silent) {}

    private final Host host;
    private final LongSupplier clock;

    private final ArrayDeque<ProjectState> past = new ArrayDeque<>();
    private final ArrayDeque<ProjectState> future = new ArrayDeque<>();
    private String lastKey;
    private long lastAt;
    private ProjectState gestureStart;
    private String gestureKey;

    History(Host host) {
        this(host, System::currentTimeMillis);
    }

    History(Host host, LongSupplier clock) {
        this.host = host;
        this.clock = clock;
    }

    /**
     * Запоминает prev как шаг истории, если правка что-то изменила.
     */
    void record(ProjectState prev, ProjectState next, String key) {
        if (gestureStart != null) {
            return; /* жест записывается целиком в endGesture */
        }
        if (diff(prev, next) == NOTHING) {
            return;
        }
        long now = clock.getAsLong();
        // A null key never merges. The clock is refreshed on every merge, so a steady series keeps
        // merging however long it runs in total.
        if (key != null && key.equals(lastKey) && now - lastAt < MERGE_MS
            && !past.isEmpty()) {
            // Only the state before the first edit of the series is kept, so one undo reverts the
            // whole series.
            lastAt = now; /* серия правок одного ключа сливается в один шаг */
            return;
        }
        push(prev);
        lastKey = key;
        lastAt = now;
    }

    /**
     * Начало жеста. Тот же ключ продолжает текущий жест, другой —
     * завершает его и начинает новый.
     */
    public void beginGesture(String key) {
        if (gestureStart != null) {
            if (Objects.equals(key, gestureKey)) {
                return;
            }
            // Ending the old gesture first pushes its start as a separate step before the new
            // start is taken.
            endGesture();
        }
        gestureStart = host.state();
        gestureKey = key;
    }

    /**
     * Завершает жест: если состояние изменилось, начало жеста уходит в
     * историю одним шагом.
     */
    public void endGesture() {
        if (gestureStart == null) {
            return;
        }
        ProjectState start = gestureStart;
        gestureStart = null;
        gestureKey = null;
        // Cleared so the next record with the old key cannot be swallowed into the gesture's step.
        lastKey = null; /* следующая правка не сливается с жестом */
        if (diff(start, host.state()) != NOTHING) {
            push(start);
        }
    }

    public boolean inGesture() {
        return gestureStart != null;
    }

    public String gestureKey() {
        return gestureKey;
    }

    /* Новый шаг обрезает прошлое до DEPTH и очищает будущее. */
    private void push(ProjectState before) {
        past.push(before);
        while (past.size() > DEPTH) {
            // The oldest step is dropped; the newest is at the head.
            past.removeLast();
        }
        // Any new step invalidates redo.
        future.clear();
    }

    /**
     * Шаг назад до первого изменения, видимого с currentSnap; открытый
     * жест сначала завершается.
     */
    public Travel undo(int currentSnap) {
        // Closing an open gesture first makes its changes a normal step that this undo can reach.
        endGesture();
        return travel(past, future, currentSnap);
    }

    /**
     * Шаг вперёд — симметрично.
     */
    public Travel redo(int currentSnap) {
        endGesture();
        return travel(future, past, currentSnap);
    }

    /**
     * Есть ли что отменить с учётом открытого жеста.
     */
    public boolean canUndo(int currentSnap) {
        ProjectState cur = host.state();
        if (gestureStart != null) {
            // Changes made during an open gesture count as undoable if they are visible from
            // currentSnap.
            int d = diff(cur, gestureStart);
            if (visible(d, currentSnap)) {
                return true;
            }
            cur = gestureStart;
        }
        return steps(past, cur, currentSnap) > 0;
    }

    /**
     * Есть ли что вернуть; под жестом с изменениями — нет.
     */
    public boolean canRedo(int currentSnap) {
        // Redo would lose unrecorded gesture changes, so it is reported unavailable.
        if (gestureStart != null && diff(gestureStart, host.state()) != NOTHING) {
            return false;
        }
        return steps(future, host.state(), currentSnap) > 0;
    }

    public int undoDepth() {
        return past.size();
    }

    public int redoDepth() {
        return future.size();
    }

    public void clear() {
        past.clear();
        future.clear();
        gestureStart = null;
        gestureKey = null;
        lastKey = null;
    }

    /* Перекладывает снимки из from в to до первого видимого изменения и
    переводит владельца в восстановленное состояние. */
    private Travel travel(
        ArrayDeque<ProjectState> from, ArrayDeque<ProjectState> to, int currentSnap
    ) {
        ProjectState start = host.state();
        int n = steps(from, start, currentSnap);
        if (n == 0) {
            // null means nothing visible to travel to; host state and stacks stay untouched.
            return null;
        }
        ProjectState cur = start;
        for (int i = 0; i < n; i++) {
            ProjectState target = from.pop();
            // The state being left goes onto the other stack, so redo after undo returns to it.
            to.push(cur);
            while (to.size() > DEPTH) {
                to.removeLast();
            }
            // Each step is applied on top of the previous result, so fields restore does not take
            // from the snapshot stay those of the live state.
            cur = restore(target, cur);
        }
        lastKey = null;
        host.travelTo(cur);
        // silent = n - 1: e.g. n = 3 means two invisible steps were passed before the visible one.
        return new Travel(start, cur, n - 1);
    }

    /* Число снимков до первого видимого изменения или 0, если его нет. */
    private static int steps(
        ArrayDeque<ProjectState> stack, ProjectState cur, int currentSnap
    ) {
        int k = 0;
        ProjectState probe = cur;
        // Walks from the newest snapshot and compares each against the one before it. Example:
        // changes on snaps 2, 2, 5 with currentSnap 5 gives 3.
        for (ProjectState s : stack) {
            k++;
            if (visible(diff(probe, s), currentSnap)) {
                return k;
            }
            probe = s;
        }
        return 0;
    }

    /* Изменение видно, если оно общее или касается текущего снимка. */
    private static boolean visible(int d, int currentSnap) {
        // Changes on other snapshots stay hidden and undo skips through them.
        return d == VISIBLE || d >= 0 && d == currentSnap;
    }

    /**
     * Applies fix to every stored snapshot and to an open gesture start, keeping stack order, so
     * history stays consistent with a rewrite of the live state.
     */
    void rewrite(UnaryOperator<ProjectState> fix) {
        rewrite(past, fix);
        rewrite(future, fix);
        if (gestureStart != null) {
            gestureStart = fix.apply(gestureStart);
        }
    }

    private static void rewrite(
        ArrayDeque<ProjectState> stack, UnaryOperator<ProjectState> fix
    ) {
        ArrayDeque<ProjectState> copy = new ArrayDeque<>(stack.size());
        for (ProjectState s : stack) {
            copy.addLast(fix.apply(s));
        }
        stack.clear();
        stack.addAll(copy);
    }

    /**
     * NOTHING, если разницы нет; номер снимка, если отличаются камера или
     * кроп только этого снимка; иначе VISIBLE.
     */
    static int diff(ProjectState a, ProjectState b) {
        if (!a.log().equals(b.log()) || !a.text().equals(b.text())
            || !a.frame().equals(b.frame())
            || !sameScene(a.scene(), b.scene())) {
            return VISIBLE;
        }
        // Equal by reference only; equal but distinct maps fall through to the per-snapshot
        // comparison.
        if (a.bySnap() == b.bySnap()) {
            return NOTHING;
        }
        Set<Integer> keys = new HashSet<>(a.bySnap().keySet());
        keys.addAll(b.bySnap().keySet());
        int only = NOTHING;
        for (int n : keys) {
            var x = a.snap(n);
            var y = b.snap(n);
            // A snapshot missing on one side counts as null camera and null crop, so missing and
            // empty compare equal.
            if (Objects.equals(camera(x), camera(y))
                && Objects.equals(crop(x), crop(y))) {
                continue;
            }
            if (only != NOTHING) {
                return VISIBLE; /* изменён уже второй снимок */
            }
            only = n;
        }
        return only;
    }

    private static boolean sameScene(ProjectState.Scene a, ProjectState.Scene b) {
        // Only effects and weather are compared; fxPaused and extra changes are invisible to
        // history.
        return a == b || a.effects().equals(b.effects())
            && a.weather().equals(b.weather());
    }

    private static ProjectState.Camera camera(ProjectState.Snap s) {
        return s == null ? null : s.camera();
    }

    private static ProjectState.Vec2 crop(ProjectState.Snap s) {
        return s == null || s.quick() == null ? null : s.quick().crop();
    }

    /**
     * Снимок поверх текущего состояния: из snap берутся лог, текст, кадр,
     * эффекты и погода сцены, камеры и кропы снимков; остальное — из cur.
     */
    static ProjectState restore(ProjectState snap, ProjectState cur) {
        var cs = cur.scene();
        var scene = new ProjectState.Scene(
            cs.fxPaused(), snap.scene().effects(), snap.scene().weather(), cs.extra()
        );
        Map<Integer, ProjectState.Snap> by = new HashMap<>();
        Set<Integer> keys = new HashSet<>(snap.bySnap().keySet());
        keys.addAll(cur.bySnap().keySet());
        for (int n : keys) {
            var a = snap.snap(n);
            var c = cur.snap(n);
            var cq = c == null ? null : c.quick();
            var crop = crop(a);
            // Quick is kept if there is a crop or the live quick has extra data, so restoring
            // never drops live extra data.
            var q = crop == null && (cq == null || cq.extra().isEmpty()) ? null
                : new ProjectState.Quick(crop, cq == null ? null : cq.extra());
            var r = new ProjectState.Snap(c == null ? null : c.at(), camera(a), q, c == null ? null : c.extra());
            // Snapshots that end up empty are dropped rather than stored.
            if (!r.isEmpty()) {
                by.put(n, r);
            }
        }
        // Version, base, updated, view and extra always stay as in cur; undo never changes them.
        return new ProjectState(
            cur.v(), cur.base(), cur.updated(), cur.view(), snap.log(), snap.text(),
            snap.frame(), scene, by, cur.extra()
        );
    }
}
