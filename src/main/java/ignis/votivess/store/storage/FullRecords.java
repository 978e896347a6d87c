/*
 * Builds and carries out the deletion of a recording base's full output files, using the cut
 * journal for that base. plan reads the journal and takes one LiveGuards snapshot. It resolves
 * each output to a file that really exists, adds up the sizes and decides whether deletion is
 * allowed, blocked, or must wait for cutting. planAsync only reports that plan. deleteAsync
 * rebuilds it inside its own async task, deletes the listed files and reports through
 * StorageCleaner.markDeleted the journal keys whose files were actually removed.
 */
package ignis.votivess.store.storage;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.FullState;
import ignis.votivess.core.SsPaths;
import ignis.votivess.store.cut.CutJournal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** «Удалить полные записи»: полные файлы записи по журналу нарезки.
 *  Удаление разрешено, только если файлы не заняты и нарезка завершена. */
public final class FullRecords {
    /**
     * Reason placed in Plan.why when the only obstacle is an unfinished or running cut; plans
     * blocked for other reasons carry a null why.
     */
    static final String CUTTING = "Идёт нарезка";
    private FullRecords() {}

    /**
     * files and bytes are filled even when allowed is false, so the caller can show what would be
     * freed.
     */
    public record Plan(boolean allowed, String why, long bytes, List<Path> files) {}
    /**
     * Means there is nothing to delete: no journal record, or no output with an existing file.
     */
    private static final Plan NONE = new Plan(false, null, 0, List.of());

    public static void planAsync(String base, Consumer<Plan> onMain) {
        // Only the Plan reaches onMain; the journal keys are dropped. NONE is given as the
        // fallback value.
        StorageIo.async("полная запись: план " + base, () -> plan(base).plan(), NONE, onMain);
    }

    /** Удалить полные файлы по свежему плану. Выходы в состоянии
     *  deleted/missing в план не входят: на диске их уже нет. */
    public static void deleteAsync(String base, Consumer<StorageCleaner.Result> onMain) {
        StorageCleaner.Result fallback = new StorageCleaner.Result(0, 0, List.of("ошибка, подробности в логе"));
        StorageIo.async("полная запись: удаление " + base, () -> {
            Planned p = plan(base); // план строится заново непосредственно перед удалением
            // A blocked plan has no why, so deleteAsync falls back to a generic message.
            if (!p.plan().allowed()) {
                String why = p.plan().why() != null ? p.plan().why() : "удалить нельзя";
                return new StorageCleaner.Result(0, 0, List.of(why));
            }

            int deleted = 0; long bytes = 0; List<String> failed = new ArrayList<>();
            // Holds the k of each output whose file was removed. The index i pairs files with ks
            // because plan appends to both lists together.
            Set<Integer> gone = new HashSet<>();
            for (int i = 0; i < p.plan().files().size(); i++) {
                Path f = p.plan().files().get(i);
                try {
                    // The size is read before deletion, while the file still exists. If the file
                    // vanished meanwhile, deleteIfExists returns false and it counts as neither
                    // deleted nor failed.
                    long size = StorageCleaner.size(f);
                    if (Files.deleteIfExists(f)) { deleted++; bytes += size; gone.add(p.ks().get(i)); }
                } catch (IOException e) {
                    // One failing file does not stop the loop; its name and exception type go into
                    // the result.
                    failed.add(f.getFileName() + ": " + e.getClass().getSimpleName());
                    DaldelinSS.LOG.warn("DaldelinSS storage: полная запись {} не удалена: {}",
                            f, e.toString());
                }
            }
            // Only outputs actually removed are marked, and the journal is not touched when
            // nothing was deleted.
            if (!gone.isEmpty()) StorageCleaner.markDeleted(base, gone);
            DaldelinSS.LOG.info("DaldelinSS storage: полная запись {} — удалено файлов {} ({} байт), не удалено {}",
                    base, deleted, bytes, failed);
            return new StorageCleaner.Result(deleted, bytes, Collections.unmodifiableList(failed));
        }, fallback, onMain);
    }

    /**
     * ks holds the journal k for each entry of plan.files at the same index.
     */
    private record Planned(Plan plan, List<Integer> ks) {}

    private static Planned plan(String base) throws IOException {
        CutJournal.Rec rec = CutJournal.read(base);
        if (rec == null) return new Planned(NONE, List.of());
        Path replay = SsPaths.replayFolder(), game = SsPaths.gameDir();
        // One snapshot is taken so that every check in this plan sees the same locks and current
        // bases.
        LiveGuards.Snapshot live = LiveGuards.take();

        List<Path> files = new ArrayList<>(); List<Integer> ks = new ArrayList<>();
        long bytes = 0;
        // Deletion waits while this base itself is being cut.
        boolean cutting = base.equals(live.cuttingBase());
        boolean blocked = base.equals(live.currentBase()); // папка текущей записи тоже занята
        for (CutJournal.Out out : rec.outs()) {
            if (FullState.DELETED.equals(out.fullState()) || FullState.MISSING.equals(out.fullState())) continue;
            Path file = null;
            // The first candidate that is a regular file wins: the final path, then the name
            // inside the replay folder, then the original path.
            for (Path p : new Path[]{
                    IndexView.resolve(game, out.finalPath()),
                    out.name() == null ? null : IndexView.norm(replay.resolve(out.name())),
                    IndexView.resolve(game, out.orig())}) {
                if (p != null && Files.isRegularFile(p)) { file = p; break; }
            }
            if (file == null) continue; // файла нет — нечего и помечать
            files.add(file); ks.add(out.k()); bytes += StorageCleaner.size(file);

            // неудачная нарезка блокирует, незавершённая — удалять рано.
            switch (out.step()) {
                case FAILED -> blocked = true;
                // Without a step, the record state decides. For example, state SAVED counts as a
                // pending cut, while any state not listed in pendingCut counts as done.
                case null -> {
                    if (pendingCut(rec.state())) cutting = true;
                }
                default -> {
                    if (out.step() != CutJournal.Step.CLEANED) cutting = true;
                }
            }
            if (live.cutBusy(file)) cutting = true;

            // и нельзя: отложенное продолжение, файл замка/идущей записи.
            if (out.deferred() > 0 || live.locked(file) || live.current(file)) blocked = true;
        }
        // If no file was found, NONE is returned even when a guard would have blocked deletion.
        if (files.isEmpty()) return new Planned(NONE, List.of());
        Plan plan;
        // Blocked wins over cutting. A failed step on a base that is also being cut gives
        // allowed=false with a null why.
        if (blocked) plan = new Plan(false, null, bytes, List.copyOf(files));
        else if (cutting) plan = new Plan(false, CUTTING, bytes, List.copyOf(files));
        else plan = new Plan(true, null, bytes, List.copyOf(files));
        return new Planned(plan, List.copyOf(ks));
    }

    /** Нарезка ещё впереди или идёт. Неизвестное состояние (null)
     *  считается таким же. */
    private static boolean pendingCut(String state) {
        if (state == null) return true;
        return switch (state) {
            // States are compared exactly and case-sensitively. Any other non-null value counts as
            // finished.
            case "RECORDING", "SAVING", "SAVED", "RESCUED", "CUTTING" -> true;
            default -> false;
        };
    }
}
