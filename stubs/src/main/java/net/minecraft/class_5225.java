// Stand-in for Minecraft 1.21 (host, not served by any registry): the text handler (TextHandler).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Measures, trims and word-wraps text with a per-character width table. */
public class class_5225 {
    /** WidthRetriever: the advance of one code point in a style. */
    @FunctionalInterface
    public interface class_5231 {
        float getWidth(int codePoint, class_2583 style);
    }

    /** LineWrappingConsumer: one wrapped line as a char range of the source string. */
    @FunctionalInterface
    public interface class_5229 {
        void accept(class_2583 style, int start, int end);
    }

    /** One visible character: code point, style and char index in its source piece. */
    record Glyph(int codePoint, class_2583 style, int index) {
    }

    private final class_5231 widthRetriever;

    public class_5225(class_5231 widthRetriever) {
        this.widthRetriever = widthRetriever;
    }

    /** getWidth(StringVisitable). */
    public float method_27488(class_5348 text) {
        float w = 0;
        for (Glyph g : glyphs(text, class_2583.field_24360)) {
            w += widthRetriever.getWidth(g.codePoint(), g.style());
        }
        return w;
    }

    /** getTrimmedLength: how many chars of the string fit within the width. */
    public int method_27484(String text, int maxWidth, class_2583 style) {
        float w = 0;
        for (Glyph g : glyphs(class_5348.method_29430(text), style)) {
            w += widthRetriever.getWidth(g.codePoint(), g.style());
            if (w > maxWidth) return g.index();
        }
        return text.length();
    }

    /** trimToWidth: the longest start of the string that fits. */
    public String method_27494(String text, int maxWidth, class_2583 style) {
        return text.substring(0, method_27484(text, maxWidth, style));
    }

    /** wrapLines(String, maxWidth, style, retainTrailingWordSplit, consumer): each line's char range. */
    public void method_27485(String text, int maxWidth, class_2583 style, boolean retainTrailingWordSplit,
            class_5229 consumer) {
        // retainTrailingWordSplit is ignored in this stub, and the dropped space never falls in a
        // range, whereas Minecraft honours the flag.
        List<Glyph> gs = glyphs(class_5348.method_29430(text), style);
        for (int[] line : lines(gs, maxWidth)) {
            int start = line[0] < gs.size() ? gs.get(line[0]).index() : text.length();
            int end = start;
            if (line[1] > line[0]) {
                Glyph last = gs.get(line[1] - 1);
                end = last.index() + Character.charCount(last.codePoint());
            }
            consumer.accept(line[0] < gs.size() ? gs.get(line[0]).style() : style, start, end);
        }
    }

    /** wrapLines(String, maxWidth, style). */
    public List<class_5348> method_27498(String text, int maxWidth, class_2583 style) {
        return method_27495(class_5348.method_29430(text), maxWidth, style);
    }

    /** wrapLines(StringVisitable, maxWidth, style): lines keep the pieces' styles. */
    public List<class_5348> method_27495(class_5348 text, int maxWidth, class_2583 style) {
        List<Glyph> gs = glyphs(text, style);
        List<class_5348> out = new ArrayList<>();
        for (int[] line : lines(gs, maxWidth)) {
            List<class_5348> parts = new ArrayList<>();
            StringBuilder run = new StringBuilder();
            class_2583 runStyle = null;
            for (int i = line[0]; i < line[1]; i++) {
                Glyph g = gs.get(i);
                if (runStyle != null && !runStyle.equals(g.style())) {
                    parts.add(class_5348.method_29431(run.toString(), runStyle));
                    run.setLength(0);
                }
                runStyle = g.style();
                run.appendCodePoint(g.codePoint());
            }
            if (runStyle != null) parts.add(class_5348.method_29431(run.toString(), runStyle));
            out.add(parts.isEmpty() ? class_5348.field_25310 : class_5348.method_29432(parts));
        }
        return out;
    }

    /**
     * Splits glyphs into lines no wider than maxWidth: at newlines, else at the last space that
     * fits (the space is dropped), else mid-word. Returns [from, to) glyph index pairs.
     */
    private List<int[]> lines(List<Glyph> gs, int maxWidth) {
        List<int[]> out = new ArrayList<>();
        int n = gs.size();
        int start = 0;
        while (start < n) {
            float w = 0;
            int i = start;
            int lastSpace = -1;
            boolean newline = false;
            while (i < n) {
                int cp = gs.get(i).codePoint();
                if (cp == '\n') {
                    newline = true;
                    break;
                }
                float cw = widthRetriever.getWidth(cp, gs.get(i).style());
                if (cp == ' ') lastSpace = i;
                if (w + cw > maxWidth && i > start) break;
                w += cw;
                i++;
            }
            if (newline || i >= n) {
                out.add(new int[]{start, i});
                start = i + 1;
                if (newline && start >= n) break;
            } else if (lastSpace > start) {
                out.add(new int[]{start, lastSpace});
                start = lastSpace + 1;
            } else {
                out.add(new int[]{start, i});
                start = i;
            }
        }
        return out;
    }

    /** The visible characters of a text; section-sign codes change the style and are dropped. */
    static List<Glyph> glyphs(class_5348 text, class_2583 base) {
        List<Glyph> out = new ArrayList<>();
        text.method_27658((style, s) -> {
            class_2583 st = style;
            for (int i = 0; i < s.length(); ) {
                int cp = s.codePointAt(i);
                if (cp == '\u00a7' && i + 1 < s.length()) {
                    class_124 f = class_124.method_544(s.charAt(i + 1));
                    if (f != null) st = f == class_124.RESET ? style : (f.method_543()
                            ? style.method_10977(f) : st.method_10977(f));
                    i += 2;
                    continue;
                }
                out.add(new Glyph(cp, st, i));
                i += Character.charCount(cp);
            }
            return Optional.empty();
        }, base);
        return out;
    }
}
