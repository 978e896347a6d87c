// Stand-in for Minecraft 1.21 (host, not served by any registry): a system toast (SystemToast).
package net.minecraft;

/** A short notice in the top-right corner: a title and an optional line, for five seconds. */
public class class_370 {
    /** Type: how long a toast of this kind shows. */
    public static final class class_9037 {
        /** The five-second kind. */
        public static final class_9037 field_47588 = new class_9037(5000L);

        final long displayMs;

        public class_9037(long displayMs) {
            this.displayMs = displayMs;
        }
    }

    private final class_9037 type;
    private final class_2561 title;
    private final class_2561 description;
    long startMs = -1L;

    public class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** add(manager, type, title, description): shows a new toast. */
    public static void method_27024(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        manager.add(new class_370(type, title, description));
    }

    /** Draws the toast at (x, y); false once its time is up. */
    boolean draw(class_332 context, class_327 font, int x, int y, long nowMs) {
        if (startMs < 0) startMs = nowMs;
        // Always 160 wide here; Minecraft widens a system toast to fit its text.
        int width = 160;
        int height = description == null ? 20 : 32;
        context.method_25294(x, y, x + width, y + height, 0xE0202020);
        context.method_49601(x, y, width, height, 0xFF5A5A5A);
        context.method_51439(font, title, x + 8, y + 6, 0xFFFFFF00, false);
        if (description != null) {
            context.method_51439(font, description, x + 8, y + 18, 0xFFFFFFFF, false);
        }
        return nowMs - startMs < type.displayMs;
    }

    int height() {
        return description == null ? 20 : 32;
    }
}
