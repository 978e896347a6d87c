package ignis.votivess.store.save;

import com.replaymod.replaystudio.replay.ReplayFile;

import ignis.votivess.DaldelinSS;
import ignis.votivess.store.storage.TmpJunkScanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Запись без слепков при выходе из игры не сохраняется, а отбрасывается: после записи поставленных
 * пакетов файл записи закрывается, её временная папка {@code <output>.tmp} удаляется. Что не успело
 * удалиться, уберёт следующий запуск.
 */
public final class RecordingDiscard {

    /** Что нужно для отброса: путь выхода, файл записи и поток сохранения ReplayMod. */
    public record Job(Path outputPath, ReplayFile replayFile, ExecutorService saveService) {
    }

    /** Сколько ждём запись уже поставленных пакетов. */
    private static final long DRAIN_MS = 5_000;

    /**
     * Monitor for running: awaitIdle waits on it and done notifies it.
     */
    private static final Object LOCK = new Object();
    /** Слушатель записи, для которой запрошен отброс. */
    private static volatile Object requested;
    /** Сколько отбросов ещё идёт; под {@link #LOCK}. */
    private static int running;

    private RecordingDiscard() {
    }

    /** Остановка или выход: запись этого слушателя отбросить, если в ней не окажется слепков. */
    public static void request(Object listener) {
        if (listener != null) {
            // Only the latest listener is kept. A new request replaces the old one, and null
            // leaves it unchanged.
            requested = listener;
        }
    }

    /** {@code true} — отброс для слушателя запрошен и слепков у него нет: сохранение не запускать. */
    public static boolean claim(Object listener, int snaps) {
        if (listener == null || listener != requested) {
            return false;
        }
        // The request is consumed even when snapshots exist, so a second claim for the same
        // listener returns false.
        requested = null;
        return snaps == 0;
    }

    /** Запускает отброс в своём потоке: он дожидается уже поставленной записи пакетов. */
    public static void start(Job job) {
        synchronized (LOCK) {
            // Counted before the thread starts, so busy and awaitIdle see the discard at once.
            running++;
        }
        Thread thread = new Thread(() -> {
            try {
                discard(job);
            } finally {
                // Runs in finally, so a failing discard still decrements the count and wakes
                // awaitIdle.
                done();
            }
        }, "votivess-discard");
        thread.setDaemon(true);
        thread.start();
    }

    /** Идёт ли отброс. */
    public static boolean busy() {
        synchronized (LOCK) {
            return running > 0;
        }
    }

    /** Ждёт конца всех отбросов не дольше {@code ms}; {@code false} — не дождались. */
    public static boolean awaitIdle(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        synchronized (LOCK) {
            while (running > 0) {
                // Recomputed on each pass because wait can end early on another done. With ms 5000
                // and a wake after 3000, it waits 2000 more.
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    private static void done() {
        synchronized (LOCK) {
            running--;
            LOCK.notifyAll();
        }
    }

    private static void discard(Job job) {
        Path output = job.outputPath();
        try {
            // Packets already queued are written first, so the file is closed after its last write.
            job.saveService().shutdown();
            // A timeout only logs; the file is closed anyway.
            if (!job.saveService().awaitTermination(DRAIN_MS, TimeUnit.MILLISECONDS)) {
                DaldelinSS.LOG.warn("DaldelinSS save: запись пакетов {} не закончилась за {} с", output.getFileName(), DRAIN_MS / 1000);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored; closing and deleting still go ahead.
            Thread.currentThread().interrupt();
        }
        try {
            job.replayFile().close();
        } catch (Exception e) {
            DaldelinSS.LOG.warn("DaldelinSS save: файл записи {} не закрылся: {}", output.getFileName(), e.toString());
        }
        // Example: game.mcpr gives game.mcpr.tmp beside it.
        Path tmp = output.resolveSibling(output.getFileName() + ".tmp");
        // A missing work folder counts as removed.
        boolean clean = !Files.exists(tmp) || TmpJunkScanner.deleteDir(tmp);
        try {
            Files.deleteIfExists(output);
        } catch (IOException e) {
            clean = false;
        }
        if (clean) {
            DaldelinSS.LOG.info("DaldelinSS save: запись {} без слепков отброшена", output.getFileName());
        } else {
            DaldelinSS.LOG.warn("DaldelinSS save: запись {} отброшена не вся — остаток уберёт запуск", output.getFileName());
        }
    }
}
