package ignis.votivess.logs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.bubblechat.LogApiBridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat formats: turns a logged line into coloured runs, and renders an edited line through its
 * channel template.
 *
 * <p>A template is legacy text with §-codes and the placeholders {@code {name}}, {@code {target}},
 * {@code {text}} and {@code {try}}, keyed by channel, or by {@code channel:variant} for a meta
 * {@code var}. The built-in templates follow the line shapes of {@link LineGuess}; the file
 * {@value #FILE} in the logs folder overrides them key by key.</p>
 */
public final class FormatBook {

    /** Templates file in the logs folder: a JSON object, key → template. */
    public static final String FILE = "formats.json";

    /** Text in one style. {@code code}: legacy §-code or 0; {@code rgb}: 0xRRGGBB or negative; {@code flags}: 1 bold, 2 italic, 4 underline, 8 strikethrough. */
    public record Run(String text, char code, int rgb, int flags) {}

    /** Runs of a line; {@code formatted=false} — colours unknown. */
    public record Styled(List<Run> runs, boolean formatted) {
        /** The runs' texts joined, offset for offset. */
        public String plain() {
            // The index of a character in this string is its offset across the runs. frame()
            // relies on this to find the run at an index.
            StringBuilder b = new StringBuilder();
            for (Run r : runs) b.append(r.text());
            return b.toString();
        }
    }

    /**
     * Built-in templates. The do family ends in a black {@code ((name))}, which the frame text cuts
     * off.
     */
    private static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry(ChannelTable.RP_CHAT, "§f{name}: {text}"),
            Map.entry(ChannelTable.S, "§f{name} (кричит): {text}"),
            Map.entry(ChannelTable.W, "§7{name} (шепчет): {text}"),
            Map.entry(ChannelTable.LOW, "§7{name} (тихо): {text}"),
            Map.entry(ChannelTable.ME, "§d{name} {text}"),
            Map.entry(ChannelTable.MES, "§d{name} {text} (кричит)"),
            Map.entry(ChannelTable.AME, "§d{name} {text}"),
            Map.entry(ChannelTable.MELOW, "§d{name} {text} (тихо)"),
            Map.entry(ChannelTable.DO, "§e{text} §0(({name}))"),
            Map.entry(ChannelTable.DOS, "§e{text} §0(({name})) §e(кричит)"),
            Map.entry(ChannelTable.ADO, "§e{text} §0(({name}))"),
            Map.entry(ChannelTable.DOLOW, "§e{text} §0(({name})) §e(тихо)"),
            Map.entry(ChannelTable.TRY, "§6[TRY] §d{name} {text} §6{try}"),
            Map.entry(ChannelTable.TODO, "§f{text} - сказал(а) {name}"),
            Map.entry(ChannelTable.ROLL, "§6{text}"),
            Map.entry(ChannelTable.TO, "§f{name} обращается к {target}: {text}"),
            Map.entry(ChannelTable.WTO, "§7{name} шепчет {target}: {text}"),
            Map.entry(ChannelTable.L, "§7(( {name}: {text} ))"),
            Map.entry(ChannelTable.AD, "§6[Объявление] §f{text}"),
            Map.entry(ChannelTable.LAD, "§6[Объявление] §f{text}"),
            Map.entry(ChannelTable.MSG, "§d[ЛС] {name}: {text}"),
            Map.entry(ChannelTable.RITE, "§5{text}"),
            Map.entry(ChannelTable.SYS, "§7{text}"));

    private final Map<String, String> templates;

    private FormatBook(Map<String, String> templates) {
        this.templates = templates;
    }

    /**
     * Reads the templates file ({@code null} — {@value #FILE} in the logs folder) over the built-in
     * templates. Blocking. No file gives the built-in book; an unreadable one gives null.
     */
    public static FormatBook load(Path file) {
        Path f = null;
        try {
            // f stays null if the logs folder cannot be resolved, and the warning then shows null.
            f = file != null ? file : LogApiBridge.logsDir().resolve(FILE);
            // The copy starts from the built-in templates, so the file overrides key by key and
            // keys it lacks keep their built-in template.
            Map<String, String> t = new HashMap<>(DEFAULTS);
            if (Files.exists(f)) {
                // A file whose top level is not an object throws here. The whole book is then
                // null, not just one key.
                JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    // Objects, arrays and JSON null are skipped. Numbers and booleans are kept as
                    // their text.
                    if (e.getValue().isJsonPrimitive()) t.put(e.getKey(), e.getValue().getAsString());
                }
            }
            return new FormatBook(Map.copyOf(t));
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS logs: книга форматов {} не прочитана: {}", f, e.toString());
            return null;
        }
    }

    /**
     * An unedited logged line: colours from the §-codes of {@code legacy}. A line without codes is
     * painted by its channel template when the book is known: the template's first style, and from
     * the last {@code ((} on, the style the template gives its {@code ((}.
     */
    public static Styled frame(FormatBook book, String text, String legacy, String ch, JsonObject meta) {
        // Any § in the logged legacy text means the line carries its own colours, and the template
        // is not consulted.
        if (legacy != null && legacy.indexOf('§') >= 0) return new Styled(parse(legacy, null), true);
        String t = text != null ? text : legacy != null ? legacy : "";
        // Without a book, the line is one uncoloured run, with formatted=false.
        if (book == null) return new Styled(List.of(new Run(t, (char) 0, -1, 0)), false);
        // The sample uses short fill-ins only to learn the template's styles; its text is never
        // shown.
        Styled sample = compose(book, ch, str(meta, "var"), "N", "T", "X", null);
        // A template that renders to nothing leaves the text unstyled but still counts as
        // formatted.
        if (sample.runs().isEmpty()) return new Styled(List.of(new Run(t, (char) 0, -1, 0)), true);
        Run base = sample.runs().get(0);
        // For example, "door opens ((Ann))" has tail 11. "door opens " takes the first style, and
        // "((Ann))" takes the style of the template's "((", which is black for the do family.
        int tail = t.lastIndexOf("((");
        int sampleTail = sample.plain().lastIndexOf("((");
        List<Run> runs = new ArrayList<>(2);
        // If either the line or the template lacks "((", the whole line takes the first style.
        if (tail < 0 || sampleTail < 0) {
            runs.add(new Run(t, base.code(), base.rgb(), base.flags()));
        } else {
            Run at = runAt(sample.runs(), sampleTail);
            // A line that starts with "((" gets only the tail run.
            if (tail > 0) runs.add(new Run(t.substring(0, tail), base.code(), base.rgb(), base.flags()));
            runs.add(new Run(t.substring(tail), at.code(), at.rgb(), at.flags()));
        }
        return new Styled(runs, true);
    }

    /**
     * An edited or own line through its channel template ({@code channel:var} first). Without a
     * book the built-in template gives the shape, and the colours stay unknown.
     */
    public static Styled compose(FormatBook book, String ch, String var, String name, String tgName, String text,
                                 Boolean tryOk) {
        Map<String, String> t = book != null ? book.templates : DEFAULTS;
        // Lookup order is the "channel:var" key, then the channel, then the SYS template, then
        // bare "{text}".
        String tpl = var != null ? t.get(ch + ":" + var) : null;
        if (tpl == null) tpl = t.get(ch);
        if (tpl == null) tpl = t.getOrDefault(ChannelTable.SYS, "{text}");
        Map<String, String> vars = new HashMap<>();
        // A blank name becomes empty, so squeeze() removes the space it would leave.
        vars.put("name", name == null || name.isBlank() ? "" : name);
        vars.put("target", tgName == null ? "" : tgName);
        vars.put("text", text == null ? "" : text);
        vars.put("try", tryOk == null ? "" : tryOk ? "(удачно)" : "(неудачно)");
        List<Run> runs = parse(tpl, vars);
        // An empty placeholder leaves doubled or edge spaces in the template.
        if (vars.containsValue("")) runs = squeeze(runs);
        // Colours count as known only with a loaded book.
        return new Styled(runs, book != null);
    }

    /** Close to black: every channel at most 0x20. */
    public static boolean nearBlack(int rgb) {
        // For example, 0x101010 is near black and 0x210000 is not. An rgb of -1, used here for "no
        // hex colour", is never near black.
        return (rgb >> 16 & 0xFF) <= 0x20 && (rgb >> 8 & 0xFF) <= 0x20 && (rgb & 0xFF) <= 0x20;
    }

    /**
     * Legacy text into runs: §0-§f colours and §x§R§R§G§G§B§B hex reset the flags, §l/§o/§n/§m add
     * one, §r resets all, other codes are dropped. With {@code vars}, {@code {key}} is replaced by its
     * value in the current style.
     */
    private static List<Run> parse(String src, Map<String, String> vars) {
        List<Run> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char code = 0;
        int rgb = -1;
        int flags = 0;
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '§') {
                // A trailing lone § ends the parse and is dropped.
                if (i + 1 >= src.length()) break;
                // Codes are case-insensitive, so §A equals §a.
                char k = Character.toLowerCase(src.charAt(++i));
                char nc = code;
                int nrgb = rgb;
                int nf = flags;
                // A colour code clears bold, italic, underline and strikethrough.
                if (hex(k)) {
                    nc = k;
                    nrgb = -1;
                    nf = 0;
                } else if (k == 'x' && hexAt(src, i + 1)) {
                    StringBuilder h = new StringBuilder(6);
                    // i points at 'x' and each digit follows its own §, so the digits sit at i+2,
                    // i+4 and so on. For example, §x§1§2§3§4§5§6 gives 0x123456.
                    for (int j = 0; j < 6; j++) h.append(src.charAt(i + 2 + 2 * j));
                    nc = 0;
                    nrgb = Integer.parseInt(h.toString(), 16);
                    nf = 0;
                    // This skips the six pairs. The loop's i++ then moves past the last digit.
                    i += 12;
                } else if (k == 'l') nf |= 1;
                else if (k == 'o') nf |= 2;
                else if (k == 'n') nf |= 4;
                else if (k == 'm') nf |= 8;
                else if (k == 'r') {
                    nc = 0;
                    nrgb = -1;
                    nf = 0;
                }
                // A run is split only on a real style change, so repeated or no-op codes add no
                // runs.
                if (nc != code || nrgb != rgb || nf != flags) {
                    flush(out, cur, code, rgb, flags);
                    code = nc;
                    rgb = nrgb;
                    flags = nf;
                }
                continue;
            }
            // A value is inserted as plain text, and § codes inside it are not parsed. An unknown
            // key, or a "{" without a closing "}", stays literal.
            if (c == '{' && vars != null) {
                int end = src.indexOf('}', i);
                String v = end > i ? vars.get(src.substring(i + 1, end)) : null;
                if (v != null) {
                    cur.append(v);
                    i = end;
                    continue;
                }
            }
            cur.append(c);
        }
        flush(out, cur, code, rgb, flags);
        return out;
    }

    /** Six "§h" pairs from {@code at}. */
    private static boolean hexAt(String s, int at) {
        // Six pairs take 12 characters from at.
        if (at + 12 > s.length()) return false;
        for (int j = 0; j < 6; j++) {
            if (s.charAt(at + 2 * j) != '§' || !hex(Character.toLowerCase(s.charAt(at + 2 * j + 1)))) return false;
        }
        return true;
    }

    private static boolean hex(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'f';
    }

    private static void flush(List<Run> out, StringBuilder cur, char code, int rgb, int flags) {
        // An empty buffer makes no run, so every run has text.
        if (cur.isEmpty()) return;
        out.add(new Run(cur.toString(), code, rgb, flags));
        cur.setLength(0);
    }

    /** Drops spaces at the start, at the end and after another space, across runs. */
    private static List<Run> squeeze(List<Run> runs) {
        List<Run> out = new ArrayList<>(runs.size());
        // Starting as if after a space drops the leading spaces.
        boolean space = true;
        for (Run r : runs) {
            StringBuilder b = new StringBuilder(r.text().length());
            for (int i = 0; i < r.text().length(); i++) {
                char c = r.text().charAt(i);
                // The space state carries across runs, so "A " followed by " B" becomes "A " and
                // "B".
                if (c == ' ' && space) continue;
                b.append(c);
                space = c == ' ';
            }
            if (!b.isEmpty()) out.add(new Run(b.toString(), r.code(), r.rgb(), r.flags()));
        }
        // Trailing spaces: trimmed from the end, dropping runs that become empty.
        for (int i = out.size() - 1; i >= 0; i--) {
            Run r = out.get(i);
            String s = r.text().stripTrailing();
            // Trimming stops at the first run that has no trailing space.
            if (s.length() == r.text().length()) break;
            // A run that becomes empty is removed, and trimming goes on with the run before it.
            if (s.isEmpty()) out.remove(i);
            else {
                out.set(i, new Run(s, r.code(), r.rgb(), r.flags()));
                break;
            }
        }
        return out;
    }

    /** The run holding the character at {@code i}. */
    private static Run runAt(List<Run> runs, int i) {
        int at = 0;
        for (Run r : runs) {
            at += r.text().length();
            if (i < at) return r;
        }
        // An index past the end gets the last run. The list must not be empty; frame() checks
        // this.
        return runs.get(runs.size() - 1);
    }

    private static String str(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }
}
