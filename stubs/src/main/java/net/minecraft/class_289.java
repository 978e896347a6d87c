// Stand-in for Minecraft 1.21 (host, not served by any registry): the tessellator (Tessellator).
package net.minecraft;

/** Hands out buffer builders for immediate drawing. */
public class class_289 {
    private static final class_289 INSTANCE = new class_289();
    private final class_9799 allocator = new class_9799(786432);

    /** getInstance. */
    public static class_289 method_1348() {
        return INSTANCE;
    }

    /** begin(drawMode, format). */
    public class_287 method_60827(class_293.class_5596 drawMode, class_293 format) {
        return new class_287(allocator, drawMode, format);
    }
}
