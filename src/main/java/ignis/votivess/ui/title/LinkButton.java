package ignis.votivess.ui.title;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Текстовая кнопка-ссылка с подчёркиванием. */
final class LinkButton {

    /** Высота области нажатия. */
    static final int H = 11;

    /**
     * Position and width are only valid after place(); before that hovered() tests a zero
     * rectangle.
     */
    private final class_2561 label;
    private final Runnable onPress;
    private int x, y, w;
    private boolean pressed;

    LinkButton(class_2561 label, Runnable onPress) {
        this.label = label;
        this.onPress = onPress;
    }

    /** Ширина подписи до раскладки. */
    int measureWidth(class_327 font) {
        return font.method_27525(label);
    }

    /** Ставит кнопку левым верхним углом в (x, y), в U-координатах. */
    void place(class_327 font, int x, int y) {
        this.x = x;
        this.y = y;
        this.w = measureWidth(font);
    }

    int width() {
        return w;
    }

    /**
     * Bounds are half-open: x + w and y + H are outside.
     */
    boolean hovered(int mouseXu, int mouseYu) {
        return mouseXu >= x && mouseXu < x + w && mouseYu >= y && mouseYu < y + H;
    }

    void render(class_332 ctx, class_327 font, int mouseXu, int mouseYu) {
        boolean hover = hovered(mouseXu, mouseYu);
        // A pressed button shifts down 1 unit, but only while the cursor is still over it.
        int top = y + (pressed && hover ? 1 : 0);
        int color = hover ? 0xFFFFF6E8 : 0xFFCFC5B8; // наведено / обычный
        ctx.method_27535(font, label, x, top, color);
        // A 1-unit underline at 9 below the text top, so it moves with the pressed offset.
        ctx.method_25294(x, top + 9, x + w, top + 9 + 1, 0x47E8E2D8);
    }

    /** @return true, если клик попал — его надо поглотить */
    boolean mouseClicked(int mouseXu, int mouseYu) {
        if (!hovered(mouseXu, mouseYu)) return false;
        pressed = true;
        return true;
    }

    /**
     * Fires only if both press and release happened over the button; the pressed flag is cleared
     * either way.
     */
    boolean mouseReleased(int mouseXu, int mouseYu) {
        if (!pressed) return false;
        pressed = false;
        if (!hovered(mouseXu, mouseYu)) return false; // отпустил мимо — не нажато
        press();
        return true;
    }

    /**
     * Calls the action with no hit test, used for keyboard activation.
     */
    void press() {
        onPress.run();
    }
}
