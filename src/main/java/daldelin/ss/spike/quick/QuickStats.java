/*
 * Measures how much each quick snapshot lengthens the frames it touches. onFrameStart must be
 * called at the start of every frame: it closes the previous interval and stores it in a ring of
 * clean intervals when no mark touched that frame, or writes it into the matching Frame of each
 * open grab. begin opens a Grab holding the current clean median, mark records phases in the
 * current frame, and finish closes the grab, which is reported at the next frame start once its
 * last frame length is known. report writes SpikeMetrics lines and folds the results into a
 * per-resolution-and-pack aggregate under LOCK, which onWritten, reset and summary also take.
 */
package daldelin.ss.spike.quick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import daldelin.ss.spike.SpikeMetrics;

/**
 * Учёт кадров quick-пути и два представления итогов: строки SpikeMetrics на снимок
 * и агрегат за сеанс для чата.
 *
 * <p>Добавка к кадру считается относительно медианы «чистых» интервалов — тех кадров,
 * которые quick-путь не трогал. Порог — {@link #THRESHOLD_MS} мс.</p>
 */
final class QuickStats {
    private QuickStats() {}

    /** Порог добавки к кадру, мс. */
    static final double THRESHOLD_MS = 3.0;

    /**
     * Size of the ring of clean intervals; once it is full, each new clean interval overwrites the
     * oldest, so the median covers only the latest 120.
     */
    private static final int CLEAN_CAP = 120;
    /**
     * With fewer clean intervals than this, currentMedian is NaN, which report turns into the ??
     * verdict.
     */
    private static final int MIN_CLEAN = 20;

    private static final double[] clean = new double[CLEAN_CAP];
    private static int cleanCount;
    private static int cleanPos;

    /**
     * frameIndex counts onFrameStart calls; a frameStartNanos of 0 means no frame has started yet,
     * so the first call records no interval.
     */
    private static long frameIndex;
    private static long frameStartNanos;
    /**
     * Set by mark and cleared at each frame start; it decides whether the interval being closed
     * goes into the clean ring.
     */
    private static boolean frameTouched;
    /**
     * Grabs from begin that have not been reported yet, in begin order.
     */
    private static final ArrayList<Grab> open = new ArrayList<>();

    /** Один кадр, затронутый снимком: фазы (kind), прямое время, байты и длина кадра. */
    static final class Frame {
        final long index;
        String kind;
        double directMs;
        long bytes;
        /**
         * NaN until the next onFrameStart fills in this frame's length; it stays NaN if flushOpen
         * reports the grab first.
         */
        double periodMs = Double.NaN;

        Frame(long index, String kind, double directMs, long bytes) {
            this.index = index;
            this.kind = kind;
            this.directMs = directMs;
            this.bytes = bytes;
        }
    }

    /** Один снимок quick-пути. Пока открыт — кадры считаем, по завершении и «хвосту» — репорт. */
    static final class Grab {
        final QuickShot shot;
        /**
         * Taken at begin, so every frame of the grab is compared with the same median, even though
         * clean intervals keep entering the ring during the grab.
         */
        final double median;
        final int medianSamples;
        final ArrayList<Frame> frames = new ArrayList<>();
        boolean finished;
        boolean failed;
        String failReason;
        /**
         * frameIndex at finish; the grab is reported once frameIndex has moved past it.
         */
        long lastFrame;

        Grab(QuickShot shot, double median, int medianSamples) {
            this.shot = shot;
            this.median = median;
            this.medianSamples = medianSamples;
        }
    }

    /**
     * Начало кадра = конец прошлого. Прошлый интервал в чистое кольцо только если
     * quick-путь в нём не участвовал. Это и счётчик кадров; репорты завершённых
     * снимков делаются тут же.
     */
    static void onFrameStart() {
        long now = System.nanoTime();
        if (frameStartNanos != 0L) {
            // Nanoseconds to milliseconds: 16 666 667 ns become 16.667 ms.
            double period = (now - frameStartNanos) / 1e6;
            if (frameTouched) {
                // Длина кадра известна только в начале следующего: дописываем её
                // в затронутый кадр каждого открытого снимка.
                for (Grab g : open) {
                    // Frames are appended in increasing index order, so the backward scan stops at
                    // the first older index, and a grab with no frame in this interval is left
                    // unchanged.
                    for (int i = g.frames.size() - 1; i >= 0; i--) {
                        Frame f = g.frames.get(i);
                        if (f.index == frameIndex) { f.periodMs = period; break; }
                        if (f.index < frameIndex) break;
                    }
                }
            } else {
                // cleanPos wraps at CLEAN_CAP while cleanCount stops at it; for example, the 121st
                // clean interval lands in slot 0.
                clean[cleanPos] = period;
                cleanPos = (cleanPos + 1) % CLEAN_CAP;
                if (cleanCount < CLEAN_CAP) cleanCount++;
            }
        }
        frameIndex++;
        frameStartNanos = now;
        frameTouched = false;

        // A grab finished in frame 10 is reported here on the next call, after frame 10's length
        // has been filled in and frameIndex has become 11. The i-- keeps the loop from skipping
        // the element that shifts into the removed slot.
        for (int i = 0; i < open.size(); i++) {
            Grab g = open.get(i);
            if (g.finished && frameIndex > g.lastFrame) {
                open.remove(i--);
                report(g);
            }
        }
    }

    /** Медиана чистых интервалов, мс; NaN — чистых интервалов меньше MIN_CLEAN. */
    static double currentMedian() {
        if (cleanCount < MIN_CLEAN) return Double.NaN;
        // Until the ring is full, slots 0 to cleanCount-1 are exactly the written ones because
        // cleanPos starts at 0; sorting a copy keeps the ring itself unchanged.
        double[] copy = Arrays.copyOf(clean, cleanCount);
        Arrays.sort(copy);
        return median(copy);
    }

    /**
     * Apart from flushOpen, a grab leaves open only after finish has been called on it.
     */
    static Grab begin(QuickShot shot) {
        double m = currentMedian();
        Grab g = new Grab(shot, m, cleanCount);
        open.add(g);
        return g;
    }

    /** Отмечает текущий кадр как затронутый; при g == null фаза не записывается. */
    static void mark(Grab g, String kind, double directMs, long bytes) {
        frameTouched = true;
        if (g == null) return;
        // Several marks in one frame merge into a single Frame: times and bytes add up and the
        // kind grows to something like capture+map; because contains is a substring test, a phase
        // name already present is not appended again.
        Frame last = g.frames.isEmpty() ? null : g.frames.get(g.frames.size() - 1);
        if (last != null && last.index == frameIndex) {
            if (!last.kind.contains(kind)) last.kind = last.kind + "+" + kind;
            last.directMs += directMs;
            last.bytes += bytes;
        } else {
            g.frames.add(new Frame(frameIndex, kind, directMs, bytes));
        }
    }

    /**
     * A null or already finished grab is ignored, so only the first finish sets the failure state
     * and lastFrame.
     */
    static void finish(Grab g, boolean failed, String reason) {
        if (g == null || g.finished) return;
        g.finished = true;
        g.failed = failed;
        g.failReason = reason;
        g.lastFrame = frameIndex;
        // Репорт — в onFrameStart, когда станет известна длина последнего кадра.
    }

    /** Репорт всех открытых снимков сразу, без ожидания следующих кадров. */
    static void flushOpen() {
        // Frames still waiting for their length keep periodMs at NaN, so their excess is NaN: it
        // is left out of the aggregate lists, and on the capture frame it counts as over.
        for (Grab g : open) report(g);
        open.clear();
    }

    /** Строки SpikeMetrics по снимку и добавление снимка в агрегат. */
    private static void report(Grab g) {
        QuickShot s = g.shot;
        String label = s.label();

        // ex — превышение длины кадра над медианой чистых кадров, мс.
        double capEx = Double.NaN, capDirect = Double.NaN;
        double armEx = Double.NaN, armDirect = Double.NaN;
        double mapMaxEx = Double.NaN, mapMaxDirect = Double.NaN;
        double waitMaxEx = Double.NaN, hideMaxEx = Double.NaN;
        int mapFrames = 0, waitFrames = 0;

        // ex is NaN when the grab had no median or the frame's length was never filled in.
        for (Frame f : g.frames) {
            double ex = f.periodMs - g.median;
            // Тихая строка на каждый затронутый кадр снимка.
            SpikeMetrics.recordSilent("quick.frame", ex, String.format(Locale.ROOT,
                "%s kind=%s period=%.3f median=%.3f direct=%.3f bytes=%d",
                label, f.kind, f.periodMs, g.median, f.directMs, f.bytes));

            // Branch order decides the bucket of a merged kind, so a map+capture frame counts as
            // capture; capture and arm keep only their last frame, while map, wait and hide keep
            // maxima.
            if (f.kind.contains("capture")) {
                capEx = ex;
                capDirect = f.directMs;
            } else if (f.kind.contains("map")) {
                mapFrames++;
                mapMaxEx = maxNaN(mapMaxEx, ex);
                mapMaxDirect = maxNaN(mapMaxDirect, f.directMs);
            } else if (f.kind.contains("wait")) {
                waitFrames++;
                waitMaxEx = maxNaN(waitMaxEx, ex);
            } else if (f.kind.contains("arm")) {
                armEx = ex;
                armDirect = f.directMs;
            } else if (f.kind.contains("hide")) {
                hideMaxEx = maxNaN(hideMaxEx, ex);
            }
        }

        boolean medianOk = !Double.isNaN(g.median);
        // Неизвестная (NaN) добавка захвата тоже считается превышением.
        boolean over = !(capEx <= THRESHOLD_MS)
            || (!Double.isNaN(mapMaxEx) && mapMaxEx > THRESHOLD_MS)
            || (!Double.isNaN(waitMaxEx) && waitMaxEx > THRESHOLD_MS);
        // Failure takes precedence, then a missing median, then excess. Example: median 16.0 and a
        // capture frame of 20.5 ms give capEx 4.5, which is above 3, so OVER; a map or wait excess
        // of 2.9 alone stays OK.
        String verdict = g.failed ? "FAIL" : !medianOk ? "??" : over ? "OVER" : "OK";

        // nan0 prints missing direct times as 0.00, and fmtEx prints missing excesses as a dash
        // and known ones signed, as in +4.50.
        String details = String.format(Locale.ROOT,
            "%s %s · PBO max %s (%d кадр.) · ждали %d · прямые: захват %.2f, PBO max %.2f"
                + " · F7 %s/%.2f · скрытие max %s · медиана %.2f (%d) · arm %.2f depth %.2f read %.2f copy %.2f%s",
            verdict, label, fmtEx(mapMaxEx), mapFrames, s.waitFrames,
            capDirect, nan0(mapMaxDirect), fmtEx(armEx), nan0(armDirect), fmtEx(hideMaxEx),
            g.median, g.medianSamples, s.armMs, s.depthMs, s.readMs, s.copyMs,
            g.failed ? " · сбой: " + g.failReason : "");

        // Основная строка снимка — по кадру захвата.
        SpikeMetrics.record("quick.grab", capEx, details);
        // Written only when at least one wait frame got a known length.
        if (waitFrames > 0 && !Double.isNaN(waitMaxEx)) {
            SpikeMetrics.recordSilent("quick.wait", waitMaxEx,
                label + " кадров ожидания fence: " + waitFrames);
        }

        // Each grab goes into at most one of fails, unknown or over, and summary derives OK as
        // count minus those three.
        synchronized (LOCK) {
            Agg a = agg(key(s));
            a.count++;
            if (g.failed) a.fails++;
            else if (!medianOk) a.unknown++;
            else if (over) a.over++;
            // add drops NaN, so each list holds only known values and may be shorter than count.
            add(a.capEx, capEx);
            add(a.capDirect, capDirect);
            add(a.mapEx, mapMaxEx);
            add(a.mapDirect, mapMaxDirect);
            add(a.waitEx, waitMaxEx);
            add(a.armEx, armEx);
            add(a.waits, s.waitFrames);
            add(a.copy, s.copyMs);
        }
    }

    // ---- агрегат ----

    private static final Object LOCK = new Object();
    /** Агрегаты по ключу «разрешение + пак», в порядке появления. */
    private static final Map<String, Agg> AGG = new LinkedHashMap<>();

    /**
     * Per-key counters and sample lists: report fills the grab fields, and onWritten fills
     * written, writeFails, encode, colorMb, depthMb and depthErr.
     */
    private static final class Agg {
        int count, fails, over, unknown;
        int written, writeFails;
        final List<Double> capEx = new ArrayList<>();
        final List<Double> capDirect = new ArrayList<>();
        final List<Double> mapEx = new ArrayList<>();
        final List<Double> mapDirect = new ArrayList<>();
        final List<Double> waitEx = new ArrayList<>();
        final List<Double> armEx = new ArrayList<>();
        final List<Double> waits = new ArrayList<>();
        final List<Double> copy = new ArrayList<>();
        final List<Double> encode = new ArrayList<>();
        final List<Double> colorMb = new ArrayList<>();
        final List<Double> depthMb = new ArrayList<>();
        final List<Double> depthErr = new ArrayList<>();
    }

    private static String key(QuickShot s) {
        // A 1920x1080 shot with a null packName gets the key "1920x1080 без пака".
        return s.w + "x" + s.h + " " + (s.packName == null ? "без пака" : s.packName);
    }

    private static Agg agg(String key) {
        return AGG.computeIfAbsent(key, k -> new Agg());
    }

    /** Итог записи файлов снимка — в агрегат. */
    static void onWritten(QuickShot s, boolean ok, long colorBytes, long depthBytes,
                          double encodeMs, double depthErr) {
        // A failed write only increments writeFails and records no sizes or times.
        synchronized (LOCK) {
            Agg a = agg(key(s));
            if (!ok) {
                a.writeFails++;
                return;
            }
            a.written++;

            add(a.encode, encodeMs);
            // Bytes to MiB: 8 388 608 bytes become 8.00.
            add(a.colorMb, colorBytes / (1024.0 * 1024.0));
            // Zero depth bytes are skipped so they do not pull the depth median toward 0.
            if (depthBytes > 0) add(a.depthMb, depthBytes / (1024.0 * 1024.0));
            // Only the magnitude of the depth error is kept.
            add(a.depthErr, Math.abs(depthErr));
        }
    }

    static void reset() {
        synchronized (LOCK) { AGG.clear(); }
    }

    // ---- сводки ----

    /** Блоки «quick:» для чата по агрегату за время сеанса клиента. */
    static List<String> summary() {
        List<String> out = new ArrayList<>();
        // Read before taking LOCK; the clean ring is not guarded by LOCK anywhere in this class.
        double m = currentMedian();
        out.add(String.format(Locale.ROOT,
            "§8[VSS] §6quick §7медиана кадра сейчас §f%s§7, порог §f+%.0f мс§7 (VSync и лимит FPS — выкл.)",
            Double.isNaN(m) ? "—" : String.format(Locale.ROOT, "%.2f мс", m), THRESHOLD_MS));

        synchronized (LOCK) {
            if (AGG.isEmpty()) {
                out.add("§8[VSS] §7quick: замеров нет — F7 или /vss spike quick");
                return out;
            }
            for (Map.Entry<String, Agg> e : AGG.entrySet()) {
                Agg a = e.getValue();
                // OK is derived rather than stored: count 10 with over 2, fails 1 and unknown 1
                // shows OK 6.
                out.add(String.format(Locale.ROOT,
                    "§8[VSS] §f%s§7: кадров §f%d§7 (OK %d, >3 мс §c%d§7, сбоев §c%d§7, без медианы %d)",
                    e.getKey(), a.count, a.count - a.over - a.fails - a.unknown,
                    a.over, a.fails, a.unknown));
                out.add(String.format(Locale.ROOT,
                    "§7  захват §f%s§7 / max §f%s§7 · PBO §f%s§7 / max §f%s§7 · F7 max §f%s",
                    medEx(a.capEx), maxEx(a.capEx), medEx(a.mapEx), maxEx(a.mapEx), maxEx(a.armEx)));
                out.add(String.format(Locale.ROOT,
                    "§7  прямые: захват §f%.2f§7, PBO max §f%.2f§7, memcpy §f%.2f§7 мс · ждали fence §f%.1f§7 кадр.",
                    med(a.capDirect), max(a.mapDirect), med(a.copy), med(a.waits)));
                out.add(String.format(Locale.ROOT,
                    "§7  файлы §f%d§7 (сбоев %d): цвет §f%.2f§7 МБ, глубина §f%.2f§7 МБ, кодирование §f%.0f§7 мс, глубина−луч §f%.3f§7 бл.",
                    a.written, a.writeFails, med(a.colorMb), med(a.depthMb), med(a.encode), med(a.depthErr)));
            }
        }
        return out;
    }

    private static void add(List<Double> list, double v) {
        if (!Double.isNaN(v)) list.add(v);
    }

    /**
     * An empty list gives NaN, which the %.2f fields in summary print as NaN.
     */
    private static double med(List<Double> list) {
        if (list.isEmpty()) return Double.NaN;
        double[] a = list.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        return median(a);
    }

    /**
     * orElse also makes an empty list NaN.
     */
    private static double max(List<Double> list) {
        return list.stream().mapToDouble(Double::doubleValue).max().orElse(Double.NaN);
    }

    private static String medEx(List<Double> list) { return fmtEx(med(list)); }

    private static String maxEx(List<Double> list) { return fmtEx(max(list)); }

    /**
     * Expects a sorted array: 5 values give sorted[2], and 4 values give the mean of sorted[1] and
     * sorted[2].
     */
    private static double median(double[] sorted) {
        int n = sorted.length;
        if (n == 0) return Double.NaN;
        return (n & 1) == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2.0;
    }

    /**
     * NaN stands for no value yet, so the other argument wins, which lets a running maximum start
     * from NaN.
     */
    private static double maxNaN(double a, double b) {
        if (Double.isNaN(a)) return b;
        if (Double.isNaN(b)) return a;
        return Math.max(a, b);
    }

    private static double nan0(double v) { return Double.isNaN(v) ? 0 : v; }

    private static String fmtEx(double v) {
        if (Double.isNaN(v)) return "—";
        return String.format(Locale.ROOT, "%+.2f", v);
    }
}
