/*
 * Converts ProjectState to and from pretty-printed JSON and saves by writing a sibling .tmp that
 * SafeFiles.replace then puts over the main file. Reading parses both the main file and any
 * leftover .tmp, rejects either whose explicit base differs from the expected one, and prefers the
 * .tmp when the main file fails or the .tmp carries a larger updated stamp. Parsing is lenient:
 * missing or wrong-typed keys fall back to defaults or null. Each level's unrecognised keys go
 * into Unknown.of and come back out through extra().writeInto. The writer dereferences every
 * component except a snap's at, camera, quick and crop, so state passed to writeAtomic must have
 * the rest filled in.
 */
package ignis.votivess.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SafeFiles;
import ignis.votivess.model.ProjectState.Bars;
import ignis.votivess.model.ProjectState.Camera;
import ignis.votivess.model.ProjectState.Custom;
import ignis.votivess.model.ProjectState.Dof;
import ignis.votivess.model.ProjectState.Edit;
import ignis.votivess.model.ProjectState.Effects;
import ignis.votivess.model.ProjectState.Filter;
import ignis.votivess.model.ProjectState.Frame;
import ignis.votivess.model.ProjectState.Fx;
import ignis.votivess.model.ProjectState.Group;
import ignis.votivess.model.ProjectState.Line;
import ignis.votivess.model.ProjectState.Log;
import ignis.votivess.model.ProjectState.Quick;
import ignis.votivess.model.ProjectState.Scene;
import ignis.votivess.model.ProjectState.SceneFx;
import ignis.votivess.model.ProjectState.Snap;
import ignis.votivess.model.ProjectState.Text;
import ignis.votivess.model.ProjectState.Vec2;
import ignis.votivess.model.ProjectState.Vec3;
import ignis.votivess.model.ProjectState.View;
import ignis.votivess.model.ProjectState.Weather;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Файл проекта {@code projects/<base>.json}: чтение (с откатом на оставшийся
 * {@code .tmp}) и атомарная запись. Ключи — имена компонент {@link ProjectState};
 * незнакомые ключи каждого уровня сохраняются в {@link Unknown} и пишутся обратно.
 */
public final class ProjectJson {

    /** serializeNulls: незнакомый ключ со значением null тоже пишется обратно. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls()
        .create();

    /** Суффикс временного файла: имя не кончается на .json, галерея его не видит. */
    private static final String TMP = ".tmp";

    private ProjectJson() {}

    /** Откуда взято состояние. */
    public enum Status {
        /** Основной файл. */
        OK,
        /** Ни файла, ни .tmp. */
        MISSING,
        /** Из оставшегося .tmp: запись оборвалась до замены основного файла. */
        FROM_TMP,
        /** Файл есть, но не читается или принадлежит другому base. */
        BROKEN
    }

    /** Итог чтения; {@code state} — null, если годного состояния нет. */
    public record Read(ProjectState state, Status status) {}

    /**
     * Читает проект. Оставшийся {@code .tmp} берётся, если основной файл не читается
     * или .tmp новее по {@code updated}. Не бросает.
     */
    public static Read read(Path file, String base) {
        Path tmp = tmp(file);
        boolean hasMain = Files.isRegularFile(file);
        ProjectState main = hasMain ? parse(file, base) : null;
        ProjectState fromTmp = Files.isRegularFile(tmp) ? parse(tmp, base) : null;
        // Ties go to the main file. Example: main updated 100 and .tmp 120 gives FROM_TMP; main
        // 120 and .tmp 100 gives OK. The .tmp is left on disk either way.
        if (fromTmp != null && (main == null || fromTmp.updated() > main.updated())) {
            DaldelinSS.LOG.info("DaldelinSS model: проект {} восстановлен из {}", base, tmp.getFileName());
            return new Read(fromTmp, Status.FROM_TMP);
        }
        if (main != null) return new Read(main, Status.OK);
        // Only the main file's presence decides BROKEN over MISSING, so an unreadable .tmp with no
        // main file still reports MISSING.
        return new Read(null, hasMain ? Status.BROKEN : Status.MISSING);
    }

    /** Пишет во временный файл рядом и заменяет им основной; папка создаётся при первой записи. */
    public static void writeAtomic(Path file, ProjectState s) throws IOException {
        // getParent is null for a bare file name, so file must include a directory.
        Files.createDirectories(file.getParent());
        Path tmp = tmp(file);
        // The whole text is on disk before the swap; if this write fails, the main file is
        // untouched, and read later picks up the .tmp only if it parses and is newer.
        Files.writeString(tmp, GSON.toJson(state(s)), StandardCharsets.UTF_8);
        SafeFiles.replace(tmp, file);
    }

    private static Path tmp(Path file) {
        // Appends to the full name, so projects/a.json gets the sibling projects/a.json.tmp.
        return file.resolveSibling(file.getFileName() + TMP);
    }

    private static ProjectState parse(Path f, String base) {
        try {
            JsonElement root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
            // A root array or primitive becomes an exception so it takes the same catch and
            // returns null.
            if (!root.isJsonObject()) throw new IllegalStateException("корень не объект");
            ProjectState s = state(root.getAsJsonObject(), base);
            // state substitutes the expected base when the key is absent, so only an explicit
            // different base is rejected; read then treats the file like an unreadable one.
            if (!base.equals(s.base())) {
                DaldelinSS.LOG.warn("DaldelinSS model: {} принадлежит проекту {}, а не {}", f, s.base(), base);
                return null;
            }
            return s;
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS model: {} не прочитан: {}", f, e.toString());
            return null;
        }
    }

    // --- чтение ---------------------------------------------------------------

    private static final Set<String> K_STATE = Set.of("v", "base", "updated", "view", "log", "text", "frame",
        "scene", "bySnap");
    private static final Set<String> K_VIEW = Set.of("n", "pack", "aspect", "res", "nameTags");
    private static final Set<String> K_LOG = Set.of("edits", "custom");
    private static final Set<String> K_EDIT = Set.of("h", "ch", "name", "text", "tryOk");
    private static final Set<String> K_CUSTOM = Set.of("id", "after", "afterH", "hms", "ch", "name", "text", "tryOk");
    private static final Set<String> K_TEXT = Set.of("lastGroup", "groups");
    private static final Set<String> K_GROUP = Set.of("id", "x", "y", "align", "width", "lines", "plate",
        "outline", "size");
    private static final Set<String> K_LINE = Set.of("ref", "h", "size", "plate", "outline");
    private static final Set<String> K_FRAME = Set.of("border", "filter", "effects");
    private static final Set<String> K_FILTER = Set.of("id", "k");
    private static final Set<String> K_EFFECTS = Set.of("bars", "vignette", "dof", "bloom", "rays", "haze",
        "grain", "chroma");
    private static final Set<String> K_FX = Set.of("on", "k");
    private static final Set<String> K_BARS = Set.of("on", "h");
    private static final Set<String> K_DOF = Set.of("on", "focus", "k");
    private static final Set<String> K_SCENE = Set.of("fxPaused", "effects", "weather");
    private static final Set<String> K_SCENE_FX = Set.of("id", "kind", "dim", "pos", "normal", "size", "power",
        "color", "hidden", "seed");
    private static final Set<String> K_WEATHER = Set.of("kind", "k");
    private static final Set<String> K_SNAP = Set.of("at", "camera", "quick");
    private static final Set<String> K_CAMERA = Set.of("preset", "pivot", "yaw", "pitch", "dist", "pan", "fov");
    private static final Set<String> K_QUICK = Set.of("crop");

    /** Без ключа base берётся base из имени файла. */
    private static ProjectState state(JsonObject o, String base) {
        String b = str(o, "base");
        Map<Integer, Snap> snaps = new HashMap<>();
        JsonObject bs = obj(o, "bySnap");
        if (bs != null) {
            for (Map.Entry<String, JsonElement> e : bs.entrySet()) {
                // Entries that are not objects or whose key is not a decimal int are dropped;
                // {"3":{..},"x":{..},"4":5} keeps only snap 3.
                if (!e.getValue().isJsonObject()) continue;
                try {
                    snaps.put(Integer.parseInt(e.getKey()), snap(e.getValue().getAsJsonObject()));
                } catch (NumberFormatException ignored) {}
            }
        }
        // Numbers arrive as doubles and are narrowed by cast, so v 2.9 becomes 2. A missing
        // updated gives 0, which any .tmp with a positive stamp beats in read.
        return new ProjectState((int) num(o, "v", ProjectState.VERSION), b != null ? b : base,
            (long) num(o, "updated", 0), view(obj(o, "view")), log(obj(o, "log")), text(obj(o, "text")),
            frame(obj(o, "frame")), scene(obj(o, "scene")), snaps, Unknown.of(o, K_STATE));
    }

    private static View view(JsonObject o) {
        if (o == null) return null;
        // n stays nullable, unlike the other numbers, so an absent n is also absent after the next
        // write.
        Double n = numOrNull(o, "n");
        return new View(n == null ? null : n.intValue(), str(o, "pack"), str(o, "aspect"), str(o, "res"),
            bool(o, "nameTags", false), Unknown.of(o, K_VIEW));
    }

    private static Log log(JsonObject o) {
        if (o == null) return null;
        Map<String, Edit> edits = new HashMap<>();
        JsonObject eo = obj(o, "edits");
        if (eo != null) {
            for (Map.Entry<String, JsonElement> e : eo.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject x = e.getValue().getAsJsonObject();
                // The edit keeps its object key; tryOk is three-state, true, false or null when
                // absent or not a boolean.
                edits.put(e.getKey(), new Edit(str(x, "h"), str(x, "ch"), str(x, "name"), str(x, "text"),
                    boolOrNull(x, "tryOk"), Unknown.of(x, K_EDIT)));
            }
        }
        List<Custom> custom = new ArrayList<>();
        for (JsonObject x : objects(o, "custom")) {
            String id = str(x, "id");
            // str also accepts a number or boolean primitive and returns its text, so an id of 5
            // becomes "5"; only a missing, null, object or array id skips the entry.
            if (id == null) continue;
            custom.add(new Custom(id, str(x, "after"), str(x, "afterH"), str(x, "hms"), str(x, "ch"),
                str(x, "name"), str(x, "text"), boolOrNull(x, "tryOk"), Unknown.of(x, K_CUSTOM)));
        }
        return new Log(edits, custom, Unknown.of(o, K_LOG));
    }

    private static Text text(JsonObject o) {
        if (o == null) return null;
        List<Group> groups = new ArrayList<>();
        for (JsonObject g : objects(o, "groups")) {
            String id = str(g, "id");
            if (id == null) continue;
            List<Line> lines = new ArrayList<>();
            for (JsonObject l : objects(g, "lines")) {
                String ref = str(l, "ref");
                if (ref == null) continue;
                // A missing size or plate becomes Line.INHERIT, not the group default; the group's
                // own fallbacks below are Group.DEFAULT_PLATE and Line.DEFAULT_SIZE.
                lines.add(new Line(ref, str(l, "h"), (int) num(l, "size", Line.INHERIT),
                    (int) num(l, "plate", Line.INHERIT), boolOrNull(l, "outline"), Unknown.of(l, K_LINE)));
            }
            // x and y stay doubles; width, plate and size are truncated to int.
            groups.add(new Group(id, num(g, "x", 0), num(g, "y", 0), str(g, "align"),
                (int) num(g, "width", Group.DEFAULT_WIDTH), lines, (int) num(g, "plate", Group.DEFAULT_PLATE),
                bool(g, "outline", Group.DEFAULT_OUTLINE), (int) num(g, "size", Line.DEFAULT_SIZE),
                Unknown.of(g, K_GROUP)));
        }
        return new Text(str(o, "lastGroup"), groups, Unknown.of(o, K_TEXT));
    }

    private static Frame frame(JsonObject o) {
        if (o == null) return null;
        JsonObject f = obj(o, "filter");
        // An absent filter stays null here.
        Filter filter = f == null ? null
            : new Filter(str(f, "id"), (int) num(f, "k", Filter.DEFAULT.k()), Unknown.of(f, K_FILTER));
        return new Frame(str(o, "border"), filter, effects(obj(o, "effects")), Unknown.of(o, K_FRAME));
    }

    private static Effects effects(JsonObject o) {
        if (o == null) return null;
        // An absent sub-object takes its whole value from Effects.DEFAULT, and an absent field
        // inside a present one takes the matching default field; {"bars":{"h":40}} gives bars.on
        // from DEFAULT and h 40.
        Effects d = Effects.DEFAULT;
        JsonObject b = obj(o, "bars");
        Bars bars = b == null ? d.bars()
            : new Bars(bool(b, "on", d.bars().on()), (int) num(b, "h", d.bars().h()), Unknown.of(b, K_BARS));
        JsonObject f = obj(o, "dof");
        // focus is null when it is not a two-number array.
        Dof dof = f == null ? d.dof()
            : new Dof(bool(f, "on", d.dof().on()), vec2(f.get("focus")), (int) num(f, "k", d.dof().k()),
                Unknown.of(f, K_DOF));
        return new Effects(bars, fx(obj(o, "vignette"), d.vignette()), dof, fx(obj(o, "bloom"), d.bloom()),
            fx(obj(o, "rays"), d.rays()), fx(obj(o, "haze"), d.haze()), fx(obj(o, "grain"), d.grain()),
            fx(obj(o, "chroma"), d.chroma()), Unknown.of(o, K_EFFECTS));
    }

    private static Fx fx(JsonObject o, Fx d) {
        // Same per-field rule as bars: a present object with only "on" keeps the default k.
        return o == null ? d : new Fx(bool(o, "on", d.on()), (int) num(o, "k", d.k()), Unknown.of(o, K_FX));
    }

    private static Scene scene(JsonObject o) {
        if (o == null) return null;
        List<SceneFx> fx = new ArrayList<>();
        for (JsonObject x : objects(o, "effects")) {
            String id = str(x, "id");
            // A scene effect without a usable id is skipped entirely, dropping its unknown keys as
            // well.
            if (id == null) continue;
            // A missing pos or normal is null; size, power and seed fall back to 0.
            fx.add(new SceneFx(id, str(x, "kind"), str(x, "dim"), vec3(x.get("pos")), vec3(x.get("normal")),
                (int) num(x, "size", 0), (int) num(x, "power", 0), str(x, "color"), bool(x, "hidden", false),
                (long) num(x, "seed", 0), Unknown.of(x, K_SCENE_FX)));
        }
        JsonObject w = obj(o, "weather");
        // An absent weather stays null; a present one without k takes Weather.DEFAULT's k.
        Weather weather = w == null ? null
            : new Weather(str(w, "kind"), (int) num(w, "k", Weather.DEFAULT.k()), Unknown.of(w, K_WEATHER));
        return new Scene(bool(o, "fxPaused", false), fx, weather, Unknown.of(o, K_SCENE));
    }

    private static Snap snap(JsonObject o) {
        // at is nullable so a snap without it is written back without it.
        Double at = numOrNull(o, "at");
        JsonObject c = obj(o, "camera");
        Camera camera = c == null ? null
            : new Camera(str(c, "preset"), vec3(c.get("pivot")), num(c, "yaw", 0), num(c, "pitch", 0),
                num(c, "dist", 0), vec2(c.get("pan")), num(c, "fov", 0), Unknown.of(c, K_CAMERA));
        JsonObject q = obj(o, "quick");
        Quick quick = q == null ? null : new Quick(vec2(q.get("crop")), Unknown.of(q, K_QUICK));
        return new Snap(at == null ? null : at.longValue(), camera, quick, Unknown.of(o, K_SNAP));
    }

    /** Вектор — массив {@code [x, y]}; иначе null. */
    private static Vec2 vec2(JsonElement e) {
        // [1, 2] gives Vec2(1, 2); [1, 2, 3] or [1, "2"] give null.
        double[] v = numbers(e, 2);
        return v == null ? null : new Vec2(v[0], v[1]);
    }

    private static Vec3 vec3(JsonElement e) {
        double[] v = numbers(e, 3);
        return v == null ? null : new Vec3(v[0], v[1], v[2]);
    }

    private static double[] numbers(JsonElement e, int n) {
        // The length must match exactly; a shorter or longer array is rejected rather than padded
        // or cut.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != n) return null;
        double[] v = new double[n];
        for (int i = 0; i < n; i++) {
            JsonElement x = e.getAsJsonArray().get(i);
            // Any non-numeric element, including JSON null, discards the whole vector.
            if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isNumber()) return null;
            v[i] = x.getAsDouble();
        }
        return v;
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A key holding JSON null or a non-object reads as absent.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** Элементы-объекты массива; чужие элементы пропускаются. */
    private static List<JsonObject> objects(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // An empty immutable list for a missing or non-array key; callers only iterate it.
        if (e == null || !e.isJsonArray()) return List.of();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) out.add(x.getAsJsonObject());
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // JSON null is not a primitive in Gson, so a null value reads as null too.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Double numOrNull(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Stricter than str: the string "5" is not a number here and reads as null.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : null;
    }

    private static double num(JsonObject o, String key, double def) {
        Double d = numOrNull(o, key);
        return d == null ? def : d;
    }

    private static Boolean boolOrNull(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Only real booleans count; the string "true" reads as null.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : null;
    }

    private static boolean bool(JsonObject o, String key, boolean def) {
        Boolean b = boolOrNull(o, key);
        return b == null ? def : b;
    }

    // --- запись ---------------------------------------------------------------

    private static JsonObject state(ProjectState s) {
        JsonObject o = new JsonObject();
        o.addProperty("v", s.v());
        o.addProperty("base", s.base());
        o.addProperty("updated", s.updated());
        o.add("view", view(s.view()));
        o.add("log", log(s.log()));
        o.add("text", text(s.text()));
        o.add("frame", frame(s.frame()));
        o.add("scene", scene(s.scene()));
        JsonObject bs = new JsonObject();
        // TreeMap sorts by the int key, so snaps 10 and 2 are written 2 then 10, keeping output
        // order the same between saves.
        for (Map.Entry<Integer, Snap> e : new TreeMap<>(s.bySnap()).entrySet())
            bs.add(String.valueOf(e.getKey()), snap(e.getValue()));
        o.add("bySnap", bs);
        // Unknown keys are added after the known ones at each level.
        s.extra().writeInto(o);
        return o;
    }

    private static JsonObject view(View v) {
        JsonObject o = new JsonObject();
        // n and pack are omitted when null; aspect and res are written as JSON null, which
        // serializeNulls keeps and str reads back as null.
        if (v.n() != null) o.addProperty("n", v.n());
        if (v.pack() != null) o.addProperty("pack", v.pack());
        o.addProperty("aspect", v.aspect());
        o.addProperty("res", v.res());
        o.addProperty("nameTags", v.nameTags());
        v.extra().writeInto(o);
        return o;
    }

    private static JsonObject log(Log l) {
        JsonObject o = new JsonObject();
        JsonObject edits = new JsonObject();
        // Sorted by key so saved edits keep a stable order.
        for (Map.Entry<String, Edit> e : new TreeMap<>(l.edits()).entrySet()) {
            Edit x = e.getValue();
            JsonObject eo = new JsonObject();
            put(eo, "h", x.h());
            put(eo, "ch", x.ch());
            put(eo, "name", x.name());
            put(eo, "text", x.text());
            // Omitted when null, matching boolOrNull on the way back.
            if (x.tryOk() != null) eo.addProperty("tryOk", x.tryOk());
            x.extra().writeInto(eo);
            edits.add(e.getKey(), eo);
        }
        o.add("edits", edits);
        JsonArray custom = new JsonArray();
        for (Custom c : l.custom()) {
            JsonObject co = new JsonObject();
            co.addProperty("id", c.id());
            put(co, "after", c.after());
            put(co, "afterH", c.afterH());
            put(co, "hms", c.hms());
            put(co, "ch", c.ch());
            put(co, "name", c.name());
            put(co, "text", c.text());
            if (c.tryOk() != null) co.addProperty("tryOk", c.tryOk());
            c.extra().writeInto(co);
            custom.add(co);
        }
        o.add("custom", custom);
        l.extra().writeInto(o);
        return o;
    }

    private static JsonObject text(Text t) {
        JsonObject o = new JsonObject();
        put(o, "lastGroup", t.lastGroup());
        JsonArray groups = new JsonArray();
        for (Group g : t.groups()) {
            JsonObject go = new JsonObject();
            go.addProperty("id", g.id());
            go.addProperty("x", g.x());
            go.addProperty("y", g.y());
            go.addProperty("align", g.align());
            go.addProperty("width", g.width());
            JsonArray lines = new JsonArray();
            for (Line l : g.lines()) {
                JsonObject lo = new JsonObject();
                lo.addProperty("ref", l.ref());
                put(lo, "h", l.h());
                // Size and plate are always written, including INHERIT, so a reread gives back the
                // same value.
                lo.addProperty("size", l.size());
                lo.addProperty("plate", l.plate());
                if (l.outline() != null) lo.addProperty("outline", l.outline());
                l.extra().writeInto(lo);
                lines.add(lo);
            }
            go.add("lines", lines);
            go.addProperty("plate", g.plate());
            go.addProperty("outline", g.outline());
            go.addProperty("size", g.size());
            g.extra().writeInto(go);
            groups.add(go);
        }
        o.add("groups", groups);
        t.extra().writeInto(o);
        return o;
    }

    private static JsonObject frame(Frame f) {
        JsonObject o = new JsonObject();
        o.addProperty("border", f.border());
        JsonObject filter = new JsonObject();
        // The frame's filter, its effects and their bars and dof with focus are all dereferenced,
        // so none may be null.
        filter.addProperty("id", f.filter().id());
        filter.addProperty("k", f.filter().k());
        f.filter().extra().writeInto(filter);
        o.add("filter", filter);
        Effects e = f.effects();
        JsonObject eo = new JsonObject();
        JsonObject bars = new JsonObject();
        bars.addProperty("on", e.bars().on());
        bars.addProperty("h", e.bars().h());
        e.bars().extra().writeInto(bars);
        eo.add("bars", bars);
        eo.add("vignette", fx(e.vignette()));
        JsonObject dof = new JsonObject();
        dof.addProperty("on", e.dof().on());
        // Written as a two-element array, the shape vec2 expects when reading.
        dof.add("focus", numbers(e.dof().focus().x(), e.dof().focus().y()));
        dof.addProperty("k", e.dof().k());
        e.dof().extra().writeInto(dof);
        eo.add("dof", dof);
        eo.add("bloom", fx(e.bloom()));
        eo.add("rays", fx(e.rays()));
        eo.add("haze", fx(e.haze()));
        eo.add("grain", fx(e.grain()));
        eo.add("chroma", fx(e.chroma()));
        e.extra().writeInto(eo);
        o.add("effects", eo);
        f.extra().writeInto(o);
        return o;
    }

    private static JsonObject fx(Fx f) {
        JsonObject o = new JsonObject();
        o.addProperty("on", f.on());
        o.addProperty("k", f.k());
        f.extra().writeInto(o);
        return o;
    }

    private static JsonObject scene(Scene s) {
        JsonObject o = new JsonObject();
        o.addProperty("fxPaused", s.fxPaused());
        JsonArray fx = new JsonArray();
        for (SceneFx x : s.effects()) {
            JsonObject xo = new JsonObject();
            xo.addProperty("id", x.id());
            put(xo, "kind", x.kind());
            put(xo, "dim", x.dim());
            // pos and normal must both be present; each becomes a three-element array.
            xo.add("pos", numbers(x.pos().x(), x.pos().y(), x.pos().z()));
            xo.add("normal", numbers(x.normal().x(), x.normal().y(), x.normal().z()));
            xo.addProperty("size", x.size());
            xo.addProperty("power", x.power());
            put(xo, "color", x.color());
            xo.addProperty("hidden", x.hidden());
            xo.addProperty("seed", x.seed());
            x.extra().writeInto(xo);
            fx.add(xo);
        }
        o.add("effects", fx);
        // weather is dereferenced, so the scene must carry one even though the reader can leave it
        // null.
        JsonObject w = new JsonObject();
        w.addProperty("kind", s.weather().kind());
        w.addProperty("k", s.weather().k());
        s.weather().extra().writeInto(w);
        o.add("weather", w);
        s.extra().writeInto(o);
        return o;
    }

    private static JsonObject snap(Snap s) {
        JsonObject o = new JsonObject();
        // Omitted when null, so a reread gives null through numOrNull.
        if (s.at() != null) o.addProperty("at", s.at());
        Camera c = s.camera();
        if (c != null) {
            JsonObject co = new JsonObject();
            co.addProperty("preset", c.preset());
            // When a camera is present, its pivot and pan must be present too.
            co.add("pivot", numbers(c.pivot().x(), c.pivot().y(), c.pivot().z()));
            co.addProperty("yaw", c.yaw());
            co.addProperty("pitch", c.pitch());
            co.addProperty("dist", c.dist());
            co.add("pan", numbers(c.pan().x(), c.pan().y()));
            co.addProperty("fov", c.fov());
            c.extra().writeInto(co);
            o.add("camera", co);
        }
        Quick q = s.quick();
        if (q != null) {
            JsonObject qo = new JsonObject();
            // crop alone is optional inside quick; an empty quick object is still written.
            if (q.crop() != null) qo.add("crop", numbers(q.crop().x(), q.crop().y()));
            q.extra().writeInto(qo);
            o.add("quick", qo);
        }
        s.extra().writeInto(o);
        return o;
    }

    private static JsonArray numbers(double... v) {
        JsonArray a = new JsonArray();
        // Each value is stored as a double, so Gson prints 1 as 1.0.
        for (double d : v) a.add(d);
        return a;
    }

    /** Null не пишется: при чтении отсутствующий ключ и так даёт null. */
    private static void put(JsonObject o, String key, String value) {
        if (value != null) o.addProperty(key, value);
    }
}
