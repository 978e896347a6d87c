// Stand-in for Minecraft 1.21 (host, not served by any registry): a text field (TextFieldWidget).
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/** One line of editable text with a caret: typing, Backspace/Delete, arrows, Home/End, Ctrl+V. */
public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    /** getText. */
    public String method_1882() {
        return text;
    }

    /** setText: cut to the maximum length; the caret goes to the end. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursor = this.text.length();
    }

    /** setMaxLength. */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_1852(text);
    }

    private void insert(String s) {
        String merged = text.substring(0, cursor) + s + text.substring(cursor);
        // This stub drops an insert whole if it would pass the maximum length, whereas the game's
        // text field keeps the part that fits.
        if (merged.length() > maxLength) return;
        text = merged;
        cursor += s.length();
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370() || chr < ' ' || chr == 127 || chr == '\u00a7') return false;
        insert(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    text = text.substring(0, cursor - 1) + text.substring(cursor);
                    cursor--;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < text.length()) text = text.substring(0, cursor) + text.substring(cursor + 1);
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(text.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = text.length();
            case GLFW.GLFW_KEY_V -> {
                if ((modifiers & GLFW.GLFW_MOD_CONTROL) == 0) return false;
                // This stub inserts pasted text as it is, whereas the game first strips characters
                // it does not allow, such as the section sign.
                insert(class_310.method_1551().field_1774.method_1460());
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x - 1, y - 1, x + method_25368() + 1, y + method_25364() + 1,
                method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x, y, x + method_25368(), y + method_25364(), 0xFF000000);
        int ty = y + (method_25364() - 8) / 2;
        context.method_51433(textRenderer, text, x + 4, ty, 0xFFE0E0E0, true);
        if (method_25370() && (class_156.method_658() / 300) % 2 == 0) {
            int cx = x + 4 + textRenderer.method_1727(text.substring(0, cursor));
            context.method_25294(cx, ty - 1, cx + 1, ty + 10, 0xFFD0D0D0);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, class_2561.method_43470(text));
    }
}
