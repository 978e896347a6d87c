/*
 * Runs gallery disk work on the SsThreads IO executor, either asynchronously, handing the result
 * to onMain through class_310.method_1551().method_18858, or synchronously with a bounded wait.
 * Both paths log failures and turn them into null or a caller-supplied fallback instead of
 * throwing.
 */
package ignis.votivess.gallery;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.class_310;

/**
 * I/O галереи вне render-thread.
 */
final class GalleryIo {
    /**
     * Upper bound for sync; after it, the timeout exception is caught below and the fallback
     * returned while the submitted work keeps running.
     */
    private static final long WAIT_MS = 15_000L;

    private GalleryIo() {
    }

    /** work на SsThreads.io(), onMain(результат | null) — на render-thread. */
    static <T> void async(String what, Callable<T> work, Consumer<T> onMain) {
        SsThreads.run(SsThreads.io(), what, () -> {
            T result;
            try {
                // Any exception from work is logged and becomes a null result, which is still
                // passed to onMain.
                result = work.call();
            } catch (Exception e) {
                DaldelinSS.LOG.error("DaldelinSS gallery: {} не выполнено", what, e);
                result = null;
            }
            // An effectively final copy is needed for capture by the lambda.
            T r = result;
            class_310.method_1551().method_18858(() -> onMain.accept(r));
        });
    }

    /**
     * Синхронно: на IO-потоке — сразу, иначе ждёт результат с IO не дольше WAIT_MS;
     * при ошибке или таймауте — fallback.
     */
    static <T> T sync(String what, Callable<T> work, T fallback) {
        // Calling work directly on the IO thread avoids submitting to its own executor and then
        // blocking while waiting on itself.
        if (Thread.currentThread().getName().equals("votivess-io")) {
            try {
                return work.call();
            } catch (Exception e) {
                DaldelinSS.LOG.error("DaldelinSS gallery: {} не выполнено", what, e);
                return fallback;
            }
        }
        ExecutorService io = SsThreads.io();
        // Without an executor the work is never run and the fallback is returned.
        if (io == null) return fallback;
        try {
            return io.submit(work).get(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared before falling back.
            Thread.currentThread().interrupt();
            return fallback;
        } catch (Exception e) {
            DaldelinSS.LOG.error("DaldelinSS gallery: {} не выполнено", what, e);
            return fallback;
        }
    }
}
