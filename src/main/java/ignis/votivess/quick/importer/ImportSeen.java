package ignis.votivess.quick.importer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Находит на диске кадры, уже добавленные импортом, по sha1 исходного файла — чтобы
 * тот же файл не лёг дублем.
 *
 * Индекс sha1 → папка строится одним проходом по {@code nr_*} при первом обращении к
 * корню, дальше пополняется через {@link #put}. Каждое попадание сверяется с диском.
 */
public final class ImportSeen {
    public static final String SOURCE = "import";
    private static final String PSEUDO_PREFIX = "nr_";

    private static final int N = 1;

    private ImportSeen() {}

    /** Найденный на диске импортированный кадр. */
    public record Hit(String base, int n, String sid, long wall, int w, int h, String file, long bytes) {}

    // ---- поиск ----

    private static final Map<String, String> BY_SHA1 = new ConcurrentHashMap<>();
    private static volatile Path scannedRoot;

    public static Hit find(Path quickRoot, String sha1) {
        // Rescans on the first call or when the root changes. scan drops the old root's entries.
        if (!quickRoot.equals(scannedRoot)) scan(quickRoot);
        String base = BY_SHA1.get(sha1);
        if (base == null) return null;

        // запись могла устареть — сверяем с диском и забываем, если не сошлась
        Hit hit = read(quickRoot, base, sha1);
        // The two-argument remove only deletes the entry if it still maps to this base, so a newer
        // put for the same sha1 survives.
        if (hit == null) BY_SHA1.remove(sha1, base);
        return hit;
    }

    /** Запоминает только что записанный импорт. */
    public static void put(String sha1, String base) {
        // Replaces any earlier folder for the same sha1.
        BY_SHA1.put(sha1, base);
    }

    /**
     * Читает кадр в папке {@code base}; null, если его файлов нет или это не импорт
     * с данным sha1.
     */
    public static Hit read(Path quickRoot, String base, String sha1) {
        Path dir = quickRoot.resolve(base);
        Path json = dir.resolve(nn() + ".json");
        Path png = dir.resolve(nn() + ".png");
        // Both the json and the png must exist. A frame with only one of them is not a hit.
        if (!Files.isRegularFile(json) || !Files.isRegularFile(png)) return null;

        JsonObject o = parse(json);
        if (o == null || !SOURCE.equals(str(o, "source"))) return null;
        JsonObject imp = o.get("import") instanceof JsonObject io ? io : null;
        if (imp == null || !sha1.equals(str(imp, "sha1"))) return null;

        String sid = str(o, "sid");
        // A missing or empty sid counts as no hit.
        if (sid == null || sid.isEmpty()) return null;

        long bytes;
        // bytes is the png size plus the json size. If either size cannot be read, there is no
        // hit.
        try {bytes = Files.size(png) + Files.size(json);} catch (IOException e) {return null;}

        // A missing or non-numeric wall, w or h becomes 0.
        return new Hit(base, N, sid, num(o, "wall"), (int) num(o, "w"), (int) num(o, "h"), str(imp, "file"), bytes);
    }

    /** Снимок {@code quick/} на момент первого обращения; появившееся позже на диске сюда не попадает. */
    private static synchronized void scan(Path quickRoot) {
        // This is checked again under the lock, because another thread may have finished scanning
        // this root while this one waited.
        if (quickRoot.equals(scannedRoot)) return;
        BY_SHA1.clear();

        int found = 0;
        if (Files.isDirectory(quickRoot)) {
            try (DirectoryStream<Path> dirs = Files.newDirectoryStream(quickRoot, PSEUDO_PREFIX + "*")) {
                for (Path dir : dirs) {
                    Path json = dir.resolve(nn() + ".json");
                    if (!Files.isRegularFile(json)) continue;

                    String text;
                    try {text = Files.readString(json, StandardCharsets.UTF_8);} catch (IOException e) {continue;}
                    // A file without the "import" key cannot match, so it is skipped before the
                    // JSON is parsed.
                    if (!text.contains("\"import\"")) continue; // дешёвый отсев до разбора JSON

                    JsonObject o = parse(text);
                    JsonObject imp = o != null && o.get("import") instanceof JsonObject io ? io : null;
                    String sha1 = imp == null ? null : str(imp, "sha1");
                    if (sha1 == null || !SOURCE.equals(str(o, "source"))) continue;

                    // при нескольких папках с тем же sha1 остаётся первая найденная
                    BY_SHA1.putIfAbsent(sha1, dir.getFileName().toString());
                    found++;
                }
            } catch (IOException e) {
                DaldelinSS.LOG.warn("DaldelinSS import: {} не прочитана: {}", quickRoot, e.toString());
            }
        }
        // This is set even after a read error, so a failed scan is not retried for the same root.
        // It is assigned last, so find's unlocked check skips scanning only once the index is
        // filled.
        scannedRoot = quickRoot;
        DaldelinSS.LOG.info("DaldelinSS import: импортированных кадров на диске — {}", found);
    }

    private static String nn() {
        return "s01";
    }

    private static JsonObject parse(Path json) {
        try {return parse(Files.readString(json, StandardCharsets.UTF_8));} catch (IOException e) {return null;}
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement el = JsonParser.parseString(text);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    private static long num(JsonObject o, String key) {
        JsonElement el = o.get(key);
        try {
            // Anything that is not a number, or cannot be read as a long, gives 0.
            return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber()
                    ? el.getAsLong() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
