/*
 * Deliberately stops the JVM in the middle of an Iris pack switch, then checks on the next start
 * whether the player's pack came back. A caller picks a delay with withDefaultDelay, stores the
 * packs and writes the marker with arm, and starts the watcher thread with beginReload. It then
 * ends with afterReload or disarm. The watcher thread and the reload thread share the claimed
 * flag: whichever flips it first either kills the process or cancels, and the other waits for the
 * halt. After the restart, verifyAfterStart compares the Iris config with the marker and archives
 * it.
 */
package daldelin.ss.spike.iris;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.config.IrisConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import daldelin.ss.prelaunch.CrashState;
import daldelin.ss.prelaunch.MiniJson;
import daldelin.ss.prelaunch.VssPreLaunch;
import daldelin.ss.spike.SpikeMetrics;

/**
 * Эксперимент «сбой посреди смены пака»: процесс останавливается через
 * {@code Runtime.halt} — сторожем во время {@code Iris.reload}, когда тестовый
 * пак уже на диске, либо сразу после возврата из reload. Перед этим пишется
 * маркер {@link #markerFile()}; после перезапуска {@link #verifyAfterStart}
 * сверяет, вернулся ли пак игрока.
 */
final class CrashTest {
    private static final Logger LOG = LoggerFactory.getLogger("DaldelinSS/iris");

    /** Код выхода для {@code Runtime.halt}. */
    static final int EXIT_CODE = 57;

    /**
     * How long the watcher sleeps before it starts polling the Iris properties on disk.
     */
    final long delayMs;
    /** Человеческое объяснение источника задержки — в маркер и сообщения. */
    final String delaySource;

    /**
     * One-shot claim shared by the watcher thread and the reload thread, so at most one of kill or
     * cancel happens per instance.
     */
    private final AtomicBoolean claimed = new AtomicBoolean();
    /**
     * Set by the reload thread and read by the watcher loop; false ends polling without a kill.
     */
    private volatile boolean reloading;
    private volatile long reloadStartNanos;
    private volatile String testPack;
    private volatile CrashState.Player player;

    CrashTest(long delayMs, String delaySource) {
        this.delayMs = delayMs;
        this.delaySource = delaySource;
    }

    /** Файл маркера crashtest в каталоге игры. */
    static Path markerFile() {
        // Resolves to <gameDir>/votivess/spike/iris/crashtest.json, which survives the halt
        // because it is a file.
        return FabricLoader.getInstance().getGameDir()
                .resolve("votivess").resolve("spike").resolve("iris").resolve("crashtest.json");
    }

    /** Задержка сторожа: 40 % прошлого reload этого пака (если он дольше 50 мс), иначе 250 мс. */
    static CrashTest withDefaultDelay(String pack) {
        // Example: a previous reload of 600 ms gives round(240.0) = 240 ms. A missing measurement,
        // or one of 50 ms or less, falls back to 250 ms.
        Double last = IrisProbe.lastReloadMs(pack);
        if (last != null && last > 50.0) {
            return new CrashTest(Math.round(last.doubleValue() * 0.4),
                    String.format(Locale.ROOT, "40%% прошлого reload %.0f мс", last));
        }
        return new CrashTest(250L, "умолчание, замера reload этого пака ещё нет");
    }

    /** Запоминает пак игрока и тестовый пак и пишет маркер. */
    void arm(CrashState.Player player, String testPack) throws Exception {
        // Stored before the marker is written, because kill later reads player and testPack to
        // describe the crash.
        this.player = player;
        this.testPack = testPack;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("since", System.currentTimeMillis());
        m.put("playerPack", player.pack());
        m.put("playerEnabled", player.enabled());
        m.put("testPack", testPack);
        m.put("delayMs", delayMs);
        m.put("delaySource", delaySource);
        // Written before any reload starts, so a marker without a phase field after restart means
        // the process died before kill ran.
        CrashState.writeJson(markerFile(), m);
    }

    /** Начало reload: запускает поток-сторож. */
    void beginReload(long t0) {
        reloadStartNanos = t0;
        reloading = true;
        // The daemon flag keeps the watcher from holding the JVM open if the reload finishes
        // normally.
        Thread t = new Thread(this::watch, "votivess-iris-crashtest");
        t.setDaemon(true);
        t.start();
    }

    /** Возврат из reload. */
    void afterReload(double reloadMs) {
        // Stops the watcher loop first; if the watcher has not claimed yet, this thread kills
        // instead, after the reload but before the player's pack is restored.
        reloading = false;
        if (claimed.compareAndSet(false, true)) kill("сразу после reload, до возврата пака игрока на диск "
                + "(сторож не успел: reload " + fmt(reloadMs) + " мс, задержка " + delayMs + " мс)");
        // kill() — halt; если его уже начал сторож, ждём завершения процесса.
        waitForHalt();
    }

    /** Смена пака оборвалась раньше — маркер снимается, без kill. */
    void disarm() {
        reloading = false;
        // Claiming here prevents a late kill by the watcher, and removing the marker stops
        // verifyAfterStart from reporting a crash that never happened.
        if (claimed.compareAndSet(false, true)) {
            SpikeMetrics.note("iris.crashtest.cancel", "процесс не убит: смена пака оборвалась раньше");
            try {
                Files.deleteIfExists(markerFile());
            } catch (Exception e) {
                LOG.warn("DaldelinSS: маркер crashtest не удалён: {}", e.toString());
            }
            return;
        }
        // Losing the claim means the watcher is already inside kill, so this thread must not
        // continue the switch.
        waitForHalt();
    }

    private void watch() {
        try {
            // Polls every 5 ms after the delay and kills only once the disk shows the test pack
            // enabled, that is, mid-reload with the test pack already written.
            Thread.sleep(delayMs);
            while (reloading) {
                CrashState.Player disk = readDisk();
                if (disk != null && Objects.equals(disk.pack(), testPack) && disk.enabled()) {
                    if (claimed.compareAndSet(false, true)) kill("во время Iris.reload");
                    // Returns even when the claim was lost, because the other thread is then
                    // already killing or cancelling.
                    return; // сторож своё сделал
                }
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            // прерван — сторожу здесь делать нечего
        }
    }

    private void kill(String phase) {
        double sinceReload = SpikeMetrics.elapsedMs(reloadStartNanos);
        CrashState.Player disk = readDisk();
        String details = phase + ", через " + fmt(sinceReload) + " мс от начала смены; задержка " + delayMs + " мс ("
                + delaySource + "); пак теста «" + testPack + "», пак игрока " + player.describe()
                + "; на диске сейчас " + (disk == null ? "?" : disk.describe())
                + "; поток " + Thread.currentThread().getName();
        // Adds kill details to the existing marker; a missing or unreadable marker only produces a
        // warning, and the halt still happens.
        try {
            Map<String, Object> m = CrashState.readJson(markerFile());
            if (m != null) {
                m.put("killedAt", System.currentTimeMillis());
                m.put("phase", phase);
                m.put("sinceReloadMs", Math.round(sinceReload));
                m.put("diskAtKill", disk == null ? null : disk.describe());
                CrashState.writeJson(markerFile(), m);
            }
        } catch (Exception e) {
            LOG.warn("DaldelinSS: маркер crashtest не дополнен: {}", e.toString());
        }
        LOG.warn("DaldelinSS: crashtest — Runtime.halt({}): {}", EXIT_CODE, details);
        SpikeMetrics.note("iris.crashtest.kill", details);
        SpikeMetrics.flush(2_000);
        // Runtime.halt ends the JVM without running shutdown hooks, which is what simulates a
        // crash here.
        Runtime.getRuntime().halt(EXIT_CODE);
    }

    private static void waitForHalt() {
        // Waits up to 15 s for the halt while ignoring interrupts; if the process is still alive,
        // the exception stops the caller from going on.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < deadline) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
        }
        throw new IllegalStateException("DaldelinSS crashtest: процесс не завершился за 15 с после halt");
    }

    private static CrashState.Player readDisk() {
        try {
            Properties p = CrashState.readIrisProperties();
            // Null means "unknown" to callers: missing properties, no shaderPack key, or any read
            // error.
            if (p == null || !p.containsKey("shaderPack")) return null;
            return CrashState.diskPlayer(p);
        } catch (Exception e) {
            return null;
        }
    }

    private static String fmt(double ms) {
        return String.format(Locale.ROOT, "%.0f", ms);
    }

    // ===== после перезапуска: сверка восстановления =====

    /**
     * Если есть маркер, сверяет конфиг Iris на старте с паком игрока из маркера,
     * пишет итог в метрики и чат и переименовывает маркер в {@code crashtest.done.json}.
     */
    static void verifyAfterStart() {
        Path marker = markerFile();
        if (!Files.exists(marker)) return;
        try {
            Map<String, Object> m = CrashState.readJson(marker);
            String expectedPack = MiniJson.str(m, "playerPack");
            // A marker without playerEnabled is treated as shaders enabled.
            boolean expectedEnabled = MiniJson.bool(m, "playerEnabled", true);
            String testPack = MiniJson.str(m, "testPack");
            String phase = MiniJson.str(m, "phase");
            IrisConfig cfg = Iris.getIrisConfig();
            // Without a config, the pack shows as "?" and ok is false.
            String gotPack = cfg == null ? "?" : cfg.getShaderPackName().orElse(null);
            boolean gotEnabled = cfg != null && cfg.areShadersEnabled();
            boolean ok = cfg != null && Objects.equals(expectedPack, gotPack) && expectedEnabled == gotEnabled;

            String details = (ok ? "OK" : "FAIL") + ": "
                    + (phase == null ? "в маркере нет отметки kill (процесс умер раньше убийства?)" : "убит " + phase)
                    + "; конфиг Iris на старте " + new CrashState.Player(gotPack, gotEnabled).describe()
                    + ", ожидался пак игрока " + new CrashState.Player(expectedPack, expectedEnabled).describe()
                    + ", пак теста «" + testPack + "»; загружен сейчас: " + Iris.getCurrentPackName()
                    + "; preLaunch: " + VssPreLaunch.report().describe();
            SpikeMetrics.note("iris.crashtest.verify", details);
            IrisScenario.deferChat("§8[VSS] §6iris crashtest§7 после перезапуска — "
                    + (ok ? "§aOK" : "§cFAIL") + "§7: " + details);
            // Renaming keeps the result but stops the next start from checking again; if an
            // exception occurs earlier, the marker stays and is checked again on the next start.
            CrashState.move(marker, marker.resolveSibling("crashtest.done.json"));
        } catch (Exception e) {
            LOG.error("DaldelinSS: проверка crashtest не удалась", e);
            SpikeMetrics.note("iris.crashtest.verify", "ОШИБКА проверки: " + e);
        }
    }
}
