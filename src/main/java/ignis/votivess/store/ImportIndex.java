/*
 * Manages snapshot index files for imported frames. pickBase() searches outward from a timestamp
 * for a base that no index, quick directory, project file or current session already uses.
 * create() writes a new single-row index through a temporary file, then rereads it to confirm the
 * stored sid. ensure() restores a missing index or a missing or unsaved row, and reports failures
 * through the log instead of throwing. document() and row() define the JSON schema that both paths
 * write.
 */
package ignis.votivess.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SafeFiles;
import ignis.votivess.core.SsPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Индекс снимков для импортированных кадров: база "nr_" + штамп времени,
 * одна строка на снимок с сохранённой миниатюрой.
 */
public final class ImportIndex {
    /** server.name в индексах импорта */
    public static final String SERVER_NAME = "Импорт";

    /**
     * Nulls are serialized so that the fields row() and document() set to JsonNull appear
     * explicitly in the file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    private static final int VERSION = 1;
    /* насколько секунд в обе стороны ищется свободная база */
    private static final int PICK_SPAN_S = 3600;
    private static final DateTimeFormatter BASE_TIME = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");

    private ImportIndex() {
    }

    /** выделенная nr-база + её время начала */
    public record Pick(String base, long startWall) {
    }

    /**
     * Ищет свободную базу около wall (округлённого вниз до секунды): по очереди
     * +k и -k секунд, не выходя за местные сутки. Нет свободной — null.
     */
    public static Pick pickBase(long wall) {
        // floorDiv rounds toward negative infinity, so negative times also round down to a whole
        // second.
        long sec = Math.floorDiv(wall, 1000) * 1000;
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = Instant.ofEpochMilli(sec).atZone(zone).toLocalDate();
        // Candidates are tried in the order +0, +1, -1, +2, -2, and so on up to ±3600 s, which is
        // at most 7201 bases. The first free one wins, so the closest time is preferred, with a
        // later time before an earlier one at equal distance.
        for (int k = 0; k <= PICK_SPAN_S; k++) for (int sign = 1; sign >= -1; sign -= 2) {
            if (k == 0 && sign < 0) continue;
            long t = sec + sign * (long) k * 1000;
            // Times that fall on another local day are skipped. Near midnight, therefore, only one
            // side of the search is used.
            if (!Instant.ofEpochMilli(t).atZone(zone).toLocalDate().equals(day)) continue;
            String base = Session.PSEUDO_PREFIX + Session.stamp(t);
            if (free(base)) return new Pick(base, t);
        }
        return null;
    }

    /** нет ни индекса, ни кэша, ни проекта, ни текущей сессии с такой базой */
    private static boolean free(String base) {
        if (Files.exists(SsPaths.indexFile(base)) || Files.exists(SsPaths.quickDir(base))) return false;
        if (Files.exists(SsPaths.projectsDir().resolve(base + ".json"))) return false;
        if (base.equals(SnapshotIndex.sessionBase())) return false;
        return SnapshotIndex.readIndex(base) == null;
    }

    /**
     * Пишет новый индекс с первой строкой; существующий файл не перезаписывается.
     * После записи индекс перечитывается, и при чужом sid файл удаляется.
     */
    public static void create(Pick pick, String sid, long wall, int w, int h, long bytes)
            throws IOException {
        Path file = SsPaths.indexFile(pick.base());
        // An existing index is refused before anything is written, so create() never replaces
        // another index through the temporary file.
        if (Files.exists(file)) throw new IOException("индекс " + file.getFileName() + " уже есть");
        JsonObject root = document(pick.base(), sid, pick.startWall(), row(1, wall, sid, w, h, bytes));
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            move(tmp, file);
        } catch (IOException | RuntimeException e) {
            // If writing or moving fails, the temporary file is removed before the original
            // exception is rethrown.
            deleteQuietly(tmp);
            throw e;
        }
        // The file is reread after it is written. If the stored recording.sid differs or cannot be
        // read, the new index is deleted and an exception is raised.
        JsonObject seen = SnapshotIndex.readIndex(pick.base());
        String seenSid = seen != null && seen.get("recording") instanceof JsonObject r ? str(r, "sid") : null;
        if (!sid.equals(seenSid)) {
            deleteQuietly(file);
            throw new IOException("индекс " + pick.base() + " читается с чужим sid " + seenSid);
        }
    }

    /**
     * Следит, чтобы в индексе base была строка n с сохранённым quick:
     * нет индекса — создаёт его, строки нет — дописывает, есть — заменяет quick.
     *
     * @return true, если строка в индексе
     */
    public static boolean ensure(String base, int n, String sid, long wall, int w, int h, long bytes) {
        JsonObject doc = SnapshotIndex.readIndex(base);
        if (doc == null) {
            try {
                // Without an index, the start time is parsed from the base itself, and a failed
                // create is logged and reported as false. The new index's only row is numbered 1,
                // not n.
                create(new Pick(base, startWallOf(base, wall)), sid, wall, w, h, bytes);
                return true;
            } catch (IOException | RuntimeException e) {
                DaldelinSS.LOG.warn("DaldelinSS import: индекс {} не восстановлен: {}", base, e.toString());
                return false;
            }
        }
        // A row already marked SAVED is left untouched and nothing is written.
        if (saved(doc, n)) return true;
        JsonObject want = row(n, wall, sid, w, h, bytes);
        // The edit replaces only the quick object of the first row whose n matches, leaving its
        // other fields as they are. With no match, the full row is appended. The callback returns
        // true in both branches.
        boolean ok = SnapshotIndex.editSnaps(base, snaps -> {
            for (int i = 0; i < snaps.size(); i++) {
                if (!(snaps.get(i) instanceof JsonObject s) || num(s, "n") != n) continue;
                s.add("quick", want.get("quick"));
                return true;
            }
            snaps.add(want);
            return true;
        });
        if (ok) {
            DaldelinSS.LOG.info("DaldelinSS import: строка {} №{} возвращена в индекс", base, n);
        }
        return ok;
    }

    /* ---------- схема ---------- */

    static JsonObject document(String base, String sid, long startWall, JsonObject row) {
        JsonObject rec = new JsonObject();
        rec.addProperty("base", base);
        rec.addProperty("sid", sid);
        rec.addProperty("state", "NONE");
        rec.addProperty("startWall", startWall);
        rec.addProperty("keep", false);
        JsonObject server = new JsonObject();
        server.add("addr", JsonNull.INSTANCE);
        server.addProperty("name", SERVER_NAME);
        rec.add("server", server);
        JsonObject root = new JsonObject();
        root.addProperty("v", VERSION);
        root.add("recording", rec);
        JsonArray snaps = new JsonArray();
        snaps.add(row);
        root.add("snaps", snaps);
        root.add("outputs", new JsonArray());
        return root;
    }

    static JsonObject row(int n, long wall, String sid, int w, int h, long bytes) {
        JsonObject o = new JsonObject();
        o.addProperty("n", n);
        o.add("marker", JsonNull.INSTANCE);
        o.addProperty("wall", wall);
        o.add("dim", JsonNull.INSTANCE);
        o.add("logSid", JsonNull.INSTANCE);
        o.add("cam", JsonNull.INSTANCE);
        /* путь к миниатюре относительно каталога игры, с прямыми слэшами */
        o.addProperty("thumb", SsPaths.gameDir().relativize(SsPaths.thumb(sid, n)).toString().replace('\\', '/'));
        JsonObject q = new JsonObject();
        q.addProperty("state", SnapshotIndex.QuickState.SAVED.name());
        q.addProperty("w", w);
        q.addProperty("h", h);
        q.addProperty("bytes", bytes);
        q.addProperty("depth", false);
        o.add("quick", q);
        return o;
    }

    private static boolean saved(JsonObject doc, int n) {
        // Only the first row with a matching n decides the result; later duplicates are ignored.
        if (!(doc.get("snaps") instanceof JsonArray snaps)) return false;
        for (JsonElement el : snaps) {
            if (!(el instanceof JsonObject s) || num(s, "n") != n) continue;
            return s.get("quick") instanceof JsonObject q
                    && SnapshotIndex.QuickState.SAVED.name().equals(str(q, "state"));
        }
        return false;
    }

    /* ---------- мелочь ---------- */

    /** Время из base (yyyy_MM_dd_HH_mm_ss, с префиксом nr_ или без); не разобралось — wall. */
    private static long startWallOf(String base, long wall) {
        String s = base.startsWith(Session.PSEUDO_PREFIX) ? base.substring(Session.PSEUDO_PREFIX.length()) : base;
        try {
            // The timestamp pattern is 19 characters long, so any suffix after it is ignored. A
            // base shorter than that throws, and the catch returns wall instead.
            return LocalDateTime.parse(s.substring(0, 19), BASE_TIME)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return wall;
        }
    }

    private static void move(Path tmp, Path file) throws IOException {
        SafeFiles.replace(tmp, file);
    }

    private static void deleteQuietly(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS import: {} не удалён: {}", p, e.toString());
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        // A missing key, JsonNull, an object or an array all give null.
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    private static long num(JsonObject o, String key) {
        JsonElement el = o.get(key);
        try {
            // A missing or non-numeric n reads as -1.
            return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()
                    ? el.getAsLong() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
