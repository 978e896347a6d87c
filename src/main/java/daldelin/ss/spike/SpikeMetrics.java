package daldelin.ss.spike;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

import daldelin.ss.DaldelinSSClient;

/**
 * Журнал замеров спайка: {@code <gameDir>/votivess/spike/metrics.log}, строка на замер.
 *
 * <p>Зовётся с любого потока; строки пишет в файл один фоновый поток, {@link #flush(long)}
 * ждёт, пока всё поставленное ляжет на диск.</p>
 */
public final class SpikeMetrics {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * A single daemon thread writes lines in the order they were queued and does not keep the JVM
     * alive. Lines still queued at exit are lost unless flush ran first.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "votivess-metrics");
        t.setDaemon(true);
        return t;
    });

    /**
     * Resolved on first use under the class lock, so the loader is asked for the game folder only
     * once a line is written.
     */
    private static Path file;

    private SpikeMetrics() {}

    /** Отметка начала: {@link System#nanoTime()}. */
    public static long start() {
        return System.nanoTime();
    }

    /** Миллисекунды с отметки {@code t0}. */
    public static double elapsedMs(long t0) {
        // Nanoseconds divided by 1e6. For example, 2_500_000 ns gives 2.5 ms.
        return (System.nanoTime() - t0) / 1e6;
    }

    /** Замер с отметки {@code t0} — основной строкой; возвращает миллисекунды. */
    public static double stop(String name, long t0, String detail) {
        double ms = elapsedMs(t0);
        record(name, ms, detail);
        return ms;
    }

    /** Основная строка: в файл и в лог. */
    public static void record(String name, double ms, String detail) {
        DaldelinSSClient.LOG.info("DaldelinSS metrics: {} {} мс — {}", name, value(ms), detail);
        write(name, value(ms), detail);
    }

    /** Тихая строка: только в файл. {@code NaN} — строка без числа. */
    public static void recordSilent(String name, double value, String detail) {
        write(name, value(value), detail);
    }

    /** Текстовое событие: в файл и в лог. */
    public static void note(String name, String text) {
        DaldelinSSClient.LOG.info("DaldelinSS metrics: {} — {}", name, text);
        write(name, "-", text);
    }

    /** Ждёт не дольше {@code maxWaitMs}, пока поставленные строки запишутся. */
    public static void flush(long maxWaitMs) {
        try {
            // The executor has one thread, so this empty task runs only after every line queued
            // before it. A negative wait becomes 0: the call then returns only if the queue is
            // already drained, and otherwise it times out into the warning.
            WRITER.submit(() -> { }).get(Math.max(0, maxWaitMs), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            DaldelinSSClient.LOG.warn("DaldelinSS metrics: замеры не дописаны за {} мс: {}", maxWaitMs, e.toString());
        }
    }

    /** Файл замеров. */
    public static synchronized Path logFile() {
        if (file == null) {
            file = FabricLoader.getInstance().getGameDir().resolve("votivess/spike/metrics.log");
        }
        return file;
    }

    private static String value(double ms) {
        // The ROOT locale keeps a dot as the decimal mark in every system locale. For example, 2.5
        // gives "2.500", and NaN gives "-".
        return Double.isNaN(ms) ? "-" : String.format(Locale.ROOT, "%.3f", ms);
    }

    private static void write(String name, String value, String detail) {
        // Time and thread name are taken on the calling thread, not the writer thread. Tabs and
        // line breaks in the detail become spaces, so each record stays one line.
        String line = LocalDateTime.now().format(TIME) + '\t' + Thread.currentThread().getName()
                + '\t' + name + '\t' + value + '\t'
                + (detail == null ? "" : detail.replace('\n', ' ').replace('\t', ' ')) + '\n';
        Path f = logFile();
        WRITER.execute(() -> {
            try {
                // The file is opened and closed for every line, so a line is on disk once its task
                // ends, and flush can rely on that. A failed write is logged, and the next line
                // tries again.
                Files.createDirectories(f.getParent());
                try (BufferedWriter w = Files.newBufferedWriter(f, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    w.write(line);
                }
            } catch (IOException e) {
                DaldelinSSClient.LOG.warn("DaldelinSS metrics: {} не записан: {}", f, e.toString());
            }
        });
    }
}
