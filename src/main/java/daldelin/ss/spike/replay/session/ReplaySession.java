/*
 * Runs replay sessions as a static state machine. The commands requestOpen, requestNext,
 * requestSnap and requestClose put a Request into pending, and if a replay is already open they
 * close it first. The ReplayMod close callback, or the runEndReplay task, then starts the queued
 * opening. Each PreRenderCallback runs tick, which checks the transition watchdog and then moves
 * WAIT_WORLD, PREROLL, DEVELOP and READY forward; SEEK runs as a runLater task. Commands,
 * ReplayMod callbacks and the per-frame poll share all state through static fields, and inTask and
 * inTick stop the poll from re-entering while this code is itself inside a ReplayMod or game call.
 */
package daldelin.ss.spike.replay.session;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.replaymod.core.ReplayMod;
import com.replaymod.core.events.PreRenderCallback;
import com.replaymod.lib.de.johni0702.minecraft.gui.utils.EventRegistration;
import com.replaymod.replay.ReplayHandler;
import com.replaymod.replay.ReplayModReplay;
import com.replaymod.replay.ReplaySender;
import com.replaymod.replay.camera.CameraController;
import com.replaymod.replay.camera.CameraEntity;
import com.replaymod.replay.events.ReplayClosedCallback;
import com.replaymod.replay.events.ReplayClosingCallback;
import com.replaymod.replay.events.ReplayOpenedCallback;
import com.replaymod.replaystudio.data.Marker;
import com.replaymod.replaystudio.lib.guava.base.Optional;
import com.replaymod.replaystudio.replay.ReplayFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_424;
import net.minecraft.class_5498;
import net.minecraft.class_638;

import daldelin.ss.DaldelinSSClient;
import daldelin.ss.spike.SpikeMetrics;
import daldelin.ss.spike.replay.ReplayChat;
import daldelin.ss.spike.replay.ReplayPaths;
import daldelin.ss.spike.replay.cut.CutPlanner;
import daldelin.ss.spike.replay.cut.PieceJson;

/**
 * Жизненный цикл сессии реплея: выйти из мира → открыть кусок → дождаться мира → перемотать (doJump)
 * → проиграть секунду до слепка → дождаться чанков → READY. Смена куска (SWITCH), переезд на слепок
 * в том же куске (SNAP) и перезагрузка куска (RELOAD) идут тем же путём.
 * <p>
 * Вся работа — в обработчике {@link PreRenderCallback}. Перед опросом фаз — watchdog перехода.
 * Смену мира ловим по идентичности объекта мира.
 */
public final class ReplaySession {

    /** Сколько проигрываем до слепка после перемотки (мс). */
    public static final int PREROLL_MS = 1000;
    /** Шаг doJump при дальнем переходе вперёд — на миллисекунду короче {@link #JUMP_SYNC_LIMIT_MS}. */
    public static final int JUMP_STEP_MS = 4_999;

    /** Начиная с такого расстояния (мс) вперёд doJump идёт шагами {@link #JUMP_STEP_MS}. */
    private static final int JUMP_SYNC_LIMIT_MS = 5_000;

    /** Бюджет фаз, сверх которого фаза считается зависшей (мс). */
    private static final long WORLD_TIMEOUT_MS = 60_000, PREROLL_TIMEOUT_MS = 5_000, DEVELOP_TIMEOUT_MS = 30_000;
    /** Абсолютный watchdog всего перехода, чтобы экран не висел вечно. */
    private static final double TRANSITION_WATCHDOG_S = 120;
    /** Сколько кадров подряд чанки должны быть готовы. */
    private static final int TERRAIN_STABLE_FRAMES = 3;
    /** Дополнительные кадры после TERRAIN_STABLE_FRAMES перед READY. */
    private static final int STILL_FRAMES = 5;
    /** Имя маркера слепка: {@code votivess:<sid>:<n>}. */
    private static final Pattern SNAP_MARKER = Pattern.compile("^votivess:([0-9A-Za-z_-]+):(\\d+)$");

    /**
     * busy() treats IDLE and READY as the only idle phases. tick has no case for LEAVING, CLOSING,
     * OPENING or SEEK, so those phases advance only through callbacks and runLater tasks.
     */
    enum Phase { IDLE, LEAVING, CLOSING, OPENING, WAIT_WORLD, SEEK, PREROLL, DEVELOP, READY }

    /** Вид перехода — определяет метрику в журнале и подпись перехода. */
    enum Kind {
        OPEN("replay.ready"),       // полный старт из мира
        SWITCH("replay.switch"),    // смена куска из реплея
        SNAP("replay.snap"),        // переезд на другой слепок в том же куске
        RELOAD("replay.reload.ready");   // перезагрузка куска или смена мира
        /**
         * Passed to SpikeMetrics.record as the result name in ready(). Together with the kind, it
         * selects which PackProbe threshold applies.
         */
        final String metric;
        Kind(String metric) { this.metric = metric; }
    }

    /**
     * t0 is the SpikeMetrics.start() taken when the command arrived. startOpening ignores it for
     * OPEN and starts a new clock, so the time spent leaving the world stays out of the total.
     */
    private record Request(Path piece, int snapN, Kind kind, long t0) { }

    /**
     * Set once so that repeated init calls do not register the four handlers twice.
     */
    private static boolean initialized;

    private static Phase phase = Phase.IDLE;
    /**
     * startOpening takes this and clears it. requestClose, abortFromScreen, fail and an outside
     * close also clear it, and onReplayClosed then goes to IDLE instead of opening the next piece.
     */
    private static Request pending;          // что открыть после закрытия текущего реплея
    private static Kind kind = Kind.OPEN;

    private static Path piece;
    /**
     * Empty only before the first open. readSnaps always returns at least one entry, sorted by at
     * and then n.
     */
    private static List<PieceJson.SnapInfo> snaps = List.of();
    /**
     * Index into snaps, set only through selectSnap, so targetAt and pose always match this entry.
     */
    private static int snapIdx;
    /** Куда встаём на этом куске: at слепка или начало куска, если слепков нет. */
    private static int targetAt;
    /** Поза камеры для «Твой вид». */
    private static volatile CutPlanner.Pose pose;
    /**
     * Label shown in status() and in the READY report: snap marker, recorded player or ReplayMod
     * camera.
     */
    private static String poseSource = "—";

    /** Реплей текущей сессии. */
    private static ReplayHandler handler;
    /**
     * Null until the world is first seen, and cleared on close and world reload. While it is null,
     * worldChanged reports no change.
     */
    private static class_638 worldRef;       // мир, в котором встали — ловим его смену

    // тайминги текущей попытки
    private static long tReady, tPhase;
    /**
     * NaN means "not measured in this attempt"; ms() prints it as a dash.
     */
    private static double msLeave = Double.NaN, msEnd = Double.NaN;
    private static double msStart = Double.NaN, msWorld = Double.NaN, msFirstFrame = Double.NaN;
    private static double msSeek = Double.NaN, msJumpMax = Double.NaN;
    private static double msPreroll = Double.NaN, msDevelop = Double.NaN;
    /**
     * seekSteps counts only doJump calls that actually ran, not no-op jumps. terrainOk counts
     * consecutive frames with complete terrain, and stillFrames counts frames after that streak.
     */
    private static int seekSteps, terrainOk, stillFrames;
    private static boolean terrainTimeout;
    private static String lastResult = "—";

    /** true — камера сессии «Твой вид» (HoldViewController), false — свободная ReplayMod-камера. */
    private static boolean holdView = true;
    /** Видели оверлей перезагрузки ресурсов в фазе DEVELOP. */
    private static boolean overlaySeen;
    /** Когда достигнута READY — для замера поздней перезагрузки ресурсов. */
    private static long tReadyAt;
    /**
     * -1 means no late resource reload has started since the last READY.
     */
    private static long lateReloadStart = -1;
    private static boolean lateReloadNoted;

    /** Перспектива игрока до сессии — возвращаем при закрытии. */
    private static class_5498 savedPerspective;

    /**
     * Set around this code's own calls into ReplayMod or the game, so that a render callback fired
     * inside them does not run tick halfway through a step.
     */
    private static boolean inTask;   // идёт наш вызов ReplayMod/Minecraft — опрос пропускаем
    /**
     * Stops tick from running again if a pre-render event arrives while tick is still running.
     */
    private static boolean inTick;

    /**
     * Only static members; no instances.
     */
    private ReplaySession() { }

    // ───────────────────────── wiring ─────────────────────────

    public static void init() {
        // The guard makes init idempotent.
        if (initialized) return;
        initialized = true;
        EventRegistration.register(PreRenderCallback.EVENT, ReplaySession::onPreRender);
        EventRegistration.register(ReplayOpenedCallback.EVENT, ReplaySession::onReplayOpened);
        EventRegistration.register(ReplayClosingCallback.EVENT, ReplaySession::onReplayClosing);
        EventRegistration.register(ReplayClosedCallback.EVENT, ReplaySession::onReplayClosed);
    }

    // ───────────────────────── публичное API команд ─────────────────────────

    /** Открыть кусок; snapN > 0 — на слепке №snapN, иначе на первом. */
    public static void requestOpen(Path piecePath, int snapN) {
        // Mid-transition requests are refused rather than queued, so only one Request is in
        // flight.
        if (busy()) {
            ReplayChat.warn("занято: фаза " + phase + " — дождись READY или Esc");
            return;
        }
        // Checked before any world or replay is closed, so a wrong path leaves the current session
        // untouched.
        if (!Files.isRegularFile(piecePath)) {
            ReplayChat.warn("куска нет: " + piecePath);
            return;
        }
        // This start time becomes the measurement origin for SWITCH, SNAP and RELOAD; OPEN
        // replaces it later.
        long t0 = SpikeMetrics.start();
        class_310 mc = class_310.method_1551();
        ReplayHandler active = ReplayModReplay.instance.getReplayHandler();
        // Left over from an earlier attempt; only the paths that close a replay or leave a world
        // fill them again.
        msLeave = msEnd = Double.NaN;

        // тот же кусок и слепок в нём — переезжаем без закрытия реплея
        if (active != null && active == handler && phase == Phase.READY && snapN > 0 && samePath(piecePath, piece)) {
            // In-place moves need the same handler, the same piece and READY, so snaps already
            // describe this piece and indexOfSnap searches the right list.
            int idx = indexOfSnap(snapN);
            if (idx >= 0) {
                int at = snaps.get(idx).at();
                int cur = active.getReplaySender().currentTimeStamp();
                // The replay is only moved forward. A target at or after the current time is
                // reached by seeking inside the open replay.
                if (at >= cur) {
                    beginInPlace(idx, t0);
                    return;
                }
                // цель позади — назад реплей не перематывает, перезагружаем кусок
                SpikeMetrics.note("replay.seek", "№" + snapN + " в " + at + " мс раньше текущего " + cur
                        + " мс — перезагрузка куска");
                // A target behind the current time reopens the same piece from the start, so the
                // queued request seeks forward again.
                pending = new Request(piecePath, snapN, Kind.RELOAD, t0);
                closeForPending(active, "Перезагрузка куска");
                return;
            }
        }

        // Whether a replay is open decides the metric: SWITCH from a replay, OPEN from the game.
        Kind k = active != null ? Kind.SWITCH : Kind.OPEN;
        pending = new Request(piecePath, snapN, k, t0);

        // The next piece opens from onReplayClosed or runEndReplay, not here.
        if (active != null) {
            // следующий кусок откроется после закрытия текущего (onReplayClosed)
            closeForPending(active, "Смена куска → " + piecePath.getFileName());
            return;
        }

        // --- реплея нет: полный путь из мира ---
        Transition.begin("Открываю " + piecePath.getFileName());
        // When field_1687 is set, the game is left first, and opening waits for a later ReplayMod
        // task.
        if (mc.field_1687 != null) {
            phase = Phase.LEAVING;
            Transition.stage("Выхожу из мира…");
            long tl = SpikeMetrics.start();
            // This value chooses which of the two leave calls runs and the label recorded with
            // replay.leave.
            boolean singleplayer = mc.method_1542();
            // The leave calls run with inTask set, so the poll skips any frames rendered during
            // them.
            inTask = true;
            try {
                mc.field_1687.method_8525();
                if (singleplayer) {
                    mc.method_56134(new class_424(class_2561.method_43470("Сохраняю мир…")));
                } else {
                    mc.method_18099();
                }
            } finally {
                inTask = false;
            }
            msLeave = SpikeMetrics.elapsedMs(tl);
            SpikeMetrics.recordSilent(
                    "replay.leave",
                    msLeave,
                    singleplayer ? "одиночная игра" : "сервер"
            );
            // открываем в следующей задаче ReplayMod, после выхода из мира
            ReplayMod.instance.runLater(ReplaySession::startOpening);
        } else {
            // No world to leave: open right away. The phase stays IDLE until startOpening sets
            // OPENING.
            startOpening();
        }
    }

    /** Следующий кусок папки по списку; если кусок один — он же снова. */
    public static void requestNext() {
        // Needs a piece from an earlier open, because the folder comes from its parent.
        if (piece == null) {
            ReplayChat.warn("сначала /vss spike replay open <кусок>");
            return;
        }
        List<Path> list = ReplayPaths.piecesIn(piece.getParent());
        if (list.isEmpty()) {
            ReplayChat.warn("в " + piece.getParent() + " нет кусков sNN.mcpr");
            return;
        }
        // Stays -1 when the current piece is missing from the list. The next index is then (-1+1)
        // % size = 0, the first piece.
        int i = -1;
        for (int j = 0; j < list.size(); j++) {
            if (samePath(list.get(j), piece)) {
                i = j;
                break;
            }
        }
        // Wraps around: with three pieces and the current one at index 2, (2+1) % 3 = 0.
        Path next = list.get((i + 1) % list.size());
        if (list.size() == 1) {
            ReplayChat.say("кусок в нарезке один — перезагружаю его же (замер смены)");
        }
        // snapN -1 selects the first snap by at.
        requestOpen(next, -1);
    }

    /** Открыть слепок №N: в текущем куске или в другом куске той же нарезки (по pieces.json). */
    public static void requestSnap(int n) {
        if (piece == null) {
            ReplayChat.warn("сначала /vss spike replay open <кусок>");
            return;
        }
        // A snap in the already open piece takes requestOpen's in-place or reload path.
        if (indexOfSnap(n) >= 0) {          // слепок в текущем куске
            requestOpen(piece, n);
            return;
        }
        Path dir = piece.getParent();
        // The catalog is searched piece by piece, and the first piece that lists snap n is opened.
        Path catalog = dir.resolve(ReplayPaths.CATALOG);
        try {
            JsonObject root = PieceJson.read(catalog);
            if (root.has("pieces")) {
                for (JsonElement e : root.getAsJsonArray("pieces")) {
                    JsonObject po = e.getAsJsonObject();
                    for (PieceJson.SnapInfo s : PieceJson.readSnaps(po)) {
                        if (s.n() == n) {
                            requestOpen(dir.resolve(PieceJson.str(po, "file", "")), n);
                            return;
                        }
                    }
                }
            }
            ReplayChat.warn("слепка №" + n + " нет в " + catalog);
        } catch (IOException | RuntimeException e) {
            ReplayChat.warn("не прочитан " + catalog + ": " + e.getMessage());
        }
    }

    /** Переключатель камеры сессии: true — «Твой вид», false — свободная ReplayMod-камера.
     *  Сразу применяется к живой сессии. */
    public static void setHoldView(boolean on) {
        // The flag alone decides later ensureController calls. The immediate action below runs
        // only for this session's own handler.
        holdView = on;
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        if (h != null && h == handler) {
            if (on) ensureController(h, class_310.method_1551());
            else if (h.getCameraEntity() != null) h.spectateCamera();
        }
        ReplayChat.say(on ? "камера: «Твой вид»" : "камера: свободная (ReplayMod)");
    }

    /**
     * Clearing pending first makes the close end in IDLE instead of opening a queued piece.
     */
    public static void requestClose() {
        pending = null;
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        if (h == null) {
            ReplayChat.warn("реплей не открыт");
            return;
        }
        // Storing the handler lets onReplayClosing and onReplayClosed recognise this close as
        // ours.
        handler = h;
        phase = Phase.CLOSING;
        tPhase = SpikeMetrics.start();
        runEndReplay(h);
    }

    /** Esc на экране перехода: отменяем очередь и закрываем реплей, если он открыт. */
    static void abortFromScreen() {
        SpikeMetrics.note("replay.abort", "отмена в фазе " + phase);
        pending = null;
        Transition.end();
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        if (h != null) {
            handler = h;
            phase = Phase.CLOSING;
            tPhase = SpikeMetrics.start();
            runEndReplay(h);
        } else {
            // With no replay open, nothing is closed and the session just returns to IDLE.
            phase = Phase.IDLE;
        }
    }

    /** Для {@code /vss spike replay status}. */
    public static String status() {
        // Builds a one-line summary from phase, current piece and snap, replay time, camera mode,
        // pack and last result.
        StringBuilder s = new StringBuilder();
        s.append("фаза ").append(phase);
        if (piece != null) {
            s.append(" · ").append(piece.getFileName());
            // The bound check guards against a snapIdx left from a longer list.
            if (!snaps.isEmpty() && snapIdx < snaps.size()) {
                PieceJson.SnapInfo sn = snaps.get(snapIdx);
                s.append(" №").append(sn.n()).append(" at=").append(sn.at());
            }
        }
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        if (h != null) {
            s.append(" · t=").append(h.getReplaySender().currentTimeStamp()).append(" мс");
        }
        s.append(" · камера ").append(holdView ? "«Твой вид» (" + poseSource + ")" : "свободная");
        s.append(" · пак ").append(PackProbe.describe());
        s.append(" · последний итог: ").append(lastResult);
        return s.toString();
    }

    /**
     * Busy means mid-transition; READY counts as free, so a new request can start from it.
     */
    private static boolean busy() {
        return phase != Phase.IDLE && phase != Phase.READY;
    }

    /** Сессия посреди перехода. */
    public static boolean isBusy() {
        return busy();
    }

    /** Был ли открыт кусок. */
    public static boolean hasPiece() {
        return piece != null;
    }

    /** Номера слепков текущего куска (по порядку at). */
    public static List<Integer> snapNumbers() {
        List<Integer> out = new ArrayList<>(snaps.size());
        // Skips n ≤ 0, which hides the fallback start-of-piece entry with n 0.
        for (PieceJson.SnapInfo s : snaps) if (s.n() > 0) out.add(s.n());
        return out;
    }

    /** Включён ли «Твой вид». */
    public static boolean isHoldView() {
        return holdView;
    }

    /** Текущая поза сессии. */
    public static CutPlanner.Pose currentPose() {
        return pose;
    }

    /** Ждёт ли открытие своей очереди. */
    public static boolean hasPending() {
        return pending != null;
    }

    // ───────────────────────── переходы фаз ─────────────────────────

    private static void closeForPending(ReplayHandler h, String title) {
        // Shared by piece switch and reload. CLOSING plus handler tell the close callbacks that
        // this close is ours, and tPhase times endReplay.
        Transition.begin(title);
        Transition.stage("Закрываю реплей…");
        phase = Phase.CLOSING;
        tPhase = SpikeMetrics.start();
        handler = h;
        runEndReplay(h);
    }

    /**
     * Runs as a separate ReplayMod task so the replay is not ended from inside the command or
     * callback that asked for it.
     */
    private static void runEndReplay(ReplayHandler h) {
        // endReplay — отдельной задачей ReplayMod, не изнутри текущего вызова
        ReplayMod.instance.runLater(() -> {
            // The handler changed before the task ran, so endReplay is skipped.
            if (ReplayModReplay.instance.getReplayHandler() != h) {
                // реплей закрылся раньше — доводим переход сами
                if (ReplayModReplay.instance.getReplayHandler() == null && phase == Phase.CLOSING) {
                    if (pending != null) startOpening();
                    else {
                        phase = Phase.IDLE;
                        restorePerspective();
                        Transition.end();
                    }
                }
                return;
            }
            // endReplay fires the close callbacks synchronously in this task; inTask keeps the
            // poll out meanwhile.
            inTask = true;
            try {
                h.endReplay();
            } catch (Throwable e) {
                // Any failure, including errors, ends the session through fail, which also drops
                // the queue.
                fail("endReplay: " + e);
            } finally {
                inTask = false;
            }
        });
    }

    /**
     * pending is taken and cleared first, so a failure later in this method cannot replay the same
     * request.
     */
    private static void startOpening() {
        Request r = pending;
        pending = null;
        if (r == null) {
            phase = Phase.IDLE;
            Transition.end();
            return;
        }
        // Opening over a live replay is refused, so only one handler exists per session.
        if (ReplayModReplay.instance.getReplayHandler() != null) {
            fail("реплей ещё открыт — открытие отменено");
            return;
        }
        kind = r.kind();
        // OPEN считаем от начала открытия (выход из мира не в замере), остальное — от запроса
        tReady = kind == Kind.OPEN ? SpikeMetrics.start() : r.t0();
        piece = r.piece();
        // Clears per-phase timings but keeps msLeave and msEnd measured before this point.
        resetTimings();
        // OPENING is set before startReplay because onReplayOpened ignores every other phase.
        phase = Phase.OPENING;
        Transition.begin(titleFor(kind) + " " + piece.getFileName());
        Transition.stage("Открываю запись…");

        long t = SpikeMetrics.start();
        ReplayFile rf = null;
        // handler stays null until startReplay returns. The catch uses this to know whether the
        // file is still only ours.
        handler = null;
        inTask = true;
        try {
            rf = ReplayMod.instance.files.open(piece);
            snaps = readSnaps(rf);
            // snapN ≤ 0 means the first snap by at. An unknown number falls back to index 0 with a
            // warning.
            int idx = r.snapN() > 0 ? indexOfSnap(r.snapN()) : 0;
            if (idx < 0) {
                ReplayChat.warn("слепка №" + r.snapN() + " в куске нет — беру первый");
                idx = 0;
            }
            // Selected before startReplay, so targetAt and pose are ready before the callbacks and
            // the poll run.
            selectSnap(idx);
            ReplayHandler h = ReplayModReplay.instance.startReplay(rf, false, true);
            if (h == null) throw new IOException("startReplay вернул null");
            handler = h;
        } catch (Throwable e) {
            // The file is closed here only when no replay handler exists.
            if (handler == null && ReplayModReplay.instance.getReplayHandler() == null && rf != null) {
                try { rf.close(); } catch (IOException ignored) { }
            }
            DaldelinSSClient.LOG.error("DaldelinSS: кусок {} не открылся", piece, e);
            fail("кусок не открылся: " + e);
            return;
        } finally {
            inTask = false;
        }
        // msStart covers file open, snap reading and startReplay.
        msStart = SpikeMetrics.elapsedMs(t);
        SpikeMetrics.recordSilent("replay.open.start", msStart, piece.getFileName().toString());
        // From here the poll waits for the world, camera and player.
        phase = Phase.WAIT_WORLD;
        tPhase = SpikeMetrics.start();
        Transition.stage("Загружаю мир…");
    }

    /** Переезд на слепок в открытом реплее — без закрытия/открытия файла. */
    private static void beginInPlace(int idx, long t0) {
        // The file stays open and the world is not awaited. msFirstFrame stays NaN because doSeek
        // skips it for SNAP.
        kind = Kind.SNAP;
        tReady = t0;
        msLeave = msEnd = Double.NaN;
        resetTimings();
        selectSnap(idx);
        phase = Phase.SEEK;
        // Deferred to a ReplayMod task like the WAIT_WORLD path, so the seek does not run inside
        // the command.
        ReplayMod.instance.runLater(ReplaySession::doSeek);
    }

    /**
     * Callers handle msLeave and msEnd themselves, because only some paths discard them.
     */
    private static void resetTimings() {
        msDevelop = msPreroll = msJumpMax = msSeek = msFirstFrame = msWorld = msStart = Double.NaN;
        seekSteps = 0;
        terrainOk = stillFrames = 0;
        terrainTimeout = false;
    }

    /** Сделать {@code idx} текущим: цель перемотки и поза. */
    private static void selectSnap(int idx) {
        // A negative at is clamped to 0, so seeking never aims before the start of the replay.
        snapIdx = idx;
        PieceJson.SnapInfo s = snaps.get(idx);
        targetAt = Math.max(0, s.at());
        pose = s.pose();
        poseSource = pose != null ? "метка" : "—";
    }

    // ───────────────────────── колбэки ReplayMod ─────────────────────────

    /** Реплей открыт нами: пауза, без движений камеры и без оверлея. */
    private static void onReplayOpened(ReplayHandler h) {
        // Only a replay started by startOpening is set up. Replays opened any other way are left
        // as they are.
        if (phase != Phase.OPENING) return; // чужой реплей — не наше дело
        handler = h;
        // Speed 0 keeps the replay still until doSeek sets its own speed.
        h.getReplaySender().setReplaySpeed(0); // стоим на паузе, перематываем сами
        h.setSuppressCameraMovements(true);
        h.getOverlay().setVisible(false);
    }

    /** Реплей закрывают не в фазе CLOSING — закрыли снаружи, очередь открытия отменяем. */
    private static void onReplayClosing(ReplayHandler h) {
        // Only this session's handler is considered. A close outside CLOSING drops the queue, so
        // the close ends in IDLE.
        if (h != handler) return;
        if (phase != Phase.CLOSING) {
            SpikeMetrics.note("replay.session", "реплей закрыт снаружи в фазе " + phase);
            pending = null;
        }
    }

    /**
     * Fires for both our own and outside closes of this handler, and decides between opening the
     * queued piece and going idle.
     */
    private static void onReplayClosed(ReplayHandler h) {
        if (h != handler) return;
        handler = null;
        worldRef = null;
        if (pending != null) {
            // закрыли текущий — открываем следующий
            msEnd = SpikeMetrics.elapsedMs(tPhase);
            SpikeMetrics.recordSilent("replay.end", msEnd, piece == null ? "" : piece.getFileName().toString());
            // The queued piece opens in a later task, after the close has fully finished.
            ReplayMod.instance.runLater(ReplaySession::startOpening);
        } else {
            phase = Phase.IDLE;
            restorePerspective();
            Transition.end();
        }
    }

    // ───────────────────────── опрос фаз ─────────────────────────

    private static void onPreRender() {
        // Skips the frame while a poll or one of this code's own calls is in progress.
        if (inTick || inTask) return;
        inTick = true;
        try {
            tick(class_310.method_1551());
        } catch (Throwable t) {
            DaldelinSSClient.LOG.error("DaldelinSS: сбой опроса реплея", t);
            fail("сбой опроса: " + t);
        } finally {
            inTick = false;
        }
    }

    private static void tick(class_310 mc) {
        // watchdog первым — он страхует всё остальное
        if (Transition.active() && Transition.seconds() > TRANSITION_WATCHDOG_S) {
            fail(String.format(Locale.ROOT, "переход завис: %.0f с в фазе %s", Transition.seconds(), phase));
            return;
        }
        switch (phase) {
            case WAIT_WORLD -> tickWaitWorld(mc);
            case PREROLL -> tickPreroll(mc);
            case DEVELOP -> tickDevelop(mc);
            case READY -> tickReady(mc);
            default -> { }
        }
    }

    /** Ждём, пока реплей поднимет мир, игрока и камеру. */
    private static void tickWaitWorld(class_310 mc) {
        // Ready means this session's handler is current, field_1687 and field_1724 are set, and a
        // camera entity exists.
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        boolean ready = h != null && h == handler && mc.field_1687 != null && mc.field_1724 != null
                && h.getCameraEntity() != null;
        if (!ready) {
            // Only this wait is timed here. The 60 s in the message matches WORLD_TIMEOUT_MS.
            if (SpikeMetrics.elapsedMs(tPhase) > WORLD_TIMEOUT_MS) {
                fail("Мир не загрузился за 60 с");
            }
            return;
        }
        msWorld = SpikeMetrics.elapsedMs(tPhase);
        SpikeMetrics.recordSilent("replay.world", msWorld, piece.getFileName() + " · " + PackProbe.describe());
        // Records the world that later phases compare against to notice a reload.
        worldRef = mc.field_1687;

        h.spectateCamera();
        // запоминаем перспективу игрока и ставим вид от первого лица
        if (savedPerspective == null) savedPerspective = mc.field_1690.method_31044();
        mc.field_1690.method_31043(class_5498.field_26664);

        ensureController(h, mc);

        phase = Phase.SEEK;
        tPhase = SpikeMetrics.start();
        Transition.stage("Ставлю момент…");
        // Seeking runs as a ReplayMod task rather than inside the render callback.
        ReplayMod.instance.runLater(ReplaySession::doSeek);
    }

    /**
     * Перемотка вперёд к цели (или за PREROLL_MS до неё). Цель позади текущего времени —
     * перезагрузка куска. Дальше — преролл или сразу прогрев.
     */
    private static void doSeek() {
        // Returns quietly if the phase moved on, for example after an abort, before the task ran.
        if (phase != Phase.SEEK) return;
        class_310 mc = class_310.method_1551();
        ReplayHandler h = handler;
        if (h == null || h != ReplayModReplay.instance.getReplayHandler() || mc.field_1687 == null) {
            fail("реплей пропал перед SEEK");
            return;
        }
        // With tPhase restarted when SEEK was scheduled, this measures the delay until the first
        // seek task runs.
        if (Double.isNaN(msFirstFrame) && kind != Kind.SNAP) msFirstFrame = SpikeMetrics.elapsedMs(tPhase);

        ReplaySender sender = h.getReplaySender();
        sender.setReplaySpeed(0);
        // Example: targetAt 12000 gives goal 11000. From 0 the replay jumps to 11000 and plays 1
        // s. If targetAt is 500, goal is 0 and the remaining 500 ms still play.
        int at = targetAt, goal = Math.max(0, at - PREROLL_MS);
        boolean preroll;
        int cur = sender.currentTimeStamp();
        long t = SpikeMetrics.start();
        inTask = true;
        try {
            // Three cases: the preroll point is ahead; only the target is ahead (for example cur
            // 11500, at 12000, so it jumps straight to 12000 without preroll); or both are behind,
            // which means a reload.
            if (goal >= cur) {
                jumpForward(h, goal);
                preroll = goal < at;
            } else if (at >= cur) {
                jumpForward(h, at);   // до точки преролла уже прошли — встаём прямо на цель
                preroll = false;
            } else {
                // цель позади текущего времени — назад реплей не перематывает
                inTask = false;
                SpikeMetrics.note(
                        "replay.seek",
                        "цель " + at + " мс раньше текущего " + cur + " мс — перезагрузка"
                );
                // The reload reopens the same piece at the same snap number as a fresh RELOAD
                // measurement.
                pending = new Request(piece, snaps.get(snapIdx).n(), Kind.RELOAD, SpikeMetrics.start());
                closeForPending(h, "Перезагрузка куска");
                return;
            }
        } catch (RuntimeException | LinkageError e) {
            DaldelinSSClient.LOG.error("DaldelinSS: SEEK не удался", e);
            fail("SEEK: " + e);
            return;
        } finally {
            inTask = false;
        }
        msSeek = SpikeMetrics.elapsedMs(t);
        SpikeMetrics.record(
                "replay.seek",
                msSeek,
                cur
                + "→"
                + (preroll ? goal : at)
                + " мс, шагов "
                + seekSteps
                + (Double.isNaN(msJumpMax)
                        ? ""
                        : ", самый долгий doJump " + Math.round(msJumpMax) + " мс")
                + " · "
                + piece.getFileName()
        );
        // The jump must leave both a world and a camera behind; otherwise the session is
        // abandoned.
        if (mc.field_1687 == null || h.getCameraEntity() == null) {
            fail("после doJump нет мира или камеры");
            return;
        }
        // Refreshed after the jump, so worldChanged compares against the world present now.
        worldRef = mc.field_1687;
        ensureController(h, mc);

        if (preroll) {
            // Normal playback covers the last stretch; tickPreroll stops it at the target.
            sender.setReplaySpeed(1.0);
            phase = Phase.PREROLL;
            tPhase = SpikeMetrics.start();
            Transition.stage("Проигрываю секунду до слепка…");
        } else {
            beginDevelop(mc);
        }
    }

    /** doJump до {@code target}; начиная с {@link #JUMP_SYNC_LIMIT_MS} — шагами {@link #JUMP_STEP_MS}. */
    private static void jumpForward(ReplayHandler h, int target) {
        // Example: target 12000 from 0 jumps to 4999, then 9998. The remaining 2002 is below 5000,
        // so a final jump lands on 12000, three doJump calls in all.
        ReplaySender sender = h.getReplaySender();
        int cur = sender.currentTimeStamp();
        int guard = 0;
        while (target - cur >= JUMP_SYNC_LIMIT_MS) {
            int next = cur + JUMP_STEP_MS;
            guardedJump(h, next);
            int now = sender.currentTimeStamp();
            // A step that does not advance the time would loop forever; it throws instead, and
            // doSeek turns that into fail.
            if (now < next) {
                throw new IllegalStateException("doJump не сдвинул время: " + cur + "→" + next + ", стало " + now);
            }
            cur = now;
            // Upper bound on steps even when every step advances.
            if (++guard > 100000) {
                throw new IllegalStateException("слишком много шагов doJump");
            }
        }
        // The final jump covers the rest, under JUMP_SYNC_LIMIT_MS, or the whole distance when it
        // was short.
        guardedJump(h, target);
    }

    /** doJump только вперёд: прыжок назад запрещён и бросает исключение. */
    private static void guardedJump(ReplayHandler h, int target) {
        ReplaySender sender = h.getReplaySender();
        int cur = sender.currentTimeStamp();
        // A backward jump is logged, noted and thrown instead of performed, so callers must
        // compare with the current time first.
        if (target < cur) {
            DaldelinSSClient.LOG.error("DaldelinSS: doJump назад {} → {} запрещён", cur, target);
            SpikeMetrics.note("replay.jump", "охрана: назад " + cur + "→" + target + " не выполнен");
            throw new IllegalStateException("doJump назад " + cur + "→" + target);
        }
        // A jump to the current time is skipped and not counted in seekSteps or msJumpMax.
        if (target == cur) return;
        long t = SpikeMetrics.start();
        h.doJump(target, false);
        double ms = SpikeMetrics.elapsedMs(t);
        seekSteps++;
        // msJumpMax keeps the slowest single jump for the seek record.
        if (Double.isNaN(msJumpMax) || ms > msJumpMax) msJumpMax = ms;
        SpikeMetrics.recordSilent(
                "replay.jump",
                ms,
                cur + "→" + target + " мс (стало " + sender.currentTimeStamp() + ")"
        );
    }

    /** Проигрываем до слепка на обычной скорости; на слепке или по таймауту — стоп. */
    private static void tickPreroll(class_310 mc) {
        // Runs every frame while playing at speed 1 toward targetAt.
        ReplayHandler h = handler;
        if (h == null) {
            fail("реплей пропал в прероле");
            return;
        }
        ensureController(h, mc);
        ReplaySender sender = h.getReplaySender();
        int cur = sender.currentTimeStamp();
        // After 5 s playback stops wherever it is, and warming starts anyway; the record marks it
        // as a timeout.
        boolean timeout = SpikeMetrics.elapsedMs(tPhase) > PREROLL_TIMEOUT_MS;
        if (cur >= targetAt || timeout) {
            sender.setReplaySpeed(0);
            msPreroll = SpikeMetrics.elapsedMs(tPhase);
            SpikeMetrics.recordSilent(
                    "replay.preroll",
                    msPreroll,
                    "цель " + targetAt + ", стоп на " + sender.currentTimeStamp() + (timeout ? " (таймаут)" : "")
            );
            beginDevelop(mc);
        }
    }

    /**
     * Entered from doSeek when there is no preroll, or from tickPreroll after it.
     */
    private static void beginDevelop(class_310 mc) {
        worldRef = mc.field_1687;
        // Fills pose only if the snap had none, before the controller is checked.
        resolvePoseFallback(mc);
        ensureController(handler, mc);
        phase = Phase.DEVELOP;
        tPhase = SpikeMetrics.start();
        terrainOk = stillFrames = 0;
        terrainTimeout = false;
        // Reset so that the READY report mentions a resource reload only if it happened during
        // this warm-up.
        overlaySeen = false;
        Transition.stage("Прогрев: чанки (" + TerrainProbe.source() + ")");
    }

    /** Ждём готовности чанков; пока виден оверлей перезагрузки ресурсов — счёт кадров сначала. */
    private static void tickDevelop(class_310 mc) {
        // A new world object means the replay rebuilt the world; the session starts over from
        // WAIT_WORLD.
        if (worldChanged(mc)) {
            handleWorldReload();
            return;
        }
        ensureController(handler, mc);
        // While method_18506 returns non-null, both counters restart, so readiness is counted only
        // after it clears.
        if (mc.method_18506() != null) {
            if (!overlaySeen) {
                overlaySeen = true;
                Transition.stage("Перезагрузка ресурсов…");
            }
            terrainOk = stillFrames = 0;
            return;
        }
        // Example: with no interruption, three complete frames bring terrainOk to 3, then five
        // more frames bring stillFrames to 5, so READY comes on the eighth frame. An incomplete
        // frame during the first three resets to 0.
        if (terrainOk < TERRAIN_STABLE_FRAMES) {
            terrainOk = TerrainProbe.isComplete(mc) ? terrainOk + 1 : 0;
        } else {
            stillFrames++;
        }
        if (terrainOk >= TERRAIN_STABLE_FRAMES && stillFrames >= STILL_FRAMES) {
            ready();
        } else if (SpikeMetrics.elapsedMs(tPhase) > DEVELOP_TIMEOUT_MS) {
            terrainTimeout = true;
            ready(); // лучше спорный READY, чем вечно висящий экран перехода
        }
    }

    /** READY: закрываем экран перехода и пишем итог замера. */
    private static void ready() {
        // msDevelop is taken before tPhase could change; total runs from tReady.
        msDevelop = SpikeMetrics.elapsedMs(tPhase);
        phase = Phase.READY;
        tReadyAt = SpikeMetrics.start();
        lateReloadStart = -1;
        lateReloadNoted = false;
        double total = SpikeMetrics.elapsedMs(tReady);
        // The transition screen may already be gone after an abort-free SNAP, so end is called
        // only when active.
        if (Transition.active()) Transition.end();

        String pack = PackProbe.describe();
        PieceJson.SnapInfo s = snaps.get(snapIdx);
        StringBuilder d = new StringBuilder();
        d.append(piece.getFileName()).append(" №").append(s.n())
                .append(" at=").append(targetAt).append(" · пак ").append(pack)
                .append(" · startReplay ").append(ms(msStart))
                .append(" · мир ").append(ms(msWorld))
                .append(" · первый кадр (сборка пака) ").append(ms(msFirstFrame))
                .append(" · seek ").append(ms(msSeek)).append(" (").append(seekSteps).append(" doJump)")
                .append(" · преролл ").append(ms(msPreroll))
                .append(" · прогрев ").append(ms(msDevelop))
                .append(" (").append(TerrainProbe.source()).append(terrainTimeout ? ", НЕ достроен за 30 с" : "").append(")")
                .append(" · поза: ").append(poseSource)
                .append(overlaySeen ? " · ждали перезагрузку ресурсов" : "");
        // msEnd exists only when a replay was closed for this attempt.
        if (!Double.isNaN(msEnd)) d.append(" · endReplay ").append(ms(msEnd));
        // For OPEN the leave time is reported but lies before tReady and is not in total.
        if (!Double.isNaN(msLeave) && kind == Kind.OPEN) {
            d.append(" · выход из мира (не в замере) ").append(ms(msLeave));
        }
        SpikeMetrics.record(kind.metric, total, d.toString());
        // Kept for status(), for example "replay.switch 3.42 с".
        lastResult = kind.metric + " " + String.format(Locale.ROOT, "%.2f с", total / 1000.0);
        // порог по паку: для OPEN — готовность, для SWITCH/RELOAD — смена; SNAP не оцениваем
        int threshold = switch (kind) {
            case OPEN -> PackProbe.readyThresholdMs(pack);
            case SWITCH, RELOAD -> PackProbe.switchThresholdMs(pack);
            case SNAP -> -1;
        };
        // Example: total 4200 ms against a 5000 ms threshold is within it, unless terrain timed
        // out. threshold/1000 is integer division, so 7500 prints as 7.
        if (threshold > 0) {
            boolean go = total <= threshold && !terrainTimeout;
            SpikeMetrics.note(
                    "replay.go",
                    String.format(
                            Locale.ROOT,
                            "%s %.2f с при пороге ≤ %d с (%s) — %s",
                            kind == Kind.OPEN ? "кусок → READY" : "смена куска",
                            total / 1000.0,
                            threshold / 1000,
                            pack,
                            go ? "в пороге" : "СВЕРХ порога")
            );
        }
    }

    /**
     * После READY: держим камеру, ловим смену мира и отмечаем перезагрузку ресурсов,
     * начавшуюся в первую минуту после READY, и момент, когда она закончилась.
     */
    private static void tickReady(class_310 mc) {
        // Does nothing once the handler is no longer current, such as after an outside close not
        // yet seen.
        ReplayHandler h = handler;
        if (h == null || h != ReplayModReplay.instance.getReplayHandler()) return;
        if (worldChanged(mc)) {
            handleWorldReload();
            return;
        }
        ensureController(h, mc);
        double sinceReady = SpikeMetrics.elapsedMs(tReadyAt);
        // Only the first reload starting within DEVELOP_TIMEOUT_MS * 2 = 60 s after READY is
        // noted. lateReloadStart is reset only in ready().
        if (mc.method_18506() != null && lateReloadStart < 0 && sinceReady < DEVELOP_TIMEOUT_MS * 2) {
            lateReloadStart = SpikeMetrics.start();
            SpikeMetrics.note(
                    "replay.reload.late",
                    String.format(
                            Locale.ROOT,
                            "перезагрузка ресурсов через %.1f с после READY",
                            sinceReady / 1000.0
                    )
            );
        } else if (mc.method_18506() == null && lateReloadStart >= 0 && !lateReloadNoted) {
            lateReloadNoted = true;
            SpikeMetrics.note(
                    "replay.usable",
                    String.format(
                            Locale.ROOT,
                            "кадр пригоден через %.1f с после READY (перезагрузка %.1f с)",
                            sinceReady / 1000.0,
                            SpikeMetrics.elapsedMs(lateReloadStart) / 1000.0
                    )
            );
        }
    }

    /** Мир сменился: замер заново как RELOAD, снова ждём мир. */
    private static void handleWorldReload() {
        // The replay stays open. A fresh RELOAD measurement starts and the poll goes back to
        // waiting for the world, then seeks to targetAt again.
        SpikeMetrics.note("replay.reload", "мир сменился в фазе " + phase + " — снова WAIT_WORLD");
        kind = Kind.RELOAD;
        tReady = SpikeMetrics.start();
        msLeave = msEnd = Double.NaN;
        resetTimings();
        worldRef = null;
        ReplayHandler h = handler;
        // Pausing stops playback from moving the time while the world is awaited.
        if (h != null) h.getReplaySender().setReplaySpeed(0);
        Transition.begin("Мир перезагрузился");
        Transition.stage("Загружаю мир…");
        phase = Phase.WAIT_WORLD;
        tPhase = SpikeMetrics.start();
    }

    /**
     * Identity comparison; false while worldRef is null, so no change is reported before a world
     * is recorded.
     */
    private static boolean worldChanged(class_310 mc) {
        return worldRef != null && mc.field_1687 != worldRef;
    }

    // ───────────────────────── камера: «Твой вид» ─────────────────────────

    /**
     * При «Твоём виде» держим обзор на камере реплея и ставим ей HoldViewController,
     * если контроллер сменили.
     */
    private static void ensureController(ReplayHandler h, class_310 mc) {
        // Called every frame in PREROLL, DEVELOP and READY. It spectates the camera again if the
        // view moved, and replaces the controller only when it is not a HoldViewController bound
        // to this camera.
        if (!holdView || h == null) return;
        CameraEntity cam = h.getCameraEntity();
        if (cam == null) return;
        if (mc.method_1560() != cam) h.spectateCamera();
        CameraController c = cam.getCameraController();
        if (!(c instanceof HoldViewController) || ((HoldViewController) c).camera() != cam) {
            cam.setCameraController(new HoldViewController(cam, () -> pose));
        }
    }

    /** У слепка нет позы — берём позу игрока записи, иначе текущую позу камеры ReplayMod. */
    private static void resolvePoseFallback(class_310 mc) {
        // Order: the player of the recording, found by UUID and not a CameraEntity; otherwise the
        // camera's current position and angles. With neither, pose stays null.
        if (pose != null || mc.field_1687 == null) return;
        UUID self = mc.method_1548().method_44717();
        class_1657 player = self == null ? null : mc.field_1687.method_18470(self);
        if (player != null && !(player instanceof CameraEntity)) {
            pose = new CutPlanner.Pose(player.method_23317(), player.method_23318(), player.method_23321(),
                    player.method_36454(), player.method_36455());
            poseSource = "игрок записи " + mc.method_1548().method_1676();
            return;
        }
        CameraEntity cam = handler == null ? null : handler.getCameraEntity();
        if (cam != null) {
            pose = new CutPlanner.Pose(cam.method_23317(), cam.method_23318(), cam.method_23321(),
                    cam.method_36454(), cam.method_36455());
            poseSource = "камера ReplayMod";
        }
    }

    /**
     * Clearing the saved value lets the next session save the perspective afresh.
     */
    private static void restorePerspective() {
        if (savedPerspective != null) {
            class_310.method_1551().field_1690.method_31043(savedPerspective);
            savedPerspective = null;
        }
    }

    // ───────────────────────── слепки / служебное ─────────────────────────

    /**
     * Слепки куска: из {@code votivess.json}, с временем и позой по маркерам записи, если маркер есть;
     * без json — только по маркерам. Ничего нет — одна цель в начале куска. Сортировка по at, затем n.
     */
    private static List<PieceJson.SnapInfo> readSnaps(ReplayFile rf) throws IOException {
        // The JSON gives the snap list. A marker with the same name replaces at and, if ofMarker
        // gives one, the pose. Without JSON entries, each matching marker becomes a snap. The list
        // is sorted by at, then n.
        List<PieceJson.SnapInfo> fromJson = new ArrayList<>();
        Optional<InputStream> in = rf.get(PieceJson.ENTRY);
        if (in.isPresent()) {
            try {
                fromJson = PieceJson.readSnaps(PieceJson.parse(in.get()));
            } catch (IOException e) {
                ReplayChat.warn("votivess.json в куске не читается: " + e.getMessage());
            }
        }

        Map<String, Marker> markers = new HashMap<>();
        Optional<Set<Marker>> om = rf.getMarkers();
        if (om.isPresent()) {
            for (Marker m : om.get()) {
                // Markers are keyed by name, so of duplicates only the last one iterated is kept.
                if (m.getName() != null && SNAP_MARKER.matcher(m.getName()).matches()) {
                    markers.put(m.getName(), m);
                }
            }
        }

        List<PieceJson.SnapInfo> out = new ArrayList<>();
        if (!fromJson.isEmpty()) {
            for (PieceJson.SnapInfo s : fromJson) {
                Marker m = markers.get(s.markerName());
                if (m == null) {
                    out.add(s);
                    continue;
                }
                CutPlanner.Pose mp = CutPlanner.Pose.ofMarker(m.getX(), m.getY(), m.getZ(), m.getYaw(), m.getPitch());
                out.add(new PieceJson.SnapInfo(s.sid(), s.n(), m.getTime(), mp != null ? mp : s.pose()));
            }
        } else {
            // HashMap order is arbitrary, but the sort below fixes the order.
            for (Marker m : markers.values()) {
                Matcher mm = SNAP_MARKER.matcher(m.getName());
                if (!mm.matches()) continue;
                // A number too large for int makes parseInt throw, which startOpening turns into a
                // failed open.
                out.add(new PieceJson.SnapInfo(mm.group(1), Integer.parseInt(mm.group(2)), m.getTime(),
                        CutPlanner.Pose.ofMarker(m.getX(), m.getY(), m.getZ(), m.getYaw(), m.getPitch())));
            }
        }
        if (out.isEmpty()) {
            // ни слепков, ни маркеров — встаём в начало куска
            out.add(new PieceJson.SnapInfo("", 0, 0, null));
        }
        out.sort(Comparator.comparingInt(PieceJson.SnapInfo::at).thenComparingInt(PieceJson.SnapInfo::n));
        // The returned list cannot be modified.
        return List.copyOf(out);
    }

    /**
     * Returns the first index with number n, or -1. Callers treat -1 as "not in this piece".
     */
    private static int indexOfSnap(int n) {
        for (int i = 0; i < snaps.size(); i++) if (snaps.get(i).n() == n) return i;
        return -1;
    }

    /**
     * Compares absolute normalized paths without touching the filesystem, so two links to one file
     * count as different.
     */
    private static boolean samePath(Path a, Path b) {
        if (a == null || b == null) return false;
        return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }

    /**
     * Stops playback but leaves any open replay open, and goes to IDLE. The perspective is
     * restored here only when no replay is open.
     */
    private static void fail(String message) {
        SpikeMetrics.note("replay.fail", phase + ": " + message);
        ReplayChat.warn(message);
        lastResult = "сбой: " + message;
        pending = null;
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        if (h != null) {
            try {
                h.getReplaySender().setReplaySpeed(0);
            } catch (Throwable ignored) {
            }
        }
        phase = Phase.IDLE;
        Transition.end();
        if (h == null) restorePerspective(); // реплея нет — возвращаем перспективу сразу
    }

    /**
     * Prefix for the transition title, followed by the piece file name.
     */
    private static String titleFor(Kind k) {
        return switch (k) {
            case OPEN -> "Открываю";
            case SWITCH -> "Смена куска:";
            case SNAP -> "Слепок";
            case RELOAD -> "Перезагрузка:";
        };
    }

    /**
     * Rounds to whole milliseconds; NaN prints as a dash.
     */
    private static String ms(double v) {
        return Double.isNaN(v) ? "—" : Math.round(v) + " мс";
    }
}
