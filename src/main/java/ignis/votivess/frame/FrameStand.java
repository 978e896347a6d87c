/*
 * Registers four autopilot commands with `SpikeAutopilot`, after installing `ClipStand`, and
 * inspects an exported PNG. Each handler takes the raw argument string and returns a one-line
 * status. `describe` reads the file through `PngMetaWriter.read`, reports the chunk layout, and
 * then checks the title pattern, the description's line count and encoding symptoms, and the
 * JSON's keys in exact order. It also flags coordinate-like keys at any depth, compares the
 * declared aspect with the pixel size, and summarises the look. It finishes by searching every
 * text chunk for the current session's nick and UUID. Fields are separated by spaces and " | ".
 */
package ignis.votivess.frame;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.class_320;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * Live registrations for the framer autopilot stands.
 */
final class FrameStand {
    private FrameStand() {
    }

    /** The expected PNG chunk order. */
    private static final String ORDER = "IHDR,tEXt,tEXt,iTXt,iTXt,iTXt,IDAT,IEND";

    /**
     * These lists are compared by exact order, so a reordered, missing or extra key is reported.
     * The list with "scene" applies only when source is "workshop".
     */
    private static final List<String> TOP_QUICK = List.of("v", "mod", "source", "snap", "frame", "lines");
    private static final List<String> TOP_WORKSHOP = List.of("v", "mod", "source", "snap", "frame", "lines", "scene");
    private static final List<String> SNAP = List.of("base", "n", "wall");
    private static final List<String> FRAME = List.of("w", "h", "aspect", "pack", "filter", "effects", "border");
    private static final List<String> LINE = List.of("ch", "name", "text", "try", "custom", "outline");
    private static final List<String> SCENE = List.of("effects", "weather");
    /**
     * Requires a full match: the fixed prefix, then dd.MM.yyyy HH:mm.
     */
    private static final Pattern TITLE = Pattern.compile("DaldelinRP \u00b7 \u0421\u0421 \u00b7 \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d");
    /** Keys that must never appear anywhere in the metadata. */
    private static final Set<String> COORDS = Set.of("x", "y", "z", "pos", "position",
            "coords", "eye", "camera", "cam", "yaw", "pitch", "uuid", "player", "nick", "account");

    static void install() {
        ClipStand.install();
        // Two integer tokens set the alphas. A blank argument only reports the current values. A
        // single token throws the usage error, and non-numeric tokens throw from parseInt.
        SpikeAutopilot.register("wtextstyle", a -> {
            String[] p = a.trim().split("\\s+");
            if (p.length >= 2 && !p[0].isEmpty()) {
                TextLayer.setAlphas(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            } else if (!a.isBlank()) {
                throw new IllegalArgumentException("wtextstyle <outlineA 0..255> <shadowA 0..255>");
            }
            return "outline=" + TextLayer.outlineAlpha() + " shadow=" + TextLayer.shadowAlpha();
        });
        SpikeAutopilot.register("wcrisp", a -> {
            // A null path means a comparison is already running. The argument "plain" selects the
            // second flag.
            Path out = FrameSpike.compareWs(true, "plain".equals(a.trim()));
            return out == null ? "busy" : "run " + out;
        });
        SpikeAutopilot.register("wpngmeta", a -> {
            String arg = a.trim();
            // An empty argument or "last" (any case) means the most recent export. Anything else
            // is taken as a file path.
            Path file = (arg.isEmpty() || arg.equalsIgnoreCase("last"))
                    ? FrameExport.lastFile()
                    : Path.of(arg);
            return file == null ? "no png yet" : describe(file);
        });
        SpikeAutopilot.register("wtextcheck", a -> {
            // Case-insensitive; any argument other than on or off, including blank, reports the
            // flag and the last check result.
            return switch (a.trim().toLowerCase(Locale.ROOT)) {
                case "on" -> {
                    WorkshopExport.textCheck = true;
                    yield "textcheck on";
                }
                case "off" -> {
                    WorkshopExport.textCheck = false;
                    yield "textcheck off";
                }
                default -> "textcheck " + (WorkshopExport.textCheck ? "on" : "off")
                        + " last: " + WorkshopExport.lastTextCheck;
            };
        });
    }

    /** Full verdict on one exported PNG. */
    static String describe(Path file) {
        StringBuilder sb = new StringBuilder("file=").append(file.getFileName());
        PngMetaWriter.Parsed p;
        // The size and the read share one try, so a missing file or any CRC mismatch returns early
        // with read=FAIL and the message, and nothing else is checked.
        try {
            sb.append(" bytes=").append(Files.size(file));
            p = PngMetaWriter.read(file, false); // throws unless every CRC matches
        } catch (Exception e) {
            return sb.append(" read=FAIL ").append(e.getMessage()).toString();
        }
        String order = String.join(",", p.order());
        sb.append(" crc=ok ").append(p.w()).append('x').append(p.h())
                .append(" depth=").append(p.bitDepth())
                .append(" color=").append(p.colorType())
                .append(" order=").append(order.equals(ORDER) ? "ok" : order)
                .append(" idat=").append(p.idatChunks())
                .append(" maxIdat=").append(p.maxIdat());
        for (PngMetaWriter.Text t : p.texts()) {
            sb.append(" | ").append(t.type()).append(' ').append(t.keyword());
            // Only iTXt chunks carry a language tag and a compression flag; an empty tag prints as
            // "-".
            if (t.type().equals("iTXt")) {
                sb.append(" lang=").append(t.lang().isEmpty() ? "-" : t.lang())
                        .append(" z=").append(t.compressed() ? 1 : 0);
            }
            // Length in chars of the decoded text, not in bytes.
            sb.append(" len=").append(t.text().length());
        }
        PngMetaWriter.Text title = p.text("Title");
        PngMetaWriter.Text desc = p.text("Description");
        PngMetaWriter.Text json = p.text("DaldelinSS");
        if (title != null) {
            sb.append(" | title=").append(TITLE.matcher(title.text()).matches() ? "ok" : "BAD");
        }
        // The -1 limit keeps trailing empty strings, so a trailing newline counts one extra line.
        // For example, "a\nb" gives 2 and "a\nb\n" gives 3. Empty or missing text counts 0 rather
        // than the 1 that split would give.
        int descLines = (desc == null || desc.text().isEmpty()) ? 0 : desc.text().split("\n", -1).length;
        if (desc != null) {
            sb.append(" desc.lines=").append(descLines)
                    .append(" cyrillic=").append(cyrillic(desc.text()) ? "yes" : "no")
                    .append(" mojibake=").append(mojibake(desc.text()) ? "YES" : "no");
        }
        if (json != null) {
            try {
                // Any RuntimeException from here on, such as bad JSON, a non-object root or a
                // non-string field, is caught below. Fields appended before the failure stay in
                // the output, followed by json=BAD.
                JsonObject o = JsonParser.parseString(json.text()).getAsJsonObject();
                // Without a "source" key the quick key list is expected.
                String source = o.has("source") ? o.get("source").getAsString() : "?";
                List<String> want = source.equals("workshop") ? TOP_WORKSHOP : TOP_QUICK;
                List<String> bad = new ArrayList<>();
                // Nested objects are checked only when the member is actually an object; an absent
                // or wrong-typed member shows up only in the top-level key list.
                keys("", o, want, bad);
                if (o.get("snap") instanceof JsonObject s) {
                    keys("snap.", s, SNAP, bad);
                }
                if (o.get("frame") instanceof JsonObject f) {
                    keys("frame.", f, FRAME, bad);
                }
                if (o.get("scene") instanceof JsonObject s1) {
                    keys("scene.", s1, SCENE, bad);
                }
                int jsonLines = 0;
                // This count is compared with the description's line count, which
                // `FrameMeta.describe` keeps one per layer.
                if (o.get("lines") instanceof JsonArray arr) {
                    jsonLines = arr.size();
                    for (JsonElement e : arr) {
                        if (e instanceof JsonObject l) {
                            keys("lines[].", l, LINE, bad);
                        }
                    }
                }
                List<String> coords = new ArrayList<>();
                coordKeys("", o, coords);
                // The declared aspect id is checked against the aspect nearest to the decoded
                // width and height; a mismatch prints ≠size with the size-based id.
                String aspect = o.get("frame") instanceof JsonObject f
                        && f.has("aspect") ? f.get("aspect").getAsString() : "?";
                String bySize = FrameCrop.Aspect.nearest(p.w(), p.h()).id;
                sb.append(" | aspect=").append(aspect)
                        .append(aspect.equals(bySize) ? " =size" : " \u2260size(" + bySize + ")");
                sb.append(" | json source=").append(source)
                        .append(" keys=").append(bad.isEmpty() ? "ok" : bad)
                        .append(" lines=").append(jsonLines)
                        .append(jsonLines == descLines ? " =desc" : " \u2260desc")
                        .append(" coordKeys=").append(coords.isEmpty() ? "none" : coords);
                sb.append(look(o));
            } catch (RuntimeException e) {
                sb.append(" | json=BAD ").append(e.getClass().getSimpleName());
            }
        }
        // Runs even when there is no JSON chunk or the JSON failed.
        sb.append(" | forbidden=").append(forbidden(p));
        return sb.toString();
    }

    /** The look of the frame and the scene, summarised in the stand's voice. */
    private static String look(JsonObject o) {
        StringBuilder sb = new StringBuilder();
        if (o.get("frame") instanceof JsonObject f) {
            sb.append(" | filter=").append(named(f.get("filter"), "id", "k"));
            List<String> fx = new ArrayList<>();
            if (f.get("effects") instanceof JsonArray arr) {
                for (JsonElement e : arr) {
                    if (e instanceof JsonObject x) {
                        // For example, {"id":"a","k":40} gives "a:40:noname", and
                        // {"id":"a","h":3,"focus":[...],"name":"b"} gives "a:h3@focus". ":noname"
                        // marks an effect whose label was missing or equal to its id.
                        String p = x.has("h") ? "h" + x.get("h").getAsInt()
                                : x.has("k") ? String.valueOf(x.get("k").getAsInt()) : "?";
                        fx.add(str(x, "id") + ":" + p
                                + (x.has("focus") ? "@focus" : "")
                                + (x.has("name") ? "" : ":noname"));
                    }
                }
            }
            sb.append(" effects=").append(fx)
                    .append(" border=").append(named(f.get("border"), "id", null));
        }
        if (o.get("scene") instanceof JsonObject s) {
            List<String> fx = new ArrayList<>();
            int badRel = 0;
            if (s.get("effects") instanceof JsonArray arr) {
                for (JsonElement e : arr) {
                    if (e instanceof JsonObject x) {
                        JsonElement r = x.get("rel");
                        String rel;
                        // A missing or null rel is allowed. Three numbers that are all multiples
                        // of 1/16 pass. Anything else is counted as BAD; for example 0.1 fails,
                        // since 0.1×16 = 1.6.
                        if (r == null || r.isJsonNull()) {
                            rel = "rel=null";
                        } else if (r instanceof JsonArray ra && ra.size() == 3 && sixteenths(ra)) {
                            rel = "rel=1/16";
                        } else {
                            rel = "rel=BAD";
                            badRel++;
                        }
                        // size and power are read unconditionally; if either is missing, getAsInt
                        // on null throws and the whole JSON is reported as BAD.
                        fx.add(str(x, "kind") + " " + rel
                                + " s" + x.get("size").getAsInt()
                                + " p" + x.get("power").getAsInt()
                                + (x.has("color") ? " " + x.get("color").getAsString() : ""));
                    }
                }
            }
            sb.append(" | scene effects=").append(fx)
                    .append(" weather=").append(named(s.get("weather"), "kind", "k"))
                    .append(" rel=").append(badRel == 0 ? "ok" : "BAD\u00d7" + badRel);
        }
        return sb.toString();
    }

    /** {@code id:k(name)}; plain values are returned as they are. */
    private static String named(JsonElement e, String idKey, String numKey) {
        // Missing gives "?", and a primitive such as "none" is returned as is. An object gives id,
        // optional :number, then (name), where a missing name prints as "(null)".
        if (e == null) {
            return "?";
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        if (!(e instanceof JsonObject x)) {
            return "?";
        }
        String id = str(x, idKey);
        String name = str(x, "name");
        String out = id + (numKey != null && x.has(numKey) ? ":" + x.get(numKey).getAsInt() : "")
                + "(" + name + ")";
        // The id "noir" must carry this exact label; otherwise a marker is appended.
        if ("noir".equals(id) && !"\u0427/\u0411".equals(name)) {
            out += " NAME\u2260\u00ab\u0427/\u0411\u00bb";
        }
        return out;
    }

    /**
     * Each element times 16 must lie within 1e-9 of an integer. Non-primitives fail, and a
     * non-numeric string throws from getAsDouble. An empty array passes, but the caller also
     * requires exactly three elements.
     */
    private static boolean sixteenths(JsonArray a) {
        for (JsonElement e : a) {
            if (!e.isJsonPrimitive()) return false;
            double v = e.getAsDouble() * 16;
            if (Math.abs(v - Math.rint(v)) > 1e-9) return false;
        }
        return true;
    }

    /**
     * Null when the key is absent or its value is an object, array or null.
     */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * Ordered list equality; on mismatch the actual keys are recorded with the prefix, e.g.
     * "snap.[base, n]".
     */
    private static void keys(String prefix, JsonObject o, List<String> want, List<String> bad) {
        List<String> have = new ArrayList<>(o.keySet());
        if (!have.equals(want)) {
            bad.add(prefix + have);
        }
    }

    /**
     * A matching key is recorded even when its value is nested, and the walk continues into it.
     * For example, a key "Pos" inside an element of "lines" is reported as "lines.[].Pos".
     */
    private static void coordKeys(String prefix, JsonElement e, List<String> out) {
        if (e instanceof JsonObject o) {
            for (String k : o.keySet()) {
                if (COORDS.contains(k.toLowerCase(Locale.ROOT))) {
                    out.add(prefix + k);
                }
                coordKeys(prefix + k + ".", o.get(k), out);
            }
        } else if (e instanceof JsonArray a) {
            for (JsonElement x : a) {
                coordKeys(prefix + "[].", x, out);
            }
        }
    }

    /** The player's nick or UUID found in any text chunk. */
    private static String forbidden(PngMetaWriter.Parsed p) {
        // With no session, neither the nick nor the UUID is searched.
        class_320 session = class_310.method_1551().method_1548();
        String nick = session == null ? null : session.method_1676();
        UUID uuid = session == null ? null : session.method_44717();
        List<String> found = new ArrayList<>();
        for (PngMetaWriter.Text t : p.texts()) {
            String text = t.text().toLowerCase(Locale.ROOT);
            // Nicks shorter than 3 characters are not searched. Both sides are lowercased, so the
            // match ignores case.
            if (nick != null && nick.length() >= 3
                    && text.contains(nick.toLowerCase(Locale.ROOT))) {
                found.add("nick@" + t.keyword());
            }
            // The UUID is matched both with and without dashes. UUID.toString is lowercase and the
            // text is lowercased, so case does not matter.
            if (uuid != null && (text.contains(uuid.toString())
                    || text.contains(uuid.toString().replace("-", "")))) {
                found.add("uuid@" + t.keyword());
            }
        }
        return found.isEmpty() ? "none" : found.toString();
    }

    private static boolean cyrillic(String s) {
        for (int i = 0; i < s.length(); i++) {
            // True as soon as any single char falls in the Cyrillic block; surrogate pairs are
            // checked per char.
            if (Character.UnicodeBlock.of(s.charAt(i)) == Character.UnicodeBlock.CYRILLIC) {
                return true;
            }
        }
        return false;
    }

    private static boolean mojibake(String s) {
        // Flags the replacement character U+FFFD, U+00D0 or U+00D1, or a U+0420 followed by one of
        // three Latin-1 signs. The (?s) flag lets the pattern span newlines, so a multi-line
        // description is searched whole.
        return s.indexOf('\uFFFD') >= 0 || s.contains("\u00d0") || s.contains("\u00d1")
                || s.matches("(?s).*\u0420[\u00b0\u00b1\u00b5].*"); // UTF-8 read as a single-byte charset
    }
}
