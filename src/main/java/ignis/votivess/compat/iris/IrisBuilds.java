package ignis.votivess.compat.iris;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Статистика сборок Iris: количество построений, суммарное и последнее время,
 * и последнее время сборки по паку шейдера (fallback-сборки по паку не учитываются).
 */
public final class IrisBuilds {
    /**
     * Elapsed time since the last onHead() call, in ms. For example, 2_500_000 ns gives 2.5.
     */
    private IrisBuilds() {}

    private static final AtomicInteger BUILDS = new AtomicInteger();
    private static volatile double totalMs;
    private static volatile double lastMs = -1.0;
    private static volatile String lastPack;
    private static volatile boolean lastFallback;
    private static final Map<String, Double> LAST_BY_PACK = new ConcurrentHashMap<>();
    // Начало отсчёта текущей сборки.
    private static long t0;

    /** Засечь старт сборки. */
    public static void onHead() {
        t0 = System.nanoTime();
    }

    /** Учесть завершённую сборку. fallback=true — её время не ведём в учёте по паку. */
    public static void onReturn(String pack, boolean fallback) {
        double ms = (System.nanoTime() - t0) / 1e6;
        BUILDS.incrementAndGet();
        totalMs += ms;
        lastMs = ms;
        lastPack = pack;
        lastFallback = fallback;
        // Null packs and fallback builds still update the global figures but never the per-pack
        // map, so lastMs(pack) keeps the time of the last real build.
        if (pack != null && !fallback) LAST_BY_PACK.put(pack, ms);
    }

    public static int count() {
        return BUILDS.get();
    }

    public static double totalMs() {
        return totalMs;
    }

    public static double lastMs() {
        return lastMs;
    }

    public static String lastPack() {
        return lastPack;
    }

    public static boolean lastFallback() {
        return lastFallback;
    }

    /** Последнее время сборки по паку, ms; -1 если пак ещё ни разу не собирался. */
    public static double lastMs(String pack) {
        Double v = pack == null ? null : LAST_BY_PACK.get(pack);
        // Uses the same -1.0 marker as lastMs() before any build, so callers can treat "no data"
        // the same way in both.
        return v == null ? -1.0 : v;
    }
}
