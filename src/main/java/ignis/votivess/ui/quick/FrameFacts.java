package ignis.votivess.ui.quick;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.quick.QuickFrameStore;
import ignis.votivess.quick.session.QuickDay;
import ignis.votivess.quick.session.QuickFrameMeta;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import net.minecraft.class_310;

/**
 * Факты кадра с диска, которые вкладка показывает мелкими строками. Читаются в фоновом потоке
 * ({@link SsThreads}) и лежат кэшем, чтобы не перечитывать файлы на каждой перерисовке.
 *
 * <p>Кадр, который ещё в записи ({@code pending}), не читается, кроме счётчика снимков.</p>
 *
 * <p>Результаты чтения кладутся в кэш на главном потоке, с которого вкладка их и читает.</p>
 */
final class FrameFacts {
    /**
     * Shader pack name per frame key; an empty string means the frame was read but has no Iris
     * pack.
     */
    private final Map<String, String> packs = new HashMap<>();
    /** Имя файла источника для импортированного кадра, пусто без имени, или {@link #NOT_IMPORT}. */
    private final Map<String, String> imports = new HashMap<>();
    /** Сколько снимков у звена записи.*/
    private final Map<String, Integer> snaps = new HashMap<>();
    /** Метаданные кадров; ключ {@link QuickDay.Frame#key()}. */
    private final Map<String, Object> metas = new HashMap<>();
    /** Метаданные прочитаны, но их нет: отличает это от «ещё не прочитано». */
    private static final Object NO_META = new Object();
    /** Ключи чтений, уже посланных в пул: повторно они не ставятся. */
    private final Set<String> asked = new HashSet<>();
    private boolean closed;
    /**
     * Marks a frame read as not imported, so that it is told apart from "not read yet" (no entry)
     * and from an import without a file name ("").
     */
    private static final String NOT_IMPORT = "\0";

    /**
     * Имя шейдерпака Iris, с которым снят кадр; пусто, если пака нет;
     * {@code null}, пока ответ не пришёл.
     */
    String pack(QuickDay.Frame f) {
        String p = packs.get(f.key());
        if (p == null && !f.pending()) ask("p:" + f.key(), () -> readPack(f));
        return p;
    }

    /** Имя исходного файла или пусто, когда кадр импортирован без имени файла; {@code null} — не импорт или ещё не прочитано. */
    String importFile(QuickDay.Frame f) {
        String v = imports.get(f.key());
        // Uses the same "p:" key as pack() because readPack fills both maps in one pass; asking
        // either getter starts the read only once.
        if (v == null && !f.pending()) ask("p:" + f.key(), () -> readPack(f));
        return v == null || v.equals(NOT_IMPORT) ? null : v;
    }

    /** Импортирован ли кадр; пока данные не прочитаны — {@code false}. */
    boolean imported(QuickDay.Frame f) {
        return importFile(f) != null;
    }

    /** Число снимков под кадром; {@code -1}, пока индекс звена не прочитан. */
    int snapCount(QuickDay.Frame f) {
        // Keyed by base rather than frame key: every frame of one recording link shares one
        // snapshot count. It is not skipped for pending frames, so the count is available while
        // recording goes on.
        Integer n = snaps.get(f.base());
        if (n == null) {
            ask("s:" + f.base(), () -> readSnaps(f.base()));
            return -1;
        }
        return n;
    }

    /** Метаданные кадра или {@code null}, пока они не прочитаны или их нет. */
    QuickFrameMeta meta(QuickDay.Frame f) {
        Object m = metas.get(f.key());
        if (m == null && !f.pending()) ask("m:" + f.key(), () -> readMeta(f));
        // NO_META is stored so the read is not asked for again, but callers still get null, the
        // same as "not read".
        return m instanceof QuickFrameMeta q ? q : null;
    }

    private void readMeta(QuickDay.Frame f) {
        QuickFrameMeta m = QuickFrameMeta.read(QuickFrameStore.meta(f.base(), f.n()));
        Object v = m == null ? NO_META : m;
        // The cache maps are plain HashMaps touched only on the main thread, so results from the
        // pool are handed over through the client's task queue.
        class_310.method_1551().method_18858(() -> {
            if (!closed) metas.put(f.key(), v);
        });
    }

    /** Вкладки больше нет: то, что вернётся из пула, в кэш уже не кладётся. */
    void close() {
        closed = true;
    }

    /** Поставить чтение в пул, не больше одного на ключ и не после {@link #close()}. */
    private void ask(String key, Runnable io) {
        // asked is never cleared, so a read that failed or returned nothing is never retried for
        // that key while this object lives.
        if (closed || !asked.add(key)) return;
        ExecutorService pool = SsThreads.io();
        // Without an IO pool the key stays in asked, so this frame is not read later either.
        if (pool == null) return;
        SsThreads.run(pool, "быстрый кадр: подписи", io);
    }

    private void readPack(QuickDay.Frame f) {
        JsonObject o = read(QuickFrameStore.meta(f.base(), f.n()));
        // On an unreadable file nothing is put, so the getters keep returning null ("not read
        // yet") for this frame.
        if (o == null) return;
        String name = "";
        JsonElement p = o.get("pack");
        if (p != null && p.isJsonObject()) {
            JsonObject po = p.getAsJsonObject();
            // The name is kept only when the pack is flagged as Iris; any other pack gives an
            // empty name.
            boolean iris = po.has("iris") && po.get("iris").isJsonPrimitive() && po.get("iris").getAsBoolean();
            JsonElement n = po.get("name");
            if (iris && n != null && n.isJsonPrimitive()) name = n.getAsString();
        }
        String result = name;
        String imported = importOf(o);
        class_310.method_1551().method_18858(() -> {
            if (closed) return;
            packs.put(f.key(), result);
            imports.put(f.key(), imported);
        });
    }

    /**
     * Источник кадра: {@link #NOT_IMPORT} для снятого в игре, иначе — имя импортированного файла,
     * или пусто, если у импорта имени файла нет.
     */
    private static String importOf(JsonObject o) {
        JsonElement src = o.get("source");
        if (src != null && src.isJsonPrimitive() && "import".equals(src.getAsString())) {
            JsonElement imp = o.get("import");
            if (imp != null && imp.isJsonObject()) {
                JsonElement file = imp.getAsJsonObject().get("file");
                if (file != null && file.isJsonPrimitive()) return file.getAsString();
            }
            return "";
        }
        return NOT_IMPORT;
    }

    private void readSnaps(String base) {
        JsonObject o = read(SsPaths.indexFile(base));
        if (o == null) return;
        JsonElement s = o.get("snaps");
        // A missing or non-array "snaps" field counts as 0, not -1, so the UI stops waiting.
        int count = s != null && s.isJsonArray() ? s.getAsJsonArray().size() : 0;
        class_310.method_1551().method_18858(() -> {
            if (!closed) snaps.put(base, count);
        });
    }

    private static JsonObject read(Path file) {
        try {
            if (!Files.isRegularFile(file)) return null;
            JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            DaldelinSS.LOG.debug("DaldelinSS quick: {} не прочитан: {}", file.getFileName(), e.toString());
            return null;
        }
    }
}
