package ignis.votivess.workshop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure measurement math: the retained history and its median. No I/O.
 *
 * <p>A median over the last {@link #KEEP} samples, so a single outlier does not drag the
 * estimate while a lasting change still moves it.
 */
public final class MeasureHist {
    /** Retained samples. */
    public static final int KEEP = 5;

    private MeasureHist() {}

    /**
     * The history after one more sample, newest last, trimmed to {@link #KEEP}. Input is never
     * mutated. Non-positive, NaN and infinite values are not stored.
     */
    public static List<Double> push(List<Double> hist, double valueSec) {
        final List<Double> out = new ArrayList<>(hist == null ? List.of() : hist);
        // !(valueSec > 0) also catches NaN, which fails every comparison; 0, -2.5 and NaN all
        // leave the history unchanged.
        if (!(valueSec > 0) || Double.isInfinite(valueSec)) return out;
        out.add(valueSec);
        while (out.size() > KEEP) out.remove(0);
        return out;
    }

    /** Median of the history; {@code -1.0} when empty (the caller's "not measured" value). */
    public static double median(List<Double> hist) {
        if (hist == null || hist.isEmpty()) return -1.0;
        // Sorting works on a copy, so the caller's list keeps its time order and may be immutable.
        final List<Double> s = new ArrayList<>(hist);
        Collections.sort(s);
        final int n = s.size();
        // Odd sizes take the middle value and even sizes average the two middle ones: [21.9, 22.8]
        // gives 22.35, and [3, 4, 9] gives 4.
        return n % 2 == 1 ? s.get(n / 2) : (s.get(n / 2 - 1) + s.get(n / 2)) / 2.0;
    }
}
