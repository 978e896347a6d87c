/*
 * Finds quick frames under votivess/quick/<base>, groups each frame's files by number and sorts
 * them into current session, today, younger than the cutoff, or old. Each old frame is checked
 * against its recording's index and is planned for deletion only when the index knows its
 * snapshot, the snapshot has a recording, and a verified piece holding it exists on disk. runAsync
 * chains the two steps on the io thread: it builds the plan with detail, removes the files with
 * delete, then marks the removed frames NONE in the index. The result reaches the client thread
 * through StorageIo.
 */
package ignis.votivess.store.storage;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.Consts;
import ignis.votivess.core.SsPaths;
import ignis.votivess.quick.QuickFrameStore;
import ignis.votivess.store.SnapshotIndex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Быстрые кадры {@code votivess/quick/<base>/sNN.*} старше N дней. Остаются
 *  кадры сегодняшние, текущей сессии, слепков без записи и слепков без
 *  готового куска записи ({@link StorageText#QUICK_KEPT}). */
public final class QuickCleaner {
    private QuickCleaner() {}

    /** Возраст, после которого кадр удаляется из настроек. */
    private static final int DAYS = Consts.QUICK_KEEP_DAYS;
    private static final long DAY_MS = 86_400_000L;
    /** {@code sNN.png}, {@code sNN.depth.png}, {@code sNN.json}; группа 1 — номер. */
    private static final Pattern FILE = Pattern.compile("^s(\\d+)(\\.png|\\.depth\\.png|\\.json)$");

    /** Кадр слепка: запись, номер, последнее изменение его файлов (мс) и их объём. */
    record Frame(String base, int n, long date, long bytes) {}

    /** delete — старые кадры к удалению; kept* — старые, но оставленные. */
    record Plan(List<Frame> delete, long bytes, int keptNoRecording, int keptNoPiece) {}

    /** План и раскладка всех кадров: моложе N дней, сегодняшние, текущей сессии. */
    record Detail(Plan plan, List<Frame> all, List<Frame> young, List<Frame> today, List<Frame> current) {}

    /**
     * Checks run in order: current session, then today, then younger than the cutoff, and only the
     * rest are looked up in the index. A frame from the current session is never planned, however
     * old it is.
     */
    static Detail detail(Path gameDir, long nowMs, int days, String currentBase) {
        List<Frame> all = new ArrayList<>(), young = new ArrayList<>(), today = new ArrayList<>(),
                current = new ArrayList<>(), delete = new ArrayList<>();
        int noRecording = 0, noPiece = 0;
        long bytes = 0;
        LocalDate day = dayOf(nowMs);
        // days is widened to long by DAY_MS, so there is no int overflow. With days = 7, cutoff =
        // now - 604_800_000; a frame dated exactly at the cutoff is not younger and counts as old.
        long cutoff = nowMs - days * DAY_MS;
        Map<String, IndexView.Rec> recs = new HashMap<>();
        for (Path dir : StorageCleaner.list(gameDir.resolve("votivess").resolve("quick"))) {
            if (!Files.isDirectory(dir)) continue;
            String base = dir.getFileName().toString();
            for (Frame f : frames(dir, base)) {
                all.add(f);
                if (base.equals(currentBase)) current.add(f);
                else if (dayOf(f.date()).equals(day)) today.add(f);
                else if (f.date() > cutoff) young.add(f);
                else {
                    // Each base's index is read once. The containsKey test also caches a null
                    // result, so a missing index is not read again for every old frame.
                    if (!recs.containsKey(base)) recs.put(base, IndexView.read(gameDir, base));
                    IndexView.Rec rec = recs.get(base);
                    IndexView.Snap snap = rec == null ? null : snap(rec, f.n());
                    // A frame the index no longer knows counts as one without a recording.
                    if (snap == null || rec.noRecording(snap)) noRecording++;
                    else if (!pieceReady(gameDir, rec, f.n())) noPiece++;
                    else { delete.add(f); bytes += f.bytes(); }
                }
            }
        }
        return new Detail(new Plan(List.copyOf(delete), bytes, noRecording, noPiece),
                List.copyOf(all), List.copyOf(young), List.copyOf(today), List.copyOf(current));
    }

    /** Кадры папки записи по номерам. */
    private static List<Frame> frames(Path dir, String base) {
        // TreeMap keeps frame numbers ascending. Slot 0 is the newest modification time among the
        // frame's files and slot 1 their summed size.
        Map<Integer, long[]> byN = new TreeMap<>(); // {date, bytes}
        for (Path p : StorageCleaner.list(dir)) {
            Matcher m = FILE.matcher(p.getFileName().toString());
            if (!m.matches() || !Files.isRegularFile(p)) continue;
            int n;
            // \d+ can exceed int range; such a name throws here and is skipped rather than failing
            // the scan.
            try { n = Integer.parseInt(m.group(1)); } catch (NumberFormatException e) { continue; }
            long[] f = byN.computeIfAbsent(n, k -> new long[2]);
            // Taking the maximum means a frame is old only when all of its files are old.
            try { f[0] = Math.max(f[0], Files.getLastModifiedTime(p).toMillis()); }
            catch (IOException ignored) { /* без даты — как очень старый */ }
            f[1] += StorageCleaner.size(p);
        }
        List<Frame> out = new ArrayList<>();
        byN.forEach((n, f) -> out.add(new Frame(base, n, f[0], f[1])));
        return out;
    }

    private static IndexView.Snap snap(IndexView.Rec rec, int n) {
        for (IndexView.Snap s : rec.snaps()) if (s.n() == n) return s;
        return null;
    }

    /** Слепок попал в сверенный кусок, файл которого лежит на диске. */
    private static boolean pieceReady(Path gameDir, IndexView.Rec rec, int n) {
        for (IndexView.Out out : rec.outs())
            for (IndexView.Piece p : out.pieces()) {
                // Unverified pieces do not count, and neither do verified ones whose file resolves
                // to null or is missing, so the frame is kept.
                if (!p.verified() || !p.snaps().contains(n)) continue;
                Path file = IndexView.resolve(gameDir, p.file());
                if (file != null && Files.isRegularFile(file)) return true;
            }
        return false;
    }

    /**
     * Uses the system default zone, so "today" means the local calendar day of the machine.
     */
    private static LocalDate dayOf(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Имя кадра {@code sNN}. */
    static String nn(int n) {
        return QuickFrameStore.nn(n);
    }

    /** Удаляет файлы кадров; {@code dry} — только лог «удалил бы». */
    static StorageCleaner.Result delete(Path gameDir, List<Frame> frames, boolean dry) {
        // In dry mode every frame is counted as deleted with its bytes. A failed frame is left out
        // of both counts.
        int deleted = 0;
        long bytes = 0;
        List<String> failed = new ArrayList<>();
        for (Frame f : frames) {
            Path dir = gameDir.resolve("votivess").resolve("quick").resolve(f.base());
            String nn = nn(f.n());
            if (dry) {
                DaldelinSS.LOG.info("DaldelinSS storage: удалил бы кадр {}/{}", f.base(), nn);
            } else {
                // One IOException stops the remaining extensions for that frame, so some of its
                // files may stay behind.
                try {
                    for (String ext : new String[]{".png", ".depth.png", ".json"})
                        Files.deleteIfExists(dir.resolve(nn + ext));
                } catch (IOException e) {
                    failed.add(f.base() + "/" + nn + ": " + e.getClass().getSimpleName());
                    DaldelinSS.LOG.warn("DaldelinSS storage: кадр {}/{} не удалён: {}", f.base(), nn, e.toString());
                    continue;
                }
            }
            deleted++;
            bytes += f.bytes();
        }
        // An empty list writes no summary log line.
        if (!frames.isEmpty())
            DaldelinSS.LOG.info("DaldelinSS storage: старые быстрые кадры — удалено {} ({} байт), не удалено {}",
                    deleted, bytes, failed);
        return new StorageCleaner.Result(deleted, bytes, List.copyOf(failed));
    }

    /** «Очистить…» быстрые кадры из настроек: старше {@link #DAYS} дней, состояние кадра в индексе — NONE. */
    public static void runAsync(Consumer<StorageCleaner.Result> onMain) {
        StorageIo.async("хранение: старые быстрые кадры", () -> {
            Path game = SsPaths.gameDir();
            List<Frame> old = detail(game, System.currentTimeMillis(), DAYS, SnapshotIndex.sessionBase()).plan().delete();
            StorageCleaner.Result r = delete(game, old, false);
            // The index is reset only for frames whose meta file is gone, so a frame whose
            // deletion failed keeps its index state. If the job throws, onMain gets
            // StorageCleaner.FAILED instead.
            for (Frame f : old)
                if (!Files.exists(QuickFrameStore.meta(f.base(), f.n())))
                    SnapshotIndex.updateQuick(f.base(), f.n(), SnapshotIndex.QuickState.NONE, 0, 0, 0L, false);
            return r;
        }, StorageCleaner.FAILED, onMain);
    }
}
