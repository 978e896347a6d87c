// Stand-in for Minecraft 1.21 (host, not served by any registry): a text component (Text).
package net.minecraft;

import java.util.List;
import java.util.Optional;

/** A styled text: its content, then its siblings, each inheriting the style. */
public interface class_2561 extends class_5348 {
    /** literal. */
    static class_5250 method_43470(String s) {
        return new class_5250(new class_7417.Literal(s == null ? "null" : s));
    }

    /** translatable: the key's text in the current language, or the key itself. */
    static class_5250 method_43471(String key) {
        return new class_5250(new class_2588(key, null));
    }

    /** translatableWithFallback: the fallback stands in when the language lacks the key. */
    static class_5250 method_48322(String key, String fallback) {
        return new class_5250(new class_2588(key, fallback));
    }

    /** empty. */
    static class_5250 method_43473() {
        return new class_5250(new class_7417.Literal(""));
    }

    /** getContent. */
    class_7417 method_10851();

    /** getStyle. */
    class_2583 method_10866();

    /** getSiblings. */
    List<class_2561> method_10855();

    /** asOrderedText. */
    default class_5481 method_30937() {
        return class_5481.of(this);
    }

    @Override
    default <T> Optional<T> method_27657(class_5348.class_5245<T> visitor) {
        Optional<T> r = method_10851().method_27660(visitor);
        if (r.isPresent()) return r;
        for (class_2561 s : method_10855()) {
            r = s.method_27657(visitor);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) {
        class_2583 own = method_10866().method_27702(style);
        Optional<T> r = method_10851().method_27659(visitor, own);
        if (r.isPresent()) return r;
        for (class_2561 s : method_10855()) {
            r = s.method_27658(visitor, own);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }
}
