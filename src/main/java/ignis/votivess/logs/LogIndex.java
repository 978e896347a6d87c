package ignis.votivess.logs;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.bubblechat.LogApiBridge;
import ignis.votivess.core.SsThreads;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_310;

/**
 * Shared index of the log files; rebuilt when the logs directory changes or on {@link #invalidate()}.
 */
public final class LogIndex {
    private static LogFiles files;

    private LogIndex() {
    }

    /**
     * Sessions of one day. Blocking — call it off the main thread.
     */
    public static List<LogSession> day(LocalDate day) {
        return files().day(day);
    }

    /**
     * A day asynchronously: the result returns to the main thread in the given consumer.
     */
    public static void dayAsync(LocalDate day, Consumer<List<LogSession>> onMain) {
        async("логи за " + day, () -> day(day), onMain);
    }

    public static List<LocalDate> days() {
        return files().days();
    }

    /**
     * The list of log days, delivered on the main thread.
     */
    public static void daysAsync(Consumer<List<LocalDate>> onMain) {
        async("список дней логов", LogIndex::days, onMain);
    }

    /**
     * Drops the index; the next access rebuilds it.
     */
    public static void invalidate() {
        synchronized (LogIndex.class) {
            files = null;
        }
    }

    private static <T> void async(String what, Supplier<List<T>> work, Consumer<List<T>> onMain) {
        ExecutorService io = SsThreads.io();
        // With no io executor the consumer still runs, on the main thread, with an empty list, so
        // callers never wait forever.
        if (io == null) {
            class_310.method_1551().method_18858(() -> onMain.accept(List.of()));
            return;
        }
        SsThreads.run(io, what, () -> {
            List<T> result;
            try {
                result = work.get();
            } catch (Throwable e) { // on failure onMain still gets an empty list
                DaldelinSS.LOG.error("DaldelinSS logs: {} — сбой разбора", what, e);
                result = List.of();
            }
            // A lambda needs an effectively final copy of the result, which is reassigned in the
            // catch.
            List<T> finalResult = result;
            class_310.method_1551().method_18858(() -> onMain.accept(finalResult));
        });
    }

    private static LogFiles files() {
        Path dir = LogApiBridge.logsDir().toAbsolutePath().normalize();
        // Resolved before taking the lock, so only the comparison and rebuild are serialized; two
        // callers may each see a different directory if it changes between calls.
        synchronized (LogIndex.class) {
            // Rebuild when the logs directory has changed; otherwise keep the index.
            if (files == null || !files.dir().equals(dir)) {
                files = new LogFiles(dir, msg -> DaldelinSS.LOG.warn("DaldelinSS logs: {}", msg));
            }
            return files;
        }
    }
}
