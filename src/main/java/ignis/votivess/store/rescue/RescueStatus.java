/*
 * Keeps the process-wide state of the startup rescue in static fields: the base now being
 * recovered, whether the pass has finished, how many items and bytes were freed, and which
 * recordings were lost. The package-private methods recovering, freed, addLost and finished write
 * this state, and the public getters read it. Lost entries are hidden by dismiss without being
 * removed. discard also wipes a lost recording's files, journal output and index state on a
 * background thread. resetForStand returns every field to its initial value.
 */
package ignis.votivess.store.rescue;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.FullState;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.store.cut.CutJournal;
import ignis.votivess.store.save.SaveText;
import ignis.votivess.store.storage.LiveGuards;
import ignis.votivess.store.storage.TmpJunkScanner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RescueStatus {

    // одна запись, которую не удалось восстановить
    public record Lost(String base, long startWall, long bytes, int snaps, String why) {
    }

    /**
     * Copy-on-write so that lost() can iterate while addLost or the discard task change the list
     * from other threads; addLost keeps at most one entry per base.
     */
    private static final List<Lost> LOST = new CopyOnWriteArrayList<>();
    /**
     * Hides entries from lost() without touching LOST; only resetForStand clears it, so a
     * dismissed base stays hidden even if addLost reports it again.
     */
    private static final Set<String> DISMISSED = ConcurrentHashMap.newKeySet();

    /**
     * Non-null exactly while a recording is being recovered; working() and phase() are both
     * derived from it.
     */
    private static volatile String recoveringBase;
    private static volatile boolean done;
    /**
     * The += in freed is a read-modify-write, so freed is synchronized; volatile lets readers see
     * the totals without taking the lock.
     */
    private static volatile int freedItems;
    private static volatile long freedBytes;

    private RescueStatus() {
    }

    public static boolean working() {
        return recoveringBase != null;
    }

    public static String phase() {
        // Read once into a local so the null check and the title use the same value even if
        // finished() clears the field in between.
        String base = recoveringBase;
        return base == null ? null : "восстанавливаю запись " + SaveText.title(base);
    }

    public static boolean done() {
        return done;
    }

    public static long freedBytes() {
        return freedBytes;
    }

    public static int freedItems() {
        return freedItems;
    }

    public static List<Lost> lost() {
        // Returns a fresh list on each call, so callers cannot change LOST through it.
        List<Lost> out = new ArrayList<>();
        for (Lost l : LOST) {
            if (!DISMISSED.contains(l.base())) out.add(l);
        }
        return out;
    }

    public static void dismiss(String base) {
        if (base != null) DISMISSED.add(base);
    }

    // полное удаление потерянной записи в фоне: рабочие файлы, следы в папках ReplayMod,
    // отметка в журнале нарезки и индексе
    public static void discard(String base) {
        if (base == null) return;
        // Dismissed before the background task starts, so lost() hides the entry at once; the LOST
        // entry itself is removed only at the end of the task.
        dismiss(base);
        SsThreads.run(SsThreads.cut(), "удаление невосстановленной записи " + base, () -> {
            String sid = SnapshotIndex.sidOf(base);
            Path link = null;
            // Without a sid there is no work name to clean, so link stays null and the index
            // output below is written with a null store.
            if (sid != null) {
                try {
                    link = WorkNames.link(SsPaths.workDir(), sid, WorkNames.RESCUED_K);
                    // Removes the interrupted-move .tmp tree, the moved .mcpr, its cache, and then
                    // the companion file that held the base.
                    RescueFiles.deleteTree(link.resolveSibling(link.getFileName() + ".tmp"));
                    RescueFiles.deleteTree(link);
                    RescueFiles.deleteCache(link);
                    Files.deleteIfExists(link.resolveSibling(link.getFileName() + StartupRescue.BASE_COMPANION));
                } catch (IOException e) {
                    DaldelinSS.LOG.error("DaldelinSS rescue: остатки записи {} не удалены", base, e);
                }
            }
            dropLeftovers(base);
            int k = WorkNames.RESCUED_K;
            // The output is still recorded under RESCUED_K, now with state MISSING, so the index
            // keeps a record of the removed output.
            RescueIndex.putOutput(base, k, base + ".mcpr", null,
                    link == null ? null : RescueFiles.store(link), FullState.MISSING);
            CutJournal.fail(base, k, "запись удалена игроком в «Запись не восстановилась»");
            SnapshotIndex.setRecordingState(base, "FAILED");
            LOST.removeIf(l -> l.base().equals(base));
            DaldelinSS.LOG.info("DaldelinSS rescue: запись {} удалена по кнопке игрока", base);
        });
    }

    // снос следов записи в папках ReplayMod: каталог .mcpr.tmp, маркер no_recover и
    // сам .mcpr в recording/; занятые файлы не трогаем
    private static void dropLeftovers(String base) {
        Path recording, root;
        try {
            recording = SsPaths.recordingFolder();
            root = SsPaths.replayFolder();
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: папки ReplayMod недоступны — каталог {} не удалён ({})",
                    base, e.toString());
            return;
        }
        // Both ReplayMod folders are treated the same way, because a .mcpr.tmp directory may sit
        // in either one.
        for (Path folder : new Path[]{recording, root}) {
            Path dir = folder.resolve(base + ".mcpr.tmp");
            // NOFOLLOW_LINKS keeps a symlink from being treated as the directory; deletion is
            // skipped while either the directory or its .mcpr is busy.
            if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)
                    && !LiveGuards.busy(dir) && !LiveGuards.busy(folder.resolve(base + ".mcpr"))
                    && !TmpJunkScanner.deleteDir(dir)) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: каталог {} удалён не весь", dir);
            }
            try {
                // The no_recover marker is deleted even when the directory was left because it was
                // busy.
                Files.deleteIfExists(folder.resolve(base + ".mcpr.no_recover"));
            } catch (IOException e) {
                DaldelinSS.LOG.debug("DaldelinSS rescue: маркер {} не удалён ({})", base, e.toString());
            }
        }
        // .mcpr не удаляется, если хоть один выход записи уже дошёл до CLEANED
        Path zip = recording.resolve(base + ".mcpr");
        if (Files.isRegularFile(zip, LinkOption.NOFOLLOW_LINKS)
                && !anyCleaned(base) && !LiveGuards.busy(zip)) {
            try {
                Files.deleteIfExists(zip);
            } catch (IOException e) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: {} не удалён ({})", zip, e.toString());
            }
        }
    }

    // есть ли у записи выход на шаге CLEANED
    private static boolean anyCleaned(String base) {
        for (CutJournal.Out o : CutJournal.outs(base)) {
            if (o.step() == CutJournal.Step.CLEANED) return true;
        }
        return false;
    }

    static void recovering(String base) {
        recoveringBase = base;
    }

    static synchronized void freed(int items, long bytes) {
        // A call with items <= 0 is ignored completely, bytes included; negative bytes are
        // clamped, so freed(3, -5) adds 3 items and 0 bytes.
        if (items <= 0) return;
        freedItems += items;
        freedBytes += Math.max(0, bytes);
    }

    static void addLost(Lost lost) {
        // Replacing rather than appending keeps one entry per base, with the newest report at the
        // end of the list.
        LOST.removeIf(l -> l.base().equals(lost.base()));
        LOST.add(lost);
    }

    static void finished() {
        recoveringBase = null;
        // done stays true until resetForStand, even after later calls to recovering.
        done = true;
    }

    static void resetForStand() {
        LOST.clear();
        DISMISSED.clear();
        recoveringBase = null;
        done = false;
        freedItems = 0;
        freedBytes = 0;
    }
}
