// Stand-in for Minecraft 1.21 (host, not served by any registry): a visitable string (StringVisitable).
package net.minecraft;

import java.util.List;
import java.util.Optional;

/** Text that can be walked piece by piece, plain or with styles. */
public interface class_5348 {
    /** EMPTY. */
    class_5348 field_25310 = new class_5348() {
        @Override
        public <T> Optional<T> method_27657(class_5245<T> visitor) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style) {
            return Optional.empty();
        }
    };

    /** Visitor: a non-empty result stops the walk. */
    interface class_5245<T> {
        Optional<T> accept(String asString);
    }

    /** StyledVisitor: a non-empty result stops the walk. */
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String asString);
    }

    /** visit. */
    <T> Optional<T> method_27657(class_5245<T> visitor);

    /** visit with styles, starting from the given style. */
    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

    /** plain. */
    static class_5348 method_29430(String s) {
        return method_29431(s, class_2583.field_24360);
    }

    /** styled. */
    static class_5348 method_29431(String s, class_2583 st) {
        return new class_5348() {
            @Override
            public <T> Optional<T> method_27657(class_5245<T> visitor) {
                return visitor.accept(s);
            }

            @Override
            public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style) {
                return visitor.accept(st.method_27702(style), s);
            }
        };
    }

    /** concat. */
    static class_5348 method_29432(List<? extends class_5348> parts) {
        List<? extends class_5348> copy = List.copyOf(parts);
        return new class_5348() {
            @Override
            public <T> Optional<T> method_27657(class_5245<T> visitor) {
                for (class_5348 p : copy) {
                    Optional<T> r = p.method_27657(visitor);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style) {
                for (class_5348 p : copy) {
                    Optional<T> r = p.method_27658(visitor, style);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }
        };
    }

    /** The whole text as one string. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        method_27657(s -> {
            sb.append(s);
            return Optional.empty();
        });
        return sb.toString();
    }
}
