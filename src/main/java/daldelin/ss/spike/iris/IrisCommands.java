/*
 * Implements the client chat commands of the Iris spike: a status report, switching or pre-staging
 * a shader pack, rejoining the same server, restoring the player's pack, a deliberate crash test,
 * and toggling I1. Most handlers first check that Iris is present and supported. They then resolve
 * the typed pack name against the installed packs and hand the work to IrisScenario. Finally they
 * report either its error string or a confirmation to chat. Handlers return 1 on success and 0 on
 * failure, and that value becomes the Brigadier command result.
 */
package daldelin.ss.spike.iris;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

import daldelin.ss.prelaunch.CrashState;
import daldelin.ss.spike.SpikeMetrics;

/** Команды спайка Iris. */
final class IrisCommands {

    /**
     * Prefix for ordinary feedback lines; error() uses its own plain "[VSS] iris: " prefix with
     * sendError instead.
     */
    private static final String P = "§8[VSS] §7";

    private IrisCommands() {
    }

    // ─── status ───

    static int status(FabricClientCommandSource src) {
        // Without Iris only this one line is printed, and status still returns 1, whereas handlers
        // that go through requireIris return 0 in this case.
        if (!IrisSpike.irisPresent()) {
            src.sendFeedback(class_2561.method_43470(P + "iris: Iris не установлен — смены пака и I1 нет"));
            return 1;
        }
        // Версия Iris и применимость миксинов, состояние I1.
        src.sendFeedback(class_2561.method_43470(P + "§6iris§7"
                + " — Iris " + IrisMixinPlugin.irisVersion
                + (IrisMixinPlugin.irisSupported ? "" : " §c(не 1.8.x: миксины выключены)§7")
                + "; I1: " + IrisScenario.i1State() + ", подмен " + IrisProbe.i1Reused));
        // With an unsupported Iris version the mixins are off, so every bridge query below is
        // skipped; the result stays 1.
        if (!IrisMixinPlugin.irisSupported) {
            return 1;
        }
        // Пак в памяти, в конфиге Iris и на диске.
        String memory = IrisBridge.loadedPack();
        // configPlayer can be null, and is then printed as "?".
        CrashState.Player memCfg = IrisBridge.configPlayer();
        src.sendFeedback(class_2561.method_43470(P + "в памяти: §f" + memory
                + (IrisBridge.fallback() ? " §cFALLBACK" : "")
                + "§7 · конфиг Iris: §f"
                + (memCfg == null ? "?" : memCfg.describe())
                + "§7 · диск: §f"
                + diskDescribe()));

        // state.json: пак игрока и прерванная смена, если была.
        CrashState.IrisPart st = CrashGuard.current();
        // A null part means state.json holds nothing for Iris. A non-null pendingPack marks a pack
        // change that started and never finished.
        src.sendFeedback(class_2561.method_43470(P + "state.json: §f"
                + (st == null ? "нет" : "игрок " + st.player().describe()
                + (st.pendingPack() == null
                        ? ", смена не идёт"
                        : ", §cобрыв смены на «" + st.pendingPack() + "»"))));
        src.sendFeedback(class_2561.method_43470(P + "конвейер: §f"
                + IrisBridge.pipelineSummary()));
        // Locale.ROOT keeps the number format independent of the system locale; %.0f rounds the
        // total build time to whole milliseconds.
        src.sendFeedback(class_2561.method_43470(P + String.format(Locale.ROOT,
                "сборок за сеанс: §f%d (Σ %.0f мс)§7, последняя: §f%s",
                IrisProbe.builds(), IrisProbe.buildMsTotal(), IrisProbe.lastBuild())));
        src.sendFeedback(class_2561.method_43470(P + "паки: §f"
                + String.join(" | ", IrisBridge.packs())));
        // busy() gives a description of a running scenario, or null when nothing is running.
        String busy = IrisScenario.busy();
        if (busy != null) {
            src.sendFeedback(class_2561.method_43470(P + "идёт: §e" + busy));
        }
        // The closing line lists the subcommands and the path of the metrics log.
        src.sendFeedback(class_2561.method_43470(P + "§f"
                + "pack|prepare <пак|off>" + "§7 · " + "§f"
                + "rejoin" + "§7 · " + "§f" + "restore"
                + "§7 · " + "§f" + "crashtest [at <мс>] <пак>"
                + "§7 · " + "§f" + "i1 on|off"
                + "§7 · замеры: " + "§f"
                + SpikeMetrics.logFile()));
        return 1;
    }

    /** Что лежит в iris.properties на диске прямо сейчас. */
    private static String diskDescribe() {
        // Any failure while reading is turned into a short note with the exception class name, so
        // the status report is never interrupted here.
        try {
            Properties props = CrashState.readIrisProperties();
            // A null Properties means the file does not exist.
            return props == null ? "iris.properties нет" : CrashState.diskPlayer(props).describe();
        } catch (Exception e) {
            return "не читается (" + e.getClass().getSimpleName() + ")";
        }
    }

    // ─── pack | prepare ───

    static int pack(FabricClientCommandSource src, String input) {
        String pack = resolveOrReport(src, input);
        if (pack == null) {
            return 0;
        }
        // The warning is only informational; the rebuild below runs anyway. While Iris is in
        // fallback, the same name counts as a real change, so no warning is shown.
        if (Objects.equals(pack, IrisBridge.loadedPack()) && !IrisBridge.fallback()) {
            // Тот же пак всё равно пересобирается — ради замера.
            src.sendFeedback(class_2561.method_43470(P + "iris: «" + IrisBridge.label(pack)
                    + "» уже в работе — пересоберу всё равно (замер)"));
        }
        // A null CrashTest means a plain apply; a non-null return is an error message, and nothing
        // has been started.
        String err = IrisScenario.startApply(pack, null);
        if (err != null) {
            return error(src, err);
        }
        src.sendFeedback(class_2561.method_43470(P + "iris: «§f" + IrisBridge.label(pack)
                + "§7» — игра замрёт " + estimate(pack)));
        return 1;
    }

    static int prepare(FabricClientCommandSource src, String input) {
        String pack = resolveOrReport(src, input);
        if (pack == null) {
            return 0;
        }
        // Passing the pack makes the scenario switch packs between leaving and rejoining; rejoin()
        // passes null to keep the current pack.
        String err = IrisScenario.startRejoin(pack);
        if (err != null) {
            return error(src, err);
        }
        src.sendFeedback(class_2561.method_43470(P + "iris: выход → «§f"
                + IrisBridge.label(pack) + "§7» без мира → вход на этот же сервер. "
                + "Итог — в чате после входа"));
        return 1;
    }

    // ─── rejoin | restore ───

    static int rejoin(FabricClientCommandSource src) {
        if (!requireIris(src)) {
            return 0;
        }
        String err = IrisScenario.startRejoin(null);
        if (err != null) {
            return error(src, err);
        }
        src.sendFeedback(class_2561.method_43470(P + "iris: выход и вход на этот же сервер без смены пака — проверка I1 ("
                + IrisScenario.i1State() + ")"));
        return 1;
    }

    static int restore(FabricClientCommandSource src) {
        if (!requireIris(src)) {
            return 0;
        }
        String err = IrisScenario.startRestore();
        if (err != null) {
            return error(src, err);
        }
        CrashState.IrisPart st = CrashGuard.current();
        // With no state.json part the player comes from the Iris config; both sources can be
        // empty, which is printed as "?".
        CrashState.Player player = st != null ? st.player() : IrisBridge.configPlayer();
        src.sendFeedback(class_2561.method_43470(P + "iris: возвращаю пак игрока "
                + (player == null ? "?" : player.describe())));
        return 1;
    }

    // ─── crashtest ───

    static int crashtestHelp(FabricClientCommandSource src) {
        src.sendFeedback(class_2561.method_43470(P + "crashtest [at <мс>] <пак> — процесс будет "
                + "§cубит§7 (Runtime.halt) посреди Iris.reload. "
                + "Потом запусти игру заново: итог — строка iris.crashtest.verify в замерах и в чате после входа"));
        return 1;
    }

    /** delayMs < 0 — задержка по умолчанию. */
    static int crashtest(FabricClientCommandSource src, String input, int delayMs) {
        String pack = resolveOrReport(src, input);
        if (pack == null) {
            return 0;
        }
        // The resolved "(off)" choice builds nothing, so there would be no reload to interrupt.
        if ("(off)".equals(pack)) {
            return error(src, "crashtest нужен с настоящим паком: «Без обработки» ничего не собирает");
        }
        // Если целевой пак совпадает с паком игрока, результат краша не отличить от исходного.
        CrashState.IrisPart st = CrashGuard.current();
        CrashState.Player player = st != null ? st.player() : IrisBridge.configPlayer();
        // Only an enabled player pack with the same name is refused; if shaders are disabled, the
        // enabled flag alone still tells the two states apart after the crash.
        if (player != null && pack.equals(player.pack()) && player.enabled()) {
            return error(src, "«" + pack + "» и есть пак игрока — после убийства нечего отличать. "
                    + "Возьми другой пак");
        }
        // A negative delay selects the default; any value from 0 up is used as given and labelled
        // as coming from the command.
        CrashTest ct = delayMs < 0
                ? CrashTest.withDefaultDelay(pack)
                : new CrashTest(delayMs, "задано командой");
        String err = IrisScenario.startApply(pack, ct);
        if (err != null) {
            return error(src, err);
        }
        src.sendFeedback(class_2561.method_43470(P + "§ccrashtest§7"
                + ": «§f" + pack
                + "§7», убийство через §f" + ct.delayMs
                + " мс§7 (" + ct.delaySource + ") от начала reload. "
                + "Пак игрока — " + (player == null ? "?" : player.describe())
                + ". После падения запусти игру заново"));
        return 1;
    }

    // ─── i1 ───

    static int i1(FabricClientCommandSource src, Boolean set) {
        if (!requireIris(src)) {
            return 0;
        }
        // With no argument the command only reports; the flag and the metric note change only when
        // on or off was given.
        if (set != null) {
            IrisProbe.i1Enabled = set;
            SpikeMetrics.note("iris.i1.toggle", set ? "включён командой" : "выключен командой");
        }
        src.sendFeedback(class_2561.method_43470(P + "I1: §f" + IrisScenario.i1State()
                + "§7; источник: " + IrisMixinPlugin.reuseDimensionSource
                + "; вызовов " + IrisProbe.i1Calls + ", подмен " + IrisProbe.i1Reused
                + ". Проверка: §frejoin§7"
                + " (тот же мир — 0 сборок)"));
        return 1;
    }

    // ─── подсказки ───

    static CompletableFuture<Suggestions> suggestPacks(
            CommandContext<FabricClientCommandSource> ctx, SuggestionsBuilder builder) {
        if (!IrisSpike.irisPresent()) {
            return builder.buildFuture();
        }
        // Matching is a case-insensitive prefix test. An empty remainder matches everything, so
        // "off" and every pack are offered; typing "COMP" keeps only packs whose lowercase name
        // starts with "comp".
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        if ("off".startsWith(typed)) {
            builder.suggest("off");
        }
        for (String pack : IrisBridge.packs()) {
            if (pack.toLowerCase(Locale.ROOT).startsWith(typed)) {
                builder.suggest(pack);
            }
        }
        return builder.buildFuture();
    }

    // ─── общее ───

    /** Резолв ввода в пак; при неудаче уже сказал в чат и вернул null. */
    private static String resolveOrReport(FabricClientCommandSource src, String input) {
        if (!requireIris(src)) {
            return null;
        }
        List<String> packs = IrisBridge.packs();
        // The result is one matching pack, several ambiguous candidates, or nothing.
        PackNames.Resolution r = PackNames.resolve(input, packs);
        if (r.found()) {
            return r.pack();
        }
        // Errors are already sent here, so callers only return 0 on null.
        if (!r.candidates().isEmpty()) {
            error(src, "«" + input + "» неоднозначно: " + String.join(" | ", r.candidates()));
        } else {
            error(src, "пака «" + input + "» нет в shaderpacks/. "
                    + "Есть: " + String.join(" | ", packs));
        }
        return null;
    }

    private static boolean requireIris(FabricClientCommandSource src) {
        // Both conditions are required; the message below tells an unsupported version apart from
        // a missing Iris.
        if (IrisSpike.irisPresent() && IrisMixinPlugin.irisSupported) {
            return true;
        }
        error(src, IrisSpike.irisPresent()
                ? "Iris " + IrisMixinPlugin.irisVersion + " не 1.8.x — спайк iris выключен"
                : "Iris не установлен");
        return false;
    }

    /**
     * Returning 0 lets handlers write return error(...) as their failure result.
     */
    private static int error(FabricClientCommandSource src, String text) {
        src.sendError(class_2561.method_43470("[VSS] iris: " + text));
        return 0;
    }

    /** Прогноз паузы: прошлый замер пака или оценка по его имени. */
    private static String estimate(String pack) {
        // A previous measurement of this pack wins over any name-based guess. Milliseconds become
        // seconds with one decimal: 12345 ms gives "~12.3 с".
        Double last = IrisProbe.lastReloadMs(pack);
        if (last != null) {
            return String.format(Locale.ROOT, "~%.1f с (прошлый замер)", last / 1000.0);
        }
        // The checks below are tried in order and the first match wins; a name containing both
        // "astralex" and "bsl" gets the 12 s estimate.
        String s = PackNames.skeleton(pack);
        if ("(off)".equals(pack)) {
            return "ненадолго";
        }
        if (s.contains("spooklementary")) {
            return "~15 с (оценка)";
        }
        if (s.contains("astralex")) {
            return "~12 с (оценка)";
        }
        if (s.contains("complementary") || s.contains("photon")) {
            return "~2 с (оценка)";
        }
        if (s.contains("taa") || s.contains("bsl") || s.contains("insanity") || s.contains("sildur")) {
            return "≤1 с (оценка)";
        }
        // Reached for "(on)"-style names that match none of the known fragments; no time is
        // promised.
        return "(оценки нет)";
    }
}
