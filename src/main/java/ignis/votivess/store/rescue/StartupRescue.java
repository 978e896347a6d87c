/*
 * Runs once at startup, until resetForStand, to pull recordings left half-saved in ReplayMod's
 * folders into the work directory before the startup sweep. run goes in a fixed order.
 * resumeApplying settles journal outputs stuck on APPLYING. rescueTmpDirs moves each abandoned
 * .mcpr.tmp directory and its .mcpr under the work name for sid and RESCUED_K, next to a companion
 * file holding the base. finishMoves completes interrupted moves and collects the sources that
 * still hold files, and sweepForeign excludes those sources from its sweep. onInitialScan
 * schedules StartupScan afterwards even when the pass fails. moveForInitialScan and restoreAllowed
 * keep ReplayMod's own initial scan and Restore window away from recordings judged ours.
 */
package ignis.votivess.store.rescue;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.TestHooks;
import ignis.votivess.store.cut.CutJournal;
import ignis.votivess.store.storage.TmpJunkScanner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

// спасение записей, брошенных сборкой на полпути (R9), до стартовой чистки
public final class StartupRescue {

    /**
     * An index state of RECORDING or SAVING means the recording was never finished, and
     * isAbandoned treats it as a rescue candidate.
     */
    private static final String STATE_RECORDING = "RECORDING";
    private static final String STATE_SAVING = "SAVING";
    static final String STATE_RESCUED = "RESCUED";
    // файл рядом с рабочим именем, хранящий базу записи
    static final String BASE_COMPANION = ".vssbase";
    private static final String MCPR = ".mcpr";
    private static final String NO_RECOVER = ".mcpr.no_recover";

    // R9 выполняется один раз до сброса стенда
    private static final AtomicBoolean DONE = new AtomicBoolean();

    private StartupRescue() {
    }

    static void resetForStand() {
        DONE.set(false);
    }

    static boolean isAbandoned(String state) {
        return STATE_RECORDING.equals(state) || STATE_SAVING.equals(state);
    }

    public static void onInitialScan() {
        // compareAndSet lets only the first caller run the pass; later calls return at once until
        // resetForStand clears DONE.
        if (!DONE.compareAndSet(false, true)) return;
        long started = System.nanoTime();
        try {
            run();
            DaldelinSS.LOG.info("DaldelinSS rescue: R9 прошёл за {} мс", (System.nanoTime() - started) / 1_000_000);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS rescue: R9 упал — брошенные записи останутся ReplayMod", t);
        } finally {
            StartupScan.schedule();
        }
    }

    private static void run() throws IOException {
        Path replayFolder = SsPaths.replayFolder();
        Path recordingFolder = SsPaths.recordingFolder();
        Path work = SsPaths.workDir();
        resumeApplying();
        rescueTmpDirs(recordingFolder, replayFolder, work);
        // незаконченные переносы; источники, где ещё есть файлы, чистка не трогает
        Set<Path> moving = finishMoves(work);
        // moving comes from finishMoves, so sources of unfinished moves that still hold files are
        // passed to the sweep along with the folder.
        sweepForeign(replayFolder, moving);
    }

    // наш каталог .mcpr.tmp и .mcpr рядом со своим каталогом остаются в recording/,
    // остальное переносит initialScan ReplayMod
    public static Path moveForInitialScan(Path from, Path to, Callable<Path> original) {
        // String.valueOf turns a null file name into "null" instead of throwing.
        String name = String.valueOf(from.getFileName());
        try {
            if (Files.isDirectory(from, LinkOption.NOFOLLOW_LINKS)) {
                TmpReplayDir tmp = TmpReplayDir.of(from);
                if (tmp != null && tmp.oursForSure(RescueIndex.headDirect(tmp.base()))) {
                    DaldelinSS.LOG.warn("DaldelinSS rescue: {} — наша запись, остаётся в recording/ до R9 следующего запуска",
                            name);
                    // Returns the destination without calling original, so the directory stays
                    // where it is while the caller receives the expected path.
                    return to;
                }
            } else {
                // Covers files, for example "a.mcpr.no_recover" gives base "a"; the file stays
                // only if the sibling directory "a.mcpr.tmp" exists.
                String b = pairBase(name);
                if (b != null && Files.isDirectory(
                        from.resolveSibling(b + ".mcpr.tmp"), LinkOption.NOFOLLOW_LINKS)) {
                    DaldelinSS.LOG.info("DaldelinSS rescue: {} остаётся в recording/ рядом со своим каталогом", name);
                    return to;
                }
            }
            return original.call();
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: initialScan не перенёс {} ({}) — остаётся в recording/",
                    name, t.toString());
            return to;
        }
    }

    // окно «Restore» ReplayMod не открывается для наших записей
    public static boolean restoreAllowed(Path dir) {
        try {
            TmpReplayDir tmp = TmpReplayDir.of(dir);
            // When the directory cannot be parsed or is not surely ours, ReplayMod decides; a
            // parse failure below likewise returns true.
            if (tmp == null || !tmp.oursForSure(RescueIndex.headDirect(tmp.base()))) return true;
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} — наша запись, окно «Restore» ReplayMod не открываю",
                    dir.getFileName());
            return false;
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} не разобран ({}) — решает ReplayMod",
                    dir.getFileName(), t.toString());
            return true;
        }
    }

    // база записи по имени .mcpr или маркера .mcpr.no_recover
    private static String pairBase(String name) {
        // Strips the longer suffix first; "x.mcpr" gives "x", and a name with neither suffix gives
        // null.
        if (name.endsWith(NO_RECOVER)) return name.substring(0, name.length() - NO_RECOVER.length());
        if (name.endsWith(MCPR)) return name.substring(0, name.length() - MCPR.length());
        return null;
    }

    // выходы, застрявшие на шаге APPLYING, возвращаются через журнал нарезки
    private static void resumeApplying() {
        List<CutJournal.Ref> unfinished;
        try {
            unfinished = CutJournal.unfinished();
        } catch (RuntimeException e) {
            DaldelinSS.LOG.error("DaldelinSS rescue: журнал нарезки не прочитан", e);
            return;
        }
        for (CutJournal.Ref ref : unfinished) {
            if (ref.step() != CutJournal.Step.APPLYING) continue;
            // Each output is handled on its own, so one failure is logged and does not stop the
            // others.
            try {
                if (CutJournal.recoverApplying(ref.base(), ref.k()))
                    DaldelinSS.LOG.info("DaldelinSS rescue: {}#{} возвращён из APPLYING", ref.base(), ref.k());
                else
                    DaldelinSS.LOG.warn("DaldelinSS rescue: {}#{} из APPLYING вернуть не вышло", ref.base(), ref.k());
            } catch (RuntimeException e) {
                DaldelinSS.LOG.error("DaldelinSS rescue: выход {}#{} не возвращён из APPLYING",
                        ref.base(), ref.k(), e);
            }
        }
    }

    private static void rescueTmpDirs(Path recordingFolder, Path replayFolder, Path work) {
        for (Path dir : tmpDirs(recordingFolder, replayFolder)) {
            TmpReplayDir tmp = TmpReplayDir.of(dir);
            if (tmp == null) continue;
            // спасаем только брошенные по состоянию индекса или помеченные нашими маркерами
            RescueIndex.Head head = RescueIndex.headDirect(tmp.base());
            boolean byState = head != null && isAbandoned(head.state());
            // A directory whose index head is not abandoned is still rescued when it carries our
            // markers; with neither, it is left to ReplayMod.
            if (!byState && !tmp.hasOurMarkers()) continue;
            // The sid from the index head wins; the markers are used only when there is no head or
            // the head has no sid.
            String sid = head != null && head.sid() != null ? head.sid() : tmp.sidFromMarkers();
            if (sid == null) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: у {} нет sid — оставляю ReplayMod", tmp.base());
                continue;
            }
            try {
                rescue(tmp, sid, work);
            } catch (RescueFiles.Busy e) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: запись {} не тронута — {}; заберу при следующем запуске",
                        tmp.base(), e.getMessage());
            } catch (IOException | RuntimeException e) {
                DaldelinSS.LOG.error("DaldelinSS rescue: запись {} не спасена — повторю при следующем запуске",
                        tmp.base(), e);
            }
        }
    }

    // каталоги .mcpr.tmp в recording/ и в папке повторов
    private static List<Path> tmpDirs(Path recordingFolder, Path replayFolder) {
        List<Path> dirs = new ArrayList<>();
        for (Path folder : new Path[]{recordingFolder, replayFolder}) {
            // A missing folder is skipped; a read failure in one folder is logged and the other
            // folder is still scanned.
            if (!Files.isDirectory(folder)) continue;
            try (DirectoryStream<Path> paths = Files.newDirectoryStream(folder, "*.mcpr.tmp")) {
                for (Path p : paths) if (Files.isDirectory(p)) dirs.add(p);
            } catch (IOException e) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: {} не прочитан", folder, e);
            }
        }
        return dirs;
    }

    // переносит каталог записи и её .mcpr под рабочее имя sid в рабочую папку
    private static void rescue(TmpReplayDir tmp, String sid, Path work) throws IOException {
        int k = WorkNames.RESCUED_K;
        Path link = WorkNames.link(work, sid, k);
        Path linkTmp = WorkNames.linkTmp(work, sid, k);
        boolean hasZip = Files.isRegularFile(tmp.replay());
        boolean hasFiles = RescueFiles.hasFiles(tmp.dir());
        // прерванный прошлый перенос в то же рабочее имя
        boolean resume = RescueFiles.movingFrom(linkTmp) != null;
        // An empty directory is removed; an interrupted move into the same name is completed; with
        // no .mcpr either, nothing more is left to do.
        if (!hasFiles) {
            RescueFiles.dropEmptyTree(tmp.dir());
            if (resume) {
                RescueFiles.finishMove(linkTmp);
                DaldelinSS.LOG.info("DaldelinSS rescue: перенос {} доведён", tmp.base());
            }
            if (!hasZip) {
                if (!resume) DaldelinSS.LOG.info("DaldelinSS rescue: {} — пустой каталог, спасать нечего", tmp.base());
                return;
            }
        } else if (!resume && Files.exists(linkTmp, LinkOption.NOFOLLOW_LINKS)) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} уже занят — старое содержимое отодвигаю", linkTmp.getFileName());
            if (!RescueFiles.junk(linkTmp)) throw new IOException(linkTmp.getFileName() + " не освобождается");
        }
        // An existing target for the .mcpr is moved aside the same way before the move.
        if (hasZip && Files.exists(link, LinkOption.NOFOLLOW_LINKS) && !RescueFiles.junk(link)) {
            throw new IOException(link.getFileName() + " не освобождается");
        }
        // The companion is written before any move, so the base is already recorded if the move is
        // interrupted.
        writeBaseCompanion(link, tmp.base());
        if (hasFiles) RescueFiles.moveDir(tmp.dir(), linkTmp);
        if (hasZip) RescueFiles.move(tmp.replay(), link);
        // The no_recover marker is deleted only after both moves have succeeded.
        Files.deleteIfExists(tmp.noRecoverMarker());
        DaldelinSS.LOG.info("DaldelinSS rescue: запись {} забрана в {}", tmp.base(), linkTmp.getFileName());
    }

    private static void writeBaseCompanion(Path link, String base) throws IOException {
        Files.createDirectories(link.getParent());
        Files.writeString(link.resolveSibling(link.getFileName() + BASE_COMPANION), base, StandardCharsets.UTF_8);
    }

    // доводит прерванные переносы в рабочей папке; возвращает источники, в которых
    // ещё остались файлы
    private static Set<Path> finishMoves(Path work) {
        Set<Path> busy = new HashSet<>();
        if (!Files.isDirectory(work)) return busy;
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(work, "*.mcpr.tmp")) {
            for (Path dir : paths) {
                Path from = RescueFiles.movingFrom(dir);
                if (from == null) continue;
                // A move whose source equals its own directory has an unknown source and is left
                // as it is.
                if (from.equals(dir)) {
                    DaldelinSS.LOG.warn("DaldelinSS rescue: {} — перенос не закончен, источник неизвестен", dir.getFileName());
                } else if (RescueFiles.hasFiles(from)) {
                    // Normalized absolute paths make the set independent of how the source path
                    // was spelled.
                    busy.add(from.toAbsolutePath().normalize());
                    DaldelinSS.LOG.warn("DaldelinSS rescue: {} — перенос из {} не закончен, повторю при следующем запуске",
                            dir.getFileName(), from.getFileName());
                } else {
                    // The emptied source is removed before the move is marked complete.
                    RescueFiles.dropEmptyTree(from);
                    RescueFiles.finishMove(dir);
                    DaldelinSS.LOG.info("DaldelinSS rescue: перенос в {} доведён", dir.getFileName());
                }
            }
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} не прочитан ({})", work, e.toString());
        }
        return busy;
    }

    // стартовая чистка чужого мусора; в пробном режиме освобождённое не засчитывается
    private static void sweepForeign(Path replayFolder, Set<Path> moving) {
        if (!BetaGate.allowed()) return;
        boolean dry = TestHooks.sweepDry();
        TmpJunkScanner.Sweep s = TmpJunkScanner.sweepStartup(
                replayFolder, SsPaths.gameDir(), System.currentTimeMillis(), moving, dry);
        // In dry mode the sweep runs, but nothing is added to the freed totals shown by
        // RescueStatus.
        if (!dry) RescueStatus.freed(s.dirs(), s.bytes());
    }

}
