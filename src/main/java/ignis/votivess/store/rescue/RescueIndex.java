/*
 * Reads and edits the snapshot index for rescue. all walks every base known to SnapshotIndex and
 * collects cut journals through rec, skipping pseudo bases. headDirect parses a base's index file
 * itself to get the recording section. putOutput goes through SnapshotIndex.editOutputs to find or
 * add one outputs row keyed by k.
 */
package ignis.votivess.store.rescue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.store.SnapshotIndex;
import ignis.votivess.store.cut.CutJournal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Чтение и правка индекса снимков для спасения.
 */
final class RescueIndex {
    /**
     * Bases with this prefix are pseudo bases: rec and headDirect return null for them and never
     * touch a journal or index file.
     */
    private static final String PSEUDO_PREFIX = "nr_";

    private RescueIndex() {
    }

    /**
     * Either field is null when its key is missing or is not a JSON primitive.
     */
    record Head(String sid, String state) {
    }

    /** Журнал вырезки по base; для псевдо-баз {@code nr_} — {@code null}. */
    static CutJournal.Rec rec(String base) {
        if (base == null || base.startsWith(PSEUDO_PREFIX)) return null;
        return CutJournal.read(base);
    }

    /**
     * sid и state из секции recording индексного файла; {@code null}, если
     * её нет или файл не разобран.
     */
    static Head headDirect(String base) {
        if (base == null || base.startsWith(PSEUDO_PREFIX)) return null;
        Path file = SsPaths.indexFile(base);
        try {
            if (!Files.isRegularFile(file)) return null;
            // A missing file, a non-object root or a non-object recording gives null; malformed
            // JSON throws and ends up in the catch below.
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) return null;
            JsonElement rec = root.getAsJsonObject().get("recording");
            if (rec == null || !rec.isJsonObject()) return null;
            return new Head(str(rec.getAsJsonObject(), "sid"), str(rec.getAsJsonObject(), "state"));
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: индекс {} не разобран ({})", file.getFileName(), e.toString());
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement el = o.get(key);
        // A number is returned as its string form, so a numeric state of 2 reads as "2".
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    /** Журналы всех баз индекса. */
    static List<CutJournal.Rec> all() {
        List<CutJournal.Rec> out = new ArrayList<>();
        for (String base : SnapshotIndex.allBases()) {
            CutJournal.Rec rec = rec(base);
            if (rec != null) out.add(rec);
        }
        return out;
    }

    /** Создаёт или обновляет строку выхода {@code k} в outputs индекса. */
    static void putOutput(String base, int k, String name, String orig, String link, String fullState) {
        boolean ok = SnapshotIndex.editOutputs(base, outputs -> {
            JsonObject row = row(outputs, k);
            // Only a new row gets k, a null final and an empty deferred array; an existing row
            // keeps those and has just name, orig, link and fullState overwritten.
            if (row == null) {
                row = new JsonObject();
                row.addProperty("k", k);
                row.add("final", JsonNull.INSTANCE);
                row.add("deferred", new JsonArray());
                outputs.add(row);
            }
            row.addProperty("name", name);
            put(row, "orig", orig);
            put(row, "link", link);
            row.addProperty("fullState", fullState);
            return true;
        });
        if (!ok) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: выход {}#{} не записан в индекс — резать будет нечего", base, k);
        }
    }

    private static JsonObject row(JsonArray outputs, int k) {
        for (JsonElement el : outputs) {
            if (!el.isJsonObject()) continue;
            JsonElement num = el.getAsJsonObject().get("k");
            // The first object whose k matches is used, so with duplicate k values later rows are
            // never updated.
            if (num != null && num.isJsonPrimitive() && num.getAsInt() == k) return el.getAsJsonObject();
        }
        return null;
    }

    private static void put(JsonObject row, String key, String value) {
        // A null value is written as an explicit JSON null, so the key stays in the row instead of
        // keeping an older value.
        if (value == null) row.add(key, JsonNull.INSTANCE);
        else row.addProperty(key, value);
    }
}
