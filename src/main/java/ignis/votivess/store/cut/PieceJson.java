/*
 * Builds, serializes and reads back the per-piece info object kept under the votivess.json entry.
 * pieceInfo merges one journal piece row with the journal snap rows, keyed by snap number, into a
 * single JsonObject. bytes turns that object into pretty-printed UTF-8, while parse and
 * snapNumbers read such bytes back and recover the snap numbers. The only shared state is the
 * constant Gson instance.
 */
package ignis.votivess.store.cut;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Формат persistent-инфо куска (entry {@code votivess.json} внутри .mcpr): сборка и разбор.
 */
public final class PieceJson {

    public static final String ENTRY = "votivess.json";
    public static final String CUTTER = "votivess-1";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private PieceJson() {}

    /**
     * Собирает persistent-инфо куска.
     */
    public static JsonObject pieceInfo(String base, String sid, int k,
            CutJournal.PieceRow piece, java.util.Map<Integer, CutJournal.SnapRow> snaps,
            JsonObject server) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("base", base);
        o.addProperty("sid", sid);
        o.addProperty("k", k);
        o.addProperty("piece", piece.id());
        o.addProperty("srcFromMs", piece.from());
        o.addProperty("srcToMs", piece.to());
        // Ends up holding the first non-null logSid among the snap rows that were found; if none
        // has one, the field is written as explicit JSON null instead of being left out.
        String logSid = null;
        JsonArray arr = new JsonArray();
        for (CutJournal.PieceSnap ps : piece.snaps()) {
            CutJournal.SnapRow row = snaps.get(ps.n());
            JsonObject so = new JsonObject();
            so.addProperty("n", ps.n());
            so.addProperty("at", ps.at());
            // A snap with no journal row still gets n and at, just without wall, cam and dim.
            if (row != null) {
                so.addProperty("wall", row.wall());
                // The deep copy keeps later edits to the result from touching the journal row's
                // camera object, and the reverse.
                so.add("cam", row.cam() == null ? JsonNull.INSTANCE : row.cam().deepCopy());
                so.addProperty("dim", row.dim());
                if (logSid == null) logSid = row.logSid();
            }
            arr.add(so);
        }
        o.add("snaps", arr);
        o.add("server", server == null ? JsonNull.INSTANCE : server.deepCopy());
        if (logSid == null) o.add("logSid", JsonNull.INSTANCE);
        else o.addProperty("logSid", logSid);
        o.addProperty("cutter", CUTTER);
        return o;
    }

    public static byte[] bytes(JsonObject o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    public static JsonObject parse(InputStream in) throws IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            com.google.gson.JsonElement e = JsonParser.parseReader(r);
            if (!e.isJsonObject()) throw new IOException("не JSON-объект");
            return e.getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("битый JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Номера замеров куска из его persistent-инфо.
     */
    public static List<Integer> snapNumbers(JsonObject info) {
        List<Integer> out = new ArrayList<>();
        for (com.google.gson.JsonElement el : CutJournal.arr(info, "snaps")) {
            if (el.isJsonObject()) out.add((int) CutJournal.num(el.getAsJsonObject(), "n", 0));
        }
        return out;
    }
}
