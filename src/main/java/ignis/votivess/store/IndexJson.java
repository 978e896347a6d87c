package ignis.votivess.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SafeFiles;
import ignis.votivess.core.SsPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Индекс одной записи: заголовок записи, список слепков и список выходных файлов.
 *
 * <p>Файл каждый раз переписывается целиком: сначала во временный файл, потом
 * заменой поверх старого.</p>
 */
final class IndexJson {

    /**
     * Nulls are serialized so that a snapshot without a marker and a session without a server
     * still keep their keys in the file, as explicit null.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    private static final int VERSION = 1;

    private final Session session;
    private final String base;
    private final Path file;

    /**
     * Both arrays are replaced by the arrays read from the file, so edits go straight into the
     * document that root() writes back.
     */
    private JsonArray snaps = new JsonArray();
    private JsonArray outputs = new JsonArray();
    /** Незнакомые поля корня — храним и отдаём обратно при записи. */
    private JsonObject extra;
    /** Блок сервера из файла — остаётся, если у сессии нет ни адреса, ни имени сервера. */
    private JsonObject server;
    /** Чужая секция recording (индекс без сессии): пишется как есть, без подмены заголовка. */
    private JsonElement foreignRecording;
    private boolean keep;
    private boolean loaded;
    /** Файла нет, или он оказался битым и переименован в {@code .broken}. */
    private boolean missing;

    IndexJson(Session session) {
        this.session = session;
        this.base = session.base;
        this.file = SsPaths.indexFile(safe(session.base));
    }

    /** Кэш индексов чужих записей: хранит последние использованные. */
    private static final int DETACHED_MAX = 8;
    /**
     * Access-ordered map: get() moves an entry to the end, and once a ninth index is added the
     * least recently used one is dropped.
     */
    private static final LinkedHashMap<String, IndexJson> DETACHED =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, IndexJson> eldest) {
                    return size() > DETACHED_MAX;
                }
            };

    /** Индекс чужой записи по имени базы; {@code null}, если индекса нет или он битый. */
    static IndexJson detached(String base) {
        // A cached index is returned without rereading the file, so changes made on disk by
        // someone else after the first load are not seen.
        IndexJson known = DETACHED.get(base);
        if (known != null) return known;
        IndexJson index = new IndexJson(base);
        index.load();
        // Missing or broken indexes are not cached, so the next call tries the file again.
        if (index.missing) return null;
        DETACHED.put(base, index);
        return index;
    }

    private IndexJson(String base) {
        this.session = null;
        this.base = base;
        this.file = SsPaths.indexFile(safe(base));
    }

    /**
     * Читает файл: слепки, выходные файлы и незнакомые поля; для живой сессии
     * ещё заголовок, sid и номер последнего слепка.
     */
    void load() {
        // Set before reading so that a failed or empty read is not retried on every call through
        // ensureLoaded().
        loaded = true;
        JsonObject root = read();
        if (root == null) return;

        JsonElement s = root.get("snaps");
        if (s != null && s.isJsonArray()) snaps = s.getAsJsonArray();
        JsonElement o = root.get("outputs");
        // У pseudo-сессии выходные файлы из файла не берём.
        if (o != null && o.isJsonArray() && !(session != null && session.pseudo))
            outputs = o.getAsJsonArray();

        // Kept even for a live session, where root() rebuilds the header from the session instead
        // and this copy is not written.
        foreignRecording = root.get("recording");
        for (String key : root.keySet()) {
            // Every root key except the four written by root() is kept in extra, so unknown fields
            // survive a rewrite in their original form.
            if (!key.equals("v") && !key.equals("recording") && !key.equals("snaps") && !key.equals("outputs")) {
                if (extra == null) extra = new JsonObject();
                extra.add(key, root.get(key));
            }
        }
        JsonObject rec = session == null ? null : obj(root, "recording");
        if (rec != null) {
            keep = rec.has("keep") && rec.get("keep").isJsonPrimitive() && rec.get("keep").getAsBoolean();
            server = obj(rec, "server");
            // Пока в сессии не было слепков, берём sid из уже существующего индекса.
            String oldSid = str(rec, "sid");
            // Only before the first snapshot: after that the new sid has already gone into the
            // written index and must not change.
            if (oldSid != null && !oldSid.equals(session.sid) && !session.snapTaken) {
                DaldelinSS.LOG.info("DaldelinSS store: индекс {} уже есть — беру его sid {}", file.getFileName(), oldSid);
                session.sid = oldSid;
            }
        }
        if (session == null) return; // дальше — только для живой сессии

        int max = 0;
        for (JsonElement el : snaps) {
            if (!el.isJsonObject()) continue;
            JsonElement n = el.getAsJsonObject().get("n");
            // getAsInt on a non-integer primitive such as a string throws, so a malformed "n"
            // aborts the load.
            if (n != null && n.isJsonPrimitive()) max = Math.max(max, n.getAsInt());
        }
        if (max > 0) {
            int top = max;
            // updateAndGet never lowers the counter, so if the session has already numbered past
            // the file, the next number is not reused.
            session.lastN.updateAndGet(v -> Math.max(v, top));
            DaldelinSS.LOG.info("DaldelinSS store: дозапись {} — слепков {}, следующий №{}",
                    file.getFileName(), snaps.size(), max + 1);
        }
    }

    /** Разбирает файл; {@code null}, если его нет или он битый (тогда он уходит в {@code .broken}). */
    private JsonObject read() {
        try {
            // A missing file is not renamed to .broken; it only marks the index as missing.
            if (!Files.isRegularFile(file)) { missing = true; return null; }
            String text = Files.readString(file, StandardCharsets.UTF_8);
            JsonElement el = JsonParser.parseString(text);
            if (el.isJsonObject()) return el.getAsJsonObject();
            broken("не объект");
            return null;
        } catch (IOException e) {
            DaldelinSS.LOG.error("DaldelinSS store: {} не прочитан, начинаю заново", file, e);
            broken("ошибка чтения");
            return null;
        } catch (RuntimeException e) {
            DaldelinSS.LOG.error("DaldelinSS store: {} — битый json, начинаю заново", file, e);
            broken("битый json");
            return null;
        }
    }

    /** Файл был, но не разобрался — переименовать в {@code .broken}, чтобы следующая запись его не перетёрла. */
    private void broken(String why) {
        missing = true;
        Path to = file.resolveSibling(file.getFileName() + ".broken");
        try {
            // REPLACE_EXISTING: an older .broken copy is overwritten, and only the latest broken
            // file is kept.
            Files.move(file, to, StandardCopyOption.REPLACE_EXISTING);
            DaldelinSS.LOG.warn("DaldelinSS store: {} ({}) — переименован в {}", file, why, to.getFileName());
        } catch (IOException e) {
            DaldelinSS.LOG.error("DaldelinSS store: {} не переименовать в .broken", file, e);
        }
    }

    /** Слепок узнан — пишем его в индекс сразу, не дожидаясь быстрого кадра. */
    void addSnap(SnapshotIndex.Snap snap, SnapshotIndex.QuickState quickState) {
        ensureLoaded();
        JsonObject o = new JsonObject();
        o.addProperty("n", snap.n());
        // An explicit JSON null, so the "marker" key is present in every snapshot.
        if (snap.marker() == null) o.add("marker", JsonNull.INSTANCE);
        else o.addProperty("marker", snap.marker());
        if (snap.t() != null) o.addProperty("t", snap.t());
        o.addProperty("wall", snap.wall());
        o.addProperty("dim", snap.dim());
        o.addProperty("logSid", snap.logSid());
        o.add("cam", cam(snap.cam()));
        o.addProperty("thumb", snap.thumb());
        o.add("quick", quick(quickState, 0, 0, 0L, false, null));
        // A snapshot with an existing number replaces the old entry in place, so repeating addSnap
        // does not create a duplicate.
        int at = indexOf(snap.n());
        if (at >= 0) snaps.set(at, o); else snaps.add(o);
        write(snap.n());
    }

    /** Обновляет состояние быстрого кадра у слепка №n. */
    void patchQuick(int n, SnapshotIndex.QuickState state, int w, int h, long bytes, boolean depth, String why) {
        ensureLoaded();
        int at = indexOf(n);
        if (at < 0) {
            DaldelinSS.LOG.warn("DaldelinSS store: быстрый кадр №{} — слепка нет в {}, пропускаю", n, file.getFileName());
            return;
        }
        JsonObject snap = snaps.get(at).getAsJsonObject();
        JsonObject now = quick(state, w, h, bytes, depth, why);
        // JsonObject.equals compares contents, so a repeated identical state causes no disk write.
        if (now.equals(snap.get("quick"))) return; // ничего не изменилось — писать незачем
        snap.add("quick", now);
        write(n);
    }

    /** Переписывает заголовок записи, если в индексе уже есть слепки. */
    void patchState() {
        ensureLoaded();
        // Unlike editSnaps, an empty list never creates a file here.
        if (snaps.isEmpty()) return; // пусто — писать нечего
        write(0);
    }

    /** Меняет состояние в чужой секции recording. */
    void patchForeignState(String state) {
        ensureLoaded();
        if (foreignRecording instanceof JsonObject rec) {
            if (state.equals(str(rec, "state"))) return;
            rec.addProperty("state", state);
            write(0);
            return;
        }
        DaldelinSS.LOG.warn("DaldelinSS store: у индекса {} нет заголовка — состояние «{}» не записано",
                file.getFileName(), state);
    }

    /** Правка outputs: файл переписывается, только если {@code edit} вернул {@code true}. */
    boolean editOutputs(Predicate<JsonArray> edit) {
        ensureLoaded();
        if (!edit.test(outputs)) return false;
        return write(0);
    }

    /** То же — для слепков; пишется и пустой список. */
    boolean editSnaps(Predicate<JsonArray> edit) {
        ensureLoaded();
        if (!edit.test(snaps)) return false;
        // allowEmpty lets an edit that deleted the last snapshot still be saved; otherwise the
        // file would keep the old list.
        return write(0, true);
    }

    /** Глубокая копия документа в том виде, в каком он пишется в файл. */
    JsonObject copyDocument() {
        ensureLoaded();
        // root() puts the live snaps and outputs arrays into the document, so without the copy a
        // caller could change the index state.
        return root().deepCopy();
    }

    /** Корень файла. Общий для записи и для копирования — формат у них не может разъехаться. */
    private JsonObject root() {
        JsonObject root = new JsonObject();
        root.addProperty("v", VERSION);
        if (session != null) root.add("recording", recording());
        else if (foreignRecording != null) root.add("recording", foreignRecording);
        root.add("snaps", snaps);
        root.add("outputs", outputs);
        if (extra != null)
            for (String key : extra.keySet()) root.add(key, extra.get(key));
        return root;
    }

    private boolean write(int n) {
        return write(n, false);
    }

    private boolean write(int n, boolean allowEmpty) {
        // No file appears until the first snapshot, so a session without snapshots leaves nothing
        // on disk.
        if (snaps.isEmpty() && !allowEmpty) return false; // без слепков файл не пишем, если это не разрешено явно
        JsonObject root = root();
        // Written beside the target so the replacement happens within one directory; a leftover
        // .json.tmp is removed by cleanTmpAndScan.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        String json = null; // вне try — размер нужен для разбора ошибки
        try {
            json = GSON.toJson(root);
            Files.createDirectories(file.getParent());
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            SafeFiles.replace(tmp, file);
            return true;
        } catch (IOException | RuntimeException e) {
            // Two bytes per char is an upper size estimate for the classification; 0 if the
            // failure came during serialization.
            SafeFiles.Fault fault = SafeFiles.classify(e, file.getParent(), json == null ? 0 : json.length() * 2L);
            DaldelinSS.LOG.error("DaldelinSS store: индекс {} не записан ({})", file, fault.tail(), e);
            // After a failure the old index stays untouched and the partial temp file is deleted.
            try { Files.deleteIfExists(tmp); } catch (IOException ignore) {}
            IndexErrors.writeFailed(n, fault);
            return false;
        }
    }

    private JsonObject recording() {
        JsonObject rec = new JsonObject();
        rec.addProperty("base", session.base);
        rec.addProperty("sid", session.sid);
        // A pseudo session always writes NONE, whatever state holds.
        rec.addProperty("state", session.pseudo ? "NONE" : session.state);
        rec.addProperty("startWall", session.startWall);
        rec.addProperty("keep", keep);

        // Без адреса и имени сервера у сессии остаётся блок, прочитанный из файла.
        if (session.serverAddr != null || session.serverName != null) {
            // Overwrites the field, so the new block is also written on later rewrites.
            server = new JsonObject();
            server.addProperty("addr", session.serverAddr);
            server.addProperty("name", session.serverName);
        }
        rec.add("server", server == null ? JsonNull.INSTANCE : server);
        return rec;
    }

    private static JsonObject cam(SnapshotIndex.Cam c) {
        // addSnap then adds "cam" as a JSON null, since nulls are serialized.
        if (c == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("x", round(c.x()));
        o.addProperty("y", round(c.y()));
        o.addProperty("z", round(c.z()));
        o.addProperty("yaw", c.yaw());
        o.addProperty("pitch", c.pitch());
        o.addProperty("fov", c.fov());
        o.addProperty("persp", c.persp());
        return o;
    }

    /**
     * Состояние быстрого кадра. Размеры и вес — только если размеры известны;
     * причина — только для NONE и FAILED.
     */
    private static JsonObject quick(SnapshotIndex.QuickState state, int w, int h, long bytes, boolean depth, String why) {
        JsonObject o = new JsonObject();
        o.addProperty("state", state.name());
        // Both sides must be positive: addSnap's 0×0 call writes only the state.
        if (w > 0 && h > 0) {
            o.addProperty("w", w);
            o.addProperty("h", h);
            o.addProperty("bytes", bytes);
            o.addProperty("depth", depth);
        }
        if (why != null && (state == SnapshotIndex.QuickState.NONE || state == SnapshotIndex.QuickState.FAILED))
            o.addProperty("why", why);
        return o;
    }

    private int indexOf(int n) {
        for (int i = 0; i < snaps.size(); i++) {
            JsonElement el = snaps.get(i);
            if (!el.isJsonObject()) continue;
            JsonElement num = el.getAsJsonObject().get("n");
            if (num != null && num.isJsonPrimitive() && num.getAsInt() == n) return i;
        }
        return -1;
    }

    private void ensureLoaded() {
        if (!loaded) load();
    }

    private static double round(double v) {
        // Example: 12.34567 becomes 12.346; three decimals keep the file compact.
        return Math.round(v * 1000.0) / 1000.0; // до тысячных
    }

    private static JsonObject obj(JsonObject root, String key) {
        JsonElement el = root.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    /** Имя базы для файла: всё, кроме ASCII-букв, цифр и {@code _-.}, заменяется на {@code _}. */
    private static String safe(String base) {
        StringBuilder sb = new StringBuilder(base.length());
        for (int i = 0; i < base.length(); i++) {
            char c = base.charAt(i);
            // The c < 128 check is needed because isLetterOrDigit also accepts Cyrillic and other
            // non-ASCII letters, which are replaced too.
            boolean ok = c == '_' || c == '-' || c == '.' || (c < 128 && Character.isLetterOrDigit(c));
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    /**
     * Удаляет недописанные {@code .json.tmp} в папке индексов.
     *
     * @return есть ли в папке хоть один индекс
     */
    static boolean cleanTmpAndScan() {
        Path dir = SsPaths.indexDir();
        if (!Files.isDirectory(dir)) return false;
        boolean any = false;
        int removed = 0;
        try (var files = Files.newDirectoryStream(dir)) {
            for (Path p : files) {
                String name = p.getFileName().toString();
                // Checked before ".json", since a temp file name also contains that suffix and
                // must not count as an index.
                if (name.endsWith(".json.tmp")) {
                    try { Files.deleteIfExists(p); removed++; }
                        catch (IOException e) { DaldelinSS.LOG.warn("DaldelinSS store: не удалить {}", p, e); }
                } else if (name.endsWith(".json")) {
                    any = true;
                }
            }
        } catch (IOException e) {
            DaldelinSS.LOG.error("DaldelinSS store: {} не прочитан", dir, e);
        }
        if (removed > 0) DaldelinSS.LOG.info("DaldelinSS store: убрано недописанных индексов: {}", removed);
        return any;
    }

    /** Закрывает зависшие PENDING быстрые кадры во всех индексах. */
    static void repairPending() {
        Path dir = SsPaths.indexDir();
        if (!Files.isDirectory(dir)) return;
        int failed = 0;
        int saved = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : files) {
                String name = p.getFileName().toString();
                // The file name is already in safe form, and safe() leaves it unchanged, so the
                // index opens the same file.
                IndexJson index = new IndexJson(name.substring(0, name.length() - ".json".length()));
                index.load();
                if (index.missing) continue;
                int[] fixed = index.closePending();
                failed += fixed[0];
                saved += fixed[1];
            }
        } catch (IOException e) {
            DaldelinSS.LOG.error("DaldelinSS store: починка индексов не закончена ({})", dir, e);
        }
        if (failed > 0 || saved > 0)
            DaldelinSS.LOG.info("DaldelinSS store: зависших быстрых кадров закрыто — не сохранились {}, дописаны {}",
                    failed, saved);
    }

    /** Базы всех индексов по имени файла, по алфавиту. */
    static List<String> listBases() {
        List<String> out = new ArrayList<>();
        Path dir = SsPaths.indexDir();
        if (!Files.isDirectory(dir)) return out;
        try (var files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path p : files) {
                String name = p.getFileName().toString();
                out.add(name.substring(0, name.length() - ".json".length()));
            }
        } catch (IOException e) {
            DaldelinSS.LOG.error("DaldelinSS store: {} не прочитан", dir, e);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * PENDING-кадры: без метафайла — FAILED с причиной «exit», с ним — SAVED
     * с общим весом файлов кадра.
     *
     * @return {не сохранились, дописаны}
     */
    private int[] closePending() {
        int failed = 0;
        int saved = 0;
        for (JsonElement el : snaps) {
            if (!el.isJsonObject()) continue;
            JsonObject snap = el.getAsJsonObject();
            JsonObject q = obj(snap, "quick");
            // Only PENDING is touched; a SAVED or FAILED state is never overwritten.
            if (q == null || !SnapshotIndex.QuickState.PENDING.name().equals(str(q, "state"))) continue;
            JsonElement nEl = snap.get("n");
            if (nEl == null || !nEl.isJsonPrimitive()) continue;
            int n = nEl.getAsInt();
            Path meta = quickFile(n, ".json");
            // No meta file means the frame did not finish writing before the program exited.
            if (!Files.isRegularFile(meta)) {
                q.addProperty("state", SnapshotIndex.QuickState.FAILED.name());
                q.addProperty("why", "exit");
                failed++;
                continue;
            }
            Path color = quickFile(n, ".png");
            Path depth = quickFile(n, ".depth.png");
            boolean hasDepth = Files.isRegularFile(depth);
            q.addProperty("state", SnapshotIndex.QuickState.SAVED.name());
            q.remove("why");
            // Missing files count as 0 through size(), so the weight can be smaller than the real
            // one but never fails.
            q.addProperty("bytes", size(color) + size(meta) + (hasDepth ? size(depth) : 0L));
            q.addProperty("depth", hasDepth);
            saved++;
        }
        // Nothing is written when nothing changed, so untouched indexes keep their modification
        // time.
        if (failed > 0 || saved > 0) write(0);
        return new int[]{failed, saved};
    }

    /** Файл быстрого кадра: номера меньше 10 — с ведущим нулём. */
    private Path quickFile(int n, String suffix) {
        // Example: n=7 gives s07.png and n=12 gives s12.png; numbers of 100 and up simply get
        // longer.
        return SsPaths.quickDir(base).resolve((n < 10 ? "s0" : "s") + n + suffix);
    }

    private static long size(Path p) {
        try { return Files.size(p); } catch (IOException e) { return 0; }
    }

}
