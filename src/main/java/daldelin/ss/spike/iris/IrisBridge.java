/*
 * Wraps Iris shader-pack control for a test harness: it lists packs, reports the loaded pack and
 * pipeline state, switches to a target pack and restores the player's own choice. A switch first
 * records intent through CrashGuard.begin and optionally arms a CrashTest marker, then writes the
 * pack name and applies it through the Iris API. A finally block then writes the player's pack and
 * enabled flag back to iris.properties. Success is judged afterwards from live Iris state, and a
 * failed switch triggers one non-recursive revert to the previously loaded pack.
 */
package daldelin.ss.spike.iris;

import java.util.List;
import java.util.Locale;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import daldelin.ss.mixin.iris.PipelineManagerAccessor;
import daldelin.ss.prelaunch.CrashState;
import daldelin.ss.spike.SpikeMetrics;

/**
 * Мостик к Iris: список паков, смена пака с откатом и возврат пака игрока.
 * Пак игрока на диске (iris.properties) после каждой смены возвращается.
 */
final class IrisBridge {

    private static final Logger LOG = LoggerFactory.getLogger("DaldelinSS/iris");

    private IrisBridge() {
    }

    /** Итог одного применения пака. */
    record Outcome(String target, boolean ok, boolean world, double reloadMs,
                   String loaded, boolean fallback, boolean inUse,
                   CrashState.Player player, String error, Outcome revert) {

        /**
         * Builds a one-line report. A negative reloadMs means the reload was never timed, so no
         * duration is shown. A nested revert is appended through its own describe, which goes only
         * one level deep because a revert Outcome is built with revert null.
         */
        String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append(ok ? "OK" : "FAIL").append(" «").append(label(target)).append("»");
            if (reloadMs >= 0) {
                sb.append(String.format(Locale.ROOT, " reload %.0f мс", reloadMs));
            }
            sb.append(world ? " (в мире)" : " (без мира)");
            sb.append("; загружен ").append(loaded);
            if (fallback) {
                sb.append(" FALLBACK");
            }
            // "Not in use" is flagged only inside a world and only for a real pack, since "(off)"
            // is expected to leave no pack active.
            if (!inUse && world && !"(off)".equals(target)) {
                sb.append("; пак НЕ в работе");
            }
            if (error != null) {
                sb.append("; ошибка: ").append(error);
            }
            if (player != null) {
                sb.append("; на диске пак игрока ").append(player.describe());
            }
            if (revert != null) {
                sb.append(" | откат: ").append(revert.describe());
            }
            return sb.toString();
        }
    }

    /** Человечное имя пака; "(off)" — без обработки. */
    static String label(String target) {
        return "(off)".equals(target) ? "Без обработки" : target;
    }

    /** Все паки из папки шейдеров; при ошибке — пустой список. */
    static List<String> packs() {
        try {
            // Any exception from enumeration is swallowed, so callers cannot tell an empty folder
            // from a failed listing.
            return Iris.getShaderpacksDirectoryManager().enumerate();
        } catch (Exception e) {
            return List.of();
        }
    }

    static String loadedPack() {
        return Iris.getCurrentPackName();
    }

    /** Снимок пака, который игрок сам выбирал: из iris.properties. */
    static CrashState.Player configPlayer() {
        IrisConfig cfg = Iris.getIrisConfig();
        if (cfg == null) {
            return null;
        }
        // The snapshot holds the stored pack name, or null when none is set, plus the stored
        // enabled flag, not what is currently loaded.
        return new CrashState.Player(
                cfg.getShaderPackName().orElse(null),
                cfg.areShadersEnabled());
    }

    static boolean fallback() {
        return Iris.isFallback();
    }

    static boolean shaderPackInUse() {
        return IrisApi.getInstance().isShaderPackInUse();
    }

    /** Сводка пайплайнов: текущий, сколько собрано по измерениям, последнее измерение. */
    static String pipelineSummary() {
        WorldRenderingPipeline p = Iris.getPipelineManager().getPipelineNullable();
        // The mixin accessor exposes Iris's internal pipeline collection; its size is reported as
        // the count built per dimension.
        int count = ((PipelineManagerAccessor) Iris.getPipelineManager())
                .votivess$iris$pipelines().size();
        return (p == null ? "нет" : p.getClass().getSimpleName())
                + ", собрано по измерениям: " + count
                + ", lastDimension=" + Iris.lastDimension;
    }

    /** Включить пак; {@code "(off)"} — выключить обработку. */
    static Outcome apply(String target, CrashTest crash) {
        // The public entry always allows one revert on failure.
        return apply(target, crash, true);
    }

    private static Outcome apply(String target, CrashTest extraction, boolean allowRevert) {
        class_310 mc = class_310.method_1551();
        // world is true when the client's field_1687 is non-null; it decides below how inUse is
        // judged.
        boolean world = mc.field_1687 != null;
        IrisConfig cfg = Iris.getIrisConfig();
        if (cfg == null) {
            return new Outcome(target, false, world, -1, loadedPack(), false, false,
                    null, "Iris не инициализирован", null);
        }
        boolean off = "(off)".equals(target);
        // Captured before anything changes, so a failed switch knows which pack to revert to.
        String before = Iris.getCurrentPackName();

        // Намерение пишется в state.json до смены пака; не записалось — смена отменяется.
        CrashState.Player player;
        try {
            // begin returns the player snapshot that is later written back to disk; if it throws,
            // the config has not been touched yet.
            player = CrashGuard.begin(configPlayer(), target);
        } catch (Exception e) {
            LOG.error("DaldelinSS: state.json не записан — смена пака отменена", e);
            return new Outcome(target, false, world, -1, loadedPack(), fallback(),
                    false, null, "state.json не записан: " + e, null);
        }

        // Маркер crashtest до смены пака; не записан — тест отменён, pendingPack снимается.
        if (extraction != null) {
            try {
                extraction.arm(player, target);
            } catch (Exception e) {
                LOG.error("DaldelinSS: маркер crashtest не записан — тест отменён", e);
                // begin has already recorded a pending pack, so it must be cleared when the test
                // is abandoned.
                clearPendingQuietly();
                return new Outcome(target, false, world, -1, loadedPack(), fallback(),
                        false, player, "маркер crashtest не записан: " + e, null);
            }
        }

        // -1 stays when the reload throws before timing completes, and describe then omits the
        // duration.
        double reloadMs = -1;
        String error = null;
        boolean diskRestored = false;
        try {
            try {
                if (!off) {
                    // Имя пака пишется в конфиг напрямую; для "(off)" имя не трогаем.
                    cfg.setShaderPackName(target);
                }
                long t0 = SpikeMetrics.start();
                if (extraction != null) {
                    extraction.beginReload(t0);
                }
                // For "(off)" this only disables shaders and leaves the stored pack name alone.
                IrisApi.getInstance().getConfig().setShadersEnabledAndApply(!off);
                reloadMs = SpikeMetrics.elapsedMs(t0);
                if (extraction != null) {
                    extraction.afterReload(reloadMs);
                }
            } catch (RuntimeException e) {
                LOG.error("DaldelinSS: смена пака на «{}» бросила исключение", target, e);
                error = e.toString();
            }
        } finally {
            // Пак игрока возвращается на диск при любом исходе смены.
            if (extraction != null) {
                extraction.disarm();
            }
            try {
                // Writes the player's settings back to the config and saves them without
                // reapplying, so the newly loaded pack stays live while the disk keeps the
                // player's choice.
                cfg.setShaderPackName(player.pack());
                cfg.setShadersEnabled(player.enabled());
                cfg.save();
                diskRestored = true;
            } catch (Exception e) {
                LOG.error("DaldelinSS: пак игрока не вернулся на диск — pendingPack в state.json оставлен", e);
                error = (error == null ? "" : error + "; ")
                        + "iris.properties не сохранён: " + e;
            }
        }

        String loaded = Iris.getCurrentPackName();
        boolean fallback = Iris.isFallback();
        boolean hasPack = Iris.getCurrentPack().isPresent();
        // Outside a world there is no active pipeline to ask, so having a loaded pack counts as in
        // use.
        boolean inUse = world ? IrisApi.getInstance().isShaderPackInUse() : hasPack;
        boolean ok2;
        // Any error or Iris fallback fails the switch outright. For example, target "A" with
        // loaded "A", a present pack and inUse true is ok, while the same state with fallback set
        // is a failure.
        if (error != null || fallback) {
            ok2 = false;
        } else if (off) {
            ok2 = !hasPack;
        } else {
            ok2 = target.equals(loaded) && hasPack && inUse;
        }
        // pendingPack снимаем только когда пак игрока реально вернулся на диск.
        if (diskRestored) {
            clearPendingQuietly();
        }

        // Only real in-world successes feed the probe's reload timing; "(off)" and out-of-world
        // switches are excluded.
        if (world && ok2 && !off) {
            IrisProbe.rememberReload(target, reloadMs);
        }
        SpikeMetrics.record("iris.reload", reloadMs,
                "пак=" + label(target) + " мир=" + (world ? "да" : "нет")
                        + " итог=" + (ok2 ? "ok" : "FAIL") + " загружен=" + loaded
                        + (fallback ? " FALLBACK" : ""));

        Outcome revert = null;
        // A revert runs only after a failure, on the first level, when a previous pack is known
        // and differs from the target. For example, a failed switch from "X" to "Y" leads to
        // apply("X", null, false).
        if (!ok2 && allowRevert && before != null && !before.equals(target)) {
            // Откат на прежний пак; сам откат идёт с allowRevert=false, чтобы не рекурсировать.
            String back = "(off)".equals(before) ? "(off)" : before;
            LOG.warn("DaldelinSS: «{}» не встал ({}), откат на «{}»", target, error, back);
            // No crash test is passed and reverts are disabled, so the revert cannot arm a marker
            // or recurse.
            revert = apply(back, null, false);
        }
        return new Outcome(target, ok2, world, reloadMs, loaded, fallback, inUse,
                player, error, revert);
    }

    /**
     * Failure to clear is only logged, so cleanup never changes an Outcome.
     */
    private static void clearPendingQuietly() {
        try {
            CrashGuard.clearPending();
        } catch (Exception e) {
            LOG.warn("DaldelinSS: pendingPack в state.json не сброшен: {}", e.toString());
        }
    }

    /**
     * Вернуть пак игрока (из снимка state.json, иначе из iris.properties),
     * применить его и снять гвардию.
     */
    static Outcome restorePlayer() {
        class_310 mc = class_310.method_1551();
        boolean world = mc.field_1687 != null;
        IrisConfig cfg = Iris.getIrisConfig();
        if (cfg == null) {
            return new Outcome("?", false, world, -1, loadedPack(), false, false,
                    null, "Iris не инициализирован", null);
        }

        // Пак игрока берётся из снимка CrashGuard, а без него — из iris.properties.
        CrashState.IrisPart part = CrashGuard.current();
        // The guard's snapshot from the last begin takes priority because the disk config may hold
        // a pack that was switched to for testing.
        CrashState.Player player = part != null ? part.player() : configPlayer();
        // A missing pack name or disabled shaders both map to "(off)"; for example, pack "Z" with
        // enabled false gives "(off)".
        String target = player.pack() != null && player.enabled() ? player.pack() : "(off)";

        double reloadMs = -1;
        String error = null;
        try {
            // The name is written even when it is null, matching the snapshot exactly.
            cfg.setShaderPackName(player.pack());
            long t0 = SpikeMetrics.start();
            IrisApi.getInstance().getConfig().setShadersEnabledAndApply(player.enabled());
            reloadMs = SpikeMetrics.elapsedMs(t0);
        } catch (RuntimeException e) {
            LOG.error("DaldelinSS: возврат пака игрока бросил исключение", e);
            error = e.toString();
        }
        try {
            // The guard is ended whether or not the reload succeeded, and a failure to end it is
            // appended to any reload error.
            CrashGuard.end();
        } catch (Exception e) {
            error = (error == null ? "" : error + "; ") + "state.json не удалён: " + e;
        }

        String loaded = Iris.getCurrentPackName();
        boolean fallback = Iris.isFallback();
        boolean hasPack = Iris.getCurrentPack().isPresent();
        boolean inUse = world ? IrisApi.getInstance().isShaderPackInUse() : hasPack;
        // Unlike apply, success here does not require inUse, only the expected loaded or unloaded
        // state.
        boolean ok = error == null && !fallback
                && ("(off)".equals(target) ? !hasPack : target.equals(loaded) && hasPack);
        SpikeMetrics.record("iris.restore", reloadMs,
                "пак игрока " + player.describe() + " мир=" + (world ? "да" : "нет")
                        + " итог=" + (ok ? "ok" : "FAIL") + " загружен=" + loaded);
        // Restoring never reverts, so revert is always null.
        return new Outcome(target, ok, world, reloadMs, loaded, fallback, inUse,
                player, error, null);
    }
}
