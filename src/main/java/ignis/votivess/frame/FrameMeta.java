/*
 * Builds the metadata written into an exported PNG: a compact JSON document, a description with
 * one line per layer, and a title stamped with local time. Both `build` overloads end in the
 * longer one, which walks the layer list once to fill the description and the JSON "lines" array
 * in the same order, so their counts match. An empty filter, border or weather is written as the
 * plain string "none" rather than an object. The three strings and the software name are handed
 * back together in a `PngMetaWriter.Meta`.
 */
package ignis.votivess.frame;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import ignis.votivess.model.FxNames;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Metadata of the framed PNG: a compact-JSON document, a human-readable
 * description (one line per layer) and a timestamped title.
 * Empty cells are written as the plain string {@code "none"}
 * ({@code filter}, {@code border}, {@code weather}).
 */
final class FrameMeta {
    private FrameMeta() {
    }

    /**
     * serializeNulls keeps members whose value is JSON null, such as "try" and "rel"; without it
     * Gson would drop those keys and the fixed key lists would break. disableHtmlEscaping keeps
     * characters like <, > and & literal instead of escaping them.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    /**
     * One layer. {@code tryOk} may be {@code null}; it is then written as JSON null.
     */
    record Line(String ch, String name, String text, Boolean tryOk,
                boolean custom, boolean outline) {
        /**
         * Five-argument form for callers with no outline flag; outline defaults to false.
         */
        Line(String ch, String name, String text, Boolean tryOk, boolean custom) {
            this(ch, name, text, tryOk, custom, false);
        }
    }

    /** An effect with the values the frame actually rendered. */
    record Fx(String id, int k, Integer h, double[] focus) {
    }

    /** The post-processing chain with the values the frame actually had. */
    record Look(String filter, int filterK, List<Fx> effects, String border) {
        /**
         * The "none" strings here are what `build` compares against to write a plain string
         * instead of an object.
         */
        static final Look NONE = new Look("none", 0, List.of(), "none");
    }

    /** A scene particle as snapshotted for export. */
    record SceneFx(String kind, double[] rel, int size, int power, String color) {
    }

    /** The scene as built for the export frame. */
    record SceneLook(List<SceneFx> effects, String weather, int weatherK) {
        /**
         * An empty scene: no particles, weather "none" with strength 0.
         */
        static final SceneLook NONE = new SceneLook(List.of(), "none", 0);
    }

    /** Russian labels for the scene particles; the id stays the stable key. */
    static final Map<String, String> SCENE_NAMES = Map.ofEntries(
            Map.entry("sparks", "\u0418\u0441\u043a\u0440\u044b"),
            Map.entry("dust", "\u041f\u044b\u043b\u044c \u0432 \u0432\u043e\u0437\u0434\u0443\u0445\u0435"),
            Map.entry("leaves", "\u041b\u0438\u0441\u0442\u043e\u043f\u0430\u0434"),
            Map.entry("drip", "\u041a\u0430\u043f\u0435\u043b\u044c"),
            Map.entry("steam", "\u041f\u0430\u0440"),
            Map.entry("rain", "\u0414\u043e\u0436\u0434\u044c"),
            Map.entry("snow", "\u041c\u0435\u0442\u0435\u043b\u044c"),
            Map.entry("ash", "\u041f\u0435\u043f\u0435\u043b"),
            Map.entry("mist", "\u041c\u0433\u043b\u0430"));

    /**
     * With sceneHeader true an empty "scene" object is written; with false the "scene" key is left
     * out entirely.
     */
    static PngMetaWriter.Meta build(String software, String source, String base,
                                    int n, long wallMillis, int outW, int outH,
                                    String aspectId, String packId, List<Line> lines,
                                    boolean sceneHeader) {
        return build(software, source, base, n, wallMillis, outW, outH,
                aspectId, packId, lines, Look.NONE, sceneHeader ? SceneLook.NONE : null);
    }

    static PngMetaWriter.Meta build(String software, String source, String base,
                                    int n, long wallMillis, int outW, int outH,
                                    String aspectId, String packId, List<Line> lines,
                                    Look look, SceneLook scene) {
        // A null look is treated as no post-processing. A null scene, by contrast, omits the
        // "scene" key.
        if (look == null) {
            look = Look.NONE;
        }
        // Both timestamps use the system default zone, so they show local time; the RFC 1123 form
        // carries the zone offset.
        ZonedDateTime t = ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(wallMillis), ZoneId.systemDefault());
        String created = DateTimeFormatter.RFC_1123_DATE_TIME.format(t);
        // Locale.ROOT keeps the day.month.year hour:minute digits independent of the user's
        // locale.
        String title = "DaldelinRP \u00b7 \u0421\u0421 \u00b7 "
                + DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT).format(t);

        StringBuilder desc = new StringBuilder();
        JsonArray arr = new JsonArray();
        // Description lines are joined with '\n' and no trailing break; an empty list gives an
        // empty description and an empty array.
        for (Line l : lines) {
            if (desc.length() > 0) {
                desc.append('\n');
            }
            desc.append(describe(l));
            JsonObject o = new JsonObject();
            o.addProperty("ch", l.ch());
            o.addProperty("name", l.name());
            o.addProperty("text", l.text());
            // A null tryOk is written as an explicit null, so the "try" key is always present.
            if (l.tryOk() == null) {
                o.add("try", JsonNull.INSTANCE);
            } else {
                o.addProperty("try", l.tryOk());
            }
            o.addProperty("custom", l.custom());
            o.addProperty("outline", l.outline());
            arr.add(o);
        }

        // JsonObject keeps insertion order, so the order of these calls is the serialized key
        // order (v, mod, source, snap, frame, lines, then scene).
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("mod", software);
        o.addProperty("source", source);

        JsonObject snap = new JsonObject();
        snap.addProperty("base", base);
        snap.addProperty("n", n);
        snap.addProperty("wall", wallMillis);
        o.add("snap", snap);

        JsonObject frame = new JsonObject();
        frame.addProperty("w", outW);
        frame.addProperty("h", outH);
        frame.addProperty("aspect", aspectId);
        frame.addProperty("pack", packId);
        // Any other filter becomes {id, optional name, k}.
        if ("none".equals(look.filter())) {
            frame.addProperty("filter", "none");
        } else {
            JsonObject f = named("id", look.filter(), FxNames.filterLabel(look.filter()));
            f.addProperty("k", look.filterK());
            frame.add("filter", f);
        }

        JsonArray fx = new JsonArray();
        for (Fx e : look.effects()) {
            JsonObject x = named("id", e.id(), FxNames.effectLabel(e.id()));
            // Each effect carries exactly one of h or k. It gets h when h is non-null, otherwise
            // k. "focus" is added only when present.
            if (e.h() != null) { // the value lives in h, not k
                x.addProperty("h", e.h());
            } else {
                x.addProperty("k", e.k());
            }
            if (e.focus() != null) {
                x.add("focus", numbers(e.focus()));
            }
            fx.add(x);
        }
        frame.add("effects", fx);

        if ("none".equals(look.border())) {
            frame.addProperty("border", "none");
        } else {
            frame.add("border", named("id", look.border(), FxNames.borderLabel(look.border())));
        }
        o.add("frame", frame);
        o.add("lines", arr);

        // When the scene is absent the document has six top-level keys instead of seven.
        if (scene != null) {
            JsonObject sc = new JsonObject();
            JsonArray effects = new JsonArray();
            for (SceneFx e : scene.effects()) {
                JsonObject x = named("kind", e.kind(), SCENE_NAMES.get(e.kind()));
                // A missing position is kept as an explicit null, while a missing color below is
                // omitted.
                if (e.rel() == null) {
                    x.add("rel", JsonNull.INSTANCE);
                } else {
                    x.add("rel", numbers(e.rel()));
                }
                x.addProperty("size", e.size());
                x.addProperty("power", e.power());
                if (e.color() != null) {
                    x.addProperty("color", e.color());
                }
                effects.add(x);
            }
            sc.add("effects", effects);
            if ("none".equals(scene.weather())) {
                sc.addProperty("weather", "none");
            } else {
                JsonObject wt = named("kind", scene.weather(), SCENE_NAMES.get(scene.weather()));
                wt.addProperty("k", scene.weatherK());
                sc.add("weather", wt);
            }
            o.add("scene", sc);
        }
        // No pretty printing is configured, so the JSON is a single compact line.
        return new PngMetaWriter.Meta(software, created, title, desc.toString(), GSON.toJson(o));
    }

    /** {@code {key: id, "name": name}}; the name is dropped when it is null or
     *  merely repeats the id. */
    private static JsonObject named(String key, String id, String name) {
        // For example, an id "a" whose label is also "a" gives just {key: "a"}, and label "b"
        // gives {key: "a", "name": "b"}.
        JsonObject x = new JsonObject();
        x.addProperty(key, id);
        if (name != null && !name.equals(id)) {
            x.addProperty("name", name);
        }
        return x;
    }

    private static JsonArray numbers(double[] v) {
        JsonArray a = new JsonArray();
        for (double d : v) {
            a.add(d);
        }
        return a;
    }

    /** One line of the description: the layer text with line breaks flattened to spaces. */
    static String describe(Line l) {
        // Only '\n' is replaced, so a layer "a\nb" becomes "a b" and each layer fills exactly one
        // description line. The text must be non-null.
        return l.text().replace('\n', ' ');
    }
}
