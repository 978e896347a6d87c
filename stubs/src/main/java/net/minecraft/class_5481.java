// Stand-in for Minecraft 1.21 (host, not served by any registry): an ordered text (OrderedText).
package net.minecraft;

/** Text as a run of styled code points. */
@FunctionalInterface
public interface class_5481 {
    /** EMPTY. */
    class_5481 field_26385 = visitor -> true;

    /** Walks the code points; false when the visitor stopped early. */
    boolean accept(class_5224 visitor);

    /** The visible code points of a text in order; section-sign codes only change the style. */
    static class_5481 of(class_5348 text) {
        return visitor -> {
            for (class_5225.Glyph g : class_5225.glyphs(text, class_2583.field_24360)) {
                if (!visitor.accept(g.index(), g.style(), g.codePoint())) return false;
            }
            return true;
        };
    }

    /** The visible characters as a string. */
    static String string(class_5481 text) {
        StringBuilder sb = new StringBuilder();
        text.accept((i, st, cp) -> {
            sb.appendCodePoint(cp);
            return true;
        });
        return sb.toString();
    }
}
