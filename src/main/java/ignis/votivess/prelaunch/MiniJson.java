/*
 * Parses JSON text into plain Java maps, lists, strings, booleans and numbers, and writes such
 * trees back to text, with no outside library. parse creates a private instance that holds the
 * source and a cursor, pos. value() looks at the next character and hands off to object, array,
 * string, literal or number, and each of these moves pos past what it read. skipWs runs between
 * tokens. The static obj, str and bool helpers read the parsed tree, while write walks it back
 * into text and escapes strings through quote.
 */
package ignis.votivess.prelaunch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON на чистой Java: нужен в preLaunch и в плагине миксинов, где ещё нет ни игры, ни Gson.
 *
 * <p>Объекты разбираются в изменяемые {@link LinkedHashMap} (вызывающие правят их на месте),
 * массивы — в {@link ArrayList}, целые числа — в {@link Long}, дробные — в {@link Double}.</p>
 */
public final class MiniJson {

    /**
     * The source text never changes; pos is the index of the next unread character, is shared by
     * every parse method and only moves forward.
     */
    private final String src;
    private int pos;

    private MiniJson(String src) {
        this.src = src;
    }

    /** Разбор всего текста. Битый JSON — {@link IllegalArgumentException}. */
    public static Object parse(String json) {
        if (json == null) throw new IllegalArgumentException("JSON: null");
        MiniJson p = new MiniJson(json);
        p.skipWs();
        Object v = p.value();
        p.skipWs();
        // Anything left after the value and its trailing whitespace is rejected, so "1 2" fails at
        // position 2.
        if (p.pos < json.length()) throw p.error("лишний текст после значения");
        return v;
    }

    /** Объект как живая карта; {@code null}, если это не объект. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Object v) {
        // The cast is unchecked: maps built by object() hold only String keys, but any other map
        // is passed through as it is.
        return v instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    /** Строка по ключу; {@code null} — нет карты, ключа или значение не строка. */
    public static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof String s ? s : null;
    }

    /** Логическое по ключу; иначе {@code fallback}. */
    public static boolean bool(Map<String, Object> m, String key, boolean fallback) {
        Object v = m == null ? null : m.get(key);
        // A missing key, a null value or the string "true" all give the fallback.
        return v instanceof Boolean b ? b : fallback;
    }

    /** Запись в строку: Map, List, String, Boolean, числа и null. */
    public static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String s) {
            quote(sb, s);
        } else if (v instanceof Boolean b) {
            sb.append(b.booleanValue());
        } else if (v instanceof Number n) {
            // NaN and infinities have no JSON form.
            if ((n instanceof Double || n instanceof Float) && !Double.isFinite(n.doubleValue())) {
                sb.append("null");
            } else {
                // This relies on Number.toString, so Long 5 gives "5" and Double 1e21 gives
                // "1.0E21", which JSON accepts.
                sb.append(n);
            }
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Non-string keys are written through String.valueOf, so an Integer key 1 becomes
                // "1".
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i));
            }
            sb.append(']');
        } else {
            // Unsupported types such as a Set throw here; the partly filled builder is simply
            // dropped.
            throw new IllegalArgumentException("JSON: не пишется " + v.getClass().getName());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        sb.append('"');
    }

    // ---------------------------------------------------------------- разбор

    private Object value() {
        // This is reached on empty input or when the text ends where a value is expected.
        if (pos >= src.length()) throw error("конец текста");
        char c = src.charAt(pos);
        return switch (c) {
            case '{' -> object();
            case '[' -> array();
            case '"' -> string();
            case 't' -> literal("true", Boolean.TRUE);
            case 'f' -> literal("false", Boolean.FALSE);
            case 'n' -> literal("null", null);
            default -> {
                // Only '-' or a digit can start a number, so "+1" or ".5" fail here.
                if (c == '-' || (c >= '0' && c <= '9')) yield number();
                throw error("неожиданный символ '" + c + "'");
            }
        };
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        // This skips the '{' that value() has already seen.
        pos++;
        skipWs();
        if (peek() == '}') {
            pos++;
            return m;
        }
        while (true) {
            skipWs();
            // A trailing comma, as in {"a":1,}, fails here because '}' follows the comma.
            if (peek() != '"') throw error("ждал ключ");
            String key = string();
            skipWs();
            expect(':');
            skipWs();
            // With a duplicate key, the later value replaces the earlier one, but the key keeps
            // its first insertion position in the LinkedHashMap.
            m.put(key, value());
            skipWs();
            char c = next();
            if (c == '}') return m;
            if (c != ',') throw error("ждал ',' или '}'");
        }
    }

    private List<Object> array() {
        List<Object> l = new ArrayList<>();
        pos++;
        skipWs();
        if (peek() == ']') {
            pos++;
            return l;
        }
        while (true) {
            skipWs();
            // A trailing comma, as in [1,], fails inside value() with an unexpected ']'.
            l.add(value());
            skipWs();
            char c = next();
            if (c == ']') return l;
            if (c != ',') throw error("ждал ',' или ']'");
        }
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') return sb.toString();
            // Raw control characters, including a literal newline, are rejected; an unterminated
            // string ends in peek's end-of-text error.
            if (c < 0x20) throw error("управляющий символ в строке");
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = next();
            switch (e) {
                case '"', '\\', '/' -> sb.append(e);
                case 'n' -> sb.append('\n');
                case 'r' -> sb.append('\r');
                case 't' -> sb.append('\t');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    if (pos + 4 > src.length()) throw error("обрыв \\u");
                    try {
                        sb.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("плохой \\u");
                    }
                    // pos moves past the four hex digits only after they parse, so an error
                    // reports the position of their start.
                    pos += 4;
                }
                default -> throw error("плохое экранирование \\" + e);
            }
        }
    }

    private Object number() {
        int start = pos;
        if (peek() == '-') pos++;
        int digits = pos;
        while (pos < src.length() && Character.isDigit(src.charAt(pos))) pos++;
        if (pos == digits) throw error("число без цифр");
        boolean fraction = false;
        if (pos < src.length() && src.charAt(pos) == '.') {
            fraction = true;
            pos++;
            int f = pos;
            while (pos < src.length() && Character.isDigit(src.charAt(pos))) pos++;
            if (pos == f) throw error("дробь без цифр");
        }
        if (pos < src.length() && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) {
            // An exponent forces a Double, so "1e2" gives 100.0.
            fraction = true;
            pos++;
            if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-')) pos++;
            int x = pos;
            while (pos < src.length() && Character.isDigit(src.charAt(pos))) pos++;
            if (pos == x) throw error("порядок без цифр");
        }
        String text = src.substring(start, pos);
        if (!fraction) {
            try {
                // For example "42" gives Long 42, and "-0" gives Long 0.
                return Long.parseLong(text);
            } catch (NumberFormatException tooBig) {
                // Beyond the long range the value is kept as a double.
            }
        }
        // "9223372036854775808" overflows long and is returned as a Double, about
        // 9.223372036854776E18.
        return Double.parseDouble(text);
    }

    private Object literal(String word, Object v) {
        // Only the word itself is checked: "nul" fails here, while any extra letters after a full
        // word are rejected by the caller.
        if (!src.startsWith(word, pos)) throw error("ждал " + word);
        pos += word.length();
        return v;
    }

    private void skipWs() {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            // Only the four JSON whitespace characters are skipped.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            pos++;
        }
    }

    private char peek() {
        // Every read goes through this check, so truncated input ends in a JSON error rather than
        // an index exception.
        if (pos >= src.length()) throw error("конец текста");
        return src.charAt(pos);
    }

    private char next() {
        char c = peek();
        pos++;
        return c;
    }

    private void expect(char c) {
        if (next() != c) throw error("ждал '" + c + "'");
    }

    private IllegalArgumentException error(String what) {
        // The position is where the cursor stands when the error is built; after next() or
        // expect() it is already one past the bad character.
        return new IllegalArgumentException("JSON: " + what + " (позиция " + pos + ")");
    }
}
