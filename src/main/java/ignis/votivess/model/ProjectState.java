/*
 * Holds a project's whole editing state as one immutable tree of nested records: view settings, a
 * log of edits and custom entries, text groups made of lines, frame filter and effects, scene
 * effects with weather, and per-number snaps holding a camera and a crop. Every compact
 * constructor replaces nulls with defaults and copies collections into unmodifiable ones. Changes
 * go through with-methods that build new records, so an update returns a new ProjectState and
 * leaves the old one intact. Each record carries an Unknown extra that its with-methods pass along
 * unchanged.
 */
package ignis.votivess.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record ProjectState(int v, String base, long updated, View view, Log log, Text text, Frame frame,
                           Scene scene, Map<Integer, Snap> bySnap, Unknown extra) {
    /**
     * Written only by empty(); the canonical constructor stores whatever v it is given without
     * comparing it to this value.
     */
    public static final int VERSION = 1;

    /**
     * After this runs, no component is null and bySnap holds no empty Snap, so snap(n) returns
     * either null or a Snap with some data.
     */
    public ProjectState {
        view = view == null ? View.DEFAULT : view;
        log = log == null ? Log.EMPTY : log;
        text = text == null ? Text.EMPTY : text;
        frame = frame == null ? Frame.DEFAULT : frame;
        scene = scene == null ? Scene.DEFAULT : scene;
        bySnap = bySnap == null ? Map.of() : noEmpty(bySnap);
        extra = extra == null ? Unknown.NONE : extra;
    }

    // Immutable copy of the map without snaps that carry no data.
    private static Map<Integer, Snap> noEmpty(Map<Integer, Snap> m) {
        // Scans first and copies into a HashMap only when an empty snap is found; otherwise the
        // map goes straight to Map.copyOf. A null value would throw here on isEmpty().
        for (Snap s : m.values()) {
            if (s.isEmpty()) {
                Map<Integer, Snap> c = new HashMap<>(m);
                // Removing through the values view drops the whole entry for each empty snap.
                c.values().removeIf(Snap::isEmpty);
                return Map.copyOf(c);
            }
        }
        return Map.copyOf(m);
    }

    /**
     * Starts at version VERSION with updated 0 and default sections; only the view's pack is set
     * from the argument.
     */
    public static ProjectState empty(String base, String pack) {
        return new ProjectState(VERSION, base, 0,
                View.DEFAULT.withPack(pack),
                Log.EMPTY,
                Text.EMPTY,
                Frame.DEFAULT,
                Scene.DEFAULT,
                Map.of(),
                Unknown.NONE);
    }

    /**
     * None of the with-methods change v, so a state keeps its version through every edit.
     */
    public ProjectState withUpdated(long t) { return new ProjectState(v, base, t, view, log, text, frame, scene, bySnap, extra); }
    public ProjectState withView(View x) { return new ProjectState(v, base, updated, x, log, text, frame, scene, bySnap, extra); }
    public ProjectState withLog(Log x) { return new ProjectState(v, base, updated, view, x, text, frame, scene, bySnap, extra); }
    public ProjectState withText(Text x) { return new ProjectState(v, base, updated, view, log, x, frame, scene, bySnap, extra); }
    public ProjectState withFrame(Frame x) { return new ProjectState(v, base, updated, view, log, text, x, scene, bySnap, extra); }
    public ProjectState withScene(Scene x) { return new ProjectState(v, base, updated, view, log, text, frame, x, bySnap, extra); }
    public ProjectState withBySnap(Map<Integer, Snap> x) { return new ProjectState(v, base, updated, view, log, text, frame, scene, x, extra); }

    /**
     * Returns null when no snap is stored for n, including when it was dropped for being empty.
     */
    public Snap snap(int n) { return bySnap.get(n); }

    /**
     * A null or empty snap removes the key instead of storing it; the constructor would filter it
     * anyway, but removing here also deletes any old snap under n.
     */
    public ProjectState withSnap(int n, Snap s) {
        Map<Integer, Snap> m = new HashMap<>(bySnap);
        if (s == null || s.isEmpty()) m.remove(n);
        else m.put(n, s);
        return withBySnap(m);
    }

    /**
     * Null when there is no snap, no quick block, or no crop.
     */
    public Vec2 crop(int n) {
        Snap s = snap(n);
        return s == null || s.quick == null ? null : s.quick.crop;
    }

    /**
     * Builds on Snap.EMPTY and Quick.EMPTY when either is missing. Passing a null crop gives an
     * empty Quick, which Snap stores as null; if the snap has no other data, withSnap then removes
     * key n entirely.
     */
    public ProjectState withCrop(int n, Vec2 crop) {
        Snap s = snap(n);
        Snap base = s == null ? Snap.EMPTY : s;
        Quick q = base.quick == null ? Quick.EMPTY : base.quick;
        return withSnap(n, base.withQuick(q.withCrop(crop)));
    }


    /**
     * n and pack may stay null; aspect and res fall back to "16:9" and "1440p" when null.
     */
    public record View(Integer n, String pack, String aspect, String res, boolean nameTags,
                       Unknown extra) {

        public static final String DEFAULT_ASPECT = "16:9";
        public static final String DEFAULT_RES = "1440p";

        public static final View DEFAULT = new View(null, null, DEFAULT_ASPECT, DEFAULT_RES, false, Unknown.NONE);

        public View {
            aspect = aspect == null ? DEFAULT_ASPECT : aspect;
            res = res == null ? DEFAULT_RES : res;
            extra = extra == null ? Unknown.NONE : extra;
        }

        public View withN(Integer x) { return new View(x, pack, aspect, res, nameTags, extra); }
        public View withPack(String x) { return new View(n, x, aspect, res, nameTags, extra); }
        public View withAspect(String x) { return new View(n, pack, x, res, nameTags, extra); }
        public View withRes(String x) { return new View(n, pack, aspect, x, nameTags, extra); }
        public View withNameTags(boolean x) { return new View(n, pack, aspect, res, x, extra); }
    }


    /**
     * Every field except extra may be null; tryOk is a Boolean, so null differs from false.
     */
    public record Edit(String h, String ch, String name, String text, Boolean tryOk,
                       Unknown extra) {
        public Edit {
            extra = extra == null ? Unknown.NONE : extra;
        }

        public Edit withH(String x) { return new Edit(x, ch, name, text, tryOk, extra); }
        public Edit withCh(String x) { return new Edit(h, x, name, text, tryOk, extra); }
        public Edit withName(String x) { return new Edit(h, ch, x, text, tryOk, extra); }
        public Edit withText(String x) { return new Edit(h, ch, name, x, tryOk, extra); }
        public Edit withTryOk(Boolean x) { return new Edit(h, ch, name, text, x, extra); }
    }

    /**
     * id is the only required field; the constructor throws NullPointerException without it.
     */
    public record Custom(String id, String after, String afterH, String hms, String ch, String name,
                         String text, Boolean tryOk, Unknown extra) {
        public static final String REF_PREFIX = "custom:";

        public Custom {
            Objects.requireNonNull(id, "id");
            extra = extra == null ? Unknown.NONE : extra;
        }

        /**
         * For id "c3" this gives "custom:c3".
         */
        public String ref() { return REF_PREFIX + id; }

        /**
         * after and afterH are always set together in one call.
         */
        public Custom withAfter(String x, String xh) { return new Custom(id, x, xh, hms, ch, name, text, tryOk, extra); }
        public Custom withHms(String x) { return new Custom(id, after, afterH, x, ch, name, text, tryOk, extra); }
        public Custom withCh(String x) { return new Custom(id, after, afterH, hms, x, name, text, tryOk, extra); }
        public Custom withName(String x) { return new Custom(id, after, afterH, hms, ch, x, text, tryOk, extra); }
        public Custom withText(String x) { return new Custom(id, after, afterH, hms, ch, name, x, tryOk, extra); }
        public Custom withTryOk(Boolean x) { return new Custom(id, after, afterH, hms, ch, name, text, x, extra); }
    }

    /**
     * Holds edits keyed by reference string plus an ordered list of custom entries.
     */
    public record Log(Map<String, Edit> edits, List<Custom> custom, Unknown extra) {
        public Log {
            // Map.copyOf and List.copyOf reject null keys and values, which is why withEdit
            // removes an entry instead of storing null.
            edits = edits == null ? Map.of() : Map.copyOf(edits);
            custom = custom == null ? List.of() : List.copyOf(custom);
            extra = extra == null ? Unknown.NONE : extra;
        }

        public static final Log EMPTY = new Log(Map.of(), List.of(), Unknown.NONE);

        public Edit edit(String ref) { return edits.get(ref); }

        public Log withEdit(String ref, Edit e) {
            var m = new HashMap<>(edits);
            if (e == null) m.remove(ref); else m.put(ref, e);
            return new Log(m, custom, extra);
        }

        /**
         * Linear scan in list order; returns null when no entry has that id.
         */
        public Custom customById(String id) {
            for (Custom c : custom) if (c.id.equals(id)) return c;
            return null;
        }

        /**
         * An entry with the same id is replaced at its existing position; otherwise it is appended
         * at the end, so order is kept.
         */
        public Log withCustom(Custom c) {
            var l = new ArrayList<>(custom);
            for (int i = 0; i < l.size(); i++) if (l.get(i).id.equals(c.id())) { l.set(i, c); return new Log(edits, l, extra); }
            l.add(c);
            return new Log(edits, l, extra);
        }

        public Log withoutCustom(String id) {
            var l = new ArrayList<>(custom);
            l.removeIf(c -> c.id.equals(id));
            return new Log(edits, l, extra);
        }

        /**
         * With ids "c1", "c7" and "x2" the highest c-number is 7, giving "c8"; with no entries
         * maxNumber returns 0 and the result is "c1".
         */
        public String nextCustomId() { return "c" + (maxNumber(custom.stream().map(Custom::id).toList(), 'c') + 1); }
    }


    /**
     * lastGroup is a group id, or null; groups keep their list order.
     */
    public record Text(String lastGroup, List<Group> groups, Unknown extra) {
        public static final Text EMPTY = new Text(null, List.of(), Unknown.NONE);

        public Text {
            groups = groups == null ? List.of() : List.copyOf(groups);
            extra = extra == null ? Unknown.NONE : extra;
        }

        public Group group(String id) {
            for (Group g : groups) if (g.id.equals(id)) return g;
            return null;
        }

        /**
         * Returns the first group that has a line whose ref matches, or null when none does.
         */
        public Group groupOf(String ref) {
            for (Group g : groups) {
                for (Line l : g.lines) if (l.ref.equals(ref)) return g;
            }
            return null;
        }

        public Text withLastGroup(String x) { return new Text(x, groups, extra); }
        public Text withGroups(List<Group> x) { return new Text(lastGroup, x, extra); }

        // A group without lines is removed instead of stored.
        public Text withGroup(Group g) {
            // Because an empty group is removed, every stored group has at least one line.
            if (g.lines.isEmpty()) return withoutGroup(g.id());
            var l = new ArrayList<>(groups);
            // Replacement keeps the group's position; a new id is appended.
            for (int i = 0; i < l.size(); i++) if (l.get(i).id.equals(g.id())) { l.set(i, g); return new Text(lastGroup, l, extra); }
            l.add(g);
            return new Text(lastGroup, l, extra);
        }

        public Text withoutGroup(String id) {
            var l = new ArrayList<>(groups);
            l.removeIf(g -> g.id.equals(id));
            // lastGroup is cleared when it names the removed group, so it never points at a group
            // deleted this way.
            return new Text(id.equals(lastGroup) ? null : lastGroup, l, extra);
        }

        /**
         * Same scheme as nextCustomId: ids "g1" and "g4" give "g5".
         */
        public String nextGroupId() { return "g" + (maxNumber(groups.stream().map(Group::id).toList(), 'g') + 1); }
    }


    /**
     * size and plate use INHERIT to take the group's value, and a null outline does the same for
     * outline.
     */
    public record Line(String ref, String h, int size, int plate, Boolean outline, Unknown extra) {

        public static final int DEFAULT_SIZE = 100;

        // Marks a value taken from the enclosing group.
        public static final int INHERIT = -1;

        public Line {
            Objects.requireNonNull(ref, "ref");
            // Any negative size or plate becomes INHERIT; plate is also capped at 100. For
            // example, plate 150 becomes 100 and plate -5 becomes -1, while size has no upper cap.
            size = size < 0 ? INHERIT : size;
            plate = plate < 0 ? INHERIT : Math.min(100, plate);
            extra = extra == null ? Unknown.NONE : extra;
        }

        /**
         * Leaves outline null, so the line takes the group's outline.
         */
        public Line(String ref, String h, int size, int plate, Unknown extra) {
            this(ref, h, size, plate, null, extra);
        }

        /**
         * A line that inherits size, plate and outline from its group.
         */
        public static Line of(String ref, String h) {
            return new Line(ref, h, INHERIT, INHERIT, null, Unknown.NONE);
        }

        public Line withSize(int s) { return new Line(ref, h, s, plate, outline, extra); }

        public Line withPlate(int s) { return new Line(ref, h, size, s, outline, extra); }

        public Line withOutline(Boolean o) { return new Line(ref, h, size, plate, o, extra); }

        /**
         * Replaces ref and h together and keeps the style fields.
         */
        public Line withRef(String r, String rh) { return new Line(r, rh, size, plate, outline, extra); }
    }

    /**
     * A positioned block of lines whose plate, outline and size act as defaults for lines that
     * inherit them.
     */
    public record Group(String id, double x, double y, String align, int width, List<Line> lines,
                        int plate, boolean outline, int size, Unknown extra) {
        public static final String LEFT = "left", CENTER = "center", RIGHT = "right";
        public static final int DEFAULT_WIDTH = 60;
        public static final int DEFAULT_PLATE = 0;
        public static final boolean DEFAULT_OUTLINE = true;

        public Group {
            Objects.requireNonNull(id, "id");
            align = align == null ? LEFT : align;
            lines = lines == null ? List.of() : List.copyOf(lines);
            // plate is clamped to 0..100, and a size of zero or less becomes 100; width is stored
            // as given.
            plate = Math.max(0, Math.min(100, plate));
            size = size <= 0 ? Line.DEFAULT_SIZE : size;
            extra = extra == null ? Unknown.NONE : extra;
        }

        /**
         * Uses the default line size of 100.
         */
        public Group(String id, double x, double y, String align, int width, List<Line> lines,
                     int plate, boolean outline, Unknown extra) {
            this(id, x, y, align, width, lines, plate, outline, Line.DEFAULT_SIZE, extra);
        }

        /**
         * Uses plate 0, outline true and size 100.
         */
        public Group(String id, double x, double y, String align, int width, List<Line> lines, Unknown extra) {
            this(id, x, y, align, width, lines, DEFAULT_PLATE, DEFAULT_OUTLINE, extra);
        }

        public Group withPos(double nx, double ny) { return new Group(id, nx, ny, align, width, lines, plate, outline, size, extra); }
        public Group withAlign(String a) { return new Group(id, x, y, a, width, lines, plate, outline, size, extra); }
        public Group withWidth(int w) { return new Group(id, x, y, align, w, lines, plate, outline, size, extra); }
        public Group withLines(List<Line> l) { return new Group(id, x, y, align, width, l, plate, outline, size, extra); }

        public Group withPlate(int p) { return new Group(id, x, y, align, width, lines, p, outline, size, extra); }

        public Group withOutline(boolean o) { return new Group(id, x, y, align, width, lines, plate, o, size, extra); }

        public Group withSize(int s) { return new Group(id, x, y, align, width, lines, plate, outline, s, extra); }

        /**
         * Copies only plate, outline and size from other; position, alignment, width and lines
         * stay this group's own.
         */
        public Group withStyleOf(Group other) {
            return new Group(id, x, y, align, width, lines, other.plate, other.outline, other.size, extra);
        }

        /**
         * Position of the first line with that ref, or -1 when absent.
         */
        public int indexOf(String ref) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).ref.equals(ref)) return i;
            }
            return -1;
        }

        /**
         * With group plate 40, a line plate of -1 resolves to 40 and a line plate of 10 stays 10.
         */
        public int plateOf(Line l) { return l.plate >= 0 ? l.plate : plate; }
        public boolean outlineOf(Line l) { return l.outline != null ? l.outline : outline; }
        /**
         * Lines are normalised to -1 or above and group size to 1 or above, so the result is
         * always positive.
         */
        public int sizeOf(Line l) { return l.size >= 0 ? l.size : size; }

        /**
         * Size is resolved separately through sizeOf and is not part of LineStyle.
         */
        public LineStyle styleOf(Line l) {
            return new LineStyle(plateOf(l), outlineOf(l));
        }
    }

    public record LineStyle(int plate, boolean outline) {}

    /**
     * Static shortcut to the group's own resolution.
     */
    public static LineStyle style(Group g, Line l) {
        return g.styleOf(l);
    }


    /**
     * Counts only ids that start with prefix and have at least one more character; suffixes that
     * fail Integer.parseInt, such as "cx" or a number too large for an int, are skipped. Because
     * max starts at 0, a suffix like "-3" cannot lower it, and the result is never negative.
     */
    private static int maxNumber(List<String> ids, char prefix) {
        int max = 0;
        for (String id : ids) {
            if (id.length() >= 2 && id.charAt(0) == prefix) {
                try {
                    max = Math.max(max, Integer.parseInt(id.substring(1)));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return max;
    }


    /**
     * id falls back to "none"; k has no range check.
     */
    public record Filter(String id, int k, Unknown extra) {

        public static final Filter DEFAULT = new Filter("none", 70, Unknown.NONE);

        public Filter {
            id = id == null ? "none" : id;
            extra = extra == null ? Unknown.NONE : extra;
        }

        public Filter withId(String x) { return new Filter(x, k, extra); }
        public Filter withK(int x) { return new Filter(id, x, extra); }
    }

    /**
     * Shared shape for on/off effects with a strength k.
     */
    public record Fx(boolean on, int k, Unknown extra) {
        public Fx {
            extra = extra == null ? Unknown.NONE : extra;
        }

        public Fx withOn(boolean x) { return new Fx(x, k, extra); }
        public Fx withK(int x) { return new Fx(on, x, extra); }
    }

    public record Bars(boolean on, int h, Unknown extra) {
        public Bars {
            extra = extra == null ? Unknown.NONE : extra;
        }

        public Bars withOn(boolean x) { return new Bars(x, h, extra); }
        public Bars withH(int x) { return new Bars(on, x, extra); }
    }

    /**
     * A null focus becomes the same point that Effects.DEFAULT uses.
     */
    public record Dof(boolean on, Vec2 focus, int k, Unknown extra) {

        public Dof {
            focus = focus == null ? new Vec2(0.62, 0.52) : focus;
            extra = extra == null ? Unknown.NONE : extra;
        }

        public Dof withOn(boolean x) { return new Dof(x, focus, k, extra); }
        public Dof withFocus(Vec2 x) { return new Dof(on, x, k, extra); }
        public Dof withK(int x) { return new Dof(on, focus, x, extra); }
    }

    public record Effects(Bars bars, Fx vignette, Dof dof, Fx bloom, Fx rays, Fx haze, Fx grain,
                          Fx chroma, Unknown extra) {

        /**
         * All effects start off, each with its own starting strength.
         */
        public static final Effects DEFAULT = new Effects(
                new Bars(false, 9, null),
                new Fx(false, 45, null),
                new Dof(false, new Vec2(0.62, 0.52), 50, null),
                new Fx(false, 45, null),
                new Fx(false, 40, null),
                new Fx(false, 35, null),
                new Fx(false, 35, null),
                new Fx(false, 30, null),
                Unknown.NONE);

        /**
         * Unlike the other records, the sub-effects are not defaulted: a null one throws
         * NullPointerException.
         */
        public Effects {
            extra = extra == null ? Unknown.NONE : extra;
            bars = Objects.requireNonNull(bars);
            vignette = Objects.requireNonNull(vignette);
            dof = Objects.requireNonNull(dof);
            bloom = Objects.requireNonNull(bloom);
            rays = Objects.requireNonNull(rays);
            haze = Objects.requireNonNull(haze);
            grain = Objects.requireNonNull(grain);
            chroma = Objects.requireNonNull(chroma);
        }

        public Effects withBars(Bars x) { return new Effects(x, vignette, dof, bloom, rays, haze, grain, chroma, extra); }
        public Effects withVignette(Fx x) { return new Effects(bars, x, dof, bloom, rays, haze, grain, chroma, extra); }
        public Effects withDof(Dof x) { return new Effects(bars, vignette, x, bloom, rays, haze, grain, chroma, extra); }
        public Effects withBloom(Fx x) { return new Effects(bars, vignette, dof, x, rays, haze, grain, chroma, extra); }
        public Effects withRays(Fx x) { return new Effects(bars, vignette, dof, bloom, x, haze, grain, chroma, extra); }
        public Effects withHaze(Fx x) { return new Effects(bars, vignette, dof, bloom, rays, x, grain, chroma, extra); }
        public Effects withGrain(Fx x) { return new Effects(bars, vignette, dof, bloom, rays, haze, x, chroma, extra); }
        public Effects withChroma(Fx x) { return new Effects(bars, vignette, dof, bloom, rays, haze, grain, x, extra); }
    }

    /**
     * border falls back to "none", and filter and effects fall back to their defaults.
     */
    public record Frame(String border, Filter filter, Effects effects, Unknown extra) {
        public static final Frame DEFAULT = new Frame("none", Filter.DEFAULT, Effects.DEFAULT, Unknown.NONE);

        public Frame {
            border = border == null ? "none" : border;
            filter = filter == null ? Filter.DEFAULT : filter;
            effects = effects == null ? Effects.DEFAULT : effects;
            extra = extra == null ? Unknown.NONE : extra;
        }

        public Frame withBorder(String x) { return new Frame(x, filter, effects, extra); }
        public Frame withFilter(Filter x) { return new Frame(border, x, effects, extra); }
        public Frame withEffects(Effects x) { return new Frame(border, filter, x, extra); }
    }


    /**
     * id is required; pos defaults to the origin and normal to (0, 1, 0). id, kind and seed have
     * no with-method, so changing them means building a new SceneFx.
     */
    public record SceneFx(String id, String kind, String dim, Vec3 pos, Vec3 normal, int size,
                          int power, String color, boolean hidden, long seed, Unknown extra) {
        public SceneFx {
            Objects.requireNonNull(id, "id");
            pos = pos == null ? new Vec3(0, 0, 0) : pos;
            normal = normal == null ? new Vec3(0, 1, 0) : normal;
            extra = extra == null ? Unknown.NONE : extra;
        }

        public SceneFx withPos(Vec3 x) { return new SceneFx(id, kind, dim, x, normal, size, power, color, hidden, seed, extra); }

        public SceneFx withNormal(Vec3 x) { return new SceneFx(id, kind, dim, pos, x, size, power, color, hidden, seed, extra); }

        public SceneFx withDim(String x) { return new SceneFx(id, kind, x, pos, normal, size, power, color, hidden, seed, extra); }

        public SceneFx withSize(int x) { return new SceneFx(id, kind, dim, pos, normal, x, power, color, hidden, seed, extra); }

        public SceneFx withPower(int x) { return new SceneFx(id, kind, dim, pos, normal, size, x, color, hidden, seed, extra); }

        public SceneFx withColor(String x) { return new SceneFx(id, kind, dim, pos, normal, size, power, x, hidden, seed, extra); }

        public SceneFx withHidden(boolean x) { return new SceneFx(id, kind, dim, pos, normal, size, power, color, x, seed, extra); }

    }

    /**
     * kind falls back to "none"; DEFAULT uses strength 60.
     */
    public record Weather(String kind, int k, Unknown extra) {
        public static final Weather DEFAULT = new Weather("none", 60, Unknown.NONE);

        public Weather {
            kind = kind == null ? "none" : kind;
            extra = extra == null ? Unknown.NONE : extra;
        }

        public Weather withKind(String x) { return new Weather(x, k, extra); }

        public Weather withK(int x) { return new Weather(kind, x, extra); }

    }

    /**
     * Effects are copied into an unmodifiable list and keep their order; a null weather becomes
     * Weather.DEFAULT.
     */
    public record Scene(boolean fxPaused, List<SceneFx> effects, Weather weather, Unknown extra) {
        public static final Scene DEFAULT = new Scene(false, List.of(), Weather.DEFAULT, Unknown.NONE);
        public Scene {
            effects = effects == null ? List.of() : List.copyOf(effects);
            weather = weather == null ? Weather.DEFAULT : weather;
            extra = extra == null ? Unknown.NONE : extra;
        }

        public Scene withFxPaused(boolean x) { return new Scene(x, effects, weather, extra); }

        public Scene withEffects(List<SceneFx> x) { return new Scene(fxPaused, x, weather, extra); }

        public Scene withWeather(Weather x) { return new Scene(fxPaused, effects, x, extra); }
    }


    /**
     * Per-number record; at, camera and quick may each be null.
     */
    public record Snap(Long at, Camera camera, Quick quick, Unknown extra) {
        public static final Snap EMPTY = new Snap(null, null, null, Unknown.NONE);

        public Snap {
            // An empty quick block is stored as absent.
            quick = quick != null && !quick.isEmpty() ? quick : null;
            extra = extra == null ? Unknown.NONE : extra;
        }

        /**
         * Works because the constructor has already turned an empty quick into null.
         */
        public boolean isEmpty() { return at == null && camera == null && quick == null && extra.isEmpty(); }

        public Snap withAt(Long x) { return new Snap(x, camera, quick, extra); }
        public Snap withCamera(Camera x) { return new Snap(at, x, quick, extra); }
        public Snap withQuick(Quick x) { return new Snap(at, camera, x, extra); }
    }

    public record Camera(String preset, Vec3 pivot, double yaw, double pitch, double dist, Vec2 pan, double fov,
                         Unknown extra) {
        /**
         * preset falls back to "own", pivot to the origin and pan to (0, 0); the primitive angles,
         * distance and fov have no defaults.
         */
        public Camera {
            preset = preset == null ? "own" : preset;
            pivot = pivot == null ? new Vec3(0, 0, 0) : pivot;
            pan = pan == null ? new Vec2(0, 0) : pan;
            extra = extra == null ? Unknown.NONE : extra;
        }
    }

    /**
     * crop may be null, which marks the block as empty when extra is also empty.
     */
    public record Quick(Vec2 crop, Unknown extra) {
        public static final Quick EMPTY = new Quick(null, Unknown.NONE);

        public Quick {
            extra = extra == null ? Unknown.NONE : extra;
        }

        public boolean isEmpty() { return crop == null && extra.isEmpty(); }

        public Quick withCrop(Vec2 x) { return new Quick(x, extra); }
    }

    /**
     * Plain two-component value with no normalisation.
     */
    public record Vec2(double x, double y) {}

    /**
     * Plain three-component value used for scene positions, normals and camera pivots.
     */
    public record Vec3(double x, double y, double z) {}
}
