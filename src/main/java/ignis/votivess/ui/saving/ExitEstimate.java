/*
 * Estimates how long writing a byte count takes at an assumed 30 MiB/s, and turns that estimate
 * into a capped progress fraction and a status line giving a seconds range.
 */
package ignis.votivess.ui.saving;

import ignis.votivess.core.SizeText;

public final class ExitEstimate {

    static final long BYTES_PER_S = 30L * 1024 * 1024;

    static final long MIN_MS = 1_000;

    static final float CAP = .95f;

    public static final String LINE_MORE = "\u0415\u0449\u0451 \u043d\u0435\u043c\u043d\u043e\u0433\u043e\u2026";

    private ExitEstimate() {}

    /**
     * Example: 90 MiB gives 3000 ms, while anything under 30 MiB is raised to the 1000 ms floor.
     */
    public static long estimateMs(long bytes) {
        if (bytes <= 0) return MIN_MS;
        return Math.max(MIN_MS, bytes * 1000 / BYTES_PER_S);
    }

    /**
     * Capped at CAP, so the fraction never reaches full while writing continues; returns -1 when
     * there are no bytes.
     */
    public static float progress(long bytes, long elapsedMs) {
        if (bytes <= 0) return -1f;
        double f = (double) Math.max(0, elapsedMs) / estimateMs(bytes);
        return (float) Math.min(CAP, f);
    }

    static long lowS(long bytes) {
        return Math.max(1, Math.round(estimateMs(bytes) * .6 / 1000));
    }

    /**
     * For 90 MiB, low is round(1.8)=2 and high is round(3.75)=4; high is always at least one above
     * low.
     */
    static long highS(long bytes) {
        return Math.max(lowS(bytes) + 1, Math.round(estimateMs(bytes) * 1.25 / 1000));
    }

    public static String stage(long bytes, long elapsedMs) {
        if (bytes <= 0) return null;
        // Once the high bound has passed, LINE_MORE replaces the size and range text.
        if (elapsedMs > highS(bytes) * 1000) return LINE_MORE;
        return "\u0417\u0430\u043f\u0438\u0441\u044b\u0432\u0430\u044e " + SizeText.bytes(bytes)
                + " \u2014 \u043e\u0431\u044b\u0447\u043d\u043e " + lowS(bytes) + "\u2013" + highS(bytes) + " \u0441";
    }
}
