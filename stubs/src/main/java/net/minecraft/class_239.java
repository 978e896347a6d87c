// Stand-in for Minecraft 1.21 (host, not served by any registry): a hit result (HitResult).
package net.minecraft;

/** Where a trace ended and what it hit. */
public abstract class class_239 {
    /** Type. */
    public enum class_240 {
        /** MISS. */
        field_1333,
        /** BLOCK. */
        field_1332
    }

    protected final class_243 pos;

    protected class_239(class_243 pos) {
        this.pos = pos;
    }

    /** getType. */
    public abstract class_240 method_17783();

    /** getPos. */
    public class_243 method_17784() {
        return pos;
    }
}
