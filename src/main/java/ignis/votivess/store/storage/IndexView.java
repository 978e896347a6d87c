/*
 * Reads per-base JSON index files from gameDir/votivess/index into immutable records: a Rec holds
 * snapshots and outputs, and each output holds its cut pieces. parse walks the JSON through the
 * obj/arr/str/integer/number helpers, which return null or an empty array instead of throwing, so
 * missing or mistyped fields become defaults rather than errors. A file that cannot be read or is
 * not a JSON object yields no record. resolve and norm turn stored path strings into one absolute
 * normalized form, so paths can be compared with equals.
 */
package ignis.votivess.store.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Разбор индексов JSON только для чтения: снимки, выходы записи и их куски. */
final class IndexView {
    /** Префикс псевдо-баз: их снимки считаются снятыми без записи. */
    static final String PSEUDO_PREFIX = "nr_";

    private IndexView() {}

    /**
     * k is 0 when missing, deferred is only the number of entries in the "deferred" array, and
     * step and raw are null when there is no "cut" object.
     */
    record Out(int k, String name, String orig, String link, String finalPath, String fullState,
               int deferred, String step, String raw, List<Piece> pieces) {}
    /** verified — флаг куска из индекса. */
    record Piece(String file, boolean verified, List<Integer> snaps) {}
    /**
     * wall is 0 when missing, and quick is the "state" string of the nested "quick" object or
     * null.
     */
    record Snap(int n, String marker, long wall, String quick) {}
    record Rec(String base, String state, boolean keep, List<Snap> snaps, List<Out> outs) {
        /** Снимок без записи: псевдо-база или нет маркера. */
        boolean noRecording(Snap s) { return base.startsWith(PSEUDO_PREFIX) || s.marker() == null; }
    }

    static Path indexDir(Path gameDir) {
        return gameDir.resolve("votivess").resolve("index");
    }

    static Path indexFile(Path gameDir, String base) {
        // The base is used unchanged: base "abc" maps to gameDir/votivess/index/abc.json.
        return indexDir(gameDir).resolve(base + ".json");
    }

    /** Все читаемые индексы. Битый один не роняет всё: предупреждение в лог,
     *  запись выпадает из списка. */
    static List<Rec> readAll(Path gameDir) {
        List<Rec> out = new ArrayList<>();
        Path dir = indexDir(gameDir);
        // A missing directory gives an empty list, not an error.
        if (!Files.isDirectory(dir)) return out;
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.json")) {
            for (Path f : ds) files.add(f);
        } catch (IOException e) {
            // If listing fails, an empty list is returned even when some names were already
            // collected.
            DaldelinSS.LOG.warn("DaldelinSS storage: {} не прочитана: {}",
                    dir, e.toString()); return out;
        }
        // Sorting by file name makes the result order independent of directory listing order.
        Collections.sort(files);
        for (Path f : files) {
            String name = f.getFileName().toString();
            // The "*.json" glob guarantees the suffix, so "abc.json" yields base "abc".
            Rec r = parse(name.substring(0, name.length() - ".json".length()), f);
            if (r != null) out.add(r);
        }
        return out;
    }

    static Rec read(Path gameDir, String base) {
        Path f = indexFile(gameDir, base);
        // An absent index file gives null, the same as an unreadable one.
        return Files.isRegularFile(f) ? parse(base, f) : null;
    }

    // ── разрешение путей и равенство ──

    /** Путь из index → нормализованный абсолютный. Относительный считается
     *  от корня игры. null — путь битый или пустой. */
    static Path resolve(Path gameDir, String stored) {
        if (stored == null || stored.isEmpty()) return null;
        try {
            Path p = Path.of(stored);
            // An absolute path is kept as it is. A relative one such as "replays/a.mcpr" becomes
            // gameDir/replays/a.mcpr, normalized.
            return norm(p.isAbsolute() ? p : gameDir.resolve(p));
        } catch (InvalidPathException e) { return null; }
    }

    /** Нормализованный абсолютный путь: единственная форма для сравнений. */
    static Path norm(Path p) {
        // toAbsolutePath uses the working directory for relative input, and normalize removes "."
        // and ".." without touching the file system or following links.
        return p.toAbsolutePath().normalize();
    }

    // ── разбор JSON в записи ──

    private static Rec parse(String base, Path file) {
        JsonObject root;
        try {
            JsonElement el = JsonParser.parseString(
                    Files.readString(file, StandardCharsets.UTF_8));
            // A root that is an array or primitive is dropped silently, without a log line.
            if (!el.isJsonObject()) return null;
            root = el.getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS storage: индекс {} не прочитан: {}",
                    file.getFileName(), e.toString()); return null;
        }
        JsonObject rec = obj(root, "recording");
        List<Snap> snaps = new ArrayList<>();
        for (JsonElement el : arr(root, "snaps")) {
            if (!el.isJsonObject()) continue;
            JsonObject s = el.getAsJsonObject();
            Integer n = integer(s, "n");
            // A snapshot without a readable integer n is dropped entirely.
            if (n == null) continue;
            JsonObject q = obj(s, "quick");
            Long wall = number(s, "wall");
            snaps.add(new Snap(n, str(s, "marker"),
                    wall == null ? 0L : wall, q == null ? null : str(q, "state")));
        }
        List<Out> outs = new ArrayList<>();
        for (JsonElement el : arr(root, "outputs")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            // A missing k becomes 0 below, so several outputs without k all share key 0.
            Integer k = integer(o, "k");
            JsonObject cut = obj(o, "cut");
            List<Piece> pieces = new ArrayList<>();
            for (JsonElement pe : arr(cut, "pieces")) {
                if (!pe.isJsonObject()) continue;
                JsonObject p = pe.getAsJsonObject();
                List<Integer> ns = new ArrayList<>();
                for (JsonElement se : arr(p, "snaps")) {
                    // Entries in a piece's snaps must be objects with n; bare numbers are skipped.
                    Integer n = se.isJsonObject()
                            ? integer(se.getAsJsonObject(), "n") : null;
                    if (n != null) ns.add(n);
                }
                // Gson parses a non-boolean primitive from its text, so only true or the string
                // "true" counts. The same rule applies to keep.
                JsonElement v = p.get("verified");
                pieces.add(new Piece(str(p, "file"),
                        v != null && v.isJsonPrimitive() && v.getAsBoolean(), ns));
            }
            outs.add(new Out(k == null ? 0 : k, str(o, "name"), str(o, "orig"),
                    str(o, "link"), str(o, "final"), str(o, "fullState"),
                    arr(o, "deferred").size(),
                    // имя шага нарезки как есть
                    cut == null ? null : str(cut, "step"),
                    cut == null ? null : str(cut, "raw"), pieces));
        }
        boolean keep = rec != null && rec.has("keep")
                && rec.get("keep").isJsonPrimitive() && rec.get("keep").getAsBoolean();
        return new Rec(base, rec == null ? null : str(rec, "state"),
                keep, snaps, outs);
    }

    // ── безопасный взгляд на JSON ──

    private static JsonObject obj(JsonObject o, String k) {
        // obj and arr accept a null parent so nested lookups chain without checks. arr returns a
        // fresh empty array, so loops over absent fields simply do nothing.
        JsonElement el = o == null ? null : o.get(k);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }
    private static JsonArray arr(JsonObject o, String k) {
        JsonElement el = o == null ? null : o.get(k);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : new JsonArray();
    }
    private static String str(JsonObject o, String k) {
        // Unlike obj and arr, str needs a non-null object; every call in parse passes one. A
        // numeric primitive comes back as its text.
        JsonElement el = o.get(k);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }
    private static Integer integer(JsonObject o, String k) {
        JsonElement el = o.get(k);
        // A primitive that cannot be read as an int, such as "abc" or a boolean, gives null
        // instead of an exception.
        try { return el != null && el.isJsonPrimitive() ? el.getAsInt() : null; }
        catch (NumberFormatException e) { return null; }
    }
    private static Long number(JsonObject o, String k) {
        JsonElement el = o.get(k);
        // Same rule as integer, for long values such as wall.
        try { return el != null && el.isJsonPrimitive() ? el.getAsLong() : null; }
        catch (NumberFormatException e) { return null; }
    }
}
