package ignis.votivess.capture;

import com.replaymod.recording.packet.PacketListener;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.VersionGate;
import ignis.votivess.store.save.RecordingDiscard;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Выход из игры во время записи: окно прячется, а выход ждёт, пока допишутся сохранения
 * со слепками, — но не дольше потолка и не дольше, чем они стоят без движения.
 */
public final class ExitGuard {
    /** Простой без роста файлов и CPU: после начала записи файлов и до него; шаг опроса. */
    private static final long STALL_MS = 10_000, ZIP_START_MS = 20_000, POLL_MS = 200;
    /** Как часто ищем временный zip. */
    private static final long ZIP_SCAN_MS = 1_000;
    /** Запас назад от старта сохранения при отборе временного zip по времени файла. */
    private static final long ZIP_CLOCK_SLACK_MS = 2_000;
    /** Сколько ждём конца записи после отключения и с каким шагом. */
    private static final long INACTIVE_WAIT_MS = 3_000, INACTIVE_POLL_MS = 50;
    /** Потолок ожидания: не меньше минуты, а для больших записей — по размеру при 8 МБ/с. */
    private static final long CEILING_MIN_MS = 60_000, CEILING_BYTES_PER_S = 8L << 20;
    /** Сколько ждём отброса записи без слепков. */
    private static final long DISCARD_WAIT_MS = 8_000;
    /** Шаблон имени временных zip в каталоге java.io.tmpdir. */
    private static final String TEMP_ZIP_GLOB = "replaystudio*replayfile";

    /**
     * This state is static and never reset, so the guard serves a single exit per process.
     */
    private static PacketListener listenerAtStop;
    private static boolean hidden;
    /**
     * ran is set before any waiting. A later call, such as beforeClose after afterDisconnect, does
     * nothing, even if the first call threw.
     */
    private static boolean ran;

    private ExitGuard() {}

    /** Начало остановки: запрашиваем отброс записи и запоминаем, чьё завершение ждать. */
    public static void onStopHead() {
        if (!VersionGate.full()) return;
        PacketListener pl = RecordingProbe.listener();
        if (pl == null) return;
        RecordingDiscard.request(pl);
        // Запись уже закрылась — ждать её нечего.
        if (!SaveTracker.inactiveSeen(pl)) listenerAtStop = pl;
    }

    /** После отключения: ждём закрытия записи, её отброса и сохранений со слепками. Выполняется один раз. */
    public static void afterDisconnect() {
        if (!VersionGate.full() || ran) return;
        ran = true;
        PacketListener pl = listenerAtStop;
        listenerAtStop = null;
        try {
            // The window is hidden only when there is something to wait for. A quick exit leaves
            // it visible.
            if (pl != null && !SaveTracker.inactiveSeen(pl)) {
                hideWindow();
                awaitInactive(pl);
            }
            if (RecordingDiscard.busy()) {
                hideWindow();
                if (!RecordingDiscard.awaitIdle(DISCARD_WAIT_MS))
                    DaldelinSS.LOG.warn("DaldelinSS: запись без слепков не отброшена за {} с"
                            + " — выходим, остаток уберёт запуск", DISCARD_WAIT_MS / 1_000);
            }
            // Bypass skips waiting for saves, but the finally block still settles SaveTracker.
            if (ExitInterceptor.bypass()) return;
            // Ждём только живые сохранения, в которых есть слепки.
            for (SaveTracker.Saving saving : SaveTracker.activeSavings())
                if (saving.snapshots() > 0 && saving.thread().isAlive()) await(saving);
        } finally {
            SaveTracker.settleOnExit();
        }
    }

    public static void beforeClose() { afterDisconnect(); }

    private static void awaitInactive(PacketListener pl) {
        long deadline = System.currentTimeMillis() + INACTIVE_WAIT_MS;
        while (!SaveTracker.inactiveSeen(pl)) {
            if (System.currentTimeMillis() >= deadline) {
                DaldelinSS.LOG.info("DaldelinSS: запись не закрылась за {} с после отключения — выходим без неё",
                        INACTIVE_WAIT_MS / 1_000);
                return;
            }
            if (!sleep(INACTIVE_POLL_MS)) return;
        }
    }

    private static void await(SaveTracker.Saving saving) {
        Thread thread = saving.thread();
        Path output = saving.output();
        long bytes = saving.recordingBytes();
        // Worked number: a 960 MB recording gives 960·2^20·1000 / 8·2^20 = 120000 ms, or 2
        // minutes. At or below 480 MB, the 60 s minimum applies. A size of 0 or less also falls
        // back to 60 s.
        long ceiling = Math.max(CEILING_MIN_MS, bytes > 0 ? bytes * 1_000 / CEILING_BYTES_PER_S : 0);
        DaldelinSS.LOG.info("DaldelinSS: выход мимо экрана ожидания — ждём, пока допишется {}"
                        + " (слепков {}, не дольше {} с)", output, saving.snapshots(), ceiling / 1_000);
        hideWindow();
        Cpu cpu = Cpu.of(thread);
        long start = System.currentTimeMillis();
        long lastCpu = cpu.time(), lastOut = size(output);
        Path zip = null;
        long lastZip = -1, lastScan = 0, lastChange = start;
        // Пока ни выходной файл, ни временный zip не появились, простой терпим дольше.
        boolean zipping = lastOut >= 0;
        while (thread.isAlive()) {
            // An interrupted sleep ends the wait at once. The interrupt flag is restored for the
            // caller.
            if (!sleep(POLL_MS)) return;
            long now = System.currentTimeMillis();
            if (now - start > ceiling) {
                DaldelinSS.LOG.warn("DaldelinSS: {} не дописалась за {} с — выходим, не дожидаясь",
                        output, ceiling / 1_000);
                return;
            }
            if (now - lastScan >= ZIP_SCAN_MS) {
                lastScan = now;
                // The threshold reaches back 2 s before the save started to allow for file-time
                // coarseness. A different zip resets lastZip to -1, so its first size counts as
                // progress.
                Path found = newestTempZip(saving.startedMs() - ZIP_CLOCK_SLACK_MS);
                if (found != null && !found.equals(zip)) { zip = found; lastZip = -1; }
            }
            long out = size(output), z = size(zip), c = cpu.time();
            if (out >= 0 || z >= 0) zipping = true;
            // Ни файлы, ни CPU потока не изменились — считаем время простоя.
            if (out == lastOut && z == lastZip && (c < 0 || c == lastCpu)) {
                // Before either file appears, 20 s without change is tolerated. After that, the
                // limit is 10 s.
                if (now - lastChange > (zipping ? STALL_MS : ZIP_START_MS)) {
                    DaldelinSS.LOG.warn("DaldelinSS: {} не пишется {} с — выходим, не дожидаясь",
                            output, (now - lastChange) / 1_000);
                    return;
                }
            } else { lastOut = out; lastZip = z; lastCpu = c; lastChange = now; }
        }
        DaldelinSS.LOG.info("DaldelinSS: запись {} дописана, выходим", output);
    }

    private static void hideWindow() {
        // The window is hidden at most once per process, even across several waits.
        if (hidden) return;
        hidden = true;
        try {
            class_310 mc = class_310.method_1551();
            long handle = mc.method_22683().method_4490();
            // Полноэкранное окно сворачиваем, иначе прячем.
            if (mc.method_22683().method_4498()) GLFW.glfwIconifyWindow(handle);
            else GLFW.glfwHideWindow(handle);
            mc.method_1483().method_4881();
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS: окно перед ожиданием записи не спрятано — {}", t.toString());
        }
    }

    /** Самый свежий временный zip не раньше порога; null, если такого нет. */
    private static Path newestTempZip(long sinceMs) {
        Path best = null;
        long bestTime = Long.MIN_VALUE;
        try {
            Path dir = Path.of(System.getProperty("java.io.tmpdir"));
            try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, TEMP_ZIP_GLOB)) {
                for (Path p : files) {
                    try {
                        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
                        // The later of creation and modification time is used. A zip created
                        // before the threshold but still being written still qualifies.
                        long t = Math.max(a.creationTime().toMillis(), a.lastModifiedTime().toMillis());
                        // Files whose attributes cannot be read are skipped without stopping the
                        // scan.
                        if (t >= sinceMs && t > bestTime) { best = p; bestTime = t; }
                    } catch (IOException | RuntimeException ignored) {}
                }
            }
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.debug("DaldelinSS: временные файлы не прочитаны — {}", e.toString());
        }
        return best;
    }

    private static long size(Path path) {
        if (path == null) return -1;
        // A missing or unreadable file gives -1. Real sizes are never negative, so -1 stays
        // distinct from an empty file.
        try { return Files.exists(path) ? Files.size(path) : -1L; }
        catch (IOException | RuntimeException e) { return -1; }
    }

    /** false — сон прерван. */
    private static boolean sleep(long ms) {
        try { Thread.sleep(ms); return true; }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    /** CPU-время потока; если JVM его не даёт, time() возвращает -1. */
    private static final class Cpu {
        private final ThreadMXBean mx;
        private final long id;

        private Cpu(ThreadMXBean mx, long id) { this.mx = mx; this.id = id; }

        static Cpu of(Thread thread) {
            try {
                ThreadMXBean mx = ManagementFactory.getThreadMXBean();
                if (!mx.isThreadCpuTimeSupported()) return new Cpu(null, 0);
                // This turns on thread CPU timing for the whole JVM if it was off.
                if (!mx.isThreadCpuTimeEnabled()) mx.setThreadCpuTimeEnabled(true);
                return new Cpu(mx, thread.threadId());
            } catch (Throwable t) { return new Cpu(null, 0); }
        }

        long time() {
            if (mx == null) return -1;
            try { return mx.getThreadCpuTime(id); }
            catch (Throwable t) { return -1; }
        }
    }
}
