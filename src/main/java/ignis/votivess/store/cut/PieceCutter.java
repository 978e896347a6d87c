/*
 * Cuts one recording output, a base name plus output number k, into .mcpr pieces at snapshot
 * markers, on the cut pool from SsThreads. enqueue wraps run in a pool task and keeps the shared
 * static counters (QUEUED, currentBase, currentProgress) that busy, currentBase and progress read.
 * run walks the journal steps LINKED, PLANNED, APPLYING, APPLIED, FINALIZED, VERIFIED and CLEANED.
 * It records each step in CutJournal before doing that step's work, so a later resume restarts
 * from out.resumeFrom(). plan reads markers from the linked replay, apply hands the plan to
 * MarkerProcessor through CutContext, finalizeAndVerify writes and checks each piece, and cleaned
 * restores or deletes the full recording and marks the output done.
 */
package ignis.votivess.store.cut;

import com.google.gson.JsonObject;
import com.replaymod.core.ReplayMod;
import com.replaymod.editor.gui.MarkerProcessor;
import com.replaymod.lib.org.apache.commons.lang3.tuple.Pair;
import com.replaymod.replaystudio.data.Marker;
import com.replaymod.replaystudio.lib.guava.base.Optional;
import com.replaymod.replaystudio.replay.ReplayFile;
import com.replaymod.replaystudio.replay.ReplayMetaData;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.core.FullState;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.store.save.DeferredFileOps;
import ignis.votivess.store.save.SaveWatcher;
import ignis.votivess.ui.title.TitleProgress;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Нарезка выхода записи на .mcpr куски по меткам слепков.
 *
 * <p>Каждый шаг отмечается в журнале, поэтому прерванную нарезку можно
 * продолжить с того шага, на котором она остановилась.
 */
public final class PieceCutter {

    /**
     * A snapshot marker name is CutPlanner.SNAP_PREFIX, then an id made of letters, digits, '_' or
     * '-', a colon and a decimal snapshot number. Group 1 is the id and group 2 the number, so the
     * prefix plus "a1:3" gives id "a1" and number 3.
     */
    private static final Pattern SNAP_MARKER =
            Pattern.compile("^" + Pattern.quote(CutPlanner.SNAP_PREFIX) + "([0-9A-Za-z_-]+):(\\d+)$");

    /** Сколько ждём, пока копия записи в .work допишется. */
    private static final long COPY_WAIT_MS = 600_000L;
    /**
     * Poll interval of ensureLink's copy wait; with COPY_WAIT_MS that allows about 600000 / 200 =
     * 3000 checks before giving up.
     */
    private static final long POLL_MS = 200L;

    /** Шаг, с которым прогресс нарезки отмечается в журнале. */
    private static final float PROGRESS_STEP = 0.1f;

    /** Полная запись спасена. */
    private static final String FULL_STATE_RESCUED = FullState.RESCUED;

    /** Полную запись удалил ReplayMod. */
    private static final String STATE_DELETED = FullState.DELETED;

    /** Сколько выходов сейчас ждут или режутся. */
    private static final AtomicInteger QUEUED = new AtomicInteger();

    /** Выход, который режется сейчас. */
    private static volatile String currentBase;
    /** Его прогресс, 0..1. */
    private static volatile float currentProgress;

    /** Запас 10% к оценке места под куски. */
    private static final double SPACE_MARGIN = 1.1;

    /**
     * Only static methods; no instances.
     */
    private PieceCutter() {}

    /** Поставить свежий выход в очередь. */
    public static void submit(String base, int k) {
        // resuming=false, so run never counts an attempt for this task.
        enqueue(base, k, false);
    }

    /** Продолжить прерванную нарезку выхода. */
    public static void resume(String base, int k) {
        // resuming=true: run counts an attempt if the output already has a journal step.
        enqueue(base, k, true);
    }

    /** Есть ли выходы в очереди или в нарезке. */
    public static boolean busy() {
        // QUEUED covers a task from just before execute until its finally block, so this is also
        // true while a task still waits in the pool.
        return QUEUED.get() > 0;
    }

    /** Какой выход режется сейчас; null — если очередь пуста. */
    public static String currentBase() {
        // currentBase is set when a task starts and never cleared, so the counter decides whether
        // it is still meaningful; it names the most recently started task.
        return QUEUED.get() > 0 ? currentBase : null;
    }

    public static float progress() {
        // Reset to 0 after every apply call and at the end of every task, so it reads 0 outside
        // MarkerProcessor.apply.
        return currentProgress;
    }

    /** Кнопка «Повторить» — со сброшенным счётчиком попыток. */
    public static void retry(String base, int k) {
        // Clearing the counter first lets the attempt limit in run start over for this output.
        CutJournal.resetAttempts(base, k);
        resume(base, k);
    }

    /**
     * A null base is dropped without logging or counting.
     */
    private static void enqueue(String base, int k, boolean resuming) {
        if (base == null) return;
        ExecutorService pool = SsThreads.cut();
        // With no pool the task is dropped before QUEUED is touched, so busy() stays unchanged.
        if (pool == null) {
            DaldelinSS.LOG.warn("DaldelinSS cut: {} выход {} — поток нарезки закрыт, задача отброшена", base, k);
            return;
        }
        // Incremented before execute so busy() is true as soon as the task is accepted; the
        // rejected path below undoes it.
        QUEUED.incrementAndGet();
        try {
            pool.execute(() -> {
                // Set by the worker, so it names the running task rather than the last submitted
                // one.
                currentBase = base;
                try {
                    run(base, k, resuming);
                } catch (Throwable t) {
                    DaldelinSS.LOG.error("DaldelinSS cut: {} выход {} — нарезка сорвалась", base, k, t);
                    CutJournal.trouble(base, k, "сбой нарезки: " + CutFiles.reason(t));
                    TitleProgress.failed(base, "слепки не вырезаны");
                } finally {
                    // Runs whatever the outcome, so the counter always falls back once per
                    // accepted task.
                    currentProgress = 0f;
                    QUEUED.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException e) {
            QUEUED.decrementAndGet();
            DaldelinSS.LOG.warn("DaldelinSS cut: {} выход {} — поток нарезки закрыт, задача отброшена", base, k);
        }
    }

    /** Отмечает шаг в журнале; не записался — бросает IOException. */
    private static void step(String base, int k, CutJournal.Step step) throws IOException {
        // A step is recorded before its work starts. If the journal can't record it, the run
        // aborts instead of doing work a resume could not locate.
        if (!CutJournal.step(base, k, step))
            throw new IOException("журнал не записан (шаг " + step + ") — работу не начинаем");
    }

    private static void run(String base, int k, boolean resuming) throws IOException {
        // Missing record or missing output ends the run quietly, with nothing written to the
        // journal.
        CutJournal.Rec rec = CutJournal.read(base);
        if (rec == null) {
            DaldelinSS.LOG.warn("DaldelinSS cut: индекса {} нет — резать нечего", base);
            return;
        }
        CutJournal.Out out = rec.out(k);
        if (out == null) {
            DaldelinSS.LOG.warn("DaldelinSS cut: в индексе {} нет выхода {} — нарезка пропущена", base, k);
            return;
        }
        Path link = link(rec, out, k);
        Path raw = CutFiles.resolve(out.raw());
        // Either the output's full state or a whole record in state "RESCUED" marks it rescued;
        // cleaned then moves the full recording back to the replay folder instead of deleting it.
        boolean rescued = FULL_STATE_RESCUED.equals(out.fullState()) || "RESCUED".equals(rec.state());
        // Шаг, с которого продолжить: свежий выход начинается с LINKED.
        CutJournal.Step step = CutJournal.Step.LINKED;
        // A null step means the output never started; CLEANED means it already finished.
        if (out.step() != null) {
            if (out.step() == CutJournal.Step.CLEANED) {
                DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} уже нарезан", base, k);
                return;
            }
            step = out.resumeFrom();
            // Куски уже готовы — осталась только уборка.
            if (CutJournal.piecesReady(out)) {
                DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} — куски на месте, доделываю только уборку",
                        base, k);
                // Shortcut when pieces are ready: an empty applied list makes sourcesOf use the
                // journal's src paths, which here only matter for cache cleanup.
                cleaned(base, k, out, link, raw, sourcesOf(out.pieces(), List.of()), rescued, false);
                return;
            }
        }
        // При повторе считаем попытки; после третьей подряд — только вручную.
        if (resuming && out.step() != null) {
            int attempts = CutJournal.attempt(base, k);
            if (attempts > Consts.CUT_MAX_ATTEMPTS) {
                CutJournal.fail(base, k, step, "нарезка сорвалась "
                        + (attempts - 1) + " раза подряд — дальше только кнопкой «Вырезать»");
                TitleProgress.failed(base, "слепки не вырезаны");
                return;
            }
            DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} — повтор с шага {} (попытка {})",
                    base, k, step, attempts);
        }
        // An interrupted apply is handed to recoverApplying. The output and raw path are then
        // reread, because recovery can change them, and cutting restarts from PLANNED.
        if (step == CutJournal.Step.APPLYING) {
            if (!CutJournal.recoverApplying(base, k, link, raw)) return;
            out = CutJournal.out(base, k);
            if (out == null) return;
            raw = CutFiles.resolve(out.raw());
            step = CutJournal.Step.PLANNED;
        }

        // Stays empty unless apply runs in this call; sourcesOf then falls back to the journal's
        // src paths.
        List<Path> applied = List.of();
        SnapshotIndex.setRecordingState(base, "CUTTING");

        if (step == CutJournal.Step.LINKED) {
            step(base, k, CutJournal.Step.LINKED);
            // ensureLink has already journaled the failure or trouble when it returns false.
            if (!ensureLink(base, k, out, link)) return;
            step = CutJournal.Step.PLANNED;
        }

        if (step == CutJournal.Step.PLANNED) {
            step(base, k, CutJournal.Step.PLANNED);
            CutPlanner.Plan plan = plan(base, k, link);
            // Резать нечего — сразу уборка.
            if (plan == null || plan.windows().isEmpty()) {
                cleaned(base, k, out, link, null, List.of(), rescued, true);
                return;
            }
            // The windows are journaled first; they become the piece rows reread after apply.
            CutJournal.plan(base, k, plan.windows());
            TitleProgress.cutting(base, 0, plan.windows().size());

            // Не хватает места на диске — apply не начинаем.
            long missing = spaceShortfall(base, k, link, plan);
            if (missing > 0) {
                CutJournal.failNoSpace(base, k, CutJournal.Step.PLANNED, missing);
                TitleProgress.failed(base, "слепки не вырезаны");
                return;
            }

            // Ожидаемый путь сырой записи — по имени ссылки.
            raw = CutFiles.expectedRawPath(SsPaths.rawFolder(), link);
            CutJournal.raw(base, k, raw);

            // APPLYING is recorded before apply, and the applied paths before APPLIED. A crash in
            // between leaves APPLYING, which goes through recoverApplying on resume.
            step(base, k, CutJournal.Step.APPLYING);
            applied = apply(base, k, link, plan);
            CutJournal.applied(base, k, applied);
            step(base, k, CutJournal.Step.APPLIED);
            step = CutJournal.Step.APPLIED;
        }

        // Куски читаем из журнала заново.
        CutJournal.Out fresh = CutJournal.out(base, k);
        if (fresh == null) return;
        List<CutJournal.PieceRow> pieces = fresh.pieces();
        // No piece rows: PLANNED is rewritten and a new task is queued. That resume counts an
        // attempt, so this loop stops at the attempt limit.
        if (pieces.isEmpty()) {
            DaldelinSS.LOG.warn("DaldelinSS cut: {} выход {} — в журнале нет плана, повтор с PLANNED", base, k);
            step(base, k, CutJournal.Step.PLANNED);
            resume(base, k);
            return;
        }
        // Resuming from APPLIED or later never sets raw in this call, so it comes from the fresh
        // journal row.
        if (raw == null) raw = CutFiles.resolve(fresh.raw());
        List<Path> sources = sourcesOf(pieces, applied);

        finalizeAndVerify(base, k, rec, pieces, sources);
        cleaned(base, k, out, link, raw, sources, rescued, false);
    }

    /**
     * Готовит ссылку на запись в .work: ждёт, пока допишется копия, а если
     * ссылки нет — делает её из исходной записи сама.
     */
    private static boolean ensureLink(String base, int k, CutJournal.Out out, Path link) throws IOException {
        // Полную запись удалил ReplayMod, отложенных операций нет и ссылки нет — резать не из чего.
        if (STATE_DELETED.equals(out.fullState())
                && !DeferredFileOps.pending(base, k) && !Files.isRegularFile(link)) {
            CutJournal.fail(base, k, CutJournal.Step.LINKED,
                    "Запись пропала — удалена по пустому имени");
            SnapshotIndex.setRecordingState(base, "FAILED");
            TitleProgress.failed(base, "запись удалена — слепки не вырезаны");
            return false;
        }
        SaveWatcher.LinkState state = SaveWatcher.linkState(base, k);
        // The wait only happens while the save side reports COPYING. An interrupt returns false
        // without a journal entry; a timeout is journaled as trouble.
        if (state == SaveWatcher.LinkState.COPYING) {
            long deadline = System.currentTimeMillis() + COPY_WAIT_MS;
            while (state == SaveWatcher.LinkState.COPYING
                    && System.currentTimeMillis() < deadline) {
                if (!sleep()) return false;
                state = SaveWatcher.linkState(base, k);
            }
            if (state == SaveWatcher.LinkState.COPYING) {
                CutJournal.trouble(base, k, "копия записи в .work так и не дописалась");
                return false;
            }
        }
        // An existing link file is enough, whatever state the save side reported.
        if (Files.isRegularFile(link)) return true;
        // Ссылку у save сделать не вышло — берём запись сами.
        if (state == SaveWatcher.LinkState.FAILED)
            DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} — ссылка у save не вышла, беру запись сам", base, k);
        // source() may return a missing path; the check below turns that into a LINKED failure.
        Path source = source(out);
        if (source == null || !Files.isRegularFile(source)) {
            CutJournal.fail(base, k, CutJournal.Step.LINKED,
                    "Запись пропала" + (STATE_DELETED.equals(out.fullState())
                            ? " — её удалил ReplayMod по пустому имени" : ""));
            SnapshotIndex.setRecordingState(base, "FAILED");
            TitleProgress.failed(base, "запись пропала — слепки не вырезаны");
            return false;
        }
        DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} — ссылки нет, делаю заново из {}",
                base, k, source);
        // Rebuilds the link from the located original recording.
        CutFiles.linkOrCopy(source, link);
        return true;
    }

    /** Окна нарезки по меткам слепков в записи по ссылке. */
    private static CutPlanner.Plan plan(String base, int k, Path link) throws IOException {
        List<CutPlanner.Snap> snaps = new ArrayList<>();
        int duration;
        // The replay is opened only long enough to read duration and markers; the file closes
        // before planning.
        try (ReplayFile rf = ReplayMod.instance.files.open(link)) {
            ReplayMetaData meta = rf.getMetaData();
            duration = meta.getDuration();
            Optional<Set<Marker>> markers = rf.getMarkers();
            if (markers.isPresent()) {
                for (Marker m : markers.get()) {
                    // Unnamed markers and markers not matching SNAP_MARKER are ignored. A number
                    // too large for int makes parseInt throw, and enqueue's catch handles it.
                    if (m.getName() == null) continue;
                    Matcher mm = SNAP_MARKER.matcher(m.getName());
                    if (!mm.matches()) continue;
                    snaps.add(new CutPlanner.Snap(mm.group(1), Integer.parseInt(mm.group(2)),
                            m.getTime(),
                            CutPlanner.Pose.ofMarker(m.getX(), m.getY(), m.getZ(), m.getYaw(), m.getPitch())));
                }
            }
        }
        if (snaps.isEmpty()) {
            DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} — меток слепков нет, резать нечего", base, k);
            return null;
        }
        // Слишком короткая запись — резать нечего.
        if (duration < 2) {
            DaldelinSS.LOG.warn("DaldelinSS cut: {} выход {} — длительность {} мс, резать нечего", base, k, duration);
            return null;
        }
        // CutPlanner may drop snapshots; their names come back in skipped() and are only logged.
        CutPlanner.Plan plan = CutPlanner.plan(snaps, duration);
        for (String skipped : plan.skipped()) {
            DaldelinSS.LOG.warn("DaldelinSS cut: {} выход {} — без куска {}", base, k, skipped);
        }
        DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} — слепков {}, кусков {}, запись {} мс",
                base, k, snaps.size(), plan.windows().size(), duration);
        return plan;
    }

    /** Режет запись по плану через MarkerProcessor.apply и возвращает пути выходов. */
    private static List<Path> apply(String base, int k, Path link, CutPlanner.Plan plan) throws IOException {
        long started = System.nanoTime();
        // MarkerProcessor.apply reads the plan through CutContext, so it must be set just before
        // the call and cleared in finally, even when apply throws.
        CutContext.set(plan);
        List<Pair<Path, ReplayMetaData>> outs;
        try {
            // progressSink updates currentProgress live and the journal in 0.1 steps.
            outs = MarkerProcessor.apply(link, progressSink(base, k));
        } finally {
            CutContext.clear(); // план не должен пережить этот вызов
            currentProgress = 0f;
        }
        // Выходов должно быть ровно столько, сколько окон в плане.
        if (outs.size() != plan.windows().size()) {
            boolean untouched = outs.size() == 1 && outs.get(0).getLeft().equals(link);
            throw new IOException("apply дал выходов: " + outs.size()
                    + ", в плане окон: " + plan.windows().size()
                    + (untouched ? " — R6 не применён (ReplayMod другой версии?)" : ""));
        }
        // Output paths are kept in apply's order, which sourcesOf matches to pieces by index.
        List<Path> applied = new ArrayList<>();
        for (Pair<Path, ReplayMetaData> p : outs) applied.add(p.getLeft());
        DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} — apply за {} мс, выходов {}",
                base, k, (System.nanoTime() - started) / 1_000_000, applied.size());
        return applied;
    }

    /**
     * Дописывает в каждый кусок обложку и votivess.json, сохраняет его в папку
     * кусков и проверяет все куски. Уже готовые куски пропускаются.
     */
    private static void finalizeAndVerify(String base, int k, CutJournal.Rec rec, List<CutJournal.PieceRow> pieces,
                                          List<Path> sources) throws IOException {
        // Snapshot rows keyed by number; a duplicate number keeps the last row.
        Map<Integer, CutJournal.SnapRow> snaps = new HashMap<>();
        for (CutJournal.SnapRow s : rec.snaps()) snaps.put(s.n(), s);

        Path dir = SsPaths.ensure(SsPaths.piecesDir(base));
        // FINALIZED is recorded before any piece is written, so a resume finishes the remaining
        // pieces here.
        step(base, k, CutJournal.Step.FINALIZED);

        List<Path> targets = new ArrayList<>();
        for (int i = 0; i < pieces.size(); i++) {
            CutJournal.PieceRow piece = pieces.get(i);
            Path target = dir.resolve(piece.id() + ".mcpr");
            targets.add(target);
            // A piece already finished, with a journaled file and the target present, is skipped;
            // this is what makes the loop resumable.
            if (piece.file() != null && Files.isRegularFile(target)) continue;

            // Sources line up with pieces by index. A missing source for an unfinished piece
            // aborts, since nothing else can rebuild it.
            Path source = i < sources.size() ? sources.get(i) : null;
            if (source == null || !Files.isRegularFile(source)) {
                throw new IOException("выхода "
                        + (source == null ? "окна " + i : source.getFileName().toString())
                        + " нет — доделать кусок " + piece.id() + " нечем");
            }

            // Cover, then votivess.json, then saveTo writes the finished replay to the pieces
            // folder under the piece id.
            try (ReplayFile rf = ReplayMod.instance.files.open(source)) {
                byte[] thumb = thumb(rec, snaps, piece);
                if (thumb != null) rf.writeThumbBytes(thumb);
                JsonObject info = PieceJson.pieceInfo(base, rec.sid(), k, piece, snaps, rec.server());
                try (OutputStream os = rf.write(PieceJson.ENTRY)) {
                    os.write(PieceJson.bytes(info));
                }
                rf.saveTo(target.toFile());
            }
            // The apply output is deleted only after the target is saved, then its cache; the
            // journal entry follows, so a crash before it re-finalizes the piece.
            Files.deleteIfExists(source);
            CutFiles.deleteCacheQuietly(source);
            CutJournal.pieceFile(base, k, i, target, Files.size(target));
            TitleProgress.cutting(base, i + 1, pieces.size());
        }

        // Every piece is verified, including ones skipped above, and each verdict is journaled
        // before any failure is thrown.
        step(base, k, CutJournal.Step.VERIFIED);
        List<String> broken = new ArrayList<>();
        for (int i = 0; i < pieces.size(); i++) {
            List<String> problems = verify(targets.get(i), pieces.get(i));
            CutJournal.pieceVerified(base, k, i, problems.isEmpty());
            if (!problems.isEmpty()) broken.add(pieces.get(i).id() + ": " + String.join("; ", problems));
        }
        // One combined exception lists every broken piece, so enqueue journals them all as trouble
        // at once.
        if (!broken.isEmpty()) {
            throw new IOException("кусок не прошёл проверку — " + String.join(" | ", broken));
        }
        DaldelinSS.LOG.info("DaldelinSS cut: {} выход {} — {} кусков проверены, лежат в {}",
                base, k, pieces.size(), dir);
    }

    private static List<String> verify(Path piece, CutJournal.PieceRow row) {
        List<String> problems = new ArrayList<>();
        try (ReplayFile rf = ReplayMod.instance.files.open(piece)) {
            // A piece fails on zero or negative duration, a missing votivess.json, or a planned
            // snapshot marker that is missing or off by more than 1 ms.
            int duration = rf.getMetaData().getDuration();
            if (duration <= 0) problems.add("длительность " + duration);
            if (!rf.get(PieceJson.ENTRY).isPresent()) problems.add("нет votivess.json");
            Map<Integer, Integer> byNumber = new HashMap<>();
            Optional<Set<Marker>> markers = rf.getMarkers();
            if (markers.isPresent()) {
                for (Marker m : markers.get()) {
                    if (m.getName() == null) continue;
                    Matcher mm = SNAP_MARKER.matcher(m.getName());
                    // Marker time by snapshot number; if a number repeats, the last marker seen
                    // wins.
                    if (mm.matches()) byNumber.put(Integer.parseInt(mm.group(2)), m.getTime());
                }
            }
            for (CutJournal.PieceSnap s : row.snaps()) {
                Integer at = byNumber.get(s.n());
                if (at == null) {
                    problems.add("нет метки слепка №" + s.n());
                } else if (Math.abs(at - s.at()) > 1) {
                    problems.add("метка №" + s.n() + " в " + at + " мс, план " + s.at());
                }
            }
        } catch (IOException | RuntimeException e) {
            problems.add("не открывается: " + CutFiles.reason(e));
        }
        return problems;
    }

    /**
     * Уборка после нарезки: спасённую запись возвращаем в папку записей,
     * сырую и рабочие файлы удаляем, выход отмечаем шагом CLEANED.
     */
    private static void cleaned(String base, int k, CutJournal.Out out,
                                Path link, Path raw, List<Path> applied,
                                boolean rescued, boolean nothingToCut) {
        try {
            // For a rescued recording, the link holds the full recording when nothing was cut;
            // otherwise the raw file does. It moves to a free name in the replay folder.
            if (rescued) {
                // Резать было нечего — возвращаем саму ссылку, иначе сырую запись.
                Path full = nothingToCut ? link : raw;
                if (full != null && Files.isRegularFile(full)) {
                    Path to = CutFiles.freeName(SsPaths.replayFolder(), base);
                    Files.move(full, to, StandardCopyOption.REPLACE_EXISTING);
                    DaldelinSS.LOG.info("DaldelinSS cut: спасённая запись {} восстановлена как {}", base, to.getFileName());
                }
            } else if (!nothingToCut && raw != null) {
                Files.deleteIfExists(raw);
            }
            // Caches go first, then the link itself, then the work folder, and only if that leaves
            // it empty.
            CutFiles.deleteCacheQuietly(link);
            CutFiles.deleteCacheQuietly(raw);
            for (Path p : applied) CutFiles.deleteCacheQuietly(p);
            Files.deleteIfExists(link);
            CutFiles.deleteIfEmpty(SsPaths.workDir());
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS cut: {} выход {} — уборка не закончена: {}", base, k, CutFiles.reason(e));
        }
        // The return value is ignored here, unlike in step(): a failed journal write no longer
        // stops anything.
        CutJournal.step(base, k, CutJournal.Step.CLEANED);
        CutJournal.releaseAndFlush(base, k);
        // The whole recording becomes CUT only once every output has reached CLEANED.
        if (allCut(base)) {
            SnapshotIndex.setRecordingState(base, "CUT");
            TitleProgress.done(base, piecesTotal(base));
        }
    }

    /**
     * Сколько байт не хватает на диске под куски; 0 — хватает или проверить
     * не вышло.
     */
    private static long spaceShortfall(String base, int k, Path link, CutPlanner.Plan plan) {
        try {
            // Free space is checked on the replay folder's store. A negative free value counts as
            // 0, and any error returns 0 so cutting goes ahead.
            long need = needBytes(Files.size(link), plan.duration(), windowsMs(plan));
            long free = Files.getFileStore(SsPaths.replayFolder()).getUsableSpace();
            long shortfall = Math.max(0, need - Math.max(0, free));
            if (shortfall > 0) {
                DaldelinSS.LOG.warn("DaldelinSS cut: {} выход {} — под куски нужно {} Б, свободно {} Б: не хватает {} Б",
                        base, k, need, free, shortfall);
            }
            return shortfall;
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS cut: {} выход {} — место на диске не проверено: {}",
                    base, k, CutFiles.reason(e));
            return 0;
        }
    }

    /** Нужно под куски: доля исходного размера по длительности окон, с запасом. */
    static long needBytes(long srcBytes, int durationMs, long windowsMs) {
        // Any zero or negative input gives 0. Example: 100000000 bytes, 600000 ms recording, 60000
        // ms of windows gives 10000000, times 1.1 is 11000000 bytes.
        if (srcBytes <= 0 || durationMs <= 0 || windowsMs <= 0) return 0;
        return (long) Math.ceil((double) windowsMs * srcBytes / durationMs * SPACE_MARGIN);
    }

    private static long windowsMs(CutPlanner.Plan plan) {
        long sum = 0;
        // Reversed windows add 0; overlapping windows are each counted in full.
        for (CutPlanner.Window w : plan.windows()) sum += Math.max(0, w.to() - w.from());
        return sum;
    }

    /** Все выходы записи дошли до CLEANED. */
    private static boolean allCut(String base) {
        CutJournal.Rec rec = CutJournal.read(base);
        // No record or no outputs counts as not cut.
        if (rec == null || rec.outs().isEmpty()) return false;
        for (CutJournal.Out o : rec.outs()) {
            if (o.step() != CutJournal.Step.CLEANED) return false;
        }
        return true;
    }

    /**
     * Источник куска: файл, который apply отдал для его окна, а без него —
     * путь из журнала.
     */
    private static List<Path> sourcesOf(List<CutJournal.PieceRow> pieces, List<Path> applied) {
        List<Path> sources = new ArrayList<>();
        for (int i = 0; i < pieces.size(); i++) {
            // Example: 3 pieces and 2 applied paths give the two apply outputs, then the journal's
            // src path for the third.
            sources.add(i < applied.size() ? applied.get(i) : CutFiles.resolve(pieces.get(i).src()));
        }
        return sources;
    }

    private static int piecesTotal(String base) {
        int total = 0;
        // Sums piece rows over all outputs of the recording, for the final title message.
        for (CutJournal.Out o : CutJournal.outs(base)) total += o.pieces().size();
        return total;
    }

    /** Ссылка из журнала, а без неё — стандартное имя в .work. */
    private static Path link(CutJournal.Rec rec, CutJournal.Out out, int k) throws IOException {
        Path link = CutFiles.resolve(out.link());
        if (link != null) return link;
        // The fallback name in the work folder is built from the record's sid and the output
        // number.
        Path fallback = SsPaths.workDir().resolve("vss-" + rec.sid() + "-" + k + ".mcpr");
        DaldelinSS.LOG.warn("DaldelinSS cut: в журнале нет ссылки на выход {} — беру {}", k, fallback);
        return fallback;
    }

    /**
     * Исходная запись: по пути из журнала, по имени в папке записей или по
     * итоговому пути.
     */
    private static Path source(CutJournal.Out out) {
        // Tried in order: journal's original path, the output name in the replay folder, then the
        // final path. An unreachable replay folder just skips the second option.
        Path orig = CutFiles.resolve(out.orig());
        if (orig != null && Files.isRegularFile(orig)) return orig;
        if (out.name() != null) {
            try {
                Path inRoot = SsPaths.replayFolder().resolve(out.name());
                if (Files.isRegularFile(inRoot)) return inRoot;
            } catch (IOException e) {
                DaldelinSS.LOG.debug("DaldelinSS cut: корень записей недоступен: {}", CutFiles.reason(e));
            }
        }
        Path renamed = CutFiles.resolve(out.finalPath());
        if (renamed != null && Files.isRegularFile(renamed)) return renamed;
        // May be null or point to no file; ensureLink checks and fails the output.
        return orig; // ensureLink сам проверит, есть ли файл
    }

    /** Обложка куска — миниатюра первого его слепка. */
    private static byte[] thumb(CutJournal.Rec rec, Map<Integer, CutJournal.SnapRow> snaps, CutJournal.PieceRow piece) {
        // A piece with no snapshots gets no cover.
        if (piece.snaps().isEmpty()) return null;
        int n = piece.snaps().get(0).n();
        CutJournal.SnapRow row = snaps.get(n);
        // Путь из журнала, а без него — стандартный по sid и номеру слепка.
        Path file = row != null && row.thumb() != null
                ? SsPaths.gameDir().resolve(row.thumb()) : SsPaths.thumb(rec.sid(), n);
        try {
            // Миниатюры нет — кусок пишется без обложки.
            if (!Files.isRegularFile(file)) {
                DaldelinSS.LOG.debug("DaldelinSS cut: миниатюры {} нет — кусок без обложки", file);
                return null;
            }
            return Files.readAllBytes(file);
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS cut: миниатюра {} не прочитана: {}", file, CutFiles.reason(e));
            return null;
        }
    }

    /** Прогресс нарезки: живое значение — сразу, в журнал — шагами PROGRESS_STEP. */
    private static Consumer<Float> progressSink(String base, int k) {
        // One-element array because the lambda needs mutable state; it holds the last value
        // written to the journal.
        float[] written = {0f};
        return p -> {
            float v = p == null ? 0f : Math.max(0f, Math.min(1f, p));
            currentProgress = v;
            // Example: writes at 0.12, skips 0.2 because it is below 0.22, writes at 0.23, and
            // always writes the first value of 1.
            if (v >= written[0] + PROGRESS_STEP || (v >= 1f && written[0] < 1f)) {
                written[0] = v;
                CutJournal.progress(base, k, v);
            }
        };
    }

    /** @return false — поток прервали, работу бросаем. */
    private static boolean sleep() {
        try {
            Thread.sleep(POLL_MS);
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker thread still sees the interrupt after
            // ensureLink returns false.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
