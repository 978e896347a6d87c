package ignis.votivess.store.save;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.store.SnapshotIndex;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;

/**
 * Операции над массивом {@code outputs} в индексе записи: заголовок выхода, {@code fullState},
 * отложенные действия и их сброс, а также чтение из дерева индекса.
 *
 * <p>Любая запись идёт через {@link SnapshotIndex#editOutputsAsync}.
 */
final class SaveIndex {

    private SaveIndex() {
    }

    /**
     * Создаёт или обновляет объект выхода в {@code outputs}: имя, пути {@code orig}/{@code link},
     * {@code fullState} и пустой {@code deferred}; уже записанный {@code final} не трогается.
     */
    static void header(OutputRef ref) {
        // Every write goes through patch, so a missing outputs entry for k is created first;
        // fields already on the object and not set here are left as they are.
        patch(ref.base, ref.k, o -> {
            o.addProperty("name", ref.name);
            o.addProperty("orig", rel(ref.output));
            o.addProperty("link", rel(ref.link));
            // A final path already written by an earlier pass must survive a repeated header call,
            // so it is only initialised when absent.
            if (!o.has("final")) {
                o.add("final", JsonNull.INSTANCE);
            }
            o.addProperty("fullState", ref.fullState);
            // A new header always starts with no deferred actions, dropping any list left from a
            // previous header for the same k.
            o.add("deferred", new JsonArray());
        });
    }

    /** Пишет {@code ref.fullState} и путь {@code final}; {@code finalPath == null} — {@code final: null}. */
    static void fullState(OutputRef ref, Path finalPath) {
        patch(ref.base, ref.k, o -> {
            o.addProperty("fullState", ref.fullState);
            if (finalPath == null) {
                o.add("final", JsonNull.INSTANCE);
            } else {
                o.addProperty("final", rel(finalPath));
            }
        });
    }

    /** Пишет {@code ref.deferred()} в {@code outputs[k].deferred} вместе с {@code ref.fullState}. */
    static void deferred(OutputRef ref) {
        // The list is read before the edit is queued, so the edit writes the actions present at
        // call time, not at run time.
        List<OutputRef.Deferred> ops = ref.deferred();
        patch(ref.base, ref.k, o -> {
            JsonArray arr = new JsonArray();
            for (OutputRef.Deferred d : ops) {
                JsonObject one = new JsonObject();
                one.addProperty("op", d.op());
                // An action without a target is written with only op; readers must treat a missing
                // to as absent.
                if (d.to() != null) {
                    one.addProperty("to", rel(d.to()));
                }
                arr.add(one);
            }
            o.add("deferred", arr);
            // fullState is written in the same edit as the list so the index never shows one
            // without the other.
            o.addProperty("fullState", ref.fullState);
        });
    }

    /** Сбрасывает {@code deferred}; при {@code finalPath != null} ещё и записывает путь {@code final}. */
    static void cleared(String base, int k, Path finalPath) {
        patch(base, k, o -> {
            o.add("deferred", new JsonArray());
            // A null finalPath leaves any existing final value untouched, unlike fullState, which
            // writes null.
            if (finalPath != null) {
                o.addProperty("final", rel(finalPath));
            }
        });
    }

    /** Находит или создаёт объект выхода {@code k} в {@code outputs} и правит его через {@code edit}. */
    private static void patch(String base, int k, Consumer<JsonObject> edit) {
        // The edit runs asynchronously; returning true marks the outputs array as changed.
        SnapshotIndex.editOutputsAsync(base, outputs -> {
            JsonObject o = find(outputs, k);
            if (o == null) {
                o = new JsonObject();
                o.addProperty("k", k);
                // New objects are appended with k set, so find locates them on the next edit.
                outputs.add(o);
            }
            edit.accept(o);
            return true;
        });
    }

    /** Объект с данным {@code k} или {@code null}. */
    static JsonObject find(JsonArray outputs, int k) {
        if (outputs == null) {
            return null;
        }
        for (JsonElement el : outputs) {
            // Non-object entries are skipped rather than failing, so a hand-edited index still
            // yields the valid outputs.
            if (!el.isJsonObject()) {
                continue;
            }
            JsonObject o = el.getAsJsonObject();
            JsonElement num = o.get("k");
            // getAsInt on a non-numeric primitive throws; the caller sees that exception.
            if (num != null && num.isJsonPrimitive() && num.getAsInt() == k) {
                return o;
            }
        }
        return null;
    }

    /** Объект {@code outputs[k]} из дерева индекса или {@code null}, если выхода там нет. */
    static JsonObject output(JsonObject index, int k) {
        // A missing or non-array outputs gives null through find, same as an unknown k.
        return index == null ? null : find(array(index, "outputs"), k);
    }

    /**
     * Путь относительно каталога игры через {@code /}. Путь вне каталога игры — абсолютный,
     * нормализованный.
     */
    static String rel(Path path) {
        if (path == null) {
            return null;
        }
        try {
            // Both sides are made absolute and normalized so startsWith compares like with like;
            // otherwise a path with .. segments could be judged outside gameDir.
            Path root = SsPaths.gameDir().toAbsolutePath().normalize();
            Path abs = path.toAbsolutePath().normalize();
            if (abs.startsWith(root)) {
                // Backslashes become slashes so the index reads the same on every platform, e.g.
                // replays\a.mcpr becomes replays/a.mcpr.
                return root.relativize(abs).toString().replace('\\', '/');
            }
        } catch (RuntimeException e) {
            DaldelinSS.LOG.debug("DaldelinSS save: путь {} не свести к gameDir", path, e);
        }
        // Reached both when the path lies outside gameDir and when resolving gameDir failed.
        return path.toAbsolutePath().normalize().toString();
    }

    /**
     * Обратное к {@link #rel}: относительный путь разрешается от каталога игры; пустое значение или
     * ошибка разбора — {@code null}.
     */
    static Path abs(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            Path p = Paths.get(value);
            // Relative values are resolved against gameDir, matching what rel wrote; absolute ones
            // are kept as stored.
            return (p.isAbsolute() ? p : SsPaths.gameDir().resolve(p)).toAbsolutePath().normalize();
        } catch (RuntimeException e) { // InvalidPathException у значения или сбой SsPaths — в лог, не молча
            DaldelinSS.LOG.warn("DaldelinSS save: путь «{}» из индекса не разобран", value, e);
            return null;
        }
    }

    /**
     * Returns the string form of any primitive, so a number is returned as text; objects, arrays
     * and JSON null give null.
     */
    static String str(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    /**
     * A value of another JSON type gives null, the same as a missing key.
     */
    static JsonArray array(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement el = o.get(key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : null;
    }
}
