package ignis.votivess.core;

import ignis.votivess.DaldelinSS;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Все фоновые потоки мода: три однопоточных пула.
 *
 * <p><b>io</b> — файловые задачи; закрывается последним.
 *
 * <p><b>cut</b> — нарезка.
 *
 * <p><b>quick</b> — быстрые задачи с самым низким приоритетом.
 */
public final class SsThreads {

    private static ExecutorService io;
    private static ExecutorService cut;
    private static ExecutorService quick;

    /**
     * Two flags, because io has to keep accepting tasks until cut and quick have finished.
     */
    private static volatile boolean closed;
    private static volatile boolean ioClosed;

    private SsThreads() {
    }

    /** Файловый поток; после {@link #shutdown} возвращает {@code null}. */
    public static synchronized ExecutorService io() {
        // Pools start lazily; after shutdown the field stays null, so callers get null instead of
        // a new pool.
        if (io == null && !ioClosed) {
            io = Executors.newSingleThreadExecutor(factory("votivess-io", Thread.NORM_PRIORITY - 1));
        }
        return io;
    }

    /** Поток нарезки; после {@link #shutdown} возвращает {@code null}. */
    public static synchronized ExecutorService cut() {
        if (cut == null && !closed) {
            cut = Executors.newSingleThreadExecutor(factory("votivess-cut", Thread.NORM_PRIORITY - 2));
        }
        return cut;
    }

    public static synchronized ExecutorService quick() {
        if (quick == null && !closed) {
            quick = Executors.newSingleThreadExecutor(factory("votivess-quick", Thread.MIN_PRIORITY));
        }
        return quick;
    }

    /**
     * Поставить задачу в пул. Падение задачи не убивает поток — ошибка уходит в лог.
     * {@code pool == null} или закрытый пул — потока уже нет, задача отбрасывается с предупреждением.
     */
    public static void run(ExecutorService pool, String what, Runnable task) {
        if (pool == null) {
            DaldelinSS.LOG.warn("DaldelinSS: {} — потока уже нет, задача отброшена", what);
            return;
        }
        try {
            // Errors are caught inside the task so a failure is logged and the single worker
            // thread is not lost.
            pool.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS: {} упал(а)", what, t);
                }
            });
        } catch (RejectedExecutionException e) {
            DaldelinSS.LOG.warn("DaldelinSS: {} — поток закрыт, задача отброшена", what);
        }
    }

    /**
     * Остановка потоков: сначала cut и quick, затем io. Каждый пул ждём до 5 секунд,
     * после чего прерываем.
     */
    public static void shutdown() {
        ExecutorService q, c;
        synchronized (SsThreads.class) {
            // Only the first call shuts down; later calls return at once.
            if (closed) {
                return;
            }
            closed = true;
            q = quick;
            c = cut;
            // io закрываем отдельно, после завершения cut и quick.
            quick = null;
            cut = null;
        }
        if (c != null) {
            c.shutdown();
        }
        if (q != null) {
            q.shutdown();
        }
        // Both pools were already told to stop above, so the two waits overlap and take up to
        // about 5 seconds each.
        await(c);
        await(q);
        ExecutorService i;
        // io closes last so that file writes queued by the cut and quick tasks still run.
        synchronized (SsThreads.class) {
            ioClosed = true;
            i = io;
            io = null;
        }
        if (i != null) {
            i.shutdown();
            await(i);
        }
    }

    private static void await(ExecutorService pool) {
        if (pool == null) {
            return;
        }
        try {
            // After 5 seconds any running task is interrupted and the queued tasks are discarded.
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private static ThreadFactory factory(String name, int priority) {
        return r -> {
            Thread t = new Thread(r, name);
            // Daemon threads do not keep the JVM alive if shutdown is never called.
            t.setDaemon(true);
            t.setPriority(priority);
            return t;
        };
    }
}
