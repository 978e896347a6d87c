// Stand-in for Minecraft 1.21 (host, not served by any registry): the content of a text (TextContent).
package net.minecraft;

import java.util.Optional;

/** What a text holds before its style and siblings: a literal string or a translation key. */
public interface class_7417 {
    /** visit. */
    <T> Optional<T> method_27659(class_5348.class_5246<T> visitor, class_2583 style);

    /** visit without styles. */
    <T> Optional<T> method_27660(class_5348.class_5245<T> visitor);

    /** A plain string. */
    record Literal(String string) implements class_7417 {
        @Override
        public <T> Optional<T> method_27659(class_5348.class_5246<T> visitor, class_2583 style) {
            return visitor.accept(style, string);
        }

        @Override
        public <T> Optional<T> method_27660(class_5348.class_5245<T> visitor) {
            return visitor.accept(string);
        }
    }
}
