/*
 * Wires the replay spike into the client. init checks that ReplayMod is present and its version is
 * supported, then sets up ReplaySession, registers the panel key and a PreRender poll, and only
 * then marks the spike ready. The command handlers registered under replay consult that flag
 * first. cut parses a path and optional seconds and hands them to PieceCutter, open resolves a
 * piece id or a path, and most of the other subcommands defer a ReplaySession call through onMain.
 * The path helpers turn piece ids, quoted text and relative paths into normalized paths under the
 * game directory or the last cut folder.
 */
package daldelin.ss.spike.replay;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.replaymod.core.events.PreRenderCallback;
import com.replaymod.lib.de.johni0702.minecraft.gui.utils.EventRegistration;
import com.replaymod.replay.ReplayModReplay;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import daldelin.ss.DaldelinSSClient;
import daldelin.ss.spike.SpikeMetrics;
import daldelin.ss.spike.replay.cut.PieceCutter;
import daldelin.ss.spike.replay.session.ReplaySession;

/**
 * Спайк replay: команды {@code /vss spike replay …} и клавиша панели {@link ReplayPanelScreen} в реплее.
 * Включается только при установленной поддерживаемой версии ReplayMod ({@link ReplayVersion}).
 */
public final class ReplaySpike {

    /** Разбор {@code cut <путь> [сек,сек…]}: хвост с секундами отличим от пробела в пути. */
    private static final Pattern CUT_ARGS = Pattern.compile("^(.+?\\.mcpr)(?:\\s+([0-9][0-9.,\\s]*))?$", Pattern.CASE_INSENSITIVE);
    /** Короткий id куска s01-02/s01-02.mcpr. */
    private static final Pattern PIECE_ID = Pattern.compile("^s\\d+(?:-\\d+)?(?:\\.mcpr)?$", Pattern.CASE_INSENSITIVE);
    /** Первый номер внутри id куска (s01-02.mcpr). */
    private static final Pattern PIECE_NUMBER = Pattern.compile("^s(\\d+)");

    /**
     * Set true only as the last step of init. If init returned early for a missing or unsupported
     * ReplayMod, checkReady rejects every command except the help text.
     */
    private static boolean ready;
    /**
     * Stays null unless init got past both version checks, and pollKeys returns at once while it
     * is null.
     */
    static class_304 panelKey;

    private ReplaySpike() {}

    /** Включает спайк, если ReplayMod установлен и его версия поддерживается. */
    public static void init() {
        if (!FabricLoader.getInstance().isModLoaded("replaymod")) {
            // The replace rewrites the log prefix to "DaldelinSS:" so it matches the other messages.
            DaldelinSSClient.LOG.warn("DaldelinS: ReplayMod не установлен — спайк replay выключен".replace("DaldelinS:", "DaldelinSS:"));
            return;
        }
        if (!ReplayVersion.supported()) {
            // ReplaySession под неподдерживаемой версией не инициализируем вовсе.
            DaldelinSSClient.LOG.warn("DaldelinSS: ReplayMod {} вместо {} — спайк replay выключен (MARK_ONLY)",
                    ReplayVersion.installed(), ReplayVersion.SUPPORTED);
            return;
        }
        // ReplaySession is initialized before the key and the PreRender poll are registered, so
        // pollKeys never runs against an uninitialized session.
        ReplaySession.init();
        // Клавиша панели, по умолчанию F12.
        panelKey = KeyBindingHelper.registerKeyBinding(new class_304("key.votivess.spike.replaypanel",
                class_3675.class_307.field_1668, 301, "key.categories.votivess"));
        // pollKeys runs on every PreRenderCallback event; nothing else in this file reacts to the
        // key.
        EventRegistration.register(PreRenderCallback.EVENT, ReplaySpike::pollKeys);
        ready = true;
    }

    /**
     * Открытие панели по клавише, опрос на PreRender.
     */
    private static void pollKeys() {
        if (panelKey == null) return;
        boolean pressed = false;
        while (panelKey.method_1436()) pressed = true; // осушаем очередь нажатий целиком
        // Presses are drained even when the panel then cannot open, so a press made while a screen
        // is up or outside a replay is discarded rather than opening the panel later.
        if (!pressed) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null) return;
        if (ReplayModReplay.instance.getReplayHandler() == null) {
            ReplayChat.warn("панель F12 — только в реплее; снаружи: /vss spike replay cut|open");
            return;
        }
        // A busy session ignores the key silently, unlike the outside-replay case, which warns.
        if (ReplaySession.isBusy()) return;
        // открываем отдельной задачей и только если экрана всё ещё нет
        mc.method_18858(() -> {
            if (mc.field_1755 == null) mc.method_1507(new ReplayPanelScreen());
        });
    }

    // ── команды ──────────────────────────────────────────────────────────────

    public static void register(LiteralArgumentBuilder<FabricClientCommandSource> spike) {
        // Attaches the replay subtree to the given literal. Bare replay prints help even when the
        // spike is off, status reads ReplaySession directly on the command thread, and every other
        // subcommand passes through checkReady.
        spike
            .then(ClientCommandManager.literal("replay")
                .executes(ReplaySpike::help)
                .then(ClientCommandManager.literal("cut")
                    .then(ClientCommandManager.argument("args", StringArgumentType.greedyString())
                        .executes(ReplaySpike::cut)))
                .then(ClientCommandManager.literal("open")
                    .then(ClientCommandManager.argument("piece", StringArgumentType.greedyString())
                        .executes(ReplaySpike::open)))
                .then(ClientCommandManager.literal("next")
                    .executes(c -> onMain(c, ReplaySession::requestNext)))
                .then(ClientCommandManager.literal("snap")
                    .then(ClientCommandManager.argument("n", IntegerArgumentType.integer(1))
                        .executes(c -> {
                            // n is read here, while the command context is valid, and only the
                            // captured int goes into the deferred action; the argument type
                            // already rejects values below 1.
                            int n = IntegerArgumentType.getInteger(c, "n");
                            return onMain(c, () -> ReplaySession.requestSnap(n));
                        })))
                .then(ClientCommandManager.literal("view")
                    .executes(c -> onMain(c, () -> ReplaySession.setHoldView(true))))
                .then(ClientCommandManager.literal("free")
                    .executes(c -> onMain(c, () -> ReplaySession.setHoldView(false))))
                .then(ClientCommandManager.literal("close")
                    .executes(c -> onMain(c, ReplaySession::requestClose)))
                .then(ClientCommandManager.literal("status").executes(c -> {
                    if (!checkReady(c)) return 0;
                    c.getSource().sendFeedback(class_2561.method_43470("§8[VSS] §7replay: §f" + ReplaySession.status()));
                    return 1;
                })));
    }

    /**
     * Skips checkReady so that it can still report the installed ReplayMod version, and whether it
     * is supported, when the spike is off.
     */
    private static int help(CommandContext<FabricClientCommandSource> ctx) {
        FabricClientCommandSource src = ctx.getSource();
        src.sendFeedback(class_2561.method_43470("§8[VSS] §7replay: §fcut <путь .mcpr> [сек,сек…] §7| §fopen <sNN|путь>"
                + " §7| §fnext §7| §fsnap <n> §7| §fview §7| §ffree §7| §fclose §7| §fstatus"
                + " §7· в реплее — панель §fF12"));
        src.sendFeedback(class_2561.method_43470("§8[VSS] §7ReplayMod " + ReplayVersion.installed()
                + (ReplayVersion.supported() ? " §a(поддерживается)" : " §c(нужен " + ReplayVersion.SUPPORTED + ")")
                + "§7, куски: §f" + ReplayPaths.root()));
        return 1;
    }

    private static int cut(CommandContext<FabricClientCommandSource> ctx) {
        if (!checkReady(ctx)) return 0;
        String raw = StringArgumentType.getString(ctx, "args").trim();
        List<Integer> times = new ArrayList<>();
        Path fixture;
        try {
            String secondsPart;
            String pathPart;
            // A leading double quote means the path runs up to the next quote and everything after
            // it is the seconds list, e.g. "my world.mcpr" 5 gives path my world.mcpr and seconds
            // 5.
            if (raw.startsWith("\"")) {
                int close = raw.indexOf('"', 1);
                if (close < 0) throw new IllegalArgumentException("нет закрывающей кавычки");
                pathPart = raw.substring(1, close);
                secondsPart = raw.substring(close + 1).trim();
            } else {
                // Without quotes, CUT_ARGS splits at the first .mcpr followed by the end or by
                // whitespace and digits: saves/a b.mcpr 10, 20.5 gives path saves/a b.mcpr and
                // seconds 10, 20.5. With no match, e.g. no .mcpr suffix, the whole text is the
                // path.
                Matcher m = CUT_ARGS.matcher(raw);
                if (m.matches()) {
                    pathPart = m.group(1);
                    secondsPart = m.group(2);
                } else {
                    pathPart = raw;
                    secondsPart = null;
                }
            }
            fixture = resolveGamePath(pathPart);
            if (secondsPart != null && !secondsPart.isBlank()) {
                // Only commas separate values, so 1,5 is two times (1 s and 5 s) and empty pieces
                // like 10,,20 are skipped. 10 20 fails in parseDouble, and its
                // NumberFormatException, being an IllegalArgumentException, lands in the catch
                // below.
                for (String part : secondsPart.split(",")) {
                    String p = part.trim();
                    if (p.isEmpty()) continue;
                    double sec = Double.parseDouble(p);
                    // !(sec >= 0) отсекает и NaN
                    if (!(sec >= 0) || sec > 86_400) {
                        throw new IllegalArgumentException("секунды вне диапазона: " + p);
                    }
                    // Seconds become rounded milliseconds, e.g. 20.5 gives 20500; the 86 400
                    // ceiling caps the result at 86 400 000, well inside int.
                    times.add((int) Math.round(sec * 1000));
                }
            }
        } catch (IllegalArgumentException e) {
            ctx.getSource().sendError(class_2561.method_43470("[VSS] replay cut: " + e.getMessage()));
            return 0;
        }
        // An empty times list is passed as is; the feedback below describes that case as cutting
        // by votivess:* markers. A false result is reported as a cut already running.
        boolean queued = PieceCutter.submit(fixture, times, null);
        if (!queued) {
            ctx.getSource().sendError(class_2561.method_43470("[VSS] replay cut: нарезка уже идёт"));
            return 0;
        }
        ctx.getSource().sendFeedback(class_2561.method_43470("§8[VSS] §7replay: нарезка поставлена — "
                + (times.isEmpty() ? "по меткам votivess:*" : times.size() + " слепков по секундам")
                + ", замеры в §f" + SpikeMetrics.logFile()));
        return 1;
    }

    private static int open(CommandContext<FabricClientCommandSource> ctx) {
        if (!checkReady(ctx)) return 0;
        String arg = StringArgumentType.getString(ctx, "piece").trim();
        Path piece;
        try {
            // The piece is resolved now, on the command thread, so a bad argument is reported
            // immediately; only the open request itself is deferred.
            piece = resolvePiece(arg);
        } catch (IllegalArgumentException e) {
            ctx.getSource().sendError(class_2561.method_43470("[VSS] replay open: " + e.getMessage()));
            return 0;
        }
        return onMain(ctx, () -> ReplaySession.requestOpen(piece, -1));
    }

    /**
     * Returns 1 as soon as the action is queued, before it runs, so command success does not mean
     * the action succeeded. Any Throwable from the action is caught, logged and shown as a chat
     * warning instead of escaping the scheduled task.
     */
    private static int onMain(CommandContext<FabricClientCommandSource> ctx, Runnable action) {
        if (!checkReady(ctx)) return 0;
        class_310.method_1551().method_18858(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                DaldelinSSClient.LOG.error("DaldelinSS: команда replay упала", t);
                ReplayChat.warn("команда упала: " + t);
            }
        });
        return 1;
    }

    private static boolean checkReady(CommandContext<FabricClientCommandSource> ctx) {
        if (ready) return true;
        ctx.getSource().sendError(class_2561.method_43470("[VSS] replay: спайк выключен — ReplayMod "
                + ReplayVersion.installed() + ", нужен " + ReplayVersion.SUPPORTED));
        return false;
    }

    // ── разбор путей ─────────────────────────────────────────────────────────

    /**
     * {@code sNN[-NN]} — кусок из последней нарезки; иначе — путь.
     * Относительный путь берётся от папки игры.
     */
    static Path resolvePiece(String arg) {
        String text = unquote(arg);
        // PIECE_ID accepts s, digits, an optional -digits part and an optional .mcpr suffix,
        // ignoring case; any other text is treated as a path.
        if (PIECE_ID.matcher(text).matches()) {
            Path dir = ReplayPaths.lastCutDir();
            if (dir == null) throw new IllegalArgumentException("нарезок нет в " + ReplayPaths.root());
            // Сначала точное имя файла, затем кусок, в диапазон номеров которого попадает sNN.
            String lower = text.toLowerCase(Locale.ROOT);
            // The exact lookup lowercases the id and adds .mcpr when it is missing, so S01-02
            // looks for s01-02.mcpr in the last cut folder.
            Path exact = dir.resolve(lower.endsWith(".mcpr") ? lower : lower + ".mcpr");
            if (Files.isRegularFile(exact)) return exact;
            // The fallback compares numbers, not text. For s3, n is 3, and a piece whose
            // PIECE_NAME groups read 01 and 04 covers 3 and is returned. min/max accept a reversed
            // range, a missing second group means a single number, and the first match in piecesIn
            // order wins.
            Matcher id = PIECE_NUMBER.matcher(lower);
            if (id.find()) {
                int n = Integer.parseInt(id.group(1));
                for (Path p : ReplayPaths.piecesIn(dir)) {
                    Matcher m = ReplayPaths.PIECE_NAME.matcher(p.getFileName().toString());
                    if (!m.matches()) continue;
                    int first = Integer.parseInt(m.group(1));
                    int last = m.group(2) == null ? first : Integer.parseInt(m.group(2));
                    if (n >= Math.min(first, last) && n <= Math.max(first, last)) return p;
                }
            }
            // The message lists every piece file name in the folder, or a placeholder word when
            // there is none.
            throw new IllegalArgumentException("в " + dir.getFileName() + " нет куска " + text
                    + " (есть: " + ReplayPaths.piecesIn(dir).stream().map(x -> x.getFileName().toString())
                    .reduce((x, y) -> x + ", " + y).orElse("ничего") + ")");
        }
        return resolveGamePath(text);
    }

    private static Path resolveGamePath(String s) {
        String text = unquote(s);
        // Rejects blank text as well as input that was only a pair of quotes.
        if (text.isEmpty()) throw new IllegalArgumentException("пустой путь");
        Path p = Path.of(text);
        // Relative text is resolved against the game directory and then normalized, so
        // ../replays/x.mcpr ends up in a replays folder next to the game directory.
        if (!p.isAbsolute()) p = FabricLoader.getInstance().getGameDir().resolve(p);
        return p.normalize();
    }

    private static String unquote(String s) {
        String t = s.trim();
        // Strips one outer pair only when both ends use the same quote character; 'a" or a lone
        // quote is left as is, and inner quotes are kept.
        if (t.length() >= 2 && ((t.startsWith("\"") && t.endsWith("\"")) || (t.startsWith("'") && t.endsWith("'")))) {
            t = t.substring(1, t.length() - 1);
        }
        return t;
    }
}
