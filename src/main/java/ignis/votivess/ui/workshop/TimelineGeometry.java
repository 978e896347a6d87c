package ignis.votivess.ui.workshop;

import ignis.votivess.core.Consts;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

/**
 * Геометрия таймлайна: перевод времени в пиксели и обратно, сетка тиков, раскладка и формат ярлыков.
 */
final class TimelineGeometry {

    /** Минимальный зазор между ярлыками, px. */
    static final int LABEL_GAP = 4;
    /** Ярлык метки слепка. */
    static final String SNAP_LABEL = "слепок";

    private TimelineGeometry() {}

    /** Виды ярлыков. */
    enum LabelKind { OFFSET, SNAP, LEFT, RIGHT }

    /**
     * Тик сетки.
     *
     * @param second {@code true} — секундный тик; {@code false} — полутик.
     * @param x      пиксель тика, зажатый в дорожку.
     */
    record Tick(int t, int x, boolean second) {}

    /**
     * Ярлык после раскладки; {@code shown} — не перекрывает уже поставленные.
     */
    record Label(LabelKind kind, String text, int x, int w, boolean shown) {}

    /**
     * Пиксель времени {@code t}.
     *
     * @param x0 левый край дорожки.
     * @param w  ширина дорожки в px.
     */
    static int pos(int x0, int w, int length, int t) {
        if (length <= 0) return x0;
        // Linear map of 0..length onto x0..x0 + w; t = length gives x0 + w, one past the last
        // track pixel. Example: w = 200, length = 4000, t = 1000 gives x0 + 50.
        return x0 + (int) Math.round(t * (double) w / length);
    }

    /**
     * Пиксель маркера, зажатый внутрь дорожки.
     */
    static int markX(int x0, int w, int length, int t) {
        // Kept one pixel in from both edges so the 2 px wide mark stays fully on the track.
        return Math.max(x0 + 1, Math.min(pos(x0, w, length, t), x0 + w - 1));
    }

    static int timeAt(int x0, int w, int length, int x) {
        if (length <= 0 || w <= 0) return 0;
        // Computed in double and clamped to 0..length, so clicks outside the track give its ends.
        long ms = Math.round((x - x0) * (double) length / w);
        return (int) Math.max(0, Math.min(length, ms));
    }

    /** Полутики рисуются, только если между ними не меньше 8 px. */
    static boolean halfTicks(int w, int length) {
        // 500 ms must span at least 8 px. Example: w = 160, length = 10000 gives 8 px, so half
        // ticks are on.
        return length > 0 && w * 500.0D / length >= Consts.TIMELINE_HALF_TICK_U;
    }

    /** Тики, выровненные по метке {@code at}. */
    static List<Tick> ticks(int x0, int w, int length, int at) {
        List<Tick> out = new ArrayList<Tick>();
        if (length <= 0 || w <= 0) return out;
        int step = halfTicks(w, length) ? 500 : 1000;
        // Start at the first tick at or after 0 that is on the grid through at; floorMod keeps it
        // non-negative for any at.
        for (int t = Math.floorMod(at, step); t <= length; t += step) {
            // Whole-second distance from at marks a second tick; the rest are half ticks.
            boolean second = Math.floorMod(t - at, 1000) == 0;
            out.add(new Tick(t, Math.min(pos(x0, w, length, t), x0 + w - 1), second));
        }
        return out;
    }

    /**
     * Раскладка ярлыков: каждый, кто перекрывает уже поставленные, скрывается.
     *
     * @param x0 левый край дорожки.
     * @param w  ширина дорожки в px.
     */
    static List<Label> labels(int x0, int w, int length, int at, int cur, boolean compact,
                              ToIntFunction<String> width) {
        List<Label> want = new ArrayList<Label>();
        // Сдвиг курсора и метка слепка — только в полном режиме.
        if (!compact && Math.abs(cur - at) >= 100) {
            want.add(centered(LabelKind.OFFSET, offset(cur - at), pos(x0, w, length, cur), width));
        }
        if (!compact) {
            want.add(centered(LabelKind.SNAP, SNAP_LABEL, pos(x0, w, length, at), width));
        }
        String left = "-" + Math.round(at / 1000.0D) + " с";
        String right = "+" + Math.round((length - at) / 1000.0D) + " с";
        want.add(new Label(LabelKind.LEFT, left, x0, width.applyAsInt(left), true));
        int rw = width.applyAsInt(right);
        want.add(new Label(LabelKind.RIGHT, right, x0 + w - rw, rw, true));

        List<Label> out = new ArrayList<Label>();
        List<int[]> taken = new ArrayList<int[]>();
        // Order of want is priority: offset, snap label, left, right; a later label that collides
        // with an earlier one is hidden, not moved.
        for (Label l : want) {
            // Each label is first clamped inside the track, then tested against kept ones with
            // LABEL_GAP on both sides.
            int x = Math.max(x0, Math.min(x0 + w - l.w(), l.x()));
            boolean free = true;
            for (int[] s : taken) {
                if (x < s[1] + LABEL_GAP && x + l.w() > s[0] - LABEL_GAP) {
                    free = false;
                    break;
                }
            }
            if (free) taken.add(new int[] {x, x + l.w()});
            out.add(new Label(l.kind(), l.text(), x, l.w(), free));
        }
        return out;
    }

    private static Label centered(LabelKind kind, String text, int cx, ToIntFunction<String> width) {
        int tw = width.applyAsInt(text);
        return new Label(kind, text, cx - tw / 2, tw, true);
    }

    /** Сдвиг со знаком в секундах с десятыми. */
    static String offset(int ms) {
        // Rounded to tenths of the magnitude. Example: -1250 ms gives 13 tenths, printed as "-1,3
        // с".
        long tenths = Math.round(Math.abs(ms) / 100.0D);
        return (ms < 0 ? "-" : "+") + (tenths / 10) + "," + (tenths % 10) + " с";
    }

    /** Время часов с десятыми долями секунды. */
    static String clock(long wall, ZoneId zone) {
        LocalTime t = Instant.ofEpochMilli(wall).atZone(zone).toLocalTime();
        return String.format(Locale.ROOT, "%02d:%02d:%02d,%d",
                t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 100_000_000);
    }
}
