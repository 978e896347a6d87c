// Stand-in for Minecraft 1.21 (host, not served by any registry): translatable text content (TranslatableTextContent).
package net.minecraft;

import java.util.Optional;

/** A translation key, resolved through the current language when visited (else the fallback, else the key). */
public class class_2588 implements class_7417 {
    private final String key;
    private final String fallback;

    /**
     * No format arguments here; Minecraft's fills placeholders from them.
     */
    public class_2588(String key, String fallback) {
        this.key = key;
        this.fallback = fallback;
    }

    /** getKey. */
    public String method_11022() {
        return key;
    }

    @Override
    public <T> Optional<T> method_27659(class_5348.class_5246<T> visitor, class_2583 style) {
        return visitor.accept(style, text());
    }

    @Override
    public <T> Optional<T> method_27660(class_5348.class_5245<T> visitor) {
        return visitor.accept(text());
    }

    private String text() {
        class_2477 lang = class_2477.method_10517();
        return fallback != null && !lang.method_4678(key) ? fallback : lang.method_4679(key);
    }
}
