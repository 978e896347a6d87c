// Stand-in for Minecraft 1.21 (host, not served by any registry): a text style (Style).
package net.minecraft;

import java.util.Objects;

/** An immutable text style: colour, the four flags the tree sets, and a font id. Null means "inherit". */
public final class class_2583 {
    /** EMPTY. */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

    private final class_5251 color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final class_2960 font;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined,
            Boolean strikethrough, class_2960 font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.font = font;
    }

    /** getColor. */
    public class_5251 method_10973() {
        return color;
    }

    /** withColor. */
    public class_2583 method_27703(class_5251 c) {
        return new class_2583(c, bold, italic, underlined, strikethrough, font);
    }

    /** withColor(rgb). */
    public class_2583 method_36139(int rgb) {
        return method_27703(class_5251.method_27717(rgb));
    }

    /** withBold. */
    public class_2583 method_10982(Boolean b) {
        return new class_2583(color, b, italic, underlined, strikethrough, font);
    }

    /** withItalic. */
    public class_2583 method_10978(Boolean b) {
        return new class_2583(color, bold, b, underlined, strikethrough, font);
    }

    /** withUnderline. */
    public class_2583 method_30938(Boolean b) {
        return new class_2583(color, bold, italic, b, strikethrough, font);
    }

    /** withStrikethrough. */
    public class_2583 method_36140(Boolean b) {
        return new class_2583(color, bold, italic, underlined, b, font);
    }

    /** withFont. */
    public class_2583 method_27704(class_2960 id) {
        return new class_2583(color, bold, italic, underlined, strikethrough, id);
    }

    /** withFormatting: a colour code sets the colour, a style code its flag, RESET clears. */
    public class_2583 method_10977(class_124 f) {
        Integer rgb = f.method_532();
        if (rgb != null) return method_27703(class_5251.method_27717(rgb));
        return switch (f) {
            case BOLD -> method_10982(true);
            case ITALIC -> method_10978(true);
            case UNDERLINE -> method_30938(true);
            case STRIKETHROUGH -> method_36140(true);
            case RESET -> field_24360;
            default -> this;
        };
    }

    /** withParent: unset parts are taken from the parent. */
    public class_2583 method_27702(class_2583 parent) {
        if (this == field_24360) return parent;
        if (parent == field_24360) return this;
        return new class_2583(color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, font);
    }
}
