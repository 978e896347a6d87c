package ignis.votivess.store.storage;

import com.replaymod.core.ReplayMod;
import com.replaymod.core.files.ReplayFilesService;

import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.RecordingProbe;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.store.cut.PieceCutter;
import ignis.votivess.store.save.SaveWatcher;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/** «Живые» пути, которые трогать нельзя: пути под замком ReplayMod, файл
 *  текущей записи, файлы в работе у сохранения/нарезки. Снимок для планов и
 *  доступ к множеству замков RM. */
public final class LiveGuards {
    private LiveGuards() {}

    /** Занят ли путь: файл идущей записи, замок RM или работа над файлом. */
    public static boolean busy(Path p) {
        if (p == null) return false;
        Snapshot live = take();
        Path n = IndexView.norm(p);
        // The snapshot sets are already normalized, so p must be normalized too before lookups.
        return live.current(n) || live.locked(n) || live.cutBusy(n);
    }

    /** Слепок защитных множеств на момент операции: замки RM, файл идущей
     *  записи, база идущей записи и база нарезки. */
    record Snapshot(Set<Path> locked, Path currentOutput, String currentBase,
                    String cuttingBase) {
        boolean locked(Path p) { return p != null && locked.contains(p); }
        boolean current(Path p) { return p != null && p.equals(currentOutput); }
        /**
         * Asks SaveWatcher at call time, so unlike the other checks this is not frozen in the
         * snapshot.
         */
        boolean cutBusy(Path p) { return SaveWatcher.busy(p); }
    }

    /** Снять слепок: файл идущей записи, замки RM, текущие базы записи и нарезки. */
    static Snapshot take() {
        Path out = null;
        try {
            // Any failure, even an Error from probing the recorder, just leaves the current output
            // unknown.
            Path p = RecordingProbe.outputPath(RecordingProbe.listener());
            if (p != null) out = IndexView.norm(p);
        } catch (Throwable t) {
            DaldelinSS.LOG.debug("DaldelinSS storage: файл идущей записи не прочитан: {}",
                    t.toString());
        }
        // Copying detaches the snapshot from later changes to ReplayMod's live set.
        return new Snapshot(Set.copyOf(rmLocked()), out,
                SnapshotIndex.sessionBase(), PieceCutter.currentBase());
    }

    private static Field lockedField;
    private static boolean lockedResolved;

    static Set<Path> rmLocked() {
        Set<?> set = lockedSet(); if (set == null) return Set.of();
        Set<Path> out = new HashSet<>();
        for (Object o : set) if (o instanceof Path p) out.add(IndexView.norm(p));
        return out;
    }

    /** Пути, поставленные под замок RM этим классом. */
    private static final java.util.Set<Path> STAND_LOCKS = new java.util.HashSet<>();

    /** Поставить путь под замок RM и запомнить как свой; true — замок наложен. */
    @SuppressWarnings("unchecked")
    static synchronized boolean standLock(Path p) {
        // Without access to ReplayMod's set nothing is locked and nothing is remembered.
        Set<?> set = lockedSet();
        if (set == null) return false;
        Path n = IndexView.norm(p);
        ((Set<Object>) set).add(n);
        STAND_LOCKS.add(n);
        return true;
    }

    /** Снять все свои замки. Возвращает число снятых. */
    static synchronized int standUnlockAll() {
        Set<?> set = lockedSet();
        int n = 0;
        // Only paths added by standLock are removed; locks placed by ReplayMod stay. The list is
        // cleared even if the set is unavailable.
        for (Path p : STAND_LOCKS) if (set != null && set.remove(p)) n++;
        STAND_LOCKS.clear();
        return n;
    }

    /** Копия путей, поставленных под замок этим классом. */
    static synchronized Set<Path> standLocks() { return Set.copyOf(STAND_LOCKS); }

    /** Множество lockedPaths из ReplayFilesService через рефлексию; поле ищется
     *  один раз, при ошибке — null. */
    private static synchronized Set<?> lockedSet() {
        try {
            ReplayMod rm = ReplayMod.instance; if (rm == null || rm.files == null) return null;
            // Field lookup is tried once; after a failure lockedField stays null and later calls
            // return null without retrying.
            if (!lockedResolved) {
                lockedResolved = true;
                Field f = ReplayFilesService.class.getDeclaredField("lockedPaths");
                f.setAccessible(true); lockedField = f;
            }
            return lockedField == null ? null : (Set<?>) lockedField.get(rm.files);
        } catch (Throwable t) {
            // Warns only while the field is unresolved, so a failing lookup is logged once rather
            // than on every call.
            if (lockedField == null) DaldelinSS.LOG.warn(
                    "DaldelinSS storage: ReplayFilesService.lockedPaths не читается ({}) — открытые записи не распознаю, удаление открытого файла Windows всё равно не даст",
                    t.toString());
            lockedField = null; return null;
        }
    }
}
