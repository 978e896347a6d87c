package daldelin.ss.spike.replay.cut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Чистое планирование cut-рендера: вход — моменты-кандидаты (снапы), выход —
 * непересекающиеся окна вокруг них и сетка маркеров replaymod. Снапы, чьи окна
 * сходятся ближе чем на {@link #MERGE_GAP_MS}, делят одно окно.
 *
 * <p>AWT-зависимостей нет — чистая логика.
 *
 * <p>Имена маркеров снапов идут с префиксом {@code votivess:}. Для каждого окна
 * {@code [from, to]} ставятся {@code _RM_END_CUT} на {@code max(1, from)},
 * {@code _RM_START_CUT} на {@code to} и {@code _RM_SPLIT} на {@code to + 1};
 * в начале записи стоит {@code _RM_START_CUT} на 0.
 */
public final class CutPlanner {

    public static final String START_CUT = "_RM_START_CUT";
    public static final String END_CUT = "_RM_END_CUT";
    public static final String SPLIT = "_RM_SPLIT";

    public static final String SNAP_PREFIX = "votivess:";

    public static final int WINDOW_BEFORE_MS = 5_000;
    public static final int WINDOW_AFTER_MS = 5_000;
    public static final int MERGE_GAP_MS = 2;

    private CutPlanner() {
    }

    /** Поза маркера; нулевая во всех полях считается отсутствующей. */
    public record Pose(double x, double y, double z, float yaw, float pitch) {
        public static Pose ofMarker(double x, double y, double z, float yaw, float pitch) {
            // An all-zero pose is returned as null, so it cannot be told apart from having no pose
            // at all.
            if (x == 0 && y == 0 && z == 0 && yaw == 0 && pitch == 0) {
                return null;
            }
            return new Pose(x, y, z, yaw, pitch);
        }
    }

    /** Один момент-кандидат: идентификатор {@code sid}, номер {@code n}, время {@code t} и поза. */
    public record Snap(String sid, int n, int t, Pose pose) {
        public String markerName() {
            return SNAP_PREFIX + sid + ":" + n;
        }
    }

    /** Снап в окне: время в записи и {@code at} — время относительно сдвига окна. */
    public record SnapAt(Snap snap, int t, int at) {
    }

    public record PlannedMarker(String name, int time, Pose pose) {
    }

    public record Window(int index, int from, int to, List<SnapAt> snaps) {
        /** Сдвиг начала окна, не меньше 1. */
        public int shift() {
            return Math.max(1, from);
        }

        /** Имя куска: {@code s<nn>} или {@code s<first>-<last>} по номерам первого и последнего снапа. */
        public String pieceName() {
            // This needs at least one snap. plan() only creates windows after adding a snap, so
            // its windows are never empty.
            int first = snaps.get(0).snap().n();
            int last = snaps.get(snaps.size() - 1).snap().n();
            return first == last
                    ? String.format(Locale.ROOT, "s%02d", first)
                    : String.format(Locale.ROOT, "s%02d-%02d", first, last);
        }
    }

    /**
     * {@code markers} уже отсортированы по {@code time}; {@code skipped} — моменты,
     * выпавшие при планировании (дубль времени, выродившееся окно), для сводки
     * оператору.
     */
    public record Plan(int duration, List<Window> windows,
            List<PlannedMarker> markers, List<String> skipped) {
    }

    public static Plan plan(List<Snap> input, int duration) {
        // A duration of 0 or 1 ms is rejected before any window is built.
        if (duration < 2) {
            throw new IllegalArgumentException(
                    "длительность записи " + duration + " мс — резать нечего");
        }
        List<Snap> sorted = new ArrayList<>(input);
        // Snaps are sorted by clamped time, so snaps past the end of the recording group at
        // `duration`. Ties are ordered by n, which means the lowest number survives the duplicate
        // check below.
        sorted.sort(Comparator.comparingInt((Snap s) -> clamp(s.t(), duration)).thenComparingInt(Snap::n));

        List<String> skipped = new ArrayList<>();
        List<MutableWindow> open = new ArrayList<>();
        int lastT = Integer.MIN_VALUE;
        for (int i = 0; i < sorted.size(); i++) {
            Snap s = sorted.get(i);
            int t = clamp(s.t(), duration);
            // Equal times are adjacent only because of the sort. The first snap at a time is kept
            // and the rest are skipped.
            if (t == lastT) {
                skipped.add("№" + s.n() + ": то же время " + t + " мс, что у предыдущего");
                continue;
            }
            lastT = t;
            // For example, t=3000 with duration=60000 gives the window [0, 8000]. t=58000 gives
            // [53000, 60000].
            int start = Math.max(0, t - WINDOW_BEFORE_MS);
            int end = Math.min(duration, t + WINDOW_AFTER_MS);
            MutableWindow cur = open.isEmpty() ? null : open.get(open.size() - 1);
            // окно, начинающееся не дальше MERGE_GAP_MS от конца предыдущего, сливается с ним
            if (cur != null && start <= cur.to + MERGE_GAP_MS) {
                cur.to = Math.max(cur.to, end);
            } else {
                cur = new MutableWindow(start, end);
                open.add(cur);
            }
            // ref[0] indexes `sorted`, not `input`.
            cur.snaps.add(new int[] {i, t});
        }

        List<Window> windows = new ArrayList<>();
        List<PlannedMarker> markers = new ArrayList<>();
        markers.add(new PlannedMarker(START_CUT, 0, null));
        for (MutableWindow w : open) {
            // This matches Window.shift(). Window [0, 8000] gets END_CUT at 1 rather than 0.
            int shift = Math.max(1, w.from);
            if (w.to <= shift) {
                // окно не длиннее сдвига — рендерить нечего, все его снапы пропускаются
                for (int[] ref : w.snaps) {
                    skipped.add("№" + sorted.get(ref[0]).n()
                            + ": вырожденное окно [" + w.from + ", " + w.to + "]");
                }
                continue;
            }
            List<SnapAt> snaps = new ArrayList<>();
            for (int[] ref : w.snaps) {
                Snap s = sorted.get(ref[0]);
                int t = ref[1];
                // `at` is clamped to 0, so a snap at t=0 in a window shifted by 1 gets at=0.
                snaps.add(new SnapAt(s, t, Math.max(0, t - shift)));
                markers.add(new PlannedMarker(s.markerName(), t, s.pose()));
            }
            markers.add(new PlannedMarker(END_CUT, shift, null));
            markers.add(new PlannedMarker(START_CUT, w.to, null));
            // Window [0, 8000] produces END_CUT at 1, its snap markers, START_CUT at 8000 and
            // SPLIT at 8001.
            markers.add(new PlannedMarker(SPLIT, w.to + 1, null));
            windows.add(new Window(windows.size(), w.from, w.to, Collections.unmodifiableList(snaps)));
        }
        // List.sort is stable, so markers with equal times keep the order they were added in. The
        // initial START_CUT at 0 therefore stays first.
        markers.sort(Comparator.comparingInt(PlannedMarker::time));
        return new Plan(duration, Collections.unmodifiableList(windows),
                Collections.unmodifiableList(markers), Collections.unmodifiableList(skipped));
    }

    private static int clamp(int t, int duration) {
        // For example, t=-300 becomes 0, and t=70000 with duration=60000 becomes 60000.
        return Math.max(0, Math.min(duration, t));
    }

    private static final class MutableWindow {
        final int from;
        int to;
        final List<int[]> snaps = new ArrayList<>(); // {индекс в sorted, t}

        MutableWindow(int from, int to) {
            this.from = from;
            this.to = to;
        }
    }
}
