// Stand-in for Minecraft 1.21 (host, not served by any registry): a mutable text (MutableText).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** A text whose style and siblings can be changed in place. */
public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(class_7417 content) {
        this.content = content;
    }

    @Override
    public class_7417 method_10851() {
        return content;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    /** setStyle. */
    public class_5250 method_10862(class_2583 s) {
        this.style = s;
        return this;
    }

    /** append. */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** styled: replaces the style with what the function makes of it. */
    public class_5250 method_27694(UnaryOperator<class_2583> f) {
        return method_10862(f.apply(style));
    }

    /**
     * This gives the plain string here; Minecraft's toString lists content, style and siblings
     * instead.
     */
    @Override
    public String toString() {
        return getString();
    }
}
