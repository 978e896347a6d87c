package ignis.votivess.workshop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Real measurements kept in the measure file, as a short history per dimension:
 *
 * <pre>{"v":1,"pieceLoadSec":3.57,"pieceLoadHist":[…],
 *        "compileSec":{"PBR":22.8},"compileHist":{"PBR":[21.9,22.8]}}</pre>
 *
 * A file that only has the single-value fields is read as a one-element history.
 *
 * <p>The file is written whole to a temporary sibling and moved over the old one. Read/write
 * runs on the io queue, never on the calling thread.
 */
final class Measure {
    /** Piece-load estimate used until anything was measured. */
    private static final double PIECE_LOAD_DEFAULT = 3.0;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Retained piece-load samples, oldest first; empty when nothing was measured yet. */
    private static volatile List<Double> pieceLoad = List.of();

    /** Per-pack compile sample history: packId -> samples, oldest first. */
    private static final Map<String, List<Double>> COMPILE = new ConcurrentHashMap<>();

    private Measure() {}

    /** Read the file on the io queue. */
    static void load() {
        // The whole read runs inside the io task, so callers return before the history is filled;
        // until then pieceLoadSec() gives the default and compileSec() gives -1.0.
        SsThreads.run(SsThreads.io(), "замеры мастерской: чтение", () -> {
            final Path file = SsPaths.measureFile();
            if (!Files.isRegularFile(file)) return;
            try {
                final JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                // The array wins over the single value; the single value is used only when the
                // array yields no valid sample, so an old file with just "pieceLoadSec" loads as a
                // one-element history.
                pieceLoad = hist(o.get("pieceLoadHist"), o.get("pieceLoadSec"));
                final JsonObject hist = obj(o.get("compileHist"));
                final JsonObject last = obj(o.get("compileSec"));
                if (last != null) {
                    for (final Map.Entry<String, JsonElement> e : last.entrySet()) {
                        // A pack's single value is paired with its own history entry by key; a
                        // missing or non-object "compileHist" leaves only the single values.
                        final List<Double> h = hist(hist == null ? null : hist.get(e.getKey()), e.getValue());
                        // Packs whose stored values were all rejected are left out rather than
                        // mapped to an empty list, so compileSec() keeps reporting -1.0 for them.
                        if (!h.isEmpty()) COMPILE.put(e.getKey(), h);
                    }
                }
                // Packs present only in the history are kept too.
                if (hist != null) {
                    for (final Map.Entry<String, JsonElement> e : hist.entrySet()) {
                        // Packs already filled from "compileSec" are skipped, so a pack listed in
                        // both sections is read once, from the array.
                        if (COMPILE.containsKey(e.getKey())) continue;
                        final List<Double> h = hist(e.getValue(), null);
                        if (!h.isEmpty()) COMPILE.put(e.getKey(), h);
                    }
                }
            } catch (final IOException | RuntimeException e) {
                DaldelinSS.LOG.warn("DaldelinSS workshop: {} не прочитан: {}", file, e.toString());
            }
        });
    }

    /** Median piece-load time in seconds; the default until anything was observed. */
    static double pieceLoadSec() {
        final double v = MeasureHist.median(pieceLoad);
        // median() returns -1.0 on an empty list, so this check turns "never measured" into the
        // 3.0 s default.
        return v > 0 ? v : PIECE_LOAD_DEFAULT;
    }

    static boolean hasPieceLoad() {
        return !pieceLoad.isEmpty();
    }

    /** Recorded median compile time of a pack, seconds; -1.0 when never measured. */
    static double compileSec(String pack) {
        final List<Double> h = pack == null ? null : COMPILE.get(pack);
        // A present entry is never empty (load and record only store non-empty lists), so the
        // median here is a real sample value.
        return h == null ? -1.0 : MeasureHist.median(h);
    }

    /** Compile samples of a pack, oldest first. */
    static List<Double> compileHist(String pack) {
        final List<Double> h = pack == null ? null : COMPILE.get(pack);
        // The stored lists are made with List.copyOf, so handing one out cannot let a caller
        // change the history.
        return h == null ? List.of() : h;
    }

    /**
     * Fold one observation in and persist; a value of {@code <= 0} leaves that dimension
     * unchanged. {@link MeasureHist#push} rejects whatever else is implausible.
     */
    static void record(double pieceLoadSec, String pack, double compileSec) {
        boolean changed = false;
        if (pieceLoadSec > 0) {
            // The copy is immutable and replaces the volatile field whole, so readers on other
            // threads see either the old or the new history, never a half-built one.
            pieceLoad = List.copyOf(MeasureHist.push(pieceLoad, pieceLoadSec));
            changed = true;
        }
        if (pack != null && compileSec > 0) {
            // compute keeps the read-push-replace for one pack atomic against other records of the
            // same pack; h is null for a pack seen for the first time.
            COMPILE.compute(pack, (k, h) -> List.copyOf(MeasureHist.push(h, compileSec)));
            changed = true;
        }
        // Writing is queued to the io thread; each save takes a fresh snapshot, so a later save
        // always includes an earlier change.
        if (changed) SsThreads.run(SsThreads.io(), "замеры мастерской: запись", Measure::save);
    }

    private static void save() {
        final JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        // Read the volatile once, so the median and the array come from the same list.
        final List<Double> pl = pieceLoad;
        if (!pl.isEmpty()) {
            // "pieceLoadSec" and "compileSec" hold the median rather than the last sample; they
            // are read back only when the history array is absent or empty.
            o.addProperty("pieceLoadSec", round(MeasureHist.median(pl)));
            o.add("pieceLoadHist", array(pl));
        }
        final JsonObject c = new JsonObject();
        final JsonObject ch = new JsonObject();
        for (final Map.Entry<String, List<Double>> e : COMPILE.entrySet()) {
            c.addProperty(e.getKey(), round(MeasureHist.median(e.getValue())));
            ch.add(e.getKey(), array(e.getValue()));
        }
        o.add("compileSec", c);
        o.add("compileHist", ch);
        final Path file = SsPaths.measureFile();
        try {
            Files.createDirectories(file.getParent());
            // The temporary sits beside the target, on the same file system, so the move below can
            // be atomic and a reader never sees a half-written file.
            final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(o), StandardCharsets.UTF_8);
            // ATOMIC_MOVE throws on a file system that cannot do it; that ends in the warning
            // below, the .tmp file stays, and the old measure file is left unchanged.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS workshop: {} не записан: {}", file, e.toString());
        }
    }

    /** History array first (every value passes the push checks again), single value second. */
    private static List<Double> hist(JsonElement arr, JsonElement single) {
        List<Double> out = new ArrayList<>();
        if (arr != null && arr.isJsonArray()) {
            for (final JsonElement v : arr.getAsJsonArray()) {
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                    // Every stored value goes through push, so zero, negative, NaN and infinite
                    // entries are dropped, and a long array keeps only its last KEEP values.
                    out = MeasureHist.push(out, v.getAsDouble());
                }
            }
        }
        if (out.isEmpty() && single != null && single.isJsonPrimitive() && single.getAsJsonPrimitive().isNumber()) {
            out = MeasureHist.push(out, single.getAsDouble());
        }
        return List.copyOf(out);
    }

    private static JsonObject obj(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray array(List<Double> h) {
        final JsonArray a = new JsonArray();
        for (final double v : h) a.add(round(v));
        return a;
    }

    private static double round(double v) {
        // Rounds to two decimals, half up: 22.846 becomes 22.85 and 3.574 becomes 3.57.
        return Math.round(v * 100.0) / 100.0;
    }
}
