package ignis.votivess.ui.widgets;

import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Контурная кнопка опасного действия: без заливки в покое, на hover — тёмная
 * подложка. Геометрию задаёт владелец, а {@code w} может быть
 * {@link #measureWidth(class_327)} или задан явно через
 * {@link #setBounds(int, int, int, int)}.
 */
public final class DangerButton {

    public static final int H = 18;
    private static final int PAD = 10; // по 10u с каждой стороны

    private final class_2561 label;
    private final Runnable onPress;

    /**
     * Height starts at H, so a button that was never placed still has a height but zero width.
     */
    private int x, y, w, h = H;
    private boolean enabled = true;
    private boolean pressed;

    public DangerButton(class_2561 label, Runnable onPress) {
        this.label   = label;
        this.onPress = onPress;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Turning the button off clears a held press, so a release after re-enabling does not fire
        // the action.
        if (!enabled) pressed = false;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    /** Шаг по умолчанию: ширина подписи + {@link #PAD} с каждой стороны. */
    public void place(class_327 font, int x, int y) {
        setBounds(x, y, measureWidth(font), H);
    }

    /** Ширина, которую даст {@link #place} — для расчёта шага ряда кнопок. */
    public int measureWidth(class_327 font) {
        // Label width plus 10 on each side; a 40-wide label gives 60.
        return font.method_27525(label) + PAD * 2;
    }

    public int x()      { return x; }
    public int width()  { return w; }
    public int height() { return h; }

    public boolean hovered(int mouseXu, int mouseYu) {
        return mouseXu >= x && mouseXu < x + w
            && mouseYu >= y && mouseYu < y + h;
    }

    public void render(class_332 ctx, class_327 font, int mouseXu, int mouseYu) {
        boolean hover = enabled && hovered(mouseXu, mouseYu);
        boolean down  = pressed && hover;
        // While held under the cursor, the whole button, frame and text, drops by 1.
        int top = y + (down ? 1 : 0);

        // A disabled button draws its frame and text at 0.32 alpha and never gets the hover fill.
        float alpha = enabled ? 1f : 0.32f;
        if (hover) ctx.method_25294(x, top, x + w, top + h, 0xFF3A1A17);
        int edge = DaldelinTokens.alpha(0xFFC85050, alpha);
        ctx.method_25294(x,         top,         x + w, top + 1, edge); // top
        ctx.method_25294(x,         top + h - 1, x + w, top + h, edge); // bottom
        ctx.method_25294(x,         top,         x + 1, top + h, edge); // left
        ctx.method_25294(x + w - 1, top,         x + w, top + h, edge); // right
        int color = DaldelinTokens.alpha(hover ? 0xFFE07070 : 0xFFC85050, alpha);
        int tw = font.method_27525(label);
        // The text is centred by assuming a line height of 9 and then pushed down 1; with h=18
        // that puts it at top+5.
        ctx.method_27535(font, label, x + (w - tw) / 2,
                top + (h - 9) / 2 + 1, color);
    }

    public boolean mouseClicked(int mouseXu, int mouseYu) {
        if (!(enabled && hovered(mouseXu, mouseYu))) return false;
        pressed = true;
        return true;
    }

    public boolean mouseReleased(int mouseXu, int mouseYu) {
        // The action runs only if the press began on this button and the release is also over it
        // while enabled.
        if (!pressed) return false;
        pressed = false;
        if (enabled && hovered(mouseXu, mouseYu)) { press(); return true; }
        return false;
    }

    /** Исполняет действие, если кнопка включена. */
    public void press() {
        if (enabled) onPress.run();
    }
}
