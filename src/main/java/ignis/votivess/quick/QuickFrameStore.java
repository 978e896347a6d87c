/*
 * Maps a frame, identified by a base directory name and a number, to its colour PNG, depth PNG and
 * JSON metadata files, and tracks each frame's state. States held in memory take priority;
 * otherwise the presence of the JSON decides between SAVED and NONE. day scans every base
 * directory whose name starts with the requested date and builds a sorted list of entries from the
 * JSON files. startupScan removes temporary files and PNGs left without JSON after an interrupted
 * write, marking those frames FAILED. The remove methods delete files or only reset state, then
 * clear the frame's entry in the snapshot index.
 */
package ignis.votivess.quick;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.store.SnapshotIndex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Файлы быстрых кадров на диске и состояние кадров: пути, лента дня, уборка и удаление.
 */
public final class QuickFrameStore {
    private QuickFrameStore() {
    }

    /** Состояние кадра. */
    public enum State { NONE, PENDING, SAVED, FAILED }

    /**
     * Кадр в ленте дня, прочитанный из его {@code .json}; неразобранный JSON или отсутствующий PNG
     * дают {@link State#FAILED}.
     */
    public record Entry(String base, String sid, int n, long wall, int w, int h, boolean depth, State state) {
    }

    /** Состояния кадров в памяти, ключ — {@code base/nn}. */
    private static final Map<String, State> LIVE = new ConcurrentHashMap<>();

    /** {@code nn} кадра: не меньше двух цифр — s01... s10... */
    public static String nn(int n) {
        // 7 becomes s07 and 12 becomes s12; numbers of 100 and above get three or more digits.
        return n < 10 ? "s0" + n : "s" + n;
    }

    public static Path dir(String base) {
        return SsPaths.quickDir(base);
    }

    public static Path color(String base, int n) {
        return dir(base).resolve(nn(n) + ".png");
    }

    public static Path depth(String base, int n) {
        return dir(base).resolve(nn(n) + ".depth.png");
    }

    public static Path meta(String base, int n) {
        return dir(base).resolve(nn(n) + ".json");
    }

    /** Состояние из памяти; иначе {@code SAVED}, если есть {@code .json}, иначе {@code NONE}. */
    public static State state(String base, int n) {
        // An in-memory state overrides the disk, so a frame marked PENDING still reports PENDING
        // even after its JSON appears, until it is marked again.
        State live = LIVE.get(key(base, n));
        if (live != null) {
            return live;
        }
        return Files.isRegularFile(meta(base, n)) ? State.SAVED : State.NONE;
    }

    static void mark(String base, int n, State state) {
        if (state == State.NONE) {
            LIVE.remove(key(base, n));
        } else {
            LIVE.put(key(base, n), state);
        }
    }

    private static String key(String base, int n) {
        return base + "/" + nn(n);
    }

    /** Кадры дня, где {@code YYYY-MM-DD} берётся из {@code base} (префикс {@code nr_} снимается). */
    public static List<Entry> day(LocalDate day) {
        // A missing quick directory yields an empty list rather than an error.
        List<Entry> out = new ArrayList<>();
        Path root = SsPaths.quickDir();
        if (!Files.isDirectory(root)) {
            return out;
        }
        try (Stream<Path> dirs = Files.list(root)) {
            for (Path dir : dirs.filter(Files::isDirectory).toList()) {
                String base = dir.getFileName().toString();
                if (!sameDay(base, day)) {
                    continue;
                }
                collect(dir, base, out);
            }
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS quick: лента дня не прочитана: {}", e.toString());
        }
        // Ordered by capture time, with the frame number breaking ties; entries that failed to
        // parse have wall 0 and sort first.
        out.sort(Comparator.comparingLong(Entry::wall).thenComparingInt(Entry::n));
        return out;
    }

    private static void collect(Path dir, String base, List<Entry> out) {
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                // Only names of the form s<digits>.json are considered; number rejects anything
                // after the s that does not parse.
                if (!name.endsWith(".json") || !name.startsWith("s")) {
                    continue;
                }
                int n = number(name.substring(0, name.length() - ".json".length()));
                if (n < 0) {
                    continue;
                }
                Entry entry = read(file, base, n);
                if (entry != null) {
                    out.add(entry);
                }
            }
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS quick: кадры {} не прочитаны: {}", dir, e.toString());
        }
    }

    private static Entry read(Path json, String base, int n) {
        try {
            JsonObject o = JsonParser.parseString(Files.readString(json, StandardCharsets.UTF_8)).getAsJsonObject();
            String sid = o.has("sid") && !o.get("sid").isJsonNull() ? o.get("sid").getAsString() : null;
            // A missing wall field falls back to the JSON file's modification time.
            long wall = o.has("wall") ? o.get("wall").getAsLong() : Files.getLastModifiedTime(json).toMillis();
            int w = o.has("w") ? o.get("w").getAsInt() : 0;
            int h = o.has("h") ? o.get("h").getAsInt() : 0;
            // Depth counts only when the depth field is a JSON object; any other value, or none,
            // means false.
            boolean depth = o.has("depth") && o.get("depth").isJsonObject();
            // A missing colour PNG forces FAILED whatever the JSON says; otherwise state applies
            // the usual memory-then-disk rule.
            State state = Files.isRegularFile(color(base, n)) ? state(base, n) : State.FAILED;
            return new Entry(base, sid, n, wall, w, h, depth, state);
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS quick: {} не разобран: {}", json, e.toString());
            // An unreadable or malformed file still yields an entry, so the frame shows up as
            // FAILED instead of vanishing from the list.
            return new Entry(base, null, n, 0L, 0, 0, false, State.FAILED);
        }
    }

    private static boolean sameDay(String base, LocalDate day) {
        // After dropping an nr_ prefix, the first ten characters must have the year at positions
        // 0–3, month at 5–6 and day at 8–9; the separator characters at 4 and 7 are not checked.
        String s = base.startsWith("nr_") ? base.substring(3) : base;
        if (s.length() < 10) {
            return false;
        }
        try {
            int y = Integer.parseInt(s.substring(0, 4));
            int m = Integer.parseInt(s.substring(5, 7));
            int d = Integer.parseInt(s.substring(8, 10));
            return day.getYear() == y && day.getMonthValue() == m && day.getDayOfMonth() == d;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static int number(String nn) {
        // A lone s or a name that does not start with s gives -1, which callers treat as not a
        // frame.
        if (nn.length() < 2 || nn.charAt(0) != 's') {
            return -1;
        }
        try {
            return Integer.parseInt(nn.substring(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static LocalDate dayOf(long wall) {
        // Uses the system's default time zone, so the same timestamp can fall on a different day
        // on another machine.
        return Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Уборка после обрыва: удаляет {@code .tmp} и PNG без своего {@code .json}, помечая такие кадры
     * {@link State#FAILED}.
     */
    public static void startupScan() {
        Path root = SsPaths.quickDir();
        if (!Files.isDirectory(root)) {
            return;
        }
        int tmp = 0;
        int half = 0;
        try (Stream<Path> dirs = Files.list(root)) {
            for (Path dir : dirs.filter(Files::isDirectory).toList()) {
                String base = dir.getFileName().toString();
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : files.toList()) {
                        String name = file.getFileName().toString();
                        // Temporary files are deleted whatever frame they belong to, since their
                        // names end in .tmp rather than .png.
                        if (name.endsWith(".tmp")) {
                            if (delete(file)) {
                                tmp++;
                            }
                            continue;
                        }
                        if (!name.endsWith(".png")) {
                            continue;
                        }
                        // Both s07.png and s07.depth.png reduce to s07, so a depth image without
                        // JSON is cleaned up the same way as a colour image.
                        int n = number(name.endsWith(".depth.png")
                                ? name.substring(0, name.length() - ".depth.png".length())
                                : name.substring(0, name.length() - ".png".length()));
                        if (n >= 0 && !Files.isRegularFile(meta(base, n))) {
                            if (delete(file)) {
                                half++;
                                // Marking happens only after a successful delete; a PNG that could
                                // not be removed keeps its previous state.
                                mark(base, n, State.FAILED);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException while listing any single directory ends the whole scan, so later
            // directories are not cleaned.
            DaldelinSS.LOG.warn("DaldelinSS quick: уборка {} не закончена: {}", root, e.toString());
        }
        // Logs only when something was removed, so a clean start writes nothing.
        if (tmp > 0 || half > 0) {
            DaldelinSS.LOG.info("DaldelinSS quick: убрано после обрыва — недописанных файлов {}, кадров без JSON {}",
                    tmp, half);
        }
    }

    /** Удаляет файлы кадра и снимает его из индекса. */
    public static int remove(String base, int n) {
        return remove(base, n, false);
    }

    /** Удаляет файлы кадра с их {@code .tmp} и сбрасывает его состояние; возвращает число удалённых файлов. */
    public static int removeFiles(String base, int n) {
        int removed = 0;
        // The count covers only these three files; the .tmp siblings deleted alongside them are
        // not counted.
        for (Path p : new Path[]{color(base, n), depth(base, n), meta(base, n)}) {
            if (delete(p)) {
                removed++;
            }
            // Names are built by appending, for example s07.png.tmp next to s07.png.
            delete(p.resolveSibling(p.getFileName() + ".tmp"));
        }
        // Resets the in-memory state, so state falls back to checking whether the JSON is still on
        // disk.
        mark(base, n, State.NONE);
        return removed;
    }

    /**
     * Убирает кадр из ленты и индекса; при {@code keepFiles} файлы остаются на диске, сбрасывается
     * только состояние.
     */
    public static int remove(String base, int n, boolean keepFiles) {
        int removed = 0;
        // With keepFiles only the in-memory state is reset; a JSON still on disk makes state
        // report SAVED again.
        if (keepFiles) {
            mark(base, n, State.NONE);
        } else {
            removed = removeFiles(base, n);
        }
        // The index entry is cleared in both branches, even when no file was deleted.
        SnapshotIndex.updateQuick(base, n, SnapshotIndex.QuickState.NONE, 0, 0, 0L, false);
        DaldelinSS.LOG.info("DaldelinSS quick: кадр {}/{} убран из ленты, {}", base, nn(n),
                keepFiles ? "файлы оставлены (PNG цел)" : "файлов удалено " + removed);
        return removed;
    }

    private static boolean delete(Path file) {
        try {
            // False covers both a file that was already absent and one whose deletion failed, and
            // the latter is logged.
            return Files.deleteIfExists(file);
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS quick: {} не удалён: {}", file, e.toString());
            return false;
        }
    }
}
