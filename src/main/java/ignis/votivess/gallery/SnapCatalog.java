/*
 * Builds the gallery's view of snapshots by reading each base's snapshot index and its cut
 * journal, then joining the two into records and per-snapshot entries. scan is the single reader.
 * It parses the index tolerantly, maps each snapshot number to the journal piece that holds it,
 * and derives a cut state for each entry. scanAll, scanDay, scanOne and scanDetailed all go
 * through scan. The public methods wrap these scans in GalleryIo.sync or GalleryIo.async, passing
 * a label and a fallback value. Nothing is cached, so every call rereads the index, the journal
 * and the piece files on disk.
 */
package ignis.votivess.gallery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ignis.votivess.core.SsPaths;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.store.cut.CutJournal;
import ignis.votivess.ui.edit.SnapRef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Каталог слепков галереи: собирает записи из индексов слепков и журнала нарезки.
 */
public final class SnapCatalog {

    private SnapCatalog() {}

    /** Состояние нарезки для отдельного слепка. */
    public enum State {
        READY,
        CUTTING,
        NOT_CUT,
        PIECE_MISSING,
        NO_RECORDING
    }

    /** Кусок видео, в который попал слепок. */
    public record Piece(String id, Path file, int at, int from, int to, List<Integer> snaps) {
    }

    /** Один слепок в галерее. */
    public record Entry(
            String base, String sid, int n, long wall, String logSid,
            String dim, SnapshotIndex.Cam cam, String thumb,
            State state, Piece piece, int k, String error,
            SnapshotIndex.QuickState quick, String quickWhy) {

        /**
         * Carries only base, number, wall time and logSid; the cut state, piece and camera are not
         * part of the reference.
         */
        public SnapRef ref() {
            return new SnapRef(base, n, wall, logSid);
        }
    }

    /** Одна запись со всеми её слепками. */
    public record Rec(
            String base, String sid, long startWall, long endWall,
            String serverAddr, String serverName, String recordingState,
            List<Entry> snaps) {
    }

    /** Префикс баз слепков, снятых без записи. */
    private static final String PSEUDO_PREFIX = "nr_";

    /** Время, зашитое в начало имени базы. */
    private static final DateTimeFormatter BASE_TIME = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");

    /** Все записи галереи, от новых к старым. */
    public static List<Rec> all() {
        return GalleryIo.sync("каталог слепков", SnapCatalog::scanAll, List.of());
    }

    public static void allAsync(Consumer<List<Rec>> onMain) {
        // A null result from the background scan is replaced by an empty list, so onMain never
        // receives null here.
        GalleryIo.async("каталог слепков", SnapCatalog::scanAll,
                r -> onMain.accept(r == null ? List.of() : r));
    }

    /** Все слепки одного дня. */
    public static List<Entry> day(LocalDate day) {
        return GalleryIo.sync("слепки дня " + day, () -> scanDay(day), List.of());
    }

    public static void dayAsync(LocalDate day, Consumer<List<Entry>> onMain) {
        GalleryIo.async("слепки дня " + day, () -> scanDay(day),
                r -> onMain.accept(r == null ? List.of() : r));
    }

    /** Один слепок по базе и номеру; {@code null}, если его нет. */
    public static Entry find(String base, int n) {
        return GalleryIo.sync("слепок " + base + " №" + n, () -> scanOne(base, n), null);
    }

    public static void findAsync(String base, int n, Consumer<Entry> onMain) {
        // Unlike the list variants, a null result reaches onMain unchanged, the same value scanOne
        // gives when the snapshot or its base index is absent.
        GalleryIo.async("слепок " + base + " №" + n, () -> scanOne(base, n), onMain);
    }

    /** Запись вместе с прочитанным для неё журналом нарезки. */
    record Scanned(Rec rec, CutJournal.Rec journal) {
    }

    static List<Rec> scanAll() {
        List<Rec> out = new ArrayList<>();
        for (Scanned s : scanDetailed()) out.add(s.rec());
        return Collections.unmodifiableList(out);
    }

    static List<Scanned> scanDetailed() {
        List<Scanned> out = new ArrayList<>();
        for (String base : SnapshotIndex.allBases()) {
            Scanned s = scan(base);
            if (s == null) continue;
            // Bases that have an index but no usable snapshot rows are dropped, so a record is
            // never listed empty.
            if (s.rec().snaps().isEmpty()) continue;
            out.add(s);
        }
        // Новые раньше.
        out.sort(Comparator.<Scanned>comparingLong(s -> s.rec().startWall())
                .thenComparing(s -> s.rec().base())
                .reversed());
        // Because reversed() wraps the whole comparator, records with the same start time also
        // come out in descending base order.
        return out;
    }

    /** Слепки записей, начатых в этот день. */
    static List<Entry> scanDay(LocalDate day) {
        List<Entry> out = new ArrayList<>();
        for (Rec rec : scanAll()) {
            // Filters on the record's start day, not each snapshot's wall time, so snapshots of a
            // record that runs past midnight are listed under the day it began; the day comes from
            // dayOf in the system time zone.
            if (day.equals(dayOf(rec.startWall()))) out.addAll(rec.snaps());
        }
        out.sort(Comparator.<Entry>comparingLong(Entry::wall)
                .thenComparing(Entry::base).thenComparingInt(Entry::n));
        return Collections.unmodifiableList(out);
    }

    static Entry scanOne(String base, int n) {
        // A null base yields null rather than an exception; a base with no index also yields null,
        // through scan.
        Scanned s = base == null ? null : scan(base);
        if (s == null) return null;
        for (Entry e : s.rec().snaps()) {
            if (e.n() == n) return e;
        }
        return null;
    }

    /** Читает одну базу; {@code null}, если у неё нет индекса. */
    static Scanned scan(String base) {
        // Without an index the base is not listed at all, even if a cut journal exists for it.
        JsonObject doc = SnapshotIndex.readIndex(base);
        if (doc == null) return null;

        // A missing journal is treated as having no outputs, which sends every entry to the
        // no-placement branch of entry.
        CutJournal.Rec journal = CutJournal.read(base);
        List<CutJournal.Out> outs = journal == null ? List.of() : journal.outs();

        JsonObject rec = obj(doc, "recording");
        String sid = str(rec, "sid");
        String state = str(rec, "state");
        // A missing or non-numeric startWall reads as 0 and falls back to the time encoded in the
        // base name, which can itself be 0.
        long startWall = (long) num(rec, "startWall", 0);
        if (startWall <= 0) startWall = wallOfBase(base);

        JsonObject server = obj(rec, "server");

        // Слепки без записи: резать для них нечего.
        boolean pseudo = base.startsWith(PSEUDO_PREFIX) || "NONE".equals(state);

        Map<Integer, Placed> placed = placePieces(outs);

        List<Entry> snaps = new ArrayList<>();
        // endWall starts at startWall and only grows, so it is never earlier than the start, even
        // when snapshots lack wall times.
        long endWall = startWall;
        for (JsonElement el : arr(doc, "snaps")) {
            if (!el.isJsonObject()) continue;
            JsonObject s = el.getAsJsonObject();
            // num returns a double, so a fractional n is truncated by the cast (3.7 becomes 3);
            // rows with no numeric n get -1 and are skipped.
            int n = (int) num(s, "n", -1);
            if (n < 0) continue;
            long wall = (long) num(s, "wall", 0);
            endWall = Math.max(endWall, wall);
            // placed.get(n) is null when no journal piece lists this number.
            snaps.add(entry(base, sid, n, s, pseudo, state, outs, placed.get(n)));
        }
        // Entries are ordered by wall time, then number, whatever their order in the index array.
        snaps.sort(Comparator.<Entry>comparingLong(Entry::wall).thenComparingInt(Entry::n));

        Rec r = new Rec(base, sid, startWall, endWall,
                str(server, "addr"), str(server, "name"), state,
                Collections.unmodifiableList(snaps));
        return new Scanned(r, journal);
    }

    /** Кусок, в котором лежит слепок, и вывод журнала, к которому он относится. */
    private record Placed(CutJournal.Out out, CutJournal.PieceRow row, int at) {}

    /**
     * Номер слепка → его кусок. Если слепок встречается в нескольких кусках, готовый
     * не вытесняется неготовым.
     */
    private static Map<Integer, Placed> placePieces(List<CutJournal.Out> all) {
        // ready() checks the file system for each candidate row, so placement reflects which piece
        // files exist at the moment of the scan.
        Map<Integer, Placed> map = new HashMap<>();
        for (CutJournal.Out out : all) {
            for (CutJournal.PieceRow row : out.pieces()) {
                for (CutJournal.PieceSnap ps : row.snaps()) {
                    Placed now = new Placed(out, row, ps.at());
                    Placed was = map.get(ps.n());
                    // Only a ready row can replace an earlier unready one. For example, if
                    // snapshot 4 is first seen in an unverified row and later in a verified row
                    // whose file exists, the later row wins. When both rows are ready, or neither
                    // is, the one met first in journal order stays.
                    if (was != null && (ready(was.row()) || !ready(row))) continue;
                    map.put(ps.n(), now);
                }
            }
        }
        return map;
    }

    private static Entry entry(String base, String sid, int n, JsonObject s, boolean pseudo,
                               String recState, List<CutJournal.Out> outs, Placed placed) {
        String marker = str(s, "marker");
        long wall = (long) num(s, "wall", 0);
        SnapshotIndex.Cam cam = cam(obj(s, "cam"));
        SnapshotIndex.QuickState quick = quickState(str(obj(s, "quick"), "state"));

        Piece piece = null;
        State st;
        int k = -1;
        String error = null;

        // Pseudo bases and snapshots with no marker field are NO_RECORDING regardless of the
        // journal; they keep k = -1 and no piece.
        if (pseudo || marker == null) {
            st = State.NO_RECORDING;
        } else if (placed != null) {
            CutJournal.Out out = placed.out();
            CutJournal.PieceRow row = placed.row();
            piece = piece(row, placed.at());
            k = out.k();
            // State comes from the row first, then from the step of the output that holds it.
            // Finished steps with no ready row mean the file is gone. FAILED carries the output's
            // error. Any other step is still in progress.
            if (ready(row)) {
                st = State.READY;
            } else if (out.step() == CutJournal.Step.VERIFIED || out.step() == CutJournal.Step.CLEANED) {
                // Нарезка закончена, а файла куска нет.
                st = State.PIECE_MISSING;
            } else if (out.step() == CutJournal.Step.FAILED) {
                st = State.NOT_CUT;
                error = out.error();
            } else {
                st = State.CUTTING;
            }
        } else {
            // Слепок не попал ни в один кусок: смотрим на журнал записи целиком.
            CutJournal.Out failed = null;
            boolean working = false;
            // An output in any non-final step wins over failures, so the snapshot shows CUTTING
            // while one output runs even if another has failed.
            for (CutJournal.Out out : outs) {
                CutJournal.Step step = out.step();
                if (step == CutJournal.Step.FAILED) {
                    // Из упавших предпочитается вывод без кусков.
                    if (failed == null || (!failed.pieces().isEmpty() && out.pieces().isEmpty())) {
                        failed = out;
                    }
                } else if (step != CutJournal.Step.VERIFIED && step != CutJournal.Step.CLEANED) {
                    working = true;
                }
            }
            if (working) {
                st = State.CUTTING;
            } else if (failed != null) {
                st = State.NOT_CUT;
                k = failed.k();
                error = failed.error();
            } else if (outs.isEmpty()) {
                st = "FAILED".equals(recState) ? State.PIECE_MISSING : State.CUTTING;
            } else {
                // Every output finished and none lists this snapshot, so its piece is reported
                // missing.
                st = State.PIECE_MISSING;
            }
        }

        // A blank or absent quick.why is stored as null, so callers need only a null check.
        String why = str(obj(s, "quick"), "why");
        return new Entry(base, sid, n, wall, str(s, "logSid"), str(s, "dim"),
                cam, str(s, "thumb"), st, piece, k, error, quick,
                why == null || why.isBlank() ? null : why);
    }

    /** Кусок проверен и его файл лежит на диске. */
    private static boolean ready(CutJournal.PieceRow row) {
        // Both the journal's verified flag and a regular file at the resolved path are required; a
        // verified row whose file was deleted is not ready.
        if (!row.verified() || row.file() == null) return false;
        Path file = resolve(row.file());
        return file != null && Files.isRegularFile(file);
    }

    private static Piece piece(CutJournal.PieceRow row, int at) {
        List<Integer> ns = new ArrayList<>();
        for (CutJournal.PieceSnap ps : row.snaps()) ns.add(ps.n());
        // The piece lists every snapshot number in its row, this one included; its file is null
        // when the stored path is blank or cannot be parsed.
        return new Piece(row.id(), resolve(row.file()), at, row.from(), row.to(),
                Collections.unmodifiableList(ns));
    }

    /** Путь из журнала: абсолютный или относительно папки игры. */
    static Path resolve(String stored) {
        if (stored == null || stored.isBlank()) return null;
        try {
            Path p = Path.of(stored);
            // Relative paths are joined to the game directory, then made absolute and normalized.
            // Path.of throws InvalidPathException, a RuntimeException, on malformed input, and
            // that becomes null.
            return (p.isAbsolute() ? p : SsPaths.gameDir().resolve(p)).toAbsolutePath().normalize();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** День по часовому поясу этой машины. */
    public static LocalDate dayOf(long wall) {
        // Uses the system default zone, so the same wall time can fall on different days on
        // machines set to different zones.
        return Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Время записи из имени базы; 0, если имя его не содержит. */
    static long wallOfBase(String base) {
        String s = base.startsWith(PSEUDO_PREFIX) ? base.substring(PSEUDO_PREFIX.length()) : base;
        // 19 is the length of the yyyy_MM_dd_HH_mm_ss pattern; shorter names cannot hold it, and
        // characters after the first 19 are ignored. The nr_ prefix is stripped first so pseudo
        // bases parse the same way.
        if (s.length() < 19) return 0L;
        try {
            return LocalDateTime.parse(s.substring(0, 19), BASE_TIME)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return 0L;
        }
    }

    private static SnapshotIndex.Cam cam(JsonObject c) {
        if (c == null) return null;
        return new SnapshotIndex.Cam(
                num(c, "x", 0), num(c, "y", 0), num(c, "z", 0),
                (float) num(c, "yaw", 0), (float) num(c, "pitch", 0),
                (float) num(c, "fov", 70), str(c, "persp"));
    }

    private static SnapshotIndex.QuickState quickState(String name) {
        if (name == null) return SnapshotIndex.QuickState.NONE;
        try {
            // The name must match a QuickState constant exactly, case included; a null or unknown
            // name becomes NONE.
            return SnapshotIndex.QuickState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return SnapshotIndex.QuickState.NONE;
        }
    }

    /** Терпимое чтение индекса: неверное поле даёт значение по умолчанию. */
    static JsonObject obj(JsonObject o, String key) {
        // A null parent, a missing key or a wrong JSON type all give null, which lets lookups
        // chain, as in str(obj(rec, "server"), "addr").
        if (o == null) return null;
        JsonElement el = o.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        // Returns a new empty array rather than null, so loops over the result need no check.
        if (o == null) return new JsonArray();
        JsonElement el = o.get(key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement el = o.get(key);
        // Any primitive is returned as text, so a numeric or boolean field reads as its string
        // form.
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    static double num(JsonObject o, String key, double def) {
        if (o == null) return def;
        JsonElement el = o.get(key);
        // Only numeric primitives count; a quoted number such as "5" yields def.
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()
                ? el.getAsDouble() : def;
    }
}
