package ignis.votivess.compat.iris;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;
import ignis.votivess.core.TestHooks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Фильтр шейдерпаков для Mac: сканирует паки в фоне и помечает те, что не годятся
 * для Mac. Результаты кэшируются; перескан только для новых/изменённых паков
 * (mtime). Из F3 видно, какие паки помечены и почему.
 */
public final class MacPackFilter {
    private MacPackFilter() {}

    private record Entry(long mtime, MacScan.Result result) {}

    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();
    private static volatile long lastScanMs = -1;
    private static volatile int lastScanned;

    /** Фильтр действует только на Mac (или при тестовом флаге). */
    public static boolean active() {
        // Either condition enables the filter, so tests can exercise it on any OS.
        return class_310.field_1703 || TestHooks.mac();
    }

    /**
     * Асинхронный скан списка паков в {@link SsThreads#io()}, по готовности —
     * {@code onMain} на главном потоке клиента.
     */
    public static void scanAsync(Collection<String> packs, Runnable onMain) {
        // The list is snapshotted so that later changes to the caller's collection do not affect
        // the background scan.
        List<String> list = List.copyOf(packs);
        SsThreads.run(SsThreads.io(), "фильтр паков Mac", () -> {
            scanNow(list);
            // The callback is posted to the client thread after the whole list is processed. It is
            // not posted when null.
            if (onMain != null) class_310.method_1551().method_18858(onMain);
        });
    }

    /**
     * Вердикт для пака из кэша скана, или null, пока пак ещё не проверен.
     * Для «(off)» и null — false.
     */
    public static Boolean blocked(String pack) {
        // "(off)" and null are never scanned, so they answer false directly instead of null.
        if (pack == null || IrisBridge.OFF.equals(pack)) return false;
        Entry e = CACHE.get(pack);
        // Null means "not checked yet" and is distinct from false, so callers must handle three
        // states.
        return e == null ? null : e.result().blocked();
    }

    /** Для F3: включён ли фильтр, сколько проверено, какие паки помечены и где нашли. */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("активен=").append(active()).append(" проверено=").append(CACHE.size());
        if (lastScanMs >= 0) sb.append(" (последний проход: паков ")
                .append(lastScanned).append(", ").append(lastScanMs).append(" мс)");
        List<String> blocked = new ArrayList<>();
        List<String> clean = new ArrayList<>();
        // The TreeMap copy sorts entries by pack name, which keeps the output order stable between
        // calls.
        for (var e : new TreeMap<>(CACHE).entrySet()) {
            MacScan.Result r = e.getValue().result();
            if (r.blocked()) {
                blocked.add(e.getKey() + " [" + r.hit().file() + ":" + r.hit().line() + "]");
            } else {
                clean.add(e.getKey());
            }
        }
        sb.append(" помечены=").append(blocked).append(" чисты=").append(clean);
        return sb.toString();
    }

    private static void scanNow(List<String> packs) {
        long t0 = System.nanoTime();
        int scanned = 0;
        Path root = shaderpacks();
        for (String pack : packs) {
            if (pack == null || IrisBridge.OFF.equals(pack)) continue;
            Path p = root.resolve(pack);
            try {
                // Removing the entry makes blocked() return null again for a deleted pack.
                if (!Files.exists(p)) { // пака нет в shaderpacks — убираем из кэша
                    CACHE.remove(pack);
                    continue;
                }
                long mtime = Files.getLastModifiedTime(p).toMillis();
                Entry known = CACHE.get(pack);
                // An unchanged mtime skips the rescan, so a pack replaced with the same mtime
                // keeps its old verdict.
                if (known != null && known.mtime() == mtime) continue;
                MacScan.Result r = MacScan.scan(p);
                CACHE.put(pack, new Entry(mtime, r));
                scanned++;
                if (r.blocked()) {
                    DaldelinSS.LOG.info("DaldelinSS pack: «{}» не для Mac — {}:{}",
                            pack, r.hit().file(), r.hit().line());
                }
            } catch (IOException | RuntimeException e) {
                DaldelinSS.LOG.warn("DaldelinSS pack: пак «{}» фильтром Mac не прочитан: {}", pack, e.toString());
            }
        }
        // Counts only packs actually rescanned in this pass, not cache hits or skipped ones.
        lastScanned = scanned;
        lastScanMs = (System.nanoTime() - t0) / 1_000_000;
    }

    private static Path shaderpacks() {
        return FabricLoader.getInstance().getGameDir().resolve("shaderpacks");
    }
}
