package ignis.votivess.ui.widgets;

import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_332;

/**
 * Кнопка-иконка 16×16 без подписи.
 *
 * <p>На hover — подложка и яркий глиф, при нажатии — плотнее подложка и сдвиг
 * на 1; {@linkplain #setEnabled(boolean) выключенная} — глиф с альфой 0.32 без
 * подсветки, как у {@link HeadButton}.</p>
 *
 * <p>Геометрию задаёт владелец через {@link #place(int, int)}; один
 * прямоугольник служит рисованию, хит-тесту и дампу.</p>
 */
public final class IconButton {

    public static final int SIZE = 16;

    /** Подложка на hover. */
    private static final int HOVER_BG = 0x14E8E2D8;
    /** Подложка на нажатии. */
    private static final int PRESS_BG = 0x33E8823C;

    private final Icons.Icon icon;
    private final Runnable onPress;

    private int x, y;
    private boolean enabled = true;
    private boolean pressed;

    public IconButton(Icons.Icon icon, Runnable onPress) {
        this.icon = icon;
        this.onPress = onPress;
    }

    /** Левый верхний угол кнопки. */
    public void place(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Левая кромка. */
    public int x() { return x; }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Clearing pressed here stops a later release from firing after the button is re-enabled.
        if (!enabled) pressed = false;
    }

    /** Нажимаема ли кнопка сейчас. */
    public boolean enabled() { return enabled; }

    public boolean hovered(int mx, int my) {
        return mx >= x && mx < x + SIZE
            && my >= y && my < y + SIZE;
    }

    /** Подложка и глиф. */
    public void render(class_332 ctx, int mx, int my) {
        boolean hover = enabled && hovered(mx, my);
        boolean down = pressed && hover;
        // The hover fill and the glyph both drop by 1 while held under the cursor.
        int dy = down ? 1 : 0;

        // The press fill replaces the hover fill instead of stacking on top of it.
        if (down) {
            ctx.method_25294(x, y + dy, x + SIZE, y + dy + SIZE, PRESS_BG);
        } else if (hover) {
            ctx.method_25294(x, y + dy, x + SIZE, y + dy + SIZE, HOVER_BG);
        }
        // Disabled uses the normal colour at 0.32 alpha; hover brightens only while enabled.
        int color = !enabled
                ? DaldelinTokens.alpha(0xFFCFC5B8, 0.32f)
                : hover
                        ? 0xFFFFF6E8
                        : 0xFFCFC5B8;
        Icons.drawIn(ctx, icon, x, y + dy, SIZE, SIZE, color);
    }

    /** Прямоугольник кнопки — в дамп раскладки, как {@link HeadButton#dump}. */
    public void dump(LayoutDump d, String id, String parent) {
        // Always SIZE×SIZE at the placed corner, the same square used for hit testing.
        d.add(id, parent, x, y, SIZE, SIZE);
    }

    public boolean mouseClicked(int mx, int my) {
        if (!(enabled && hovered(mx, my))) return false;
        pressed = true;
        return true;
    }

    public boolean mouseReleased(int mx, int my) {
        if (!pressed) return false;
        pressed = false;
        // The action fires only when both press and release land on this button while it is
        // enabled.
        if (enabled && hovered(mx, my)) { onPress.run(); return true; }
        return false;
    }
}
