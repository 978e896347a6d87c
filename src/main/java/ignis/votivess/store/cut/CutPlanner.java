package ignis.votivess.store.cut;

import ignis.votivess.core.Consts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Планировщик нарезки — чистая функция без mc.*.
 *
 * Время замеров — миллисекунды с начала записи. Каждый замер даёт окно вокруг себя;
 * окна соседних замеров, перекрывающиеся или почти смыкающиеся, сливаются в один кусок.
 */
public final class CutPlanner {

    /** Служебные маркеры монтажа. */
    public static final String START_CUT = "_RM_START_CUT";
    public static final String END_CUT   = "_RM_END_CUT";
    public static final String SPLIT     = "_RM_SPLIT";

    /** Префикс имён маркеров замеров. */
    public static final String SNAP_PREFIX = "votivess:";

    private CutPlanner() {}

    /**
     * Поза камеры замера; {@code null} — позы нет (см. {@link #ofMarker}).
     */
    public record Pose(double x, double y, double z, float yaw, float pitch) {

        /** Нули во всех пяти полях означают, что позы нет. */
        public static Pose ofMarker(double x, double y, double z, float yaw, float pitch) {
            // A pose stored as all zeros cannot be told apart from a missing pose, so such a pose
            // is dropped.
            if (x == 0 && y == 0 && z == 0 && yaw == 0 && pitch == 0) return null;
            return new Pose(x, y, z, yaw, pitch);
        }
    }
    public record Snap(String sid, int n, int t, Pose pose) {
        /** Имя маркера замера. */
        public String markerName() { return SNAP_PREFIX + sid + ":" + n; }
    }

    /** Замер, приписанный к окну, с тайм-кодом внутри дубля (см. {@link SnapAt#at()}). */
    public record SnapAt(Snap snap, int t, int at) {}
    /** Маркер монтажа: имя, время в шкале записи, поза. */
    public record PlannedMarker(String name, int time, Pose pose) {}

    /** Один «кусок» = одно окно. Границы окна — в шкале записи. */
    public record Window(int index, int from, int to, List<SnapAt> snaps) {
        /**
         * Must stay equal to the shift used in plan, or the at values and the piece boundaries
         * fall out of step.
         */
        public int shift() { return Math.max(1, from); }
        /** Имя куска по номерам его первого и последнего замеров. */
        public String pieceName() {
            return CutPlanner.name(snaps.get(0).snap().n(), snaps.get(snaps.size() - 1).snap().n());
        }
    }
    /** Имя куска по номерам первого и последнего замеров. */
    public static String name(int first, int last) {
        return first == last ? String.format(Locale.ROOT, "s%02d", first)
                             : String.format(Locale.ROOT, "s%02d-%02d", first, last);
    }

    public record Plan(int duration, List<Window> windows,
                       List<PlannedMarker> markers, List<String> skipped) {}

    public static Plan plan(List<Snap> input, int duration) {
        // Shorter recordings leave no room for a window with to > shift, where shift is at least
        // 1.
        if (duration < 2) {
            throw new IllegalArgumentException(
                    "длительность записи " + duration + " мс — резать нечего");
        }

        List<Snap> sorted = new ArrayList<>(input);
        // Snaps are ordered by their clamped time, so snaps past either end of the recording land
        // at 0 or at the duration; ties are broken by number so that the lower number wins a
        // shared time.
        sorted.sort(Comparator.comparingInt((Snap s) -> clamp(s.t, duration)).thenComparingInt(s -> s.n));

        List<String> skipped = new ArrayList<>();
        List<MutableWindow> open = new ArrayList<>();
        int lastT = Integer.MIN_VALUE;
        for (int i = 0; i < sorted.size(); i++) {
            Snap s = sorted.get(i);
            int t = clamp(s.t, duration);
            // Only the first snap at a given clamped time is kept. Sorting puts the duplicates
            // next to each other, so comparing with the previous time is enough.
            if (t == lastT) {
                skipped.add("№" + s.n + ": то же время " + t + " мс, что у предыдущего");
                continue;
            }
            lastT = t;
            // Each snap opens a window of 5000 ms on each side, clipped to the recording. For
            // example, t=3000 with duration 20000 gives [0, 8000].
            int a = Math.max(0, t - Consts.CUT_BEFORE_MS);
            int b = Math.min(duration, t + Consts.CUT_AFTER_MS);
            MutableWindow cur = open.isEmpty() ? null : open.get(open.size() - 1);
            // окно, начинающееся не дальше 2 мс от конца предыдущего, сливается с ним
            if (cur == null || a > cur.to + Consts.CUT_MERGE_GAP_MS) {
                cur = new MutableWindow(a, b);
                open.add(cur);
            } else {
                cur.to = Math.max(cur.to, b);
            }
            cur.snaps.add(new int[] {i, t});
        }

        List<Window> windows = new ArrayList<>();
        List<PlannedMarker> markers = new ArrayList<>();
        markers.add(new PlannedMarker(START_CUT, 0, null));
        for (MutableWindow w : open) {
            // The take starts at 1 ms or later, even when the window starts at 0. This keeps the
            // END_CUT marker after the START_CUT marker at 0.
            int shift = Math.max(1, w.from);
            // This holds only when the whole window lies within the first millisecond. Its snaps
            // are then reported as skipped instead of producing a piece.
            if (w.to <= shift) {
                // окно выродилось — дубль не построить
                for (int[] ref : w.snaps) {
                    skipped.add("№" + sorted.get(ref[0]).n + ": вырожденное окно ["
                            + w.from + ", " + w.to + "]");
                }
                continue;
            }
            List<SnapAt> snaps = new ArrayList<>();
            for (int[] ref : w.snaps) {
                Snap s = sorted.get(ref[0]);
                int t = ref[1];
                // The time code inside the take counts from shift. For example, t=6000 in the
                // window [1000, 11000] gives at=5000.
                snaps.add(new SnapAt(s, t, Math.max(0, t - shift)));
                markers.add(new PlannedMarker(s.markerName(), t, s.pose));
            }
            // Each window adds END_CUT at its start, START_CUT at its end and SPLIT 1 ms later.
            // Together with the opening START_CUT at 0, this alternates cut and keep regions along
            // the recording timeline.
            markers.add(new PlannedMarker(END_CUT, shift, null));
            markers.add(new PlannedMarker(START_CUT, w.to, null));
            markers.add(new PlannedMarker(SPLIT, w.to + 1, null));
            // The index is the position among the built windows, so degenerate windows leave no
            // gaps in the numbering.
            windows.add(new Window(windows.size(), w.from, w.to, java.util.Collections.unmodifiableList(snaps)));
        }

        // The sort is stable, so markers that share a time keep their insertion order.
        markers.sort(Comparator.comparingInt(PlannedMarker::time));
        return new Plan(duration, java.util.Collections.unmodifiableList(windows),
                java.util.Collections.unmodifiableList(markers),
                java.util.Collections.unmodifiableList(skipped));
    }

    private static int clamp(int t, int duration) {
        return Math.max(0, Math.min(duration, t));
    }

    private static final class MutableWindow {
        final int from;
        int to;
        final List<int[]> snaps = new ArrayList<>();

        MutableWindow(int from, int to) {
            this.from = from;
            this.to = to;
        }
    }
}
