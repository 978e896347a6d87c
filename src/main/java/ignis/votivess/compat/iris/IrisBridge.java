package ignis.votivess.compat.iris;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.VersionGate;
import ignis.votivess.mixin.iris.PipelineManagerAccessor;
import ignis.votivess.prelaunch.CrashGuard;
import ignis.votivess.prelaunch.CrashState;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.config.IrisConfig;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.class_310;

/**
 * Мост к Iris: смена шейдер-пака через API Iris, возврат пака игрока и
 * диагностика. Всё, что трогает классы Iris, лежит в {@link Side} и зовётся
 * только при {@link #present()}.
 */
public final class IrisBridge {

    public static final String OFF = "(off)";

    private IrisBridge() {
    }

    /**
     * Read once at class load; the mod set does not change during a run.
     */
    private static final boolean LOADED = FabricLoader.getInstance().isModLoaded("iris");
    /** Поднимается, если API Iris не совпало с версией — обработка выключается до перезапуска. */
    private static boolean broken;
    /** Хук, срабатывающий один раз при следующей смене пака, потом сразу null. */
    private static volatile Runnable crashHook;

    /**
     * Итог попытки смены пака.
     *
     * @param target    запрошенное имя (или {@link #OFF})
     * @param ok        пак встал: без ошибки, не FALLBACK, имя совпало и пак в ходу (для {@link #OFF} — пака нет)
     * @param world     смена шла при загруженном мире
     * @param reloadMs  длительность {@code setShadersEnabledAndApply}, мс; {@code -1} — не измерялась
     * @param loaded    имя пака в Iris после смены
     * @param fallback  {@code Iris.isFallback()} после смены
     * @param inUse     в мире — {@code isShaderPackInUse()}, без мира — наличие пака
     * @param error     причина провала или {@code null}
     * @param revert    итог отката на прежний пак или {@code null}, если отката не было
     */
    public record Outcome(String target, boolean ok, boolean world, double reloadMs,
                          String loaded, boolean fallback, boolean inUse, String error,
                          Outcome revert) {
        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append(ok ? "OK" : "FAIL").append(" «").append(label(target)).append("»");
            // Skipped for -1, the marker that no reload was timed.
            if (reloadMs >= 0) sb.append(String.format(Locale.ROOT, " reload %.0f мс", reloadMs));
            sb.append(world ? " (в мире)" : " (без мира)");
            sb.append("; загружен ").append(loaded);
            if (fallback) sb.append(" FALLBACK");
            if (error != null) sb.append("; ошибка: ").append(error);
            if (revert != null) sb.append(" | откат: ").append(revert.describe());
            return sb.toString();
        }
    }

    /** Iris установлен, версия поддержана, API не оказалось несовместимым. */
    public static boolean present() {
        return LOADED && !broken && VersionGate.irisSupported();
    }

    /** Имя активного пака; {@code null} — пака нет или Iris недоступен. */
    public static String currentPack() {
        if (!present()) return null;
        try {
            return Side.currentPack();
        } catch (LinkageError e) {
            return linkage(e, null);
        }
    }

    /** Имена паков; пусто без Iris или при ошибке. */
    public static List<String> packs() {
        if (!present()) return List.of();
        try {
            return Side.packs();
        } catch (LinkageError e) {
            return linkage(e, List.of());
        }
    }

    /** Имя пака для показа; для {@code null} и {@link #OFF} — «Без обработки». */
    public static String label(String pack) {
        return pack == null || OFF.equals(pack) ? "Без обработки" : pack;
    }

    /** Поставить пак, ожидая, что мира нет; при загруженном мире предупреждает в лог. */
    public static Outcome applyWithoutWorld(String pack) {
        // Reads the world before applying; a loaded world means the pipeline is built at once.
        if (class_310.method_1551().field_1687 != null) {
            DaldelinSS.LOG.warn("DaldelinSS iris: applyWithoutWorld при живом мире — будет сборка сейчас");
        }
        return applyChecked(pack);
    }

    /** Поставить пак с откатом на прежний при неудаче. */
    public static Outcome apply(String pack) {
        return applyChecked(pack);
    }

    /** Поставить пак без отката на прежний при неудаче. */
    public static Outcome applyWithoutRevert(String pack) {
        return applyChecked(pack, false);
    }

    private static Outcome applyChecked(String pack) {
        return applyChecked(pack, true);
    }

    private static Outcome applyChecked(String pack, boolean allowRevert) {
        boolean world = class_310.method_1551().field_1687 != null;
        if (!present()) {
            // Failure with reloadMs -1 and no revert, built without touching Iris classes.
            return new Outcome(pack, false, world, -1, null, false, false, "Iris 1.8.x нет", null);
        }
        try {
            return Side.apply(pack, allowRevert);
        } catch (LinkageError e) {
            // The first LinkageError marks the bridge broken and this failed Outcome is returned.
            return linkage(e, new Outcome(pack, false, world, -1, null, false, false, e.toString(), null));
        }
    }

    // -- вернуть шейдер игроку ----------------------------------------------

    /**
     * Вернуть пак игрока (из state.json, иначе из конфига Iris) и удалить state.json.
     * Если вернуть пак не удалось, state.json остаётся для отката при следующем запуске.
     */
    public static void restorePlayerPack() {
        if (present()) {
            try {
                // On failure the method returns before CrashGuard.end, so state.json stays for
                // recovery at next start.
                Side.restorePlayer();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS iris: пак игрока не вернулся — state.json оставлен для отката при запуске", t);
                return;
            }
        }
        try {
            // Runs even without Iris so state.json is still removed.
            CrashGuard.end();
        } catch (Exception e) {
            DaldelinSS.LOG.warn("DaldelinSS iris: state.json не удалён: {}", e.toString());
        }
    }

    /** Пак и флаг шейдеров из конфига Iris; {@code null} — Iris нет или конфиг не готов. */
    public static CrashState.Player configPlayer() {
        if (!present()) return null;
        try {
            return Side.configPlayer();
        } catch (LinkageError e) {
            return linkage(e, null);
        }
    }

    /** Iris в FALLBACK — признак неудачи сборки пайплайна; {@code false} без Iris. */
    public static boolean fallback() {
        if (!present()) return false;
        try {
            return Side.fallback();
        } catch (LinkageError e) {
            return linkage(e, false);
        }
    }

    /**
     * Ожидается ли ещё сборка пайплайна: пак стоит, а пайплайна для {@code dim}
     * пока нет. Без {@code dim} или рабочего IrisI1 считаем, что ожидается.
     */
    public static boolean buildExpected(String dim) {
        if (!present() || currentPack() == null) return false;
        // Without a dimension or a working IrisI1 it cannot check, so it assumes a build is still
        // pending.
        if (!IrisI1.working() || dim == null) return true;
        try {
            return !Side.hasPipeline(dim);
        } catch (Throwable t) {
            // Any failure while checking counts as still pending.
            return true;
        }
    }

    /** Что Iris держит сейчас — строка состояния. */
    public static String describe() {
        if (!LOADED) return "Iris нет";
        // LOADED but not present means an unsupported version or a broken API.
        if (!present()) return "Iris " + VersionGate.irisVersion() + " (не 1.8.x)";
        try {
            return Side.describe();
        } catch (Throwable t) {
            return "Iris?: " + t;
        }
    }

    /**
     * Завести хук, вызываемый при следующей смене пака после сохранения
     * iris.properties. Срабатывает один раз и сразу снимается.
     */
    public static void armCrash(Runnable hook) {
        // Replaces any previous unfired hook; apply clears it before running it.
        crashHook = hook;
    }

    // -- защита: сообщить один раз, дальше отдавать запасное значение --------

    private static <T> T linkage(LinkageError e, T fallback) {
        if (!broken) {
            broken = true;
            DaldelinSS.LOG.error("DaldelinSS iris: API Iris не совпало — обработка выключена до перезапуска", e);
        }
        return fallback;
    }

    /**
     * Всё, что касается Iris-классов. Зовётся только при {@link #present()},
     * поэтому без Iris класс просто не грузится.
     */
    private static final class Side {

        /** {@code null} — пака нет или он выключен. */
        static String currentPack() {
            // An empty current pack counts as no pack, whatever name Iris still reports.
            if (Iris.getCurrentPack().isEmpty()) return null;
            String name = Iris.getCurrentPackName();
            return name == null || OFF.equals(name) ? null : name;
        }

        static boolean fallback() {
            return Iris.isFallback();
        }

        /** Имена паков; пусто при ошибке. */
        static List<String> packs() {
            try {
                return Iris.getShaderpacksDirectoryManager().enumerate();
            } catch (Exception e) {
                return List.of();
            }
        }

        /** {@code null} — конфиг не инициализирован. */
        static CrashState.Player configPlayer() {
            IrisConfig cfg = Iris.getIrisConfig();
            if (cfg == null) return null;
            return new CrashState.Player(cfg.getShaderPackName().orElse(null), cfg.areShadersEnabled());
        }

        /** Есть ли у менеджера пайплайнов пайплайн для измерения {@code dim}. */
        static boolean hasPipeline(String dim) {
            return ((PipelineManagerAccessor) Iris.getPipelineManager())
                    .votivess$session$pipelines().containsKey(new NamespacedId(dim));
        }

        /** «в памяти «пак» [FALLBACK], конфиг X, конвейеров N, lastDimension D». */
        static String describe() {
            CrashState.Player cfg = configPlayer();
            int pipelines = -1;
            try {
                // -1 is kept when the accessor fails, so describe still returns a line.
                pipelines = ((PipelineManagerAccessor)
                        Iris.getPipelineManager()).votivess$session$pipelines().size();
            } catch (Throwable ignored) {
            }
            return "в памяти «" + Iris.getCurrentPackName() + "»"
                    + (Iris.isFallback() ? " FALLBACK" : "")
                    + ", конфиг " + (cfg == null ? "?" : cfg.describe())
                    + ", конвейеров " + pipelines
                    + ", lastDimension " + Iris.lastDimension;
        }

        /**
         * Пак игрока заранее пишется в state.json и после смены в любом случае
         * возвращается в iris.properties.
         *
         * @param target       пак или {@link #OFF}
         * @param allowRevert  при неудаче откатиться на пак, стоявший до смены
         */
        static Outcome apply(String target, boolean allowRevert) {
            class_310 mc = class_310.method_1551();
            boolean world = mc.field_1687 != null;
            IrisConfig cfg = Iris.getIrisConfig();
            if (cfg == null) {
                return new Outcome(target, false, world, -1,
                        Iris.getCurrentPackName(), false, false, "Iris не инициализирован", null);
            }
            boolean off = OFF.equals(target);
            String before = Iris.getCurrentPackName();
            CrashState.Player player;
            double reloadMs = -1;
            String error = null;
            boolean diskRestored = false;
            try {
                // Пак игрока ложится в state.json до смены — на случай падения посреди неё.
                player = CrashGuard.writePending(configPlayer(), target);
            } catch (Exception e) {
                DaldelinSS.LOG.error("DaldelinSS iris: state.json не записан — смена пака отменена", e);
                return new Outcome(target, false, world, -1,
                        Iris.getCurrentPackName(), Iris.isFallback(), false, "state.json не записан: " + e, null);
            }
            try {
                // For OFF the pack name is left alone; only the enabled flag changes.
                if (!off) cfg.setShaderPackName(target);
                Runnable hook = crashHook;
                if (hook != null) {
                    // Cleared before running so the hook fires once even if it throws or never
                    // returns.
                    crashHook = null;
                    cfg.setShadersEnabled(!off);
                    try {
                        // Saved before the hook so the requested pack is on disk if the hook stops
                        // the process.
                        cfg.save();
                    } catch (IOException e) {
                        DaldelinSS.LOG.warn("DaldelinSS iris: стенд — iris.properties не сохранён перед halt: {}", e.toString());
                    }
                    hook.run();
                }
                long t0 = System.nanoTime();
                IrisApi.getInstance().getConfig().setShadersEnabledAndApply(!off);
                // Example: 250000000 ns elapsed gives reloadMs 250.0.
                reloadMs = (System.nanoTime() - t0) / 1e6;
            } catch (RuntimeException e) {
                DaldelinSS.LOG.error("DaldelinSS iris: смена пака на «{}» бросила исключение", target, e);
                error = e.toString();
            } finally {
                // Вернуть на диск пак игрока.
                try {
                    // Runs even after an exception, so iris.properties always ends with the
                    // player's pack rather than the target.
                    cfg.setShaderPackName(player.pack());
                    cfg.setShadersEnabled(player.enabled());
                    cfg.save();
                    diskRestored = true;
                } catch (Exception e) {
                    DaldelinSS.LOG.error("DaldelinSS iris: пак игрока не вернулся на диск — pendingPack в state.json оставлен", e);
                    error = (error == null ? "" : error + "; ") + "iris.properties не сохранён: " + e;
                }
            }
            String actual = Iris.getCurrentPackName();
            boolean fallback = Iris.isFallback();
            boolean hasPack = Iris.getCurrentPack().isPresent();
            // Without a world Iris has no active pipeline to ask, so having a pack stands in for
            // in use.
            boolean inUse = world ? IrisApi.getInstance().isShaderPackInUse() : hasPack;
            // «встало» — без ошибки, не FALLBACK, имя совпало и пак в ходу
            boolean ok = error == null && !fallback && (off
                    ? !hasPack
                    : target.equals(actual) && hasPack && inUse);
            // Пак игрока снова на диске — pendingPack больше не нужен.
            if (diskRestored) {
                try {
                    // Only after the disk restore succeeded; otherwise pendingPack stays for
                    // recovery at start.
                    CrashGuard.clearPending();
                } catch (Exception e) {
                    DaldelinSS.LOG.warn("DaldelinSS iris: pendingPack в state.json не сброшен: {}", e.toString());
                }
            }
            // Цель не встала, а до неё стоял другой пак — вернуть его. Сам откат
            // идёт с allowRevert == false.
            Outcome revert = null;
            // Skipped when nothing was set before or the target equals it, and inside a revert
            // itself, so it never loops.
            if (!ok && allowRevert && before != null && !before.equals(target)) {
                DaldelinSS.LOG.warn("DaldelinSS iris: «{}» не встал ({}), откат на «{}»", label(target), error, before);
                revert = apply(before, false);
            }
            return new Outcome(target, ok, world, reloadMs, actual, fallback, inUse, error, revert);
        }

        /**
         * Вернуть пак игрока. Если он уже в кадре и Iris не в FALLBACK — только
         * поправить конфиг в памяти, иначе применить пак заново.
         */
        static void restorePlayer() {
            IrisConfig cfg = Iris.getIrisConfig();
            if (cfg == null) return;
            // Пак игрока — из state.json, иначе из текущего конфига.
            CrashState.IrisPart part = CrashGuard.current();
            CrashState.Player player = part != null ? part.player() : configPlayer();
            if (player == null) return;
            // A disabled player or one with no pack maps to OFF.
            String target = player.pack() != null && player.enabled() ? player.pack() : OFF;
            String actual = Iris.getCurrentPackName();
            boolean hasPack = Iris.getCurrentPack().isPresent();
            boolean alreadyInFrame = OFF.equals(target) ? !hasPack : target.equals(actual) && hasPack;
            // A FALLBACK state forces a fresh apply even when the names match.
            if (alreadyInFrame && !Iris.isFallback()) {
                // Уже стоит — применять заново не нужно, только конфиг.
                cfg.setShaderPackName(player.pack());
                cfg.setShadersEnabled(player.enabled());
                return;
            }
            // The name is set first because setShadersEnabledAndApply reloads from the config.
            cfg.setShaderPackName(player.pack());
            long t0 = System.nanoTime();
            IrisApi.getInstance().getConfig().setShadersEnabledAndApply(player.enabled());
            DaldelinSS.LOG.info("DaldelinSS iris: пак игрока {} возвращён за {} мс ({})",
                    player.describe(), Math.round((System.nanoTime() - t0) / 1e6),
                    class_310.method_1551().field_1687 == null ? "без мира" : "в мире");
        }
    }
}
