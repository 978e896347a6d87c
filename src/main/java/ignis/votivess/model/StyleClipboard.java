package ignis.votivess.model;

/**
 * Буфер стиля: скопировать стиль одной группы и вставить в другую.
 */
public final class StyleClipboard {

    private StyleClipboard() {}

    /**
     * Скопированный стиль: размер шрифта, плашка, обводка да/нет.
     */
    public record Style(int size, int plate, boolean outline) {
        /** Без обводки в аргументах: обводка включена. */
        public Style(int size, int plate) { this(size, plate, true); }
    }

    /**
     * Holds a single shared style; each copy replaces the previous one.
     */
    private static Style style;

    /** Захват; размер зажимается в 50..200, плашка — в 0..100. */
    public static void copy(Style s) {
        if (s == null) return;
        // Sizes outside 50..200 clamp to the nearest bound; size 300 is stored as 200.
        style = new Style(
            Math.max(50, Math.min(200, s.size())),
            Math.max(0, Math.min(100, s.plate())),
            s.outline());
    }

    /** Скопированный стиль; null, если ничего не скопировано. */
    public static Style get() { return style; }
}
