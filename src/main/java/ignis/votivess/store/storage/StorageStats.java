package ignis.votivess.store.storage;

import ignis.votivess.core.Consts;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * Статистика хранения: фоновый подсчёт записей, снимков votivess (вместе с
 * миниатюрами и quick), tmp, превышения лимита, заброшенных tmp-папок, старых
 * quick-кадров и свободного места.
 *
 * <p>{@link #scanAsync} считает в фоне, пишет в {@code last} и отдаёт результат колбэку.
 */
public record StorageStats(
        long records,
        long snaps,
        long tmp,
        long free,
        long limitCounted,
        int limitOverCount,
        long limitOverBytes,
        int tmpForeignDirs,
        long tmpForeignBytes,
        int tmpOursDirs,
        long tmpOursBytes,
        int tmpBusyDirs,
        int quickOld,
        long quickOldBytes,
        long quickBytes
) {
    /** Последний удачный скан (null до первого). */
    private static volatile StorageStats last;

    /**
     * Фоновый скан: записи/снимки/tmp ({@link StorageCleaner#scan}) + заброшенные
     * tmp/ ({@link TmpJunkScanner#scan}) + свободное место. Результат → {@code last}
     * + колбэк {@code onMain}; если скан не дал результата, колбэк получает {@code last}.
     */
    public static void scanAsync(Consumer<StorageStats> onMain) {
        StorageIo.async("хранение: подсчёт", () -> {
            // All IO, including free-space lookup, runs inside the background job; only the
            // callback is meant to run on the main thread.
            StorageStats s = compute(SsPaths.replayFolder(), SsPaths.gameDir(), System.currentTimeMillis(),
                    StorageCleaner.limitBytes(SsSettings.get().limitGb()), LiveGuards.take());
            // last is written only when compute returns normally; if it throws, the earlier value
            // is kept and handed to the callback.
            last = s;
            return s;
        }, null, s -> {
            // A failed scan passes the previous result, which is null before the first success, so
            // the callback must accept null.
            if (onMain != null) onMain.accept(s != null ? s : last);
        });
    }

    /** Последняя посчитанная статистика (null до первого удачного скана). */
    public static StorageStats last() {
        return last;
    }

    static StorageStats compute(Path replayRoot, Path gameDir, long nowMs, long limitBytes, LiveGuards.Snapshot live) {
        List<StorageCleaner.Item> items = StorageCleaner.scan(replayRoot, gameDir, live).items();
        long records = 0, tmp = 0;
        for (StorageCleaner.Item i : items) {
            switch (i.kind()) {
                // RAW, RECORDING, RENAMED and root auto files all count as records; kinds not
                // listed here, besides TMP, are counted in neither total.
                case ROOT_AUTO, RAW, RECORDING, RENAMED -> records += i.bytes();
                case TMP -> tmp += i.bytes();
            }
        }
        StorageCleaner.Plan plan = StorageCleaner.plan(items, limitBytes);

        // votivess в папке реплеев — снимки, без рабочей зоны .work.
        long snaps = 0;
        // A null replay root skips the snapshot count instead of throwing; gameDir has no such
        // guard and must be non-null.
        Path vss = replayRoot == null ? null : replayRoot.resolve("votivess");
        if (vss != null && Files.isDirectory(vss)) {
            for (Path p : StorageCleaner.list(vss)) {
                // The .work working area is skipped so in-progress data is not counted as
                // snapshots.
                if (p.getFileName().toString().equals(".work")) continue; // рабочая зона, не снимки
                snaps += Files.isDirectory(p) ? StorageCleaner.treeSize(p) : StorageCleaner.size(p);
            }
        }

        // Миниатюры и quick под gameDir/votivess — полным деревом.
        Path root = gameDir.resolve("votivess");
        long thumbs = StorageCleaner.treeSize(root.resolve("thumbs"));
        // Quick frames are counted twice on purpose: once inside snaps and once on their own in
        // quickBytes.
        long quick = StorageCleaner.treeSize(root.resolve("quick"));

        TmpJunkScanner.Report junk = TmpJunkScanner.scan(replayRoot, gameDir, live);
        // quick-кадры старше 30 дней.
        QuickCleaner.Plan old = QuickCleaner.detail(gameDir, nowMs, Consts.QUICK_KEEP_DAYS, live.currentBase()).plan();
        long free = 0;
        try {
            // Free space is read from the replay folder's volume when it exists, otherwise from
            // the game folder's volume.
            Path vol = replayRoot != null && Files.isDirectory(replayRoot) ? replayRoot : gameDir;
            free = Files.getFileStore(vol).getUsableSpace();
        } catch (IOException | RuntimeException ignored) {
            // Узнать объём недоступно — показываем 0.
        }
        return new StorageStats(records, snaps + thumbs + quick, tmp, free, plan.counted(),
                plan.delete().size(), plan.deleteBytes(),
                junk.dirs(), junk.bytes(), junk.oursDirs(), junk.oursBytes(), junk.busyDirs(),
                old.delete().size(), old.bytes(), quick);
    }
}
