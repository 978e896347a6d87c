/*
 * Builds one day's list of quick frames by reading the per-recording index JSON files under one
 * root and the per-recording frame directories under another, then reconciling each index row with
 * the files actually present and with a live-state callback for frames still being captured. scan
 * makes two passes, index first and then directories, and fromFiles, withJson and refresh decide
 * whether each frame is SAVED, PENDING or FAILED and attach a reason code. Read failures go to the
 * warn callback and leave the frame without data rather than throwing. An instance holds an
 * immutable list that remove and replace swap out as a whole.
 */
package ignis.votivess.quick.session;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.quick.QuickFrameStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Лента быстрых кадров за день, собранная из индекса и файлов кадров на диске.
 * Здесь только чтение и мелкие правки ленты.
 */
public final class QuickDay {

    /**
     * Reason codes this class assigns itself; WHY_OFF is also what makes scan hide a NONE frame
     * instead of showing it as failed.
     */
    public static final String WHY_MISSING = "missing";
    public static final String WHY_EXIT = "exit";
    public static final String WHY_OFF = "off";

    /** Текст для пользователя по коду причины из {@code quick.why}. */
    public static String reason(String why) {
        // null is mapped to "" first because a switch on a null String throws
        // NullPointerException; "" and any unlisted code fall through to the default text.
        return switch (why == null ? "" : why) {
            case "gpu" -> "Видеокарта не отдала кадр";
            case "vram" -> "Не хватило видеопамяти";
            case "mem" -> "Не хватило оперативной памяти — закрой лишние программы";
            case "resize" -> "Окно меняло размер в момент снимка";
            case "pbo" -> "Видеокарта ещё отдавала прошлые кадры";
            case "targets" -> "Захват кадра не подготовился";
            case "disk", "write" -> "Не удалось записать файл";
            case "timeout" -> "Игра не нарисовала кадр за 2 с (окно свёрнуто или лаг)";
            case "exit" -> "Игра закрылась раньше, чем кадр записался";
            case "busy" -> "Предыдущий кадр ещё снимался";
            case "off" -> "Быстрый кадр выключен";
            case "missing" -> "Файл кадра повреждён или удалён"; // сверка при загрузке
            default -> "Причина неизвестна";
        };
    }

    private final LocalDate date;
    /**
     * Reassigned by remove and replace, each time to a fresh unmodifiable copy, so a list already
     * handed out by frames() never changes under its holder.
     */
    private List<Frame> frames;

    /**
     * Кадр в ленте: строка {@code snaps} из индекса вместе с состоянием файлов.
     * {@code why} — код причины неудачи, {@code marker} — метка снимка, пока
     * запись жива.
     */
    public record Frame(String base, String sid, int n, long wall,
                        int w, int h, boolean depth, QuickFrameStore.State state,
                        String thumb, String logSid, String why, String marker) {
        /**
         * Short form for frames without a reason or marker; both are left null.
         */
        public Frame(String base, String sid, int n, long wall, int w, int h,
                     boolean depth, QuickFrameStore.State state, String thumb, String logSid) {
            this(base, sid, n, wall, w, h, depth, state, thumb, logSid, null, null);
        }

        /**
         * Identity of a frame within a day, e.g. base "abc" and n 3 give "abc/3"; scan builds its
         * hidden-set entries the same way, so the two must stay in step.
         */
        public String key() {
            return base + "/" + n;
        }

        public boolean pending() {
            return state == QuickFrameStore.State.PENDING;
        }

        public boolean failed() {
            return state == QuickFrameStore.State.FAILED;
        }

        /**
         * State and depth are always replaced, so withState(FAILED, 0, 0, false, null) keeps w, h
         * and sid but clears depth; negative sizes also keep the old values.
         */
        Frame withState(QuickFrameStore.State s, int w, int h, boolean depth, String sid) {
            // Нулевые размеры и null-sid оставляют прежние значения; why и marker не трогаем.
            return new Frame(base, sid != null ? sid : this.sid, n, wall,
                    w > 0 ? w : this.w, h > 0 ? h : this.h, depth, s, thumb, logSid, why, marker);
        }

        /**
         * Returns the same instance for a null or unchanged reason, so null can never clear an
         * existing why; missing() relies on this to keep a reason that came from the index.
         */
        Frame withWhy(String reason) {
            return reason == null || reason.equals(why) ? this
                    : new Frame(base, sid, n, wall, w, h, depth, state, thumb, logSid, reason, marker);
        }
    }

    QuickDay(LocalDate date, List<Frame> frames) {
        this.date = date;
        // List.copyOf rejects a null list or null elements with NullPointerException.
        this.frames = List.copyOf(frames);
    }

    public LocalDate date() {
        return date;
    }

    public List<Frame> frames() {
        return frames;
    }

    public int size() {
        return frames.size();
    }

    public boolean isEmpty() {
        return frames.isEmpty();
    }

    public Frame get(int i) {
        return frames.get(i);
    }

    public int indexOf(String base, int n) {
        // Linear scan in list order; the cheap int comparison runs before the string equals.
        // Returns -1 when no frame matches.
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            if (f.n() == n && f.base().equals(base)) {
                return i;
            }
        }
        return -1;
    }

    void remove(int i) {
        // An out-of-range index throws IndexOutOfBoundsException from ArrayList before frames is
        // touched, so the list is left as it was.
        List<Frame> next = new ArrayList<>(frames);
        next.remove(i);
        frames = List.copyOf(next);
    }

    void replace(int i, Frame f) {
        List<Frame> next = new ArrayList<>(frames);
        next.set(i, f);
        frames = List.copyOf(next);
    }

    /**
     * День записи по её имени {@code YYYY_MM_DD…} (допускается префикс
     * {@code nr_}); {@code null} — имя без даты.
     */
    public static LocalDate dayOf(String base) {
        if (base == null) {
            return null;
        }
        // Only the literal "nr_" prefix is stripped; after that, characters 4 and 7 must be
        // underscores, and positions 0–3, 5–6 and 8–9 are parsed as year, month and day.
        String s = base.startsWith("nr_") ? base.substring(3) : base;
        if (s.length() < 10 || s.charAt(4) != '_' || s.charAt(7) != '_') {
            return null;
        }
        // Non-digits (NumberFormatException) and an impossible month or day (DateTimeException)
        // both land in the catch and give null, so callers can compare with day.equals without a
        // null check.
        try {
            return LocalDate.of(
                    Integer.parseInt(s.substring(0, 4)),
                    Integer.parseInt(s.substring(5, 7)),
                    Integer.parseInt(s.substring(8, 10)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static QuickDay load(LocalDate day) {
        // Uses the real index and quick roots, with QuickFrameStore::state as the live lookup for
        // frames still in memory; each warning is prefixed with the day.
        List<Frame> frames = scan(SsPaths.indexDir(), SsPaths.quickDir(),
                day, QuickFrameStore::state,
                msg -> DaldelinSS.LOG.warn("DaldelinSS quick: лента {}: {}", day, msg));
        return new QuickDay(day, frames);
    }

    /**
     * Кадры дня: сначала строки {@code quick} из индекса, сверенные с файлами,
     * затем кадры из каталогов, которых индекс не знает. Сортировка по
     * {@code wall}, затем по записи и номеру.
     */
    public static List<Frame> scan(Path idxRoot, Path qRoot, LocalDate day,
                                   BiFunction<String, Integer, QuickFrameStore.State> live,
                                   Consumer<String> warn) {
        // Keyed by Frame.key(); a later index row with the same base and n overwrites an earlier
        // one. Insertion order does not matter because the result is sorted at the end.
        Map<String, Frame> byKey = new LinkedHashMap<>();
        // Caches each recording directory's listing so the index pass and the directory pass read
        // a directory at most once between them.
        Map<String, Set<String>> listed = new HashMap<>(); // имена файлов по каталогу записи, читаются лениво
        Set<String> hidden = new HashSet<>(); // ключи кадров с выключенным quick: из каталогов не поднимаем
        for (Path file : list(idxRoot, ".json", warn)) {
            String name = file.getFileName().toString();
            String base = name.substring(0, name.length() - ".json".length());
            // dayOf returns null for names without a date, and day.equals(null) is false, so those
            // files are skipped.
            if (!day.equals(dayOf(base))) {
                continue;
            }
            JsonObject root = readJson(file, warn);
            if (root == null) {
                continue;
            }

            JsonObject rec = obj(root, "recording");
            String recSid = rec == null ? null : str(rec, "sid");
            // У неудавшейся или отсутствующей записи метки кадров не берём.
            String recState = rec == null ? null : str(rec, "state");
            // A missing recording object or state also counts as alive, because null is neither
            // "FAILED" nor "NONE".
            boolean recAlive = !"FAILED".equals(recState) && !"NONE".equals(recState);
            JsonElement snaps = root.get("snaps");
            if (snaps == null || !snaps.isJsonArray()) {
                continue;
            }
            // A missing or unreadable directory gives an empty set, so every frame of that
            // recording goes down the no-json branch of fromFiles.
            Set<String> files = listed.computeIfAbsent(base, b ->
                    names(qRoot.resolve(b), warn));

            for (JsonElement el : snaps.getAsJsonArray()) {
                if (!el.isJsonObject()) {
                    continue;
                }
                JsonObject snap = el.getAsJsonObject();
                int n = num(snap, "n");
                JsonObject q = obj(snap, "quick");
                String qs = q == null ? null : str(q, "state");
                // Rows with no positive n or no quick.state are dropped; they cannot be keyed or
                // classified.
                if (n <= 0 || qs == null) {
                    continue;
                }
                String why = blankToNull(str(q, "why"));
                String marker = recAlive ? str(snap, "marker") : null;
                if (QuickFrameStore.State.NONE.name().equals(qs)) {
                    // Кадр не снят по причине, отличной от «выключено», — показываем
                    // его неудачным; иначе прячем.
                    if (why != null && !WHY_OFF.equals(why)) {
                        Frame f = new Frame(base, recSid, n, lng(snap, "wall"),
                                0, 0, false, QuickFrameStore.State.FAILED,
                                str(snap, "thumb"), str(snap, "logSid"), why, marker);
                        byKey.put(f.key(), f);
                    } else {
                        // Recorded here so the directory pass does not bring this frame back from
                        // stray files on disk.
                        hidden.add(base + "/" + n);
                    }
                    continue;
                }
                // An unrecognised state string becomes FAILED through parse; fromFiles then checks
                // it against the files anyway.
                Frame f = new Frame(base, recSid, n, lng(snap, "wall"),
                        num(q, "w"), num(q, "h"), bool(q, "depth"), parse(qs),
                        str(snap, "thumb"), str(snap, "logSid"), why, marker);
                byKey.put(f.key(), fromFiles(f, qRoot, files, live, warn));
            }
        }
        // Кадры с файлами на диске, которых нет в индексе.
        for (Path dir : listDirs(qRoot, warn)) {
            String base = dir.getFileName().toString();
            if (!day.equals(dayOf(base))) {
                continue;
            }
            Set<String> files = listed.computeIfAbsent(base, b -> names(dir, warn));
            for (String name : files) {
                if (!name.endsWith(".json")) {
                    continue;
                }
                // "s07.json" gives 7, while "s07.depth.json" gives "s07.depth", which number
                // rejects because of the dot, so only plain frame json files are picked up.
                int n = number(name.substring(0, name.length() - ".json".length()));
                if (n <= 0 || byKey.containsKey(base + "/" + n)
                        || hidden.contains(base + "/" + n)) {
                    continue;
                }
                Path json = dir.resolve(name);
                JsonObject o = readJson(json, warn);
                long wall = o == null ? 0 : lng(o, "wall");
                // Falls back to the json file's modification time; if that also fails, wall stays
                // 0 and the frame sorts first.
                if (wall <= 0) {
                    wall = mtime(json);
                }
                Frame f = new Frame(base, o == null ? null : str(o, "sid"), n, wall,
                        0, 0, false, QuickFrameStore.State.SAVED, null, null);
                // An unreadable json makes the frame FAILED with "missing"; otherwise withJson
                // fills sizes and sid and marks it FAILED if the png is absent.
                byKey.put(f.key(), o == null
                        ? f.withState(QuickFrameStore.State.FAILED, 0, 0, false, null).withWhy(WHY_MISSING)
                        : withJson(f, o, files));
            }
        }

        List<Frame> out = new ArrayList<>(byKey.values());
        // Ties on wall are broken by recording name and then by frame number, so the order is
        // stable across reloads.
        out.sort(Comparator.comparingLong(Frame::wall)
                .thenComparing(Frame::base).thenComparingInt(Frame::n));
        return Collections.unmodifiableList(out);
    }

    /**
     * Сверить кадр из индекса с его файлами: без {@code .json} кадр либо ещё
     * снимается, либо неудачен; без {@code .png} — неудачен; иначе сохранён.
     */
    static Frame fromFiles(Frame f, Path qRoot, Set<String> files,
                           BiFunction<String, Integer, QuickFrameStore.State> live,
                           Consumer<String> warn) {
        // Example: frame 7 looks for "s07.json", "s07.png" and "s07.depth.png" in the set of
        // directory names.
        String nn = nn(f.n());
        if (!files.contains(nn + ".json")) {
            QuickFrameStore.State mem;
            try {
                // A null callback or one that throws counts as "not live", so a frame without
                // files is never reported as still being captured in that case.
                mem = live == null ? QuickFrameStore.State.NONE
                        : live.apply(f.base(), f.n());
            } catch (RuntimeException e) {
                mem = QuickFrameStore.State.NONE;
            }
            if (mem == QuickFrameStore.State.PENDING) {
                return f.withState(QuickFrameStore.State.PENDING, 0, 0, false, null);
            }
            // Причина из индекса важнее; без неё недописанный кадр — «exit»,
            // пропавший сохранённый — «missing».
            String why = f.why();
            if (why == null) {
                // Example: the index says PENDING, no json exists and the live lookup is not
                // PENDING, so the frame becomes FAILED with "exit"; an index SAVED frame becomes
                // FAILED with "missing". An index FAILED row without a why stays without a reason.
                if (f.state() == QuickFrameStore.State.PENDING) {
                    why = WHY_EXIT;
                } else if (f.state() == QuickFrameStore.State.SAVED) {
                    why = WHY_MISSING;
                }
            }
            return f.withState(QuickFrameStore.State.FAILED, 0, 0, false, null).withWhy(why);
        }
        if (!files.contains(nn + ".png")) {
            // Json exists but the png does not: FAILED, keeping any reason from the index.
            return f.withState(QuickFrameStore.State.FAILED, 0, 0, false, null).withWhy(missing(f));
        }
        // Индекс уже знает размеры и sid — json кадра не читаем.
        if (f.w() > 0 && f.h() > 0 && f.sid() != null) {
            // Zero sizes make withState keep the index values; depth holds only if the index
            // claimed it and the depth png exists.
            return f.withState(QuickFrameStore.State.SAVED, 0, 0,
                    f.depth() && files.contains(nn + ".depth.png"), null);
        }
        // Reached when the index lacks a size or a sid; the frame's own json fills them in.
        JsonObject o = readJson(qRoot.resolve(f.base()).resolve(nn + ".json"), warn);
        return o == null ? f.withState(QuickFrameStore.State.FAILED, 0, 0, false, null)
                .withWhy(missing(f)) : withJson(f, o, files);
    }

    /** «missing», если своей причины у кадра нет; иначе {@code null} — причина остаётся прежней. */
    private static String missing(Frame f) {
        // Works together with withWhy's null handling: returning null leaves the index reason in
        // place instead of overwriting it.
        return f.why() == null ? WHY_MISSING : null;
    }

    private static Frame withJson(Frame f, JsonObject o, Set<String> files) {
        String nn = nn(f.n());
        // Depth needs both a "depth" object in the frame json and the depth png on disk.
        boolean depth = o.has("depth") && o.get("depth").isJsonObject()
                && files.contains(nn + ".depth.png");
        // From fromFiles the png is already known to exist; the directory pass in scan can reach
        // here without it.
        QuickFrameStore.State s = files.contains(nn + ".png") ? QuickFrameStore.State.SAVED
                : QuickFrameStore.State.FAILED;
        Frame r = f.withState(s, num(o, "w"), num(o, "h"), depth, str(o, "sid"));
        return s == QuickFrameStore.State.FAILED ? r.withWhy(missing(f)) : r;
    }

    /** Причина {@code quick.why} кадра {@code n} из файла индекса записи; {@code null} — нет. */
    static String indexWhy(Path idxRoot, String base, int n, Consumer<String> warn) {
        // The first snaps entry with a matching n decides the result; a missing file, unreadable
        // json or missing quick object gives null.
        Path file = idxRoot.resolve(base + ".json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        JsonObject root = readJson(file, warn);
        JsonElement snaps = root == null ? null : root.get("snaps");
        if (snaps == null || !snaps.isJsonArray()) {
            return null;
        }
        for (JsonElement el : snaps.getAsJsonArray()) {
            if (el.isJsonObject() && num(el.getAsJsonObject(), "n") == n) {
                JsonObject q = obj(el.getAsJsonObject(), "quick");
                return q == null ? null : blankToNull(str(q, "why"));
            }
        }
        return null;
    }

    private static Set<String> names(Path dir, Consumer<String> warn) {
        Set<String> out = new HashSet<>();
        // A missing directory is simply an empty listing, with no warning, unlike an unreadable
        // one.
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                out.add(p.getFileName().toString());
            }
        } catch (IOException e) { // нечитаемый каталог — файлов кадров нет
            warn.accept(dir + " не прочитана: " + e);
        }
        return out;
    }

    /**
     * Перепроверить кадр по файлам: пока он ещё снимается — без изменений,
     * иначе сохранён, если есть {@code .json} и {@code .png}, а не то неудачен.
     */
    static Frame refresh(Frame f, Path qRoot,
                         BiFunction<String, Integer, QuickFrameStore.State> live,
                         Consumer<String> warn) {
        QuickFrameStore.State mem;
        try {
            // Unlike in fromFiles there is no null check here, but calling apply on a null
            // callback throws NullPointerException, which the catch turns into NONE like any other
            // failure.
            mem = live.apply(f.base(), f.n());
        } catch (RuntimeException e) {
            mem = QuickFrameStore.State.NONE;
        }
        // A frame still being captured is returned unchanged, files unchecked.
        if (mem == QuickFrameStore.State.PENDING) {
            return f;
        }
        Path dir = qRoot.resolve(f.base());
        Path json = dir.resolve(nn(f.n()) + ".json");
        // When the live lookup reports FAILED, the files are not consulted at all. No branch sets
        // why, so a FAILED result keeps whatever reason the frame already had.
        if (mem != QuickFrameStore.State.FAILED && Files.isRegularFile(json)) {
            JsonObject o = readJson(json, warn);
            if (o != null && Files.isRegularFile(dir.resolve(nn(f.n()) + ".png"))) {
                boolean depth = o.has("depth") && o.get("depth").isJsonObject()
                        && Files.isRegularFile(dir.resolve(nn(f.n()) + ".depth.png"));
                return f.withState(QuickFrameStore.State.SAVED,
                        num(o, "w"), num(o, "h"), depth, str(o, "sid"));
            }
            return f.withState(QuickFrameStore.State.FAILED, 0, 0, false, null);
        }
        return f.withState(QuickFrameStore.State.FAILED, 0, 0, false, null);
    }

    /** Имя файла кадра без расширения: {@code s01}, {@code s12}. */
    static String nn(int n) {
        // Pads only to two digits: 7 gives "s07", 12 gives "s12" and 123 gives "s123", which
        // number reads back the same way.
        return n < 10 ? "s0" + n : "s" + n;
    }

    private static int number(String s) {
        // Needs an 's' followed only by digits; a lone "s" fails the length check, and digit runs
        // too long for an int are caught as NumberFormatException. "s00" gives 0, which callers
        // drop through their n <= 0 checks.
        if (s.length() < 2 || s.charAt(0) != 's') {
            return -1;
        }
        for (int i = 1; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return -1;
            }
        }
        try {
            return Integer.parseInt(s.substring(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static QuickFrameStore.State parse(String s) {
        try {
            // Callers only pass non-null strings; any name that is not an enum constant is treated
            // as a failed frame.
            return QuickFrameStore.State.valueOf(s);
        } catch (IllegalArgumentException e) {
            return QuickFrameStore.State.FAILED;
        }
    }

    private static List<Path> list(Path dir, String suffix, Consumer<String> warn) {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                // Keeps only regular files whose name ends with the suffix, so a directory named
                // like "x.json" is skipped.
                if (p.getFileName().toString().endsWith(suffix) && Files.isRegularFile(p)) {
                    out.add(p);
                }
            }
        } catch (IOException e) { // отдаём то, что успели прочитать
            warn.accept(dir + " не прочитана: " + e);
        }
        return out;
    }

    private static List<Path> listDirs(Path dir, Consumer<String> warn) {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return out;
        }
        // The filter keeps only directories, so plain files in the quick root are never treated as
        // recordings.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, Files::isDirectory)) {
            for (Path p : ds) {
                out.add(p);
            }
        } catch (IOException e) { // отдаём то, что успели прочитать
            warn.accept(dir + " не прочитана: " + e);
        }
        return out;
    }

    private static JsonObject readJson(Path file, Consumer<String> warn) {
        try {
            // The whole file is read as UTF-8. A valid JSON array or primitive is warned about as
            // "not an object" and gives null, the same as a parse error.
            JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (el.isJsonObject()) {
                return el.getAsJsonObject();
            }
            warn.accept(file.getFileName() + ": не объект");
        } catch (IOException | RuntimeException e) { // битый json — в журнал, кадр считаем без данных
            warn.accept(file.getFileName() + " не разобран: " + e);
        }
        return null;
    }

    private static long mtime(Path p) {
        try {
            // Returns 0 if the time cannot be read, and callers treat 0 as "no time".
            return Files.getLastModifiedTime(p).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A JSON null is not a primitive and gives null; a number primitive comes back as its
        // text.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Strings and booleans give 0, even a string that holds digits.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            return 0;
        }
        try {
            // Any conversion error also gives 0, so callers can rely on 0 meaning "no usable
            // value".
            return e.getAsInt();
        } catch (RuntimeException x) {
            return 0;
        }
    }

    private static long lng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Same rules as num, but read as a long so that timestamps fit.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            return 0;
        }
        try {
            return e.getAsLong();
        } catch (RuntimeException x) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Only a real JSON true counts; the string "true", numbers and a missing key all give
        // false.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
                && e.getAsBoolean();
    }
}
