/*
 * Runs once per launch, on the cut thread, to bring the rescue index back in line with what is on
 * disk. run first deletes half-written outputs, then adopts companion files whose recording is in
 * the index as rescued outputs, sweeps temp zips, and walks every index record through handle.
 * handle either recovers a rescued output or matches a full .mcpr to a record with no outputs,
 * then flushes, resumes or fails each output according to its journal step. Companions with no
 * index record are recovered straight into the replay folder. The DONE flag turns repeat calls
 * into no-ops until resetForStand clears it, and once run gets past that flag
 * RescueStatus.finished is reached on every path.
 */
package ignis.votivess.store.rescue;

import com.replaymod.core.ReplayMod;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.FullState;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.store.cut.CutJournal;
import ignis.votivess.store.cut.CutJournal.Out;
import ignis.votivess.store.cut.CutJournal.Step;
import ignis.votivess.store.cut.PieceCutter;
import ignis.votivess.store.save.DeferredFileOps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Разбор записей при запуске. */
public final class StartupScan {
    /**
     * Record state for a recording that never ran; needsOutput skips records in this state.
     */
    private static final String STATE_NONE = "NONE";
    /**
     * Set by the first run call, so later calls return at once.
     */
    private static final AtomicBoolean DONE = new AtomicBoolean();

    private StartupScan() {
    }

    /**
     * Clears the once-flag and the rescue status so run can scan again.
     */
    static void resetForStand() {
        DONE.set(false);
        RescueStatus.resetForStand();
    }

    /**
     * Defers through ReplayMod's runLater, which then hands run to the cut thread; if scheduling
     * throws, the error is only logged.
     */
    static void schedule() {
        try {
            ReplayMod.instance.runLater(() ->
                    SsThreads.run(SsThreads.cut(), "разбор записей при запуске", StartupScan::run));
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS rescue: разбор записей не поставлен", t);
        }
    }

    static void run() {
        // compareAndSet lets exactly one caller through, even if two scheduled runs race.
        if (!DONE.compareAndSet(false, true)) return;
        Path work;
        Path replayFolder;
        int handled = 0;
        try {
            work = SsPaths.workDir();
            replayFolder = SsPaths.replayFolder();
        } catch (IOException e) {
            DaldelinSS.LOG.error("DaldelinSS rescue: папки ReplayMod недоступны — разбор пропущен", e);
            RescueStatus.finished();
            return;
        }
        // Order matters: junk goes first, and adoptCompanions writes rescued outputs before
        // RescueIndex.all is read, so those records already carry their RESCUED output when
        // handled.
        try {
            sweepJunk(work);
            // Bases adopted in this pass; finishRescue uses this to decide whether an earlier
            // failure can be cleared.
            Set<String> fresh = adoptCompanions(work);
            List<CutJournal.Rec> all = RescueIndex.all();
            TempZips.sweep(all, replayFolder);
            for (CutJournal.Rec rec : all) {
                // Each record is caught on its own so one bad record does not stop the rest.
                try {
                    handled += handle(rec, work, replayFolder, fresh.contains(rec.base()));
                } catch (RuntimeException e) {
                    DaldelinSS.LOG.error("DaldelinSS rescue: запись {} не разобрана", rec.base(), e);
                }
            }
            // Runs after the record loop; adoptCompanions has already deleted the companions whose
            // base is in the index.
            finishOrphans(work, replayFolder);
        } finally {
            RescueStatus.finished();
        }
        // handled is the number of outputs resubmitted to PieceCutter.
        DaldelinSS.LOG.info("DaldelinSS rescue: разбор при запуске окончен, выходов в работе {}", handled);
    }

    /**
     * Returns how many outputs were resumed. If finishing a rescue or adopting an abandoned file
     * refuses, the record is left untouched until the next launch and 0 is returned.
     */
    private static int handle(CutJournal.Rec rec, Path work, Path replayFolder, boolean fresh) {
        List<CutJournal.Out> outs = rec.outs();
        Out rescued = rescuedOutput(outs);
        boolean touched = false;
        if (rescued != null) {
            if (!finishRescue(rec, rescued, work, fresh)) return 0;
            touched = true;
        } else if (needsOutput(rec, outs)) {
            if (!adoptAbandoned(rec, work, replayFolder)) return 0;
            touched = true;
        }
        int submitted = 0;
        // After a rescue or adoption the journal has new steps that rec.outs() does not hold, so
        // outputs are read again.
        for (Out out : touched ? CutJournal.outs(rec.base()) : outs) {
            // Cutting and cleanup are done; only queued file operations are left to run.
            if (out.step() == Step.CLEANED) {
                DeferredFileOps.flush(rec.base(), out.k());
                continue;
            }
            if (out.step() == Step.FAILED) {
                // Failed during cleanup, so the pieces already exist and resuming only finishes
                // cleanup.
                if (out.failedAt() == Step.CLEANED) {
                    DaldelinSS.LOG.info("DaldelinSS rescue: {}#{} — отказ на уборке, куски готовы: доубираю",
                            rec.base(), out.k());
                    PieceCutter.resume(rec.base(), out.k());
                    submitted++;
                    continue;
                }
                // Any other failure is not retried; only its queued file operations are flushed.
                DeferredFileOps.flush(rec.base(), out.k());
                continue;
            }
            if (nothingToCut(rec, out)) continue;
            PieceCutter.resume(rec.base(), out.k());
            submitted++;
        }
        return submitted;
    }

    /**
     * Returns true only for an output whose full file is DELETED, that has no step yet and has no
     * deferred operation pending. In that case the output is failed in the journal so it is not
     * picked up again.
     */
    private static boolean nothingToCut(CutJournal.Rec rec, Out out) {
        if (!FullState.DELETED.equals(out.fullState()) || out.step() != null) return false;
        // A pending deferred op means the full file is still on disk, so it is cut now and the
        // CLEANED step performs the deletion.
        if (DeferredFileOps.pending(rec.base(), out.k())) {
            DaldelinSS.LOG.info("DaldelinSS rescue: {}#{} — имя стёрли, но запись ещё на диске: режу, удалит CLEANED",
                    rec.base(), out.k());
            return false;
        }
        DaldelinSS.LOG.info("DaldelinSS rescue: {}#{} — полную запись стёрли до нарезки, слепков не будет",
                rec.base(), out.k());
        CutJournal.fail(rec.base(), out.k(), "полная запись удалена до нарезки");
        return true;
    }

    /** Спутники записей из индекса: принимаю запись в индекс как спасённую. */
    private static Set<String> adoptCompanions(Path work) {
        Set<String> adopted = new HashSet<>();
        // The link path is the companion path with the companion suffix removed.
        for (Path companion : companions(work)) {
            Path link = linkOf(companion);
            try {
                Path tmpDir = link.resolveSibling(link.getFileName() + ".tmp");
                // A move into the temp folder is still in progress, so the companion is kept until
                // the next launch.
                if (RescueFiles.moving(tmpDir)) {
                    DaldelinSS.LOG.warn("DaldelinSS rescue: {} — перенос не закончен, доведу при следующем запуске",
                            tmpDir.getFileName());
                    continue;
                }
                // Ни файла ссылки, ни каталога: спутнику нечего защищать.
                if (!Files.isRegularFile(link) && !Files.isDirectory(tmpDir)) {
                    Files.deleteIfExists(companion);
                    continue;
                }
                String base = Files.readString(companion, StandardCharsets.UTF_8).trim();
                // A blank base or a base missing from the index is left for finishOrphans.
                if (base.isEmpty() || RescueIndex.rec(base) == null) continue;
                // Registered under RESCUED_K with no full-file path and state RESCUED, which is
                // what rescuedOutput later looks for.
                RescueIndex.putOutput(base, WorkNames.RESCUED_K, base + ".mcpr", null, RescueFiles.store(link), FullState.RESCUED);
                SnapshotIndex.setRecordingState(base, StartupRescue.STATE_RESCUED);
                // The companion is deleted only after the index and state are written, so a
                // failure before this line leaves it for a retry.
                Files.deleteIfExists(companion);
                adopted.add(base);
                DaldelinSS.LOG.info("DaldelinSS rescue: запись {} записана в индекс как спасённая", base);
            } catch (IOException | RuntimeException e) {
                DaldelinSS.LOG.error("DaldelinSS rescue: спутник {} не разобран", companion.getFileName(), e);
            }
        }
        return adopted;
    }

    /**
     * Lists work entries ending in the companion suffix; the list is empty if the folder is
     * missing or cannot be read.
     */
    private static List<Path> companions(Path work) {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(work)) return out;
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(work, "*" + StartupRescue.BASE_COMPANION)) {
            for (Path p : paths) out.add(p);
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} не прочитан", work, e);
        }
        return out;
    }

    private static Path linkOf(Path companion) {
        String name = companion.getFileName().toString();
        // Removes only the suffix length from the end of the name: a companion named "A" plus the
        // suffix maps to "A" in the same folder.
        return companion.resolveSibling(name.substring(0, name.length() - StartupRescue.BASE_COMPANION.length()));
    }

    /** True — выходов нет, а слепки с меткой есть и запись шла. */
    private static boolean needsOutput(CutJournal.Rec rec, List<Out> outs) {
        // Example: no outputs, one snapshot with a marker, state other than NONE → true; with
        // state NONE → false.
        return outs.isEmpty() && rec.snaps().stream().anyMatch(s -> s.marker() != null)
                && !STATE_NONE.equals(rec.state());
    }

    /**
     * Returns the first RESCUED output, or null if there is none.
     */
    private static Out rescuedOutput(List<Out> outs) {
        for (Out out : outs) {
            if (FullState.RESCUED.equals(out.fullState())) return out;
        }
        return null;
    }

    /**
     * Возвращает false, если разбирать выход в этом круге нельзя.
     */
    private static boolean finishRescue(CutJournal.Rec rec, Out out, Path work, boolean fresh) {
        // Uses the link stored in the output, and derives it from sid and k only when there is
        // none.
        Path link = RescueFiles.resolve(out.link());
        if (link == null && rec.sid() != null) {
            link = WorkNames.link(work, rec.sid(), out.k()); // ссылки в выходе нет
        }
        if (link == null) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: у {} нет ни ссылки, ни sid", rec.base());
            return false;
        }
        Path tmpDir = link.resolveSibling(link.getFileName() + ".tmp");
        if (RescueFiles.moving(tmpDir)) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} — перенос R9 не закончен, доведу при следующем запуске", rec.base());
            return false;
        }
        boolean files = Files.isRegularFile(link) || Files.isDirectory(tmpDir); // дошёл до диска?
        // Only for an output adopted in this pass that failed with no pieces while its files
        // exist: the old failure is dropped so recovery runs again.
        boolean stale = fresh && files && out.step() == Step.FAILED && out.pieces().isEmpty();
        if (stale) {
            DaldelinSS.LOG.info("DaldelinSS rescue: {} — файлы записи нашлись, прежний отказ снимаю", rec.base());
            CutJournal.resetAttempts(rec.base(), out.k());
        }
        if (out.step() != null && !stale) return true; // шаг уже есть: дальше разберёт handle
        // No files yet, but a .mcpr.tmp folder still holds some, so the rescue waits.
        if (!files && tmpDirLeft(rec.base())) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} — каталог записи ещё не забран R9, спасение отложено",
                    rec.base());
            return false;
        }
        if (!files) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: от записи {} не осталось файлов", rec.base());
            // No files and nothing pending: counted as lost with 0 bytes and failed in the
            // journal.
            lost(rec, 0, "файлов записи нет");
            CutJournal.fail(rec.base(), out.k(), "Запись пропала");
            return false;
        }
        RescueStatus.recovering(rec.base());
        try {
            // duration is in ms; a value of zero or less means the recording had no packets.
            int duration = RecoveredReplay.recover(link);
            if (duration <= 0) {
                lost(rec, RescueFiles.size(link), "в записи нет пакетов");
                return false;
            }
            // If the LINKED step cannot be written, this is only logged and the result is still
            // true, so handle goes on.
            if (!CutJournal.step(rec.base(), out.k(), Step.LINKED)) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: шаг LINKED для {} не записан — при следующем запуске повторю",
                        rec.base());
            }
            DaldelinSS.LOG.info("DaldelinSS rescue: запись {} восстановлена ({} мс)", rec.base(), duration);
            return true;
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.error("DaldelinSS rescue: запись {} не восстановилась", rec.base(), e);
            // Lost bytes are the size of the link plus the size of the temp folder.
            lost(rec, RescueFiles.size(link) + RescueFiles.size(tmpDir), e.toString());
            return false;
        }
    }

    /** Выхода нет: ищу полную запись в папке реплеев или записи и ставлю её в нарезку. */
    private static boolean adoptAbandoned(CutJournal.Rec rec, Path work, Path replayFolder) {
        if (tmpDirLeft(rec.base())) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} — каталог записи ещё не забран R9, спасение отложено",
                    rec.base());
            return false;
        }
        Path found = null;
        // The replay folder is checked first, then the recording folder; a null candidate from
        // inRecording is skipped.
        for (Path candidate : new Path[]{replayFolder.resolve(rec.base() + ".mcpr"), inRecording(rec.base() + ".mcpr")}) {
            if (candidate != null && Files.isRegularFile(candidate)) {
                found = candidate;
                break;
            }
        }
        if (found == null) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: запись {} пропала — ни каталога, ни файла", rec.base());
            lost(rec, 0, "ни каталога, ни файла");
            SnapshotIndex.setRecordingState(rec.base(), "FAILED");
            return false;
        }
        if (rec.sid() == null) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: у индекса {} нет sid — нарезать нечем", rec.base());
            return false;
        }
        // An adopted full file always becomes output 0, kept with its path and a link derived from
        // sid.
        int k = 0;
        Path link = WorkNames.link(work, rec.sid(), k);
        RescueIndex.putOutput(rec.base(), k, rec.base() + ".mcpr", RescueFiles.store(found), RescueFiles.store(link), FullState.KEPT);
        CutJournal.step(rec.base(), k, Step.LINKED);
        DaldelinSS.LOG.info("DaldelinSS rescue: запись {} нашлась ({}) — ставлю в нарезку", rec.base(), RescueFiles.store(found));
        return true;
    }

    /** Остались ли файлы в каталоге {@code .mcpr.tmp} записи {@code base}. */
    private static boolean tmpDirLeft(String base) {
        String name = base + ".mcpr.tmp";
        try {
            return RescueFiles.hasFiles(SsPaths.recordingFolder().resolve(name))
                    || RescueFiles.hasFiles(SsPaths.replayFolder().resolve(name));
        } catch (IOException | RuntimeException e) {
            // Existing behaviour when folders cannot be resolved: report none left, so nothing is
            // postponed.
            return false;                              // без сведений не откладываю
        }
    }

    private static Path inRecording(String name) {
        try {
            // Returns null when the recording folder cannot be resolved.
            return SsPaths.recordingFolder().resolve(name);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Спутники, чьей записи нет в индексе: восстанавливаю запись в папку реплеев. */
    private static void finishOrphans(Path work, Path replayFolder) {
        for (Path companion : companions(work)) {
            Path link = linkOf(companion);
            // Same rule as in adoptCompanions: a companion is skipped while its move is still
            // unfinished.
            if (RescueFiles.moving(link.resolveSibling(link.getFileName() + ".tmp"))) continue; // дойдёт при следующем запуске
            try {
                String base = Files.readString(companion, StandardCharsets.UTF_8).trim();
                if (base.isEmpty()) {
                    DaldelinSS.LOG.warn("DaldelinSS rescue: спутник {} пуст — оставляю как есть", companion.getFileName());
                    continue;
                }
                if (RescueIndex.rec(base) != null) {
                    DaldelinSS.LOG.info("DaldelinSS rescue: у {} есть индекс — спутник не сирота, режу обычным путём", base);
                    Files.deleteIfExists(companion);
                    continue;
                }
                // The result of recover is not checked here; the link is moved into the replay
                // folder in any case.
                RecoveredReplay.recover(link);
                // freeName chooses the target name in the replay folder from base and the ".mcpr"
                // extension.
                Path target = RescueFiles.freeName(replayFolder, base, ".mcpr");
                RescueFiles.move(link, target);
                RescueFiles.deleteCache(link); // кэш ссылки больше не нужен
                Files.deleteIfExists(companion);
                DaldelinSS.LOG.info("DaldelinSS rescue: запись без индекса восстановлена в {}", target.getFileName());
            } catch (IOException | RuntimeException e) {
                DaldelinSS.LOG.error("DaldelinSS rescue: сирота {} не восстановлена", link.getFileName(), e);
            }
        }
    }

    /**
     * Убираю недописанные выходы в рабочей папке.
     */
    private static void sweepJunk(Path work) {
        // Deletes each path that junkIn reports as a whole tree; the log line is written only when
        // something was removed.
        List<Path> junk = RescueFiles.junkIn(work);
        for (Path p : junk) RescueFiles.deleteTree(p);
        if (!junk.isEmpty()) DaldelinSS.LOG.info("DaldelinSS rescue: убрано недописанных выходов: {}", junk.size());
    }

    private static void lost(CutJournal.Rec rec, long bytes, String why) {
        // Lost entry holds the base, start time, byte count, snapshot count and reason.
        RescueStatus.addLost(new RescueStatus.Lost(rec.base(), rec.startWall(), bytes, rec.snaps().size(), why));
    }
}
