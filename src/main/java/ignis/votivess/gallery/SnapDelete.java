/*
 * Removes a snapshot from the gallery in one of three ways. A full delete removes the piece, quick
 * frame, thumbnail, project slot and index row. A forget drops only the index row, quick frame
 * files and thumbnail. forgetMissing forgets unless a saved quick frame exists. Each operation
 * rescans the base through SnapCatalog.scan to find the entry, and runs on GalleryIo.async, which
 * reports a null result as FAILED. plan decides from the scanned record whether deletion may start
 * and whether the piece is shared with another live snapshot; a shared piece stays on disk.
 */
package ignis.votivess.gallery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.model.ProjectJson;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.quick.QuickFrameStore;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.store.cut.PieceCutter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Удаление слепка из галереи.
 */
public final class SnapDelete {

    private SnapDelete() {}

    /** Итог удаления. */
    public enum Result {
        DELETED,
        /** Кусок общий с другим слепком: удалена только метка. */
        MARK_ONLY,
        FORGOTTEN,
        /**
         * Returned by delete when plan disallows it, which includes a snapshot missing from the
         * index.
         */
        REFUSED,
        /**
         * Also what the async wrappers pass on when the background call yields null.
         */
        FAILED,
        /** Слепок оставлен: у него есть быстрый кадр. */
        KEPT,
    }

    /**
     * Что произойдёт при удалении.
     *
     * @param sharedWith номер ближайшего живого слепка из того же куска или {@code -1}
     */
    public record Plan(boolean allowed, int sharedWith) {

        public boolean shared() {
            return sharedWith >= 0;
        }
    }

    /** Удалять нельзя, пока идёт нарезка слепка или его базы. */
    public static Plan plan(SnapCatalog.Rec rec, SnapCatalog.Entry e) {
        if (e == null || rec == null) return new Plan(false, -1);
        // A missing entry or record is never allowed. Deletion is also blocked while any piece of
        // the same base is being cut, not only this snapshot's.
        boolean allowed = e.state() != SnapCatalog.State.CUTTING
                && !e.base().equals(PieceCutter.currentBase());
        int sharedWith = sharedWith(rec, e);
        return new Plan(allowed, sharedWith);
    }

    /** Ближайший по номеру живой слепок, делящий кусок с этим; {@code -1}, если таких нет. */
    static int sharedWith(SnapCatalog.Rec rec, SnapCatalog.Entry e) {
        if (e.piece() == null) return -1;
        Set<Integer> live = new HashSet<>();
        // Live means still listed in the scanned record, so a neighbour already removed from the
        // index no longer keeps the piece.
        for (SnapCatalog.Entry o : rec.snaps()) live.add(o.n());
        int best = -1;
        // Ties keep the number met first in the piece's list. With e.n = 5, piece snaps [3, 7, 5],
        // and 3 and 7 still indexed, both are 2 away and 3 is chosen.
        for (int n : e.piece().snaps()) {
            if (n != e.n() && live.contains(n)
                    && (best < 0 || Math.abs(n - e.n()) < Math.abs(best - e.n()))) {
                best = n;
            }
        }
        return best;
    }

    public static void deleteAsync(String base, int n, Consumer<Result> onMain) {
        GalleryIo.async("удаление слепка " + base + " №" + n,
                () -> delete(base, n), r -> onMain.accept(r == null ? Result.FAILED : r));
    }

    public static void forgetAsync(String base, int n, Consumer<Result> onMain) {
        GalleryIo.async("слепок из галереи " + base + " №" + n,
                () -> forget(base, n), r -> onMain.accept(r == null ? Result.FAILED : r));
    }

    public static void forgetMissingAsync(String base, int n, Consumer<Result> onMain) {
        GalleryIo.async("слепок из галереи (мастерская) " + base + " №" + n,
                () -> forgetMissing(base, n), r -> onMain.accept(r == null ? Result.FAILED : r));
    }

    /** Как {@link #forget}, но слепок с сохранённым быстрым кадром не трогается. */
    static Result forgetMissing(String base, int n) {
        SnapCatalog.Scanned s = SnapCatalog.scan(base);
        SnapCatalog.Entry e = s == null ? null : find(s.rec(), n);
        // Only a SAVED quick state keeps the row; a missing entry or any other state falls through
        // to forget.
        if (e != null && e.quick() == SnapshotIndex.QuickState.SAVED) {
            DaldelinSS.LOG.info("DaldelinSS gallery: слепок {} №{} не убран — у него есть быстрый "
                    + "кадр, спросит модалка", base, n);
            return Result.KEPT;
        }
        return forget(base, n);
    }

    /* ===================================================================== *
     *   Полное удаление.
     * ===================================================================== */

    static Result delete(String base, int n) {
        SnapCatalog.Scanned s = SnapCatalog.scan(base);
        SnapCatalog.Entry e = s == null ? null : find(s.rec(), n);
        // The plan uses the scan taken before any removal, so this snapshot's siblings still count
        // as live when sharing is checked.
        Plan plan = plan(s == null ? null : s.rec(), e);
        if (!plan.allowed()) {
            DaldelinSS.LOG.info("DaldelinSS gallery: слепок {} №{} не удалён — {}",
                    base, n, e == null ? "его нет" : "идёт нарезка");
            return Result.REFUSED;
        }

        // 1) Кусок удаляется, только если он не общий с другим слепком.
        if (e.piece() != null && e.piece().file() != null && !plan.shared()) {
            deletePiece(e.piece().file());
        }

        // 2) Быстрый кадр.
        QuickFrameStore.removeFiles(base, n);

        // 3) Миниатюра.
        if (e.sid() != null) deleteQuietly(SsPaths.thumb(e.sid(), n));

        // 4) Запись слепка в проекте.
        dropProjectSnap(base, n);

        // 5) Строка индекса.
        if (!dropIndexRow(base, n)) return Result.FAILED;

        DaldelinSS.LOG.info("DaldelinSS gallery: слепок {} №{} удалён{}",
                base, n, plan.shared() ? " (кусок общий со №" + plan.sharedWith() + " — осталась метка)" : "");
        return plan.shared() ? Result.MARK_ONLY : Result.DELETED;
    }

    /* ===================================================================== *
     *   Убрать из галереи без удаления куска.
     * ===================================================================== */

    static Result forget(String base, int n) {
        SnapCatalog.Scanned s = SnapCatalog.scan(base);
        SnapCatalog.Entry e = s == null ? null : find(s.rec(), n);
        // The row is dropped before any file; a false result stops here with nothing deleted. The
        // piece file and the project entry are never touched by forget.
        if (!dropIndexRow(base, n)) return Result.FAILED;
        // removeFiles runs only when quick files or a non-NONE state exist, and its int result is
        // logged as the file count.
        int files = hasQuickFiles(base, n) ? QuickFrameStore.removeFiles(base, n) : 0;
        // If the scan did not find the entry, no sid is known and the thumbnail is left in place.
        if (e != null && e.sid() != null) deleteQuietly(SsPaths.thumb(e.sid(), n));
        DaldelinSS.LOG.info("DaldelinSS gallery: слепок {} №{} убран из галереи{}",
                base, n, files > 0 ? " вместе с быстрым кадром (файлов " + files + ")" : "");
        return Result.FORGOTTEN;
    }

    private static boolean hasQuickFiles(String base, int n) {
        // Файлы могут остаться и при состоянии NONE.
        if (QuickFrameStore.state(base, n) != QuickFrameStore.State.NONE) return true;
        return Files.exists(QuickFrameStore.color(base, n))
                || Files.exists(QuickFrameStore.depth(base, n))
                || Files.exists(QuickFrameStore.meta(base, n));
    }

    private static SnapCatalog.Entry find(SnapCatalog.Rec rec, int n) {
        for (SnapCatalog.Entry e : rec.snaps()) {
            if (e.n() == n) return e;
        }
        return null;
    }

    private static boolean dropIndexRow(String base, int n) {
        return SnapshotIndex.editSnaps(base, snaps -> removeRow(snaps, n));
    }

    /** Убирает первую строку с номером {@code n}; {@code false}, если такой нет. */
    static boolean removeRow(JsonArray snaps, int n) {
        // Non-object rows are skipped, and only the first row with a matching n is removed, so
        // later rows with a duplicate number remain.
        for (int i = 0; i < snaps.size(); i++) {
            JsonElement el = snaps.get(i);
            if (!el.isJsonObject()) continue;
            JsonElement num = el.getAsJsonObject().get("n");
            if (num != null && num.isJsonPrimitive() && num.getAsInt() == n) {
                snaps.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Убирает слепок из файла проекта, если он там есть. */
    private static void dropProjectSnap(String base, int n) {
        Path file = ProjectStore.file(base);
        if (!Files.isRegularFile(file)) return;
        ProjectJson.Read r = ProjectJson.read(file, base);
        ProjectState state = r.state();
        // Nothing is written when the project has no state or no slot for n.
        if (state == null || state.snap(n) == null) return;
        try {
            // The state with slot n cleared is written through writeAtomic; a failure is only
            // logged and does not change the delete result.
            ProjectJson.writeAtomic(file, state.withSnap(n, null));
        } catch (IOException | RuntimeException ex) {
            DaldelinSS.LOG.warn("DaldelinSS gallery: bySnap.{} проекта {} не убран: {}", n, base, ex.toString());
        }
    }

    /** Удаляет файл куска, его кэш и опустевшую папку. */
    private static void deletePiece(Path file) {
        deleteQuietly(file);
        // The cache sits next to the piece as the file name plus .cache and may be a directory,
        // hence deleteTree.
        deleteTree(file.resolveSibling(file.getFileName() + ".cache"));
        Path dir = file.getParent();
        // The piece's folder is removed only when the listing finds nothing else in it; a listing
        // error leaves the folder.
        try (Stream<Path> left = Files.list(dir)) {
            if (left.findAny().isEmpty()) Files.deleteIfExists(dir);
        } catch (IOException ignored) {
            // Папка остаётся.
        }

    }

    private static void deleteQuietly(Path p) {
        try {
            // Errors are logged and swallowed, so one file that cannot be deleted does not stop
            // the remaining steps.
            Files.deleteIfExists(p);
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS gallery: {} не удалён: {}", p, e.toString());
        }
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when its turn comes.
            walk.sorted(Comparator.reverseOrder()).forEach(SnapDelete::deleteQuietly);
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS gallery: {} не удалён: {}", root, e.toString());
        }
    }
}
