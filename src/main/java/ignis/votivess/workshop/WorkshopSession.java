/*
 * Runs one workshop visit as a phase machine. open() checks refusal(); begin() then writes the
 * crash state off the main thread, finds the snap in the catalog, opens or reuses its
 * ProjectStore, may apply the project's shader pack, and starts the replay. The per-frame
 * onPreRender drives tick(), which moves the session through WAIT_WORLD, SEEK, PREROLL and DEVELOP
 * to READY, where the workshop screen is shown. Reopens, scrubs and failures reuse the same
 * transition card, and each asynchronous continuation captures the generation counter, so a later
 * bump makes it drop out. Exits close the projects and end the replay; finishExit then clears the
 * static current and opens the chosen destination on a later tick.
 */
package ignis.votivess.workshop;

import com.replaymod.core.ReplayMod;
import com.replaymod.core.events.PreRenderCallback;
import com.replaymod.core.files.ReplayFilesService;
import com.replaymod.lib.de.johni0702.minecraft.gui.utils.EventRegistration;
import com.replaymod.replay.ReplayHandler;
import com.replaymod.replay.ReplayModReplay;
import com.replaymod.replay.camera.CameraEntity;
import com.replaymod.replay.events.ReplayClosedCallback;
import com.replaymod.replay.events.ReplayClosingCallback;
import com.replaymod.replay.events.ReplayOpenedCallback;
import com.replaymod.replaystudio.replay.ReplayFile;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.iris.IrisBridge;
import ignis.votivess.compat.iris.IrisBuilds;
import ignis.votivess.compat.iris.MacPackFilter;
import ignis.votivess.compat.weather.WeatherBridge;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.Consts;
import ignis.votivess.core.SsSettings;
import ignis.votivess.core.SsThreads;
import ignis.votivess.core.VersionGate;
import ignis.votivess.fx.SceneRuntime;
import ignis.votivess.gallery.SnapCatalog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.prelaunch.CrashGuard;
import ignis.votivess.prelaunch.CrashState;
import ignis.votivess.render.WorkshopShot;
import ignis.votivess.ui.VssScreen;
import ignis.votivess.ui.gallery.GalleryScreen;
import ignis.votivess.ui.settings.SettingsScreen;
import ignis.votivess.ui.transition.TransitionScreen;
import ignis.votivess.workshop.camera.CameraRig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_638;

/** One workshop visit: opens a snap's replay, seeks to its moment and hands over
 *  to the workshop screen. */
public final class WorkshopSession {

    // Error texts shown on the transition card.
    private static final String ERR_MISSING = "Кусок записи не найден";
    private static final String ERR_LOCKED  = "Запись занята — закрой её в ReplayMod";
    private static final String ERR_CORRUPT = "Запись повреждена — ReplayMod не смог её открыть";
    private static final String ERR_WORLD   = "Мир не загрузился за 60 с";
    private static final String BROKEN_NOTICE = "Мастерская закрылась: запись оборвалась. Правки сохранены";

    // Stage lines of the transition.
    private static final String STAGE_OPEN    = "Открываю запись…";
    private static final String STAGE_SEEK    = "Ставлю момент…";
    private static final String STAGE_PREROLL = "Проигрываю секунду до слепка…";
    private static final String STAGE_DEVELOP = "Прогрев: чанки и TAA";
    private static final String RETURN_LINE   = "Возвращаюсь на сервер…";

    /** Estimated compile seconds from which the freeze notice gets its own frame before opening. */
    private static final double FREEZE_NOTICE_SEC = 3.0;
    /** afterFrame safety net: the task runs after this long even without a new transition frame. */
    private static final long AFTER_FRAME_MAX_MS = 250;

    /** Session phases. */
    public enum Phase { IDLE, PREPARE, OPENING, WAIT_WORLD, SEEK, PREROLL, DEVELOP, READY, EXITING }

    /** Where the session was opened from. */
    public enum Origin { GALLERY, CONTINUE, PLATE, PAUSE }

    /**
     * The rail of the recording the open snap belongs to, and the marks of the snaps on it.
     */
    public record Timeline(int length, int cur, int at, long wallAt,
                           List<Mark> snaps, boolean busy) {
        /**
         * n is the snap number and at is its moment clamped to the rail; current is true only for
         * the open snap's own mark.
         */
        public record Mark(int n, int at, boolean current) {}
    }

    /** What it costs to reach a snap from the current replay. */
    public enum Price { NOW, RELOAD, UNAVAILABLE }

    /**
     * Which action started the current attempt. describe() prints it, report() uses it to decide
     * whether a piece load is measured, and it prefixes lastResult.
     */
    enum Kind { OPEN, SWITCH, SNAP, RELOAD, SCRUB }
    /**
     * Destination chosen at exit. finishExit reads it and treats null as GALLERY; BROKEN is set
     * only when the replay was closed from outside.
     */
    private enum Exit { SERVER, GALLERY, FORGET, BROKEN }

    /**
     * Both formatters are fixed to Locale.ROOT, and dateLine applies them to the snap's wall time
     * in the system zone.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT);
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);

    /** Builds the workshop screen; set from outside. */
    private static volatile Function<WorkshopSession, class_437> screenFactory;

    /**
     * The one live session, shared by the static callbacks. refusal() blocks a second open while
     * it is set, and finishExit clears it, so every stale() check fails once it is null.
     */
    private static WorkshopSession current;
    /**
     * Set by init() after the ReplayMod callbacks are registered; refusal() refuses to open before
     * that.
     */
    private static boolean initialized;
    /**
     * True while a synchronous ReplayMod call is running (opening, seeking or ending a replay).
     * onPreRender skips the poll meanwhile, so a PreRender fired during that call does not tick a
     * half-updated session.
     */
    private static boolean inTask;
    /**
     * Re-entrancy guard: a PreRender raised while tick() is running does not run tick() inside
     * itself.
     */
    private static boolean inTick;
    /**
     * Static, and reset only in begin(). Once it is set, cam() skips every CameraRig call for the
     * rest of the session, while camEnd() still tries CameraRig.end().
     */
    private static boolean camBroken;
    /** Test kill-switch: the JVM is halted once this phase is reached. */
    static volatile Phase killAt;

    // ── entry point ───────────────────────────────────────────────────────────
    private final Origin origin;
    /**
     * The requested base and number. They serve the title, the logs and the gallery focus until
     * the catalog lookup fills snap, and also after a failure that left snap null.
     */
    private final String openBase;
    private final int openN;

    /**
     * Changed only through enter(), which also restamps tPhase for the phase timeouts.
     */
    private Phase phase = Phase.IDLE;
    private Kind kind = Kind.OPEN;
    /**
     * Continuations capture it and test it with stale(). It is bumped by begin, fail, beginReopen,
     * toGalleryAfter, beginExit, the outside-close path and retry without a snap.
     */
    private int generation;               // bumped whenever in-flight callbacks must drop out
    private SnapCatalog.Entry snap;       // the snap being shown
    private Path piece;                   // the piece the live handler has open
    private ReplayHandler handler;
    /**
     * The field_1687 value recorded when the world arrived or after a seek. worldChanged()
     * compares against it, and null disables that check.
     */
    private class_638 worldRef;
    /**
     * Server name from the replay's metadata, read in startReplay. It is null when unreadable and
     * is handed to ServerReturn.connect on a SERVER exit.
     */
    private String metaServer;

    // ── data ──────────────────────────────────────────────────────────────────
    private final Map<String, ProjectStore> projects = new LinkedHashMap<>();
    private ProjectStore project;
    /**
     * day holds every catalog entry of the record's day as delivered, and ribbon keeps only those
     * READY with a piece. Both stay empty until loadDay's callback runs.
     */
    private List<SnapCatalog.Entry> day = List.of();
    private List<SnapCatalog.Entry> ribbon = List.of();

    // ── screens ───────────────────────────────────────────────────────────────
    private WorkshopSessionScreen screen;
    private TransitionScreen transition;

    // ── exit ──────────────────────────────────────────────────────────────────
    private SnapCatalog.Entry pendingNext;   // snap to open once the current replay has closed
    private Exit exit;
    /**
     * Non-null while the transition shows an error card. During that time tick() polls nothing
     * else, scrubs and exits from the screen are refused, and retry or leaving clears it.
     */
    private String error;
    private boolean guardOk;                 // state.json is written, so a pack may be applied
    /** The coming seek is the first one after the world loaded. */
    private boolean seekAfterJoin;
    private boolean guardWriting;   // true while the state.json write is in flight
    /** Packs that already failed to build in this session; they are not applied again. */
    private final Set<String> failedPacks = new HashSet<>();
    /**
     * Fallback notice held back until ready() hands it to the workshop screen; it is cleared then.
     */
    private String pendingNotice;

    /**
     * seek performs the jump and the preroll, and warmup tracks DEVELOP. Both are reused for every
     * attempt, and their describe() lines go into report().
     */
    private final SeekDriver seek = new SeekDriver();
    private final WarmupTracker warmup = new WarmupTracker();

    // afterFrame: run a task only once the transition has rendered another frame.
    private Runnable afterFrame;
    /**
     * The render count the transition must reach, and the start time for the AFTER_FRAME_MAX_MS
     * fallback. runAfterFrame sets both and tick() reads them.
     */
    private long afterFrameRenders;
    private long afterFrameT0;
    private boolean terrainTimeout;
    /** Guard against a screen that keeps replacing ours. */
    private int reopenCount;
    private long reopenWindow;
    /** Target of a pending scrub for the next seek, -1 when none; plus diagnostics counters. */
    private int scrubTarget = -1;
    private int reloads;
    private String lastScrub = "—";

    /** A settings screen is open over the workshop screen; ours comes back once it closes. */
    private boolean settingsOver;
    /** Set after the first «Сцена» failure, so it is logged once. */
    private boolean sceneBroken;

    // ── timings of the current attempt (for the READY report) ─────────────────
    private long tClick;
    private long tPhase;
    private long tOpening;
    /**
     * NaN until a world arrives after a replay open, so report() leaves out the open→world part
     * for seeks done in place.
     */
    private double msWorld = Double.NaN;
    /**
     * -1 while no overlay is being timed; noteOverlay adds each closed interval to overlayMs.
     */
    private long overlayT0 = -1;
    private double overlayMs;
    /**
     * Iris build count and total build time at the start of the attempt, used for the per-attempt
     * delta in report(). buildsAtOpen instead stays fixed at the first open, for
     * buildsSinceOpen().
     */
    private int buildsAtStart;
    private double buildMsAtStart;
    private int buildsAtOpen;

    /**
     * Short result of the last attempt for describe(): the kind and seconds on READY, or the
     * failure detail.
     */
    private String lastResult = "—";

    /**
     * Only open() constructs a session, and origin is already defaulted there.
     */
    private WorkshopSession(String base, int n, Origin origin) {
        this.openBase = base;
        this.openN = n;
        this.origin = origin;
    }

    // ── open / exit ───────────────────────────────────────────────────────────

    /** Open the workshop on a snap. False when opening is refused (see {@link #refusal()}). */
    public static boolean open(String base, int n, Origin origin) {
        // A beta refusal is not logged, while the other reasons are. Either way no session is
        // created and current is left as it was.
        String why = refusal();
        if (why != null) {
            if (!why.equals("бета")) {
                DaldelinSS.LOG.info("DaldelinSS workshop: {}/{} не открыт — {}", base, n, why);
            }
            return false;
        }
        // current is set before begin() so that stale() and the static callbacks see this session
        // from the first step.
        WorkshopSession s = new WorkshopSession(base, n, origin == null ? Origin.GALLERY : origin);
        current = s;
        s.begin();
        return true;
    }

    /** Null when opening is allowed, else the reason. */
    static String refusal() {
        // The checks run in this order, so the first failing one names the reason. method_18854
        // must return true and field_1687 must be null.
        class_310 mc = class_310.method_1551();
        if (!BetaGate.allowed()) return "бета";
        if (!VersionGate.full()) return "MARK_ONLY";
        if (!initialized) return "модуль не инициализирован";
        if (!mc.method_18854()) return "не главный поток";
        if (current != null) return "уже открыта";
        if (mc.field_1687 != null) return "мир есть";
        // a replay opened by someone else
        if (ReplayModReplay.instance.getReplayHandler() != null) return "открыт просмотрщик ReplayMod";
        return null;
    }

    public static WorkshopSession current() { return current; }

    /** Sets the factory that builds the workshop screen. */
    public static void setScreenFactory(Function<WorkshopSession, class_437> f) {
        screenFactory = f;
    }

    static Function<WorkshopSession, class_437> screenFactory() {
        return screenFactory;
    }

    // ── public reads ──────────────────────────────────────────────────────────

    public Phase phase() { return phase; }
    public SnapCatalog.Entry snap() { return snap; }
    public List<SnapCatalog.Entry> ribbon() { return ribbon; }
    public ProjectStore project() { return project; }

    /**
     * Null entries, entries that are not READY and entries without a piece are UNAVAILABLE. The
     * replay time is read only when the snap's piece is the one the live handler has open, and
     * SeekRules.cost then picks NOW or RELOAD from the target and that time.
     */
    public Price price(SnapCatalog.Entry e) {
        if (e == null) return Price.UNAVAILABLE;
        boolean ready = e.state() == SnapCatalog.State.READY && e.piece() != null;
        boolean same = ready && handler != null && samePath(e.piece().file(), piece);
        int cur = same ? currentTime() : 0;
        return price(SeekRules.cost(ready, same, ready ? targetAt(e) : 0, cur));
    }

    /**
     * One-to-one mapping from SeekRules.Cost to the public Price. The switch expression compiles
     * only because it covers every Cost constant.
     */
    private static Price price(SeekRules.Cost c) {
        return switch (c) {
            case NOW -> Price.NOW;
            case RELOAD -> Price.RELOAD;
            case UNAVAILABLE -> Price.UNAVAILABLE;
        };
    }

    // ── snap timeline ─────────────────────────────────────────────────────────

    /**
     * The rail of the open snap's recording, or null when there is no snap or no
     * known length. Only snaps inside the same piece are marked on it.
     */
    public Timeline timeline() {
        // When this piece is open, the cursor follows the live replay time; otherwise it shows the
        // target the next seek would use. The cursor and the mark are clamped into 0..length, so a
        // moment of 7000 on a 5000 ms rail shows at 5000.
        SnapCatalog.Entry e = snap;
        if (e == null || e.piece() == null) return null;
        SnapCatalog.Piece p = e.piece();
        int length = pieceLength(e);
        if (length <= 0) return null;

        boolean open = handler != null && samePath(p.file(), piece);
        int cur = clamp(open ? currentTime() : targetAt(e), 0, length);
        int at = clamp(p.at(), 0, length);

        List<Timeline.Mark> marks = new ArrayList<>();
        marks.add(new Timeline.Mark(e.n(), at, true));
        // Another day entry is marked only when it shares the base, is listed in this piece's
        // snaps and points at the same file. The open snap is skipped here because it was added
        // first.
        for (SnapCatalog.Entry x : day) {
            if (x.n() == e.n() || !x.base().equals(e.base())
                    || x.piece() == null || !p.snaps().contains(x.n())
                    || !samePath(x.piece().file(), p.file())) continue;
            marks.add(new Timeline.Mark(x.n(), clamp(x.piece().at(), 0, length), false));
        }
        // Sorted by moment and then by number, so snaps at the same time keep a fixed order.
        marks.sort(Comparator.comparingInt(Timeline.Mark::at)
            .thenComparingInt(Timeline.Mark::n));
        return new Timeline(length, cur, at, e.wall(), List.copyOf(marks), timelineBusy());
    }

    /** What moving the open snap to {@code at} would cost from this replay. */
    public Price scrubPrice(int at) {
        // Without an open piece, SeekRules.scrubCost gets zero for both time and length, so the
        // price comes from SeekRules alone.
        SnapCatalog.Entry e = snap;
        boolean ready = e != null && e.state() == SnapCatalog.State.READY && e.piece() != null;
        boolean open = ready && handler != null && samePath(e.piece().file(), piece);
        return price(SeekRules.scrubCost(open, at,
            open ? currentTime() : 0, open ? pieceLength(e) : 0));
    }

    /**
     * Move the open snap's moment. The new {@code at} is saved first; a move that
     * needs a reload happens only when {@code confirmed}.
     */
    public void scrubTo(int at, boolean confirmed) {
        // Scrubs run only from an idle READY session whose loaded project belongs to the open
        // snap's recording. Any other call is ignored.
        if (current != this || phase != Phase.READY || timelineBusy()) return;
        SnapCatalog.Entry e = snap;
        if (e == null || e.piece() == null || project == null
                || !project.base().equals(e.base())) return;
        // The requested moment goes through SeekRules.clampToPiece before it is priced and saved.
        int target = SeekRules.clampToPiece(at, pieceLength(e));
        Price p = scrubPrice(target);
        if (p == Price.UNAVAILABLE) return;
        // A RELOAD scrub without confirmation returns before saving, so nothing changes until the
        // caller confirms.
        if (p == Price.RELOAD && !confirmed) return;

        // Saved before any seek, so an interrupted reload keeps it.
        saveAt(e.n(), target);

        // Read after saving, for the log line and the NOW comparison; lastScrub keeps the text for
        // scrubState().
        int cur = currentTime();
        lastScrub = p + " " + cur + "→" + target + " мс";
        DaldelinSS.LOG.info("DaldelinSS workshop: таймлайн слепка №{} — {}", e.n(), lastScrub);

        // In-place move: scrubTarget carries the moment to doSeek, which uses it with no preroll,
        // and the seek runs on a later tick under the captured generation. enter() is used
        // directly because enterSeek would clear scrubTarget.
        if (p == Price.NOW) {
            if (target == cur) return;            // the at above still persisted
            tClick = System.nanoTime();
            kind = Kind.SCRUB;
            seekAfterJoin = false;
            resetTimings();
            scrubTarget = target;
            enter(Phase.SEEK);
            ensureCamera();
            int gen = generation;
            ReplayMod.instance.runLater(() -> doSeek(gen));
            return;
        }

        // Out of reach from here: reopen the piece.
        tClick = System.nanoTime();
        // Edits are committed before the reopen closes the replay. The new at was already saved,
        // so after the reload targetAt returns it.
        callScreen(WorkshopSessionScreen::commitEdits);
        kind = Kind.RELOAD;
        beginReopen(e, true);
    }

    /** Busy while a transition, pack switch, capture or shot is in flight. */
    private boolean timelineBusy() {
        // Any one of these makes the rail read-only, and scrubTo refuses to act while it is true.
        return phase != Phase.READY || error != null
            || Workshop.transition() != Workshop.Transition.NONE
            || PackSwitch.state() != PackSwitch.State.IDLE
            || Workshop.capturing() || !shotIdle();
    }

    /** A WorkshopShot that cannot be reached reads as idle. */
    private static boolean shotIdle() {
        // Any Throwable, including a missing class, counts as idle.
        try { return WorkshopShot.idle(); }
        catch (Throwable t) { return true; }
    }

    /** The moment to seek to for a snap. */
    private int targetAt(SnapCatalog.Entry e) {
        // A moment stored in the loaded project for this snap wins over the catalog's piece.at,
        // but only while that project is open and belongs to the same base. SeekRules.target then
        // fits the moment to the piece length.
        Long chosen = null;
        ProjectStore p = project;
        if (p != null && !p.isClosed() && p.base().equals(e.base())) {
            ProjectState.Snap s = p.state().snap(e.n());
            if (s != null) chosen = s.at();
        }
        return SeekRules.target(chosen, e.piece().at(), pieceLength(e));
    }

    /** Length of the snap's piece: the live handler's duration when it has this piece
     *  open, else the catalog range. */
    private int pieceLength(SnapCatalog.Entry e) {
        // The live handler's duration is preferred when that handler has this piece open and
        // reports a positive value. Any failure there falls back to the catalog range.
        SnapCatalog.Piece p = e.piece();
        ReplayHandler h = handler;
        if (h != null && samePath(p.file(), piece)) {
            try {
                int d = h.getReplayDuration();
                if (d > 0) return d;
            } catch (Throwable ignored) {}
        }
        // from is taken as at least 1. So from 0 to 5000 gives 4999, from 2000 to 5000 gives 3000,
        // and a to below from gives 0.
        return Math.max(0, p.to() - Math.max(1, p.from()));
    }

    /** Persist a snap's moment; nothing happens when it is unchanged or the project is closed. */
    private void saveAt(int n, int at) {
        // A missing snap entry starts from ProjectState.Snap.EMPTY. An equal stored moment skips
        // the write; otherwise apply() replaces the state with one that carries the new moment.
        ProjectStore p = project;
        if (p == null || p.isClosed()) return;
        ProjectState st = p.state();
        ProjectState.Snap s = st.snap(n);
        if (s == null) s = ProjectState.Snap.EMPTY;
        if (s.at() != null && s.at() == at) return;
        p.apply(st.withSnap(n, s.withAt((long) at)), null);
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Estimated seconds of a reload: piece load plus the pack compile when one is expected. */
    public int reloadSeconds() {
        // Example: a piece load of 2.4 s plus a compile of 3.1 s gives 5.5, which rounds to 6.
        // With no expected build only the load counts, and the result is at least 1 even when the
        // estimates are zero or negative.
        double s = Measure.pieceLoadSec();
        String pack = IrisBridge.currentPack();
        if (pack != null && IrisBridge.buildExpected(snap == null ? null : snap.dim())) {
            s += Math.max(0, Measure.compileSec(pack));
        }
        return (int) Math.max(1, Math.round(s));
    }

    /**
     * Jump to a snap: a reachable moment is seeked in place, anything else reopens.
     */
    public void goTo(SnapCatalog.Entry e) {
        // Works only from READY in the live session. Asking for the open snap (same base and
        // number) does nothing.
        if (current != this || phase != Phase.READY || e == null) return;
        if (snap != null && e.base().equals(snap.base()) && e.n() == snap.n()) return;
        Price p = price(e);
        if (p == Price.UNAVAILABLE) return;
        tClick = System.nanoTime();
        // Same piece and reachable: the seek runs in place with the snap camera move time, and no
        // replay is closed.
        if (p == Price.NOW) {
            kind = Kind.SNAP;
            snap = e;
            seekAfterJoin = false;
            resetTimings();
            enterSeek(Consts.CAM_SNAP_MS);
            return;
        }
        callScreen(WorkshopSessionScreen::commitEdits);
        // Otherwise edits are committed and the snap reopens. The kind is RELOAD when the needed
        // piece is the open one, and SWITCH when another piece is needed.
        kind = samePath(e.piece().file(), piece) ? Kind.RELOAD : Kind.SWITCH;
        beginReopen(e, true);
    }

    public void exitToServer() { beginExit(Exit.SERVER); }

    public void exitToGallery() { beginExit(Exit.GALLERY); }

    /** Name of the current shader pack. */
    public String packName() { return IrisBridge.currentPack(); }

    /** Snaps of the day in the open snap's recording (at least one). */
    public int snapsInRecording() {
        // Counts the day entries that share the open snap's base. The floor of 1 covers a day list
        // that has not loaded yet; the result is zero only when there is no snap.
        if (snap == null) return 0;
        int count = 0;
        for (SnapCatalog.Entry e : day) {
            if (e.base().equals(snap.base())) count++;
        }
        return Math.max(count, 1);
    }

    /** One diagnostic line of what the workshop thinks it is doing. */
    public String describe() {
        // Only reads state. targetAt is called here too, so the line shows the moment the next
        // seek would use.
        StringBuilder sb = new StringBuilder();
        sb.append("phase=").append(phase).append(" kind=").append(kind)
            .append(" origin=").append(origin);
        sb.append(" snap=").append(snap == null ? openBase + "/" + openN
            : snap.base() + "/" + snap.n());
        if (piece != null) sb.append(" piece=").append(piece.getFileName());
        if (snap != null && snap.piece() != null) {
            sb.append(" at=").append(snap.piece().at())
                .append(" target=").append(targetAt(snap));
        }
        sb.append(" preroll=").append(SsSettings.get().prerollMs())
            .append(" reloads=").append(reloads);
        ReplayHandler h = handler;
        if (h != null) sb.append(" t=").append(currentTime())
            .append(String.format(Locale.ROOT, " speed=%.1f", h.getReplaySender().getReplaySpeed()));
        sb.append(" pack=").append(IrisBridge.label(packName()));
        if (IrisBridge.fallback()) sb.append("(fallback)");
        sb.append(" transition=").append(Workshop.transition())
            .append(" active=").append(Workshop.active());
        class_437 cur = class_310.method_1551().field_1755;
        sb.append(" screen=").append(cur == null ? "null" : cur.getClass().getSimpleName());
        // Shows (наш) when our workshop screen is current, and (не наш) when another screen
        // replaced it.
        if (screen != null) sb.append(cur == screen ? "(наш)" : "(не наш)");
        sb.append(" project=").append(project == null ? "открывается" : "готов");
        sb.append(" ribbon=").append(ribbon.size());
        sb.append(" error=").append(error == null ? "—" : error);
        sb.append(" last=").append(lastResult);
        return sb.toString();
    }

    // ── screen delegates ──────────────────────────────────────────────────────

    WorkshopSessionScreen screenInstance() { return screen; }

    /**
     * True when no replay is open, or when the open one is this session's handler.
     */
    boolean ownsReplayOrNone() {
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        return h == null || h == handler;
    }

    /** The workshop screen was replaced; bring it back unless a transition or exit is running. */
    void onScreenRemoved(WorkshopSessionScreen s) {
        // Only the current session's own screen counts. While a transition or an exit is running,
        // or the workshop is inactive, the removal is left alone.
        if (current != this || s != screen) return;
        if (Workshop.active() && Workshop.transition() == Workshop.Transition.NONE
                && phase != Phase.EXITING) {
            // a settings screen over ours: ours comes back once it closes
            if (settingsChild(s)) { settingsOver = true; }
            else ReplayMod.instance.runLater(this::reopenScreen);
        }
    }

    /**
     * A failure of the settings check reads as "no settings child".
     */
    private static boolean settingsChild(class_437 s) {
        try { return SettingsScreen.childOf(s); }
        catch (Throwable t) { return false; }
    }

    /** Reopens the workshop screen once the settings screen over it has closed. */
    private void checkSettingsOver(class_310 mc) {
        // Called on each READY tick while settingsOver is set. The flag clears once our screen is
        // back or the settings screen is gone; in the second case a reopen is queued if no
        // transition runs.
        if (!settingsOver) return;
        class_437 cur = mc.field_1755;
        if (cur == screen) { settingsOver = false; return; }
        if (screen != null && settingsChild(screen)) return;
        settingsOver = false;
        if (Workshop.transition() == Workshop.Transition.NONE) {
            ReplayMod.instance.runLater(this::reopenScreen);
        }
    }

    /**
     * Runs through runLater, so every condition is checked again when it runs. TransitionScreen
     * and VssScreen instances are left in place.
     */
    private void reopenScreen() {
        if (current != this || screen == null) return;
        if (!Workshop.active() || Workshop.transition() != Workshop.Transition.NONE
                || phase == Phase.EXITING) return;
        class_310 mc = class_310.method_1551();
        class_437 cur = mc.field_1755;
        if (cur == screen || cur instanceof TransitionScreen) return;
        // our own screens are left in place
        if (cur instanceof VssScreen) return;

        // More than 20 reopens within a second: stop fighting the other screen.
        long now = System.nanoTime();
        // The window restarts once a second has passed since it began. The 21st reopen inside one
        // window logs once, and reopens from the 22nd onward return silently until the window
        // resets.
        if (now - reopenWindow > 1_000_000_000L) { reopenWindow = now; reopenCount = 0; }
        if (++reopenCount > 20) {
            if (reopenCount == 21) {
                DaldelinSS.LOG.warn("DaldelinSS workshop: экран {} открывается снова и снова — "
                    + "мастерскую не возвращаю", cur == null ? "null" : cur.getClass().getName());
            }
            return;
        }
        // Recorded in ScreenJournal before our screen replaces the current one.
        ScreenJournal.noteReopen(cur);
        mc.method_1507(screen);
    }

    // ── static init + the ReplayMod callbacks ─────────────────────────────────

    /** Registers the ReplayMod callbacks once. */
    static void init() {
        // Idempotent. The callbacks are static and look up current themselves, so they stay
        // registered across sessions.
        if (initialized) return;
        EventRegistration.register(PreRenderCallback.EVENT, WorkshopSession::onPreRender);
        EventRegistration.register(ReplayOpenedCallback.EVENT, WorkshopSession::onReplayOpened);
        EventRegistration.register(ReplayClosingCallback.EVENT, WorkshopSession::onReplayClosing);
        EventRegistration.register(ReplayClosedCallback.EVENT, WorkshopSession::onReplayClosed);
        initialized = true;
    }

    /** Saves and closes the open projects when the client stops. */
    static void onClientStopping() {
        // Commits and closes the projects of a live session; sceneExit runs even when there is no
        // session.
        WorkshopSession s = current;
        if (s != null) s.commitAndCloseProjects();
        sceneExit();
    }

    // ── entry ─────────────────────────────────────────────────────────────────

    private void begin() {
        // camBroken is static and would otherwise carry over from an earlier session.
        camBroken = false;
        kind = Kind.OPEN;
        tClick = System.nanoTime();
        resetTimings();
        // Fixed for the whole session, unlike buildsAtStart, which resetTimings renews.
        buildsAtOpen = IrisBuilds.count();

        enter(Phase.PREPARE);
        Workshop.setActive(true);
        Workshop.setTransition(Workshop.Transition.OPEN);
        // The card starts with no date line and no thumb; findSnap fills them through showSnap.
        transition = TransitionController.instance(actions);
        transition.setMode(TransitionScreen.Mode.FULL);
        transition.setTitle(fullTitle(openN));
        transition.setDateLine(null);
        transition.setThumb(null, -1);
        transition.setStage("", 0f);
        transition.setCancelable(true);
        transition.clearError();
        TransitionController.begin(transition);

        class_310 mc = class_310.method_1551();

        // Read on the main thread before the async state.json write.
        CrashState.Player player = IrisBridge.configPlayer();
        String perspective = mc.field_1690.method_31044().name();
        Boolean windSounds = WeatherBridge.windSoundsInMemory();
        // Captured for the continuation. A cancel before the write finishes bumps the generation,
        // so findSnap is never started.
        int gen = ++generation;
        // Cleared only in the main-thread continuation, even when that continuation turns out
        // stale. finishExit reads it.
        guardWriting = true;
        SsThreads.run(SsThreads.io(), "мастерская: state.json", () -> {
            boolean ok;
            try {
                CrashGuard.begin(player, perspective, windSounds);
                ok = true;
            } catch (Exception e) {
                DaldelinSS.LOG.error("DaldelinSS workshop: state.json не записан — пак проекта "
                    + "ставить не буду", e);
                ok = false;
            }
            // Copied into an effectively final local so the main-thread lambda can use it.
            boolean written = ok;
            mc.method_18858(() -> {
                guardWriting = false;
                // guardOk is set only for a live attempt, and packTarget refuses a project pack
                // without it.
                if (stale(gen)) return;
                guardOk = written;
                try { SceneRuntime.enter(); }
                catch (Throwable t) { DaldelinSS.LOG.error("DaldelinSS workshop: «Сцена» не вошла в мастерскую", t); }
                findSnap(gen);
            });
        });
    }

    /** Looks the requested snap up in the catalog. */
    private void findSnap(int gen) {
        // Catalog errors thrown synchronously fail the attempt, and results arriving for an older
        // generation are dropped.
        try {
            SnapCatalog.findAsync(openBase, openN, e -> {
                if (stale(gen)) return;
                // Not found, not READY or without a piece: the error card is shown, flagged as
                // missing when the catalog reports the piece missing.
                if (e == null || e.state() != SnapCatalog.State.READY || e.piece() == null) {
                    DaldelinSS.LOG.warn("DaldelinSS workshop: слепок {}/{} не готов ({})",
                        openBase, openN, e == null ? "нет в каталоге" : e.state());
                    fail(ERR_MISSING, pieceMissing(e), "слепок не готов");
                    return;
                }
                // The day ribbon loads on its own path and its failure never fails the open; the
                // project step follows.
                snap = e;
                showSnap(e);
                loadDay(e);
                openProject(gen, e);
            });
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS workshop: каталог слепков недоступен", t);
            fail(ERR_MISSING, false, "каталог: " + t);
        }
    }

    /** The day's snaps for the ribbon; a failure is only logged. */
    private void loadDay(SnapCatalog.Entry e) {
        // The callback checks only the session, not the generation, so a late list still updates
        // the ribbon of the same session.
        try {
            SnapCatalog.dayAsync(recordDay(e), list -> {
                if (current != this || list == null) return;
                day = List.copyOf(list);
                List<SnapCatalog.Entry> ready = new ArrayList<>();
                for (SnapCatalog.Entry x : list) {
                    if (x.state() == SnapCatalog.State.READY && x.piece() != null) ready.add(x);
                }
                ribbon = List.copyOf(ready);
            });
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: лента дня не прочитана: {}", t.toString());
        }
    }

    /**
     * An open store for the same base is reused directly. Otherwise project stays null until the
     * async open returns, which describe() shows as opening.
     */
    private void openProject(int gen, SnapCatalog.Entry e) {
        ProjectStore known = projects.get(e.base());
        if (known != null && !known.isClosed()) {
            project = known;
            packStep(gen);
            return;
        }
        ProjectStore previous = project;
        project = null;
        ProjectStore.openAsync(e.base(), e.n(), store -> {
            // A result for an old generation of this session is cached for a later switch. Once
            // the session has ended (current is null), the store is closed instead.
            if (stale(gen) || current != this) {
                // stale result: keep it for this session, or close it once the session is gone
                if (current == this) projects.putIfAbsent(e.base(), store);
                else if (current == null && !store.isClosed()) store.close();
                return;
            }
            projects.put(e.base(), store);
            // When another project was loaded before, the new store takes over its state through
            // carryFrom.
            if (previous != null && previous != store) store.carryFrom(previous.state());
            project = store;
            packStep(gen);
        });
    }

    /**
     * Applies the project's shader pack before any world exists, then opens the replay.
     */
    private void packStep(int gen) {
        // With a pack to apply, the stage line is set first, and applyWithoutWorld runs only after
        // the transition has rendered another frame. Opening the replay follows in the same
        // deferred task.
        String target = packTarget();
        // Test kill-switch: halt now, or on Iris' crash when a pack switch follows.
        if (killAt == Phase.PREPARE) {
            killAt = null;
            if (target != null) IrisBridge.armCrash(() -> halt(Phase.PREPARE));
            else halt(Phase.PREPARE);
        }
        if (target == null) { openingStep(gen); return; }
        transition.setStage("Готовлю " + IrisBridge.label(target) + "…", 0.05f);
        runAfterFrame(gen, () -> {
            IrisBridge.Outcome o = IrisBridge.applyWithoutWorld(target);
            DaldelinSS.LOG.info("DaldelinSS workshop: пак проекта без мира — {}", o.describe());
            openingStep(gen);
        });
    }

    /** The pack to apply before opening, or null to leave Iris as it is. */
    private String packTarget() {
        // Null means Iris is left as it is. The checks run in this order: Iris present and project
        // loaded; a wanted pack; OFF only while a pack is active; not already current; state.json
        // written; not failed before; installed; and finally the Mac filter.
        if (!IrisBridge.present() || project == null) return null;
        String want = project.state().view().pack();
        if (want == null) return null;
        String cur = IrisBridge.currentPack();
        if (PackRows.OFF.equals(want)) return cur == null ? null : PackRows.OFF;
        if (want.equals(cur)) return null;
        if (!guardOk) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: без state.json пак «{}» не ставлю — открываю с текущим",
                want);
            return null;
        }
        if (failedPacks.contains(want)) {
            DaldelinSS.LOG.info("DaldelinSS workshop: «{}» уже не собрался в этом сеансе — открываю с текущим", want);
            return null;
        }
        if (!IrisBridge.packs().contains(want)) {
            DaldelinSS.LOG.info("DaldelinSS workshop: пака «{}» нет в shaderpacks — открываю с текущим", want);
            return null;
        }

        // With the Mac filter on, only the player's own pack or one known to pass it.
        if (MacPackFilter.active()) {
            // blocked is null when the filter has not checked the pack yet. Only an explicit FALSE
            // lets through a pack that is not the player's own.
            CrashState.Player pl = IrisBridge.configPlayer();
            boolean own = pl != null && pl.enabled() && want.equals(pl.pack());
            Boolean blocked = MacPackFilter.blocked(want);
            if (!own && !Boolean.FALSE.equals(blocked)) {
                DaldelinSS.LOG.info(
                    "DaldelinSS workshop: «{}» {} — открываю с текущим", want,
                    blocked == null ? "фильтром Mac ещё не проверен" : "не для Mac");
                return null;
            }
        }
        return want;
    }

    /** Opens the replay; a long expected compile gets its notice on screen a frame earlier. */
    private void openingStep(int gen) {
        // Stage 0.10 is set first, and the actual open waits for the next transition frame, so the
        // card is drawn before any freeze.
        if (stale(gen)) return;
        enter(Phase.OPENING);
        transition.setStage(STAGE_OPEN, 0.10f);

        String worldStage = worldStage();
        // 0 when no build is expected, so the extra frame below is skipped.
        double estimate = worldStage == null ? 0 : Measure.compileSec(IrisBridge.currentPack());

        runAfterFrame(gen, () -> {
            // Example: an estimate of 4.2 s (3.0 or more) first shows the freeze line and waits
            // one more frame before opening. An estimate of 1.5 s opens right away, and
            // startReplay sets the line afterwards.
            if (worldStage != null && estimate >= FREEZE_NOTICE_SEC) {
                transition.setStage(worldStage, -1f);
                runAfterFrame(gen, () -> startReplay(gen, worldStage));
            } else {
                startReplay(gen, worldStage);
            }
        });
    }

    /** Stage line announcing a pack compile freeze, or null when no build is expected. */
    private String worldStage() {
        // Example: an estimate of 4.4 s reads "замрёт примерно на 4 с", 0.3 s is raised to 1, and
        // a non-positive estimate gives "ненадолго замрёт".
        String pack = IrisBridge.currentPack();
        if (pack == null || snap == null || !IrisBridge.buildExpected(snap.dim())) return null;
        double sec = Measure.compileSec(pack);
        return "Загружаю мир и собираю " + pack + " — игра "
            + (sec > 0 ? "замрёт примерно на " + Math.max(1, Math.round(sec)) + " с" : "ненадолго замрёт");
    }

    /**
     * The file and a leftover ReplayMod handler are checked first. Each failure path ends in
     * fail() and returns.
     */
    private void startReplay(int gen, String worldStage) {
        if (stale(gen)) return;
        Path file = snap.piece().file();
        if (!Files.isRegularFile(file)) {
            fail(ERR_MISSING, true, "нет файла " + file);
            return;
        }
        if (ReplayModReplay.instance.getReplayHandler() != null) {
            fail(ERR_CORRUPT, false, "реплей ещё открыт");
            return;
        }

        // tOpening marks the open, for msWorld and for the piece-load estimate in report().
        tOpening = System.nanoTime();
        ReplayFile rf = null;
        handler = null;
        piece = file;
        // The open is synchronous, and inTask keeps onPreRender from ticking until the finally
        // block clears it.
        inTask = true;
        try {
            rf = ReplayMod.instance.files.open(file); // throws FileLockedException / NoSuchFileException
            try { metaServer = rf.getMetaData().getServerName(); } catch (IOException | RuntimeException e) { metaServer = null; }
            // onReplayOpened acts only while the phase is OPENING, which holds throughout this
            // call; the returned handler is stored here as well.
            ReplayHandler h = ReplayModReplay.instance.startReplay(rf, false, true);
            if (h == null) throw new IOException("startReplay вернул null");
            handler = h;
        } catch (Throwable e) {
            // The ReplayFile is closed only when no handler took it over.
            if (handler == null && ReplayModReplay.instance.getReplayHandler() == null && rf != null) {
                try { rf.close(); } catch (IOException ignored) {}
            }
            DaldelinSS.LOG.error("DaldelinSS workshop: кусок {} не открылся", file, e);
            // locked, missing, or anything else counts as corrupt
            if (e instanceof ReplayFilesService.FileLockedException) {
                fail(ERR_LOCKED, false, String.valueOf(e));
            } else if (e instanceof NoSuchFileException) {
                fail(ERR_MISSING, true, String.valueOf(e));
            } else {
                fail(ERR_CORRUPT, false, String.valueOf(e));
            }
            return;
        } finally {
            inTask = false;
        }

        // From here tickWaitWorld polls until the world and the camera exist or WORLD_TIMEOUT_MS
        // passes.
        enter(Phase.WAIT_WORLD);
        tPhase = System.nanoTime();
        transition.setStage(worldStage != null ? worldStage : STAGE_OPEN, -1f);
    }

    /**
     * Acts only in OPENING, so replays opened at other times are not touched.
     */
    private static void onReplayOpened(ReplayHandler h) {
        WorkshopSession s = current;
        if (s == null || s.phase != Phase.OPENING) return;
        s.handler = h;
        // paused, camera movements suppressed, no overlay
        h.getReplaySender().setReplaySpeed(0.0);
        h.setSuppressCameraMovements(true);
        h.getOverlay().setVisible(false);
    }

    /**
     * Only this session's handler counts. A close in any phase other than EXITING, with no pending
     * next snap, bumps the generation and turns the session into a BROKEN exit after saving the
     * projects.
     */
    private static void onReplayClosing(ReplayHandler h) {
        WorkshopSession s = current;
        if (s == null || h != s.handler) return;
        boolean expected = s.phase == Phase.EXITING || s.pendingNext != null;
        if (!expected) {
            // Closed from outside: save and leave for the gallery.
            DaldelinSS.LOG.warn("DaldelinSS workshop: реплей закрыт снаружи в фазе {}", s.phase);
            s.generation++;
            s.afterFrame = null;
            s.exit = Exit.BROKEN;
            s.commitAndCloseProjects();
            s.enter(Phase.EXITING);
            Workshop.setTransition(Workshop.Transition.GALLERY);
            s.transition.setMode(TransitionScreen.Mode.FULL);
            s.transition.setTitle(null);
            s.transition.setDateLine(null);
            s.transition.clearError();
            s.error = null;
            s.transition.setStage("", -1f);
            s.transition.setCancelable(false);
            TransitionController.begin(s.transition);
        }
        // The camera is released on every close of our handler. Workshop stays active across a
        // reopen and is cleared only when exiting.
        camEnd();
        if (s.phase == Phase.EXITING) { Workshop.setActive(false); sceneExit(); }
    }

    /**
     * With a pending snap, the next open is queued under the current generation; otherwise the
     * exit completes.
     */
    private static void onReplayClosed(ReplayHandler h) {
        WorkshopSession s = current;
        if (s == null || h != s.handler) return;
        s.handler = null;
        s.worldRef = null;
        if (s.pendingNext != null) {
            int gen = s.generation;
            ReplayMod.instance.runLater(() -> s.prepareNext(gen));
            return;
        }
        s.finishExit();
    }

    // ── the poll ──────────────────────────────────────────────────────────────

    private static void onPreRender() {
        // ScreenJournal sees every frame, with or without a session. The tick itself is skipped
        // while a session call is running.
        class_310 mc = class_310.method_1551();
        ScreenJournal.frame(mc);
        WorkshopSession s = current;
        if (s == null || inTick || inTask) return;
        inTick = true;
        try {
            s.tick(mc);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS workshop: сбой опроса реплея", t);
            s.fail(ERR_CORRUPT, false, "сбой опроса: " + t);
        } finally {
            inTick = false;
        }
    }

    /**
     * Overlay timing and the scene update run on every tick, even during an exit or while an error
     * card is up.
     */
    private void tick(class_310 mc) {
        noteOverlay(mc);
        scene(mc);
        // Run the deferred task once the transition has drawn again, or after the timeout.
        if (afterFrame != null && transition != null
                && (transition.renders() >= afterFrameRenders
                    || (System.nanoTime() - afterFrameT0) / 1_000_000 > AFTER_FRAME_MAX_MS)) {
            // afterFrame is cleared before queuing so the task runs once; the wrapper built by
            // runAfterFrame checks stale() again when it runs.
            Runnable task = afterFrame;
            afterFrame = null;
            ReplayMod.instance.runLater(task);
        }

        // While exiting, only the close timeout is checked. finishExit here runs without the
        // replay close callback.
        if (phase == Phase.EXITING) {
            // The close callback may never come: give up waiting after two minutes.
            if (TransitionController.seconds() > 120) {
                DaldelinSS.LOG.warn("DaldelinSS workshop: выход завис {} с — закрываю сеанс без ReplayClosedCallback",
                    Math.round(TransitionController.seconds()));
                handler = null;
                finishExit();
            }
            return;
        }
        if (error != null) return; // the transition shows it; nothing is polled until exit

        // A seek under the workshop screen that has not finished in two minutes.
        if (phase == Phase.SEEK && !TransitionController.active()
                && (System.nanoTime() - tPhase) / 1_000_000 > Consts.TRANSITION_WATCHDOG_MS) {
            fail(ERR_CORRUPT, false, "SEEK под экраном мастерской не кончился");
            return;
        }
        // A transition stuck for two minutes outside READY.
        if (TransitionController.seconds() > 120 && phase != Phase.READY) {
            // TransitionController.seconds counts from the last clock start. beginReopen, retry
            // and toGalleryAfter call restartClock, which gives those steps a fresh 120 s.
            fail(ERR_CORRUPT, false, String.format(Locale.ROOT,
                "переход завис: %.0f с в фазе %s", TransitionController.seconds(), phase));
            return;
        }

        // SEEK only keeps the camera controller on while doSeek is pending; the other phases
        // advance through their own tick method.
        switch (phase) {
            case WAIT_WORLD -> tickWaitWorld(mc);
            case SEEK -> ensureCamera();
            case PREROLL -> tickPreroll(mc);
            case DEVELOP -> tickDevelop(mc);
            case READY -> tickReady(mc);
            default -> {}
        }
    }

    /**
     * Ready only when ReplayMod's handler is ours and field_1687, field_1724 and the camera entity
     * all exist.
     */
    private void tickWaitWorld(class_310 mc) {
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        boolean ready = h != null && h == handler
            && mc.field_1687 != null && mc.field_1724 != null && h.getCameraEntity() != null;
        if (!ready) {
            if ((System.nanoTime() - tPhase) / 1_000_000 > Consts.WORLD_TIMEOUT_MS) {
                fail(ERR_WORLD, false, "мир не пришёл за 60000 мс");
            }
            return;
        }
        // Measured from the replay open when that is known, else from entering WAIT_WORLD. The
        // second case applies after handleWorldReload, because resetTimings zeroed tOpening.
        msWorld = (System.nanoTime() - (tOpening != 0 ? tOpening : tPhase)) / 1e6;
        worldRef = mc.field_1687;
        // Marks the coming seek as the first one after a join, which changes how doSeek treats a
        // RELOAD result.
        seekAfterJoin = true;
        enterSeek(0);
    }

    private void enterSeek(long camMs) {
        scrubTarget = -1;  // a pending scrub target is dropped
        enter(Phase.SEEK);
        if (transition != null && TransitionController.active()) {
            transition.setStage(STAGE_SEEK, 0.75f);
        }
        ReplayHandler h = handler;
        h.setSuppressCameraMovements(true);
        h.getOverlay().setVisible(false);
        if (camMs == 0) h.spectateCamera(); // first entry after the world loaded
        // A camera pose saved in the project for this snap is handed to CameraRig.begin; null
        // leaves the pose to CameraRig.
        ProjectState.Camera saved = null;
        if (project != null && snap != null) {
            ProjectState.Snap ps = project.state().snap(snap.n());
            saved = ps == null ? null : ps.camera();
        }
        final ProjectState.Camera savedPose = saved;
        cam(() -> CameraRig.begin(snap, savedPose, camMs));
        ensureCamera();
        int gen = generation;
        ReplayMod.instance.runLater(() -> doSeek(gen));
    }

    /**
     * Runs from runLater under a captured generation. It does nothing once the phase or the
     * generation has moved on, or while an error is showing.
     */
    private void doSeek(int gen) {
        if (stale(gen) || phase != Phase.SEEK || error != null) return;
        class_310 mc = class_310.method_1551();
        ReplayHandler h = handler;
        if (h == null || h != ReplayModReplay.instance.getReplayHandler() || mc.field_1687 == null) {
            fail(ERR_CORRUPT, false, "реплей пропал перед SEEK");
            return;
        }
        // A scrub carries its own target and no preroll.
        int scrub = scrubTarget;
        scrubTarget = -1;
        // Example: a pending scrub to 12000 seeks to 12000 with preroll 0. Without a scrub, the
        // target comes from targetAt and the configured preroll applies.
        int at = scrub >= 0 ? scrub : targetAt(snap);
        int preroll = scrub >= 0 ? 0 : SsSettings.get().prerollMs();
        inTask = true;
        SeekDriver.Result r;
        try {
            r = seek.seek(h, at, preroll);
        } catch (Throwable e) {
            DaldelinSS.LOG.error("DaldelinSS workshop: SEEK не удался", e);
            fail(ERR_CORRUPT, false, "SEEK: " + e);
            return;
        } finally {
            inTask = false;
        }

        // Consumed here, so only the seek directly after WAIT_WORLD sees true.
        boolean afterJoin = seekAfterJoin;
        seekAfterJoin = false;
        if (r == SeekDriver.Result.RELOAD && afterJoin) {
            // Already past the moment right after joining: develop from where the replay is.
            DaldelinSS.LOG.warn("DaldelinSS workshop: момент {} мс позади сразу после входа в мир — "
                + "проявляю с текущего", at);
            beginDevelop(mc);
            return;
        }
        // A RELOAD at any other time reopens the same snap, which seeks again once the world
        // arrives.
        if (r == SeekDriver.Result.RELOAD) {
            kind = Kind.RELOAD;
            beginReopen(snap, true);
            return;
        }

        if (mc.field_1687 == null || h.getCameraEntity() == null) {
            fail(ERR_CORRUPT, false, "после doJump нет мира или камеры");
            return;
        }

        worldRef = mc.field_1687; // a plain seek must not look like a world change
        ensureCamera();

        // PREROLL plays up to the moment before developing; every other result develops at once.
        if (r == SeekDriver.Result.PREROLL) {
            enter(Phase.PREROLL);
            if (TransitionController.active()) transition.setStage(STAGE_PREROLL, 0.85f);
        } else {
            beginDevelop(mc);
        }
    }

    /**
     * SeekDriver.tickPreroll returns true when the preroll is done.
     */
    private void tickPreroll(class_310 mc) {
        ReplayHandler h = handler;
        if (h == null) {
            fail(ERR_CORRUPT, false, "реплей пропал в прероле");
            return;
        }
        ensureCamera();
        if (seek.tickPreroll(h)) beginDevelop(mc);
    }

    /**
     * worldRef is taken again so that a seek which swapped the world is not seen as a world
     * change. terrainTimeout is reset for this attempt's report.
     */
    private void beginDevelop(class_310 mc) {
        worldRef = mc.field_1687;
        ensureCamera();
        enter(Phase.DEVELOP);
        warmup.start();
        terrainTimeout = false;
        if (TransitionController.active()) transition.setStage(STAGE_DEVELOP, 1.0f);
    }

    /**
     * A world swap during warmup returns to WAIT_WORLD. A TIMEOUT still reaches READY and is
     * flagged for the report.
     */
    private void tickDevelop(class_310 mc) {
        if (worldChanged(mc)) { handleWorldReload(); return; }
        ensureCamera();
        switch (warmup.tick(mc)) {
            case FALLBACK -> onIrisFallback();
            case READY -> ready();
            case TIMEOUT -> { terrainTimeout = true; ready(); }
            default -> {}
        }
    }

    /**
     * Iris fell back while building the pack: the notice waits for the READY card,
     * and the player's own pack is applied again.
     */
    private void onIrisFallback() {
        // The failed pack is Iris' current one, else the project's. The return pack is the
        // player's enabled pack, taken from the crash guard or else the config, and OFF when there
        // is none.
        String failed = IrisBridge.currentPack();
        if (failed == null) failed = project == null ? null : project.state().view().pack();
        CrashState.IrisPart part = CrashGuard.current();
        CrashState.Player p = part != null ? part.player() : IrisBridge.configPlayer();
        String back = p != null && p.pack() != null && p.enabled() ? p.pack() : PackRows.OFF;
        // add() returns false for a pack already recorded, so each named pack gives one notice and
        // one re-apply per session. The set also makes packTarget skip that pack later.
        if (failed != null && !failedPacks.add(failed)) return;

        String label = failed == null ? "пак" : failed;
        // Example: failed pack X with player pack Y gives "вернул Y"; a player pack of OFF, or X
        // itself, gives "открыл без обработки".
        boolean nothingToReturn = PackRows.OFF.equals(back) || back.equals(failed);
        pendingNotice = nothingToReturn
            ? "Iris не собрал " + label + " — открыл без обработки"
            : "Iris не собрал " + label + " — вернул " + back;
        DaldelinSS.LOG.warn("DaldelinSS workshop: {} (fallback)", pendingNotice);

        if (back.equals(failed)) return; // nothing to re-apply
        int gen = generation;
        // The re-apply runs on a later tick and is dropped if the generation has moved on.
        ReplayMod.instance.runLater(() -> {
            if (stale(gen)) return;
            IrisBridge.Outcome o = IrisBridge.applyWithoutRevert(back);
            DaldelinSS.LOG.info("DaldelinSS workshop: возврат пака игрока после fallback — {}",
                o.describe());
        });
    }

    /**
     * Ends the transition, writes the open snap number into the project's view when it differs,
     * shows the screen and then the held notice, and finally logs the timings.
     */
    private void ready() {
        enter(Phase.READY);
        TransitionController.end();
        Workshop.setTransition(Workshop.Transition.NONE);
        if (project != null && snap != null) {
            // remember the open snap as the project's current one
            ProjectState st = project.state();
            Integer n = st.view().n();
            if (n == null || n.intValue() != snap.n()) {
                project.apply(st.withView(st.view().withN(snap.n())), null);
            }
        }
        showScreen();
        if (pendingNotice != null) {
            String text = pendingNotice;
            pendingNotice = null;
            callScreen(s -> s.showNotice(text));
        }
        report();
    }

    /**
     * These checks run only while ReplayMod's handler is still ours.
     */
    private void tickReady(class_310 mc) {
        ReplayHandler h = handler;
        if (h != null && h == ReplayModReplay.instance.getReplayHandler()) {
            if (worldChanged(mc)) { handleWorldReload(); return; }
            ensureCamera();
            checkSettingsOver(mc);
        }
    }

    /** The world changed under the replay: cover it and wait for the world again. */
    private void handleWorldReload() {
        // Reached from DEVELOP or READY and counted as a reload. When no transition is active, the
        // edits are committed and a full card starts; an active card is reused.
        DaldelinSS.LOG.info("DaldelinSS workshop: мир сменился в фазе {} — снова WAIT_WORLD", phase);
        kind = Kind.RELOAD;
        reloads++;
        tClick = System.nanoTime();
        resetTimings();
        worldRef = null;
        ReplayHandler h = handler;
        if (h != null) h.getReplaySender().setReplaySpeed(0.0);
        if (!TransitionController.active()) {
            callScreen(WorkshopSessionScreen::commitEdits);
            Workshop.setTransition(Workshop.Transition.SWITCH);
            transition.setMode(TransitionScreen.Mode.FULL);
            transition.setTitle(fullTitle(snap.n()));
            transition.setCancelable(true);
            TransitionController.begin(transition);
        }
        transition.setStage(STAGE_OPEN, -1f);
        enter(Phase.WAIT_WORLD);
        tPhase = System.nanoTime();
    }

    /**
     * False while worldRef is null, as between a reload and the next world arrival.
     */
    private boolean worldChanged(class_310 mc) {
        return worldRef != null && mc.field_1687 != worldRef;
    }

    // ── reopen ────────────────────────────────────────────────────────────────

    private void beginReopen(SnapCatalog.Entry next, boolean frame) {
        // Bumping the generation drops every pending afterFrame, seek and catalog callback of the
        // old attempt before the replay closes.
        generation++;
        afterFrame = null;
        scrubTarget = -1;
        reloads++;
        tClick = tClick == 0 ? System.nanoTime() : tClick;
        resetTimings();
        // pendingNext marks the coming close as expected. onReplayClosing then does not treat it
        // as broken, and onReplayClosed continues with prepareNext.
        pendingNext = next;
        snap = next;

        // A failed frame grab falls back to the full plate.
        boolean framed = frame && TransitionScreen.grabLastFrame();
        Workshop.setTransition(Workshop.Transition.SWITCH);
        transition.clearError();
        error = null;
        // With a grabbed frame, the card shows the last picture inside the screen's frame rect and
        // cannot be cancelled. Otherwise it is a cancellable full card with the snap's thumb and
        // date.
        if (framed) {
            transition.setMode(TransitionScreen.Mode.FRAME);
            transition.setTitle(frameTitle(next.n()));
            transition.setFrameRect(screen == null ? null : safeFrameRect());
            transition.setCancelable(false);
        } else {
            transition.setMode(TransitionScreen.Mode.FULL);
            transition.setTitle(fullTitle(next.n()));
            transition.setCancelable(true);
            showSnap(next);
        }
        transition.setStage("", 0f);
        TransitionController.begin(transition);
        TransitionController.restartClock();
        enter(Phase.PREPARE);

        camEnd();
        ReplayHandler h = handler;
        // Without a handler, as after a failed open, prepareNext is queued directly.
        if (h != null) {
            runEndReplay(h);
        } else {
            int gen = generation;
            ReplayMod.instance.runLater(() -> prepareNext(gen));
        }
    }

    /** Old replay closed; open the next snap in the same session. */
    private void prepareNext(int gen) {
        // pendingNext is taken and cleared once; a stale call returns before touching it.
        if (stale(gen) || current != this) return;
        SnapCatalog.Entry e = pendingNext;
        pendingNext = null;
        if (e == null) return;
        snap = e;
        enter(Phase.PREPARE);
        // The next snap is checked for readiness again, and then the same project, pack and replay
        // steps as the first open follow.
        if (e.state() != SnapCatalog.State.READY || e.piece() == null) {
            fail(ERR_MISSING, pieceMissing(e), "слепок не готов");
            return;
        }
        openProject(gen, e);
    }

    // ── failure ───────────────────────────────────────────────────────────────

    private void fail(String text, boolean missing, String detail) {
        // Callable from any phase. It bumps the generation, pauses whatever replay ReplayMod has
        // open, and turns the transition into an error card. When no transition is active, the
        // screen's edits are committed and a full card is started first.
        DaldelinSS.LOG.warn("DaldelinSS workshop: сбой в фазе {} — {} ({})", phase, text, detail);
        lastResult = "сбой: " + detail;
        generation++; // a stale callback must not act on the failed attempt
        afterFrame = null;
        error = text;
        // stop the replay under the error card
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        if (h != null) {
            try { h.getReplaySender().setReplaySpeed(0.0); } catch (Throwable ignored) {}
        }
        if (!TransitionController.active()) {
            callScreen(WorkshopSessionScreen::commitEdits); // keep the edits made before the error
            Workshop.setTransition(Workshop.Transition.SWITCH);
            transition.setMode(TransitionScreen.Mode.FULL);
            transition.setTitle(snap == null ? fullTitle(openN) : fullTitle(snap.n()));
            TransitionController.begin(transition);
        }
        transition.setError(text, missing);
    }

    /** Buttons of the transition card. Each re-checks {@code current == this}, so a
     *  late click cannot act on a finished session. */
    private final TransitionScreen.Actions actions = new TransitionScreen.Actions() {
        // Cancel applies only while no error is shown; with an error, the card's other buttons
        // apply.
        public void cancel() {
            if (current != WorkshopSession.this || error != null || phase == Phase.EXITING) return;
            DaldelinSS.LOG.info("DaldelinSS workshop: отмена в фазе {}", phase);
            toGalleryAfter(Exit.GALLERY);
        }
        // With no snap yet, the catalog lookup is repeated. With a snap, the whole reopen runs
        // again on a full card, since no frame is grabbed.
        public void retry() {
            if (current != WorkshopSession.this || error == null) return;
            SnapCatalog.Entry e = snap;
            error = null;
            transition.clearError();
            if (e == null) {
                // no snap yet: look it up again under a new generation
                generation++;
                TransitionController.restartClock();
                enter(Phase.PREPARE);
                findSnap(generation);
                return;
            }
            tClick = System.nanoTime();
            beginReopen(e, false);
        }
        public void toGallery() {
            if (current != WorkshopSession.this || phase == Phase.EXITING) return;
            toGalleryAfter(Exit.GALLERY);
        }
        public void forget() {
            if (current != WorkshopSession.this || phase == Phase.EXITING) return;
            toGalleryAfter(Exit.FORGET);
        }
    };

    /** Cancel from outside the card: an error card leaves for the gallery, anything else cancels. */
    void cancelFromStand() {
        // Maps one outside cancel to the card's buttons: leave for the gallery when an error is
        // shown, cancel otherwise.
        if (error != null) actions.toGallery();
        else actions.cancel();
    }

    /** Shared exit to the gallery for cancel, gallery and forget. */
    private void toGalleryAfter(Exit to) {
        // Bumps the generation, saves and closes the projects, then ends our replay. When
        // ReplayMod has no replay of ours, it finishes at once.
        generation++;
        afterFrame = null;
        pendingNext = null;
        error = null;
        transition.clearError();
        transition.setCancelable(false);
        transition.setStage("", -1f);
        Workshop.setTransition(Workshop.Transition.GALLERY);
        TransitionController.restartClock();
        exit = to;
        commitAndCloseProjects();
        enter(Phase.EXITING);
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        if (h != null && h == handler) runEndReplay(h);
        else finishExit();
    }

    /** Exit from the workshop screen; ignored while an error card or a transition is showing. */
    private void beginExit(Exit to) {
        // Refused while exiting, during a transition, or with an error card up.
        if (current != this || phase == Phase.EXITING) return;
        if (error != null || TransitionController.active()) return; // an error card has its buttons
        generation++;
        afterFrame = null;
        commitAndCloseProjects();
        exit = to;
        // SERVER shows the return line on a full card; GALLERY tries to grab the last frame for a
        // framed card.
        if (to == Exit.SERVER) {
            Workshop.setTransition(Workshop.Transition.RETURN);
            transition.setMode(TransitionScreen.Mode.FULL);
            transition.setTitle(null);
            transition.setDateLine(RETURN_LINE);
            transition.setStage("", -1f);
            transition.setCancelable(false);   // once it starts, it finishes
        } else {
            Workshop.setTransition(Workshop.Transition.GALLERY);
            boolean framed = TransitionScreen.grabLastFrame();
            transition.setMode(framed ? TransitionScreen.Mode.FRAME : TransitionScreen.Mode.FULL);
            transition.setTitle(null);
            transition.setFrameRect(safeFrameRect());
            transition.setStage("", -1f);
            transition.setCancelable(false);
        }
        TransitionController.begin(transition);
        enter(Phase.EXITING);
        ReplayHandler h = handler;
        if (h != null) runEndReplay(h);
        else finishExit();
    }

    /** Ends the replay on a later tick, if it is still the live one. */
    private void runEndReplay(ReplayHandler h) {
        // Runs on a later tick. If ReplayMod holds no handler while ours is still recorded,
        // onReplayClosed is called by hand.
        ReplayMod.instance.runLater(() -> {
            if (ReplayModReplay.instance.getReplayHandler() != h) {
                // Closed by someone else already: its closed callback will not come.
                if (ReplayModReplay.instance.getReplayHandler() == null && handler == h) {
                    onReplayClosed(h);
                }
                return;
            }
            // inTask suppresses ticks during endReplay; the close callbacks still arrive through
            // ReplayMod.
            inTask = true;
            try {
                h.endReplay();
            } catch (Throwable e) {
                DaldelinSS.LOG.error("DaldelinSS workshop: endReplay упал", e);
                // A failed endReplay is treated as a close: the pending snap opens, or the exit
                // finishes.
                if (handler == h) {
                    handler = null;
                    if (pendingNext != null) { prepareNext(generation); return; }
                    finishExit();
                }
            } finally {
                inTask = false;
            }
        });
    }

    /**
     * Tears down in this order: projects, workshop flag, camera, scene, player's pack, then the
     * transition and the screen. Only after that is current cleared and the destination opened on
     * a later tick.
     */
    private void finishExit() {
        commitAndCloseProjects();      // save before anything is torn down
        Workshop.setActive(false);
        camEnd();
        sceneExit();
        IrisBridge.restorePlayerPack(); // put the player's pack back
        // When begin's state.json write has not reported back yet, CrashGuard.end is queued on the
        // io executor.
        if (guardWriting) {
            SsThreads.run(SsThreads.io(), "мастерская: state.json после отмены", () -> {
                try { CrashGuard.end(); }
                catch (Exception e) { DaldelinSS.LOG.warn("DaldelinSS workshop: state.json не удалён: {}", e.toString()); }
            });
        }
        Workshop.setTransition(Workshop.Transition.NONE);
        TransitionController.end();
        callScreen(WorkshopSessionScreen::onSessionClosed);
        TransitionController.release();

        // The destination data is copied before current is cleared, because the queued lambda runs
        // after the session is gone.
        Exit to = exit == null ? Exit.GALLERY : exit;
        String base = snap != null ? snap.base() : openBase;
        int n = snap != null ? snap.n() : openN;
        String meta = metaServer;
        enter(Phase.IDLE);
        current = null;
        DaldelinSS.LOG.info("DaldelinSS workshop: сеанс закрыт → {}", to);

        // The last grabbed frame is released after the destination has been opened.
        ReplayMod.instance.runLater(() -> {
            switch (to) {
                case SERVER -> ServerReturn.connect(base, meta);
                case GALLERY -> openGallery(new GalleryScreen.Focus(base, n, null, false));
                case FORGET -> openGallery(new GalleryScreen.Focus(base, n, null, true));
                case BROKEN -> openGallery(new GalleryScreen.Focus(base, n, BROKEN_NOTICE, false));
            }
            TransitionScreen.releaseLastFrame();
        });
    }

    /** Falls back to the main menu when the gallery cannot be opened. */
    private static void openGallery(GalleryScreen.Focus focus) {
        // Any failure of the gallery falls back to a new class_442 screen.
        try {
            GalleryScreen.open(focus);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS workshop: галерея не открылась — главное меню", t);
            class_310.method_1551().method_1507(new class_442());
        }
    }

    // ── shared plumbing ───────────────────────────────────────────────────────

    private void commitAndCloseProjects() {
        // A failing close is logged, and the loop goes on with the other stores.
        callScreen(WorkshopSessionScreen::commitEdits);
        for (ProjectStore p : projects.values()) {
            try {
                if (!p.isClosed()) p.close();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS workshop: проект {} не закрыт", p.base(), t);
            }
        }
    }

    /**
     * Built once per session: a factory error, or a result that is not a WorkshopSessionScreen,
     * yields WorkshopStubScreen. It is set over no screen, a TransitionScreen or any
     * non-VssScreen, but never over another VssScreen.
     */
    private void showScreen() {
        class_310 mc = class_310.method_1551();
        if (screen == null) {
            // Without a factory, or when it fails, the stub screen is used.
            Function<WorkshopSession, class_437> f = screenFactory;
            class_437 made = null;
            if (f != null) {
                try { made = f.apply(this); }
                catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS workshop: экран мастерской не создан — заглушка", t);
                }
            }
            screen = made instanceof WorkshopSessionScreen
                ? (WorkshopSessionScreen) made
                : new WorkshopStubScreen(this);
        }
        class_437 cur = mc.field_1755;
        if (cur != screen && (cur == null || cur instanceof TransitionScreen
                || !(cur instanceof VssScreen))) {
            mc.method_1507(screen);
        }
    }

    /** Calls into the workshop screen; its exceptions are logged, not thrown. */
    private void callScreen(Consumer<WorkshopSessionScreen> call) {
        // No-op without a screen. Exceptions from the screen never reach the session's control
        // flow.
        WorkshopSessionScreen s = screen;
        if (s == null) return;
        try {
            call.accept(s);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS workshop: экран мастерской упал в вызове сессии", t);
        }
    }

    /** Frame rect of the workshop screen for the frame transition, or null when unavailable. */
    private int[] safeFrameRect() {
        WorkshopSessionScreen s = screen;
        if (s == null) return null;
        try { return s.transitionFrameU(); }
        catch (Throwable t) { return null; }
    }

    /**
     * Called on each tick in SEEK, PREROLL, DEVELOP and READY to keep CameraRig's controller on
     * our handler.
     */
    private void ensureCamera() {
        ReplayHandler h = handler;
        if (h == null) return;
        cam(() -> CameraRig.ensureController(h));
    }

    /** Calls into CameraRig; after the first failure the camera is left to ReplayMod. */
    private static void cam(Runnable call) {
        // camEnd also reads camBroken, so that it does not log a second error for a rig that
        // already failed.
        if (camBroken) return;
        try {
            call.run();
        } catch (Throwable t) {
            camBroken = true;
            DaldelinSS.LOG.error("DaldelinSS workshop: CameraRig недоступен — камера остаётся у ReplayMod", t);
        }
    }

    private static void camEnd() {
        try {
            CameraRig.end();                 // restore, even when broken
        } catch (Throwable t) {
            if (!camBroken) DaldelinSS.LOG.error("DaldelinSS workshop: CameraRig.end упал", t);
        }
    }

    /** Per-frame «Сцена» update; a failure is logged once. */
    private void scene(class_310 mc) {
        // sceneBroken only silences the log; SceneRuntime.frame is still attempted on every tick.
        try { SceneRuntime.frame(this, mc); }
        catch (Throwable t) {
            if (!sceneBroken) {
                DaldelinSS.LOG.error("DaldelinSS workshop: «Сцена» упала в кадре — эффекты стоят", t);
            }
            sceneBroken = true;
        }
    }

    private static void sceneExit() {
        try { SceneRuntime.exit(); }
        catch (Throwable t) { DaldelinSS.LOG.error("DaldelinSS workshop: «Сцена» не снялась на выходе", t); }
    }

    /**
     * Every phase change goes through here, so tPhase marks the start of the current phase.
     */
    private void enter(Phase p) {
        phase = p;
        tPhase = System.nanoTime();
        // Test kill-switch; PREPARE is handled in packStep.
        if (killAt == p && p != Phase.PREPARE) { killAt = null; halt(p); }
    }

    /** Test kill-switch: halt right now. */
    static void haltNow() { halt(null); }

    /** Test kill-switch: saves the game options and halts the JVM with code 57, no cleanup. */
    private static void halt(Phase p) {
        // field_1690.method_1640 is called first and its failure is ignored. Runtime.halt then
        // skips shutdown hooks.
        DaldelinSS.LOG.warn("DaldelinSS workshop: wkill {} — Runtime.halt", p == null ? "now" : p);
        try { class_310.method_1551().field_1690.method_1640(); } catch (Throwable ignored) {}
        Runtime.getRuntime().halt(57);
    }

    /** True once the callback's generation or session is no longer current. */
    private boolean stale(int gen) { return gen != generation || current != this; }

    /**
     * Only one deferred task exists, and a second call replaces the first. The task runs once the
     * transition's render count has risen by one, or after AFTER_FRAME_MAX_MS, and it is skipped
     * when stale.
     */
    private void runAfterFrame(int gen, Runnable run) {
        afterFrameRenders = transition.renders() + 1;
        afterFrameT0 = System.nanoTime();
        afterFrame = () -> { if (!stale(gen)) run.run(); };
    }

    /**
     * Adds up the time during which method_18506 is non-null across ticks; each interval is closed
     * on the first tick it is null again.
     */
    private void noteOverlay(class_310 mc) {
        if (mc.method_18506() != null) {
            if (overlayT0 < 0) overlayT0 = System.nanoTime();
        } else if (overlayT0 >= 0) {
            overlayMs += (System.nanoTime() - overlayT0) / 1e6;
            overlayT0 = -1;
        }
    }

    /**
     * Zeroing tOpening makes an attempt without a replay open skip the piece-load estimate.
     */
    private void resetTimings() {
        msWorld = Double.NaN;
        overlayMs = 0;
        overlayT0 = -1;
        tOpening = 0;
        buildsAtStart = IrisBuilds.count();
        buildMsAtStart = IrisBuilds.totalMs();
    }

    /** Logs the READY timings and records them for later estimates. */
    private void report() {
        // Example: 9000 ms since the open, with 3000 ms of Iris builds and 1000 ms of overlay,
        // records a piece load of 5.0 s. A SNAP seek, or an attempt without an open, records -1.
        double total = (System.nanoTime() - tClick) / 1e6;
        int builds = IrisBuilds.count() - buildsAtStart;
        double buildMs = IrisBuilds.totalMs() - buildMsAtStart;
        String pack = IrisBridge.currentPack();
        StringBuilder d = new StringBuilder();
        d.append(kind).append(' ').append(snap.base()).append('/').append(snap.n())
            .append(" · клик→READY ").append(Math.round(total)).append(" мс");
        if (!Double.isNaN(msWorld)) d.append(" · открытие→мир ").append(ms(msWorld));
        d.append(" · перезагрузка ресурсов ").append(Math.round(overlayMs)).append(" мс");
        d.append(" · сборки Iris ").append(builds).append(" (")
            .append(Math.round(buildMs)).append(" мс)");
        d.append(" · ").append(seek.describe());
        d.append(" · ").append(warmup.describe(terrainTimeout));
        d.append(" · пак ").append(IrisBridge.label(pack));
        DaldelinSS.LOG.info("DaldelinSS workshop: READY {}", d);
        lastResult = kind + " " + String.format(Locale.ROOT, "%.2f с", total / 1000.0);
        double pieceLoad = -1.0;
        if (tOpening != 0 && kind != Kind.SNAP) {
            double sinceOpen = (System.nanoTime() - tOpening) / 1e6;
            pieceLoad = (sinceOpen - buildMs - overlayMs) / 1000.0;
        }
        // Compile time is recorded only when a build happened, a pack is active and Iris did not
        // fall back; otherwise it is -1 with no pack name.
        double compile = builds > 0 && pack != null && !IrisBridge.fallback()
            ? IrisBuilds.lastMs(pack) / 1000.0 : -1.0;
        Measure.record(pieceLoad, compile > 0 ? pack : null, compile);
    }

    /**
     * 0 without a handler, which the callers also use as the start of the piece.
     */
    private int currentTime() {
        ReplayHandler h = handler;
        return h == null ? 0 : h.getReplaySender().currentTimeStamp();
    }

    private void showSnap(SnapCatalog.Entry e) {
        transition.setThumb(e.sid(), e.n());
        transition.setDateLine(dateLine(e));
    }

    /**
     * Capitalised title for the full card; frameTitle gives the framed card's title.
     */
    private static String fullTitle(int n) { return "ПРОЯВЛЯЮ СЛЕПОК " + n; }

    private static String frameTitle(int n) { return "Проявляю слепок №" + n; }

    /** «dd.MM · сессия HH:mm:ss · HH:mm:ss»: snap date, session start, snap time. */
    private static String dateLine(SnapCatalog.Entry e) {
        // The session time comes from logSid, else from base; without either, only the day and the
        // snap time remain.
        LocalDateTime at = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(e.wall()), ZoneId.systemDefault());
        String session = sessionTime(e.logSid());
        if (session == null) session = sessionTime(e.base());
        return DAY.format(at)
            + (session == null ? "" : " · сессия " + session)
            + " · " + HMS.format(at);
    }

    /**
     * Only digits count. With 14 or more, digits 8 to 13 become the time, so "x00000000123456"
     * gives 12:34:56; fewer digits give null.
     */
    private static String sessionTime(String id) {
        if (id == null) return null;
        String digits = id.replaceAll("[^0-9]", "");
        if (digits.length() < 14) return null;
        String t = digits.substring(8, 14);
        return t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6);
    }

    /**
     * Digits 0–7 of the base are read as year, month and day, unless the base starts with nr_. Too
     * few digits or an invalid date fall back to the snap's wall time in the system zone.
     */
    private static LocalDate recordDay(SnapCatalog.Entry e) {
        String digits = e.base() == null ? "" : e.base().replaceAll("[^0-9]", "");
        if (digits.length() >= 8 && !e.base().startsWith("nr_")) {
            try {
                return LocalDate.of(Integer.parseInt(digits.substring(0, 4)),
                    Integer.parseInt(digits.substring(4, 6)),
                    Integer.parseInt(digits.substring(6, 8)));
            } catch (RuntimeException ignored) {
            }
        }
        return Instant.ofEpochMilli(e.wall()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Sets the missing flag for the error card; a null entry also counts as missing.
     */
    private static boolean pieceMissing(SnapCatalog.Entry e) {
        return e == null || e.state() == SnapCatalog.State.PIECE_MISSING;
    }

    /** Paths compared as absolute, normalized paths. */
    private static boolean samePath(Path a, Path b) {
        // A null on either side counts as different. Relative and unnormalized paths to the same
        // file match.
        if (a == null || b == null) return false;
        return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }

    /**
     * NaN shows as a dash.
     */
    private static String ms(double v) { return Double.isNaN(v) ? "—" : Math.round(v) + " мс"; }

    // ── for the error card ────────────────────────────────────────────────────

    String errorText() { return error; }

    /**
     * Iris builds since the first open of this session, for the error card.
     */
    int buildsSinceOpen() { return IrisBuilds.count() - buildsAtOpen; }

    // ── diagnostics ───────────────────────────────────────────────────────────

    /** Scrub diagnostics: the session's own numbers. */
    String scrubState() {
        // Reads timeline(), so it reports no rail while there is no snap or no positive length.
        StringBuilder sb = new StringBuilder();
        sb.append("phase=").append(phase).append(" kind=").append(kind);
        Timeline t = timeline();
        if (t == null) return sb.append(" таймлайна нет").toString();
        sb.append(" L=").append(t.length()).append(" cur=").append(t.cur())
            .append(" at=").append(t.at()).append(" busy=").append(t.busy());
        ProjectStore p = project;
        ProjectState.Snap s = (p != null && snap != null) ? p.state().snap(snap.n()) : null;
        // bySnap.at is the moment stored in the project, which overrides the catalog's at.
        sb.append(" bySnap.at=").append(s != null && s.at() != null ? (Object) s.at() : "—");
        sb.append(" reloads=").append(reloads).append(" last=").append(lastScrub);
        return sb.toString();
    }

    /** Live diagnostic line of the replay and its camera. */
    String probe() {
        // Without a replay it falls back to describe(). Otherwise it reads speed, time, overlay,
        // camera controller and pose, and the marker count directly from the handler.
        class_310 mc = class_310.method_1551();
        StringBuilder sb = new StringBuilder();
        ReplayHandler h = handler;
        if (h == null) return "реплея нет; " + describe();

        sb.append(String.format(Locale.ROOT, "speed=%.2f", h.getReplaySender().getReplaySpeed()));
        sb.append(" t=").append(currentTime());
        sb.append(" overlay=").append(h.getOverlay().isVisible());
        CameraEntity cam = h.getCameraEntity();
        if (cam != null) {
            sb.append(" controller=").append(cam.getCameraController() == null ? "null"
                : cam.getCameraController().getClass().getSimpleName());
            sb.append(String.format(Locale.ROOT, " cam=%.3f,%.3f,%.3f yaw=%.2f pitch=%.2f",
                cam.method_23317(), cam.method_23318(), cam.method_23321(),
                cam.method_36454(), cam.method_36455()));
            sb.append(" viewIsCam=").append(mc.method_1560() == cam);
        } else {
            sb.append(" camera=нет");
        }
        sb.append(" markers=").append(markerCount(h));
        class_437 cur = mc.field_1755;
        sb.append(" screen=").append(cur == null ? "null" : cur.getClass().getSimpleName());
        sb.append(" transition=").append(Workshop.transition())
            .append(" active=").append(Workshop.active());
        sb.append(" phase=").append(phase);
        return sb.toString();
    }

    /**
     * Reads ReplayHandler's private markers field by reflection; any failure, or a value that is
     * not a collection, shows ?.
     */
    private static String markerCount(ReplayHandler h) {
        try {
            Field f = ReplayHandler.class.getDeclaredField("markers");
            f.setAccessible(true);
            Object v = f.get(h);
            return v instanceof Collection<?> c ? String.valueOf(c.size()) : "?";
        } catch (Throwable t) {
            return "?";
        }
    }
}
