package ignis.votivess.ui.gallery;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * The right-click card menu: dark single panel, one-pixel rule, 2px accent
 * bar on the hovered row, labels with right-aligned hotkeys, red for
 * destructive rows, dim for disabled rows.
 *
 * The caller rebuilds it with a fresh item list and opens it at the click.
 * The caller supplies each row's enabled flag and its action hook; a disabled
 * row draws dim and does not fire. Closing it on Esc is the screen's job.
 *
 * Keyboard: ↑/↓ move the highlight over enabled rows, Enter runs it.
 * Mouse: hover highlights, press+release inside an enabled row runs it.
 */
public final class CardMenu {
    // the menu's own geometry, in content px
    private static final int MIN_W = 160;
    private static final int ROW_H = 14;
    private static final int SEP_H = 5;
    private static final int TEXT_X = 9;
    private static final int KEY_R = 7;           // hotkey flush right inset
    private static final int BAR = 2;             // accent bar width
    private static final int SHADOW = 0x73000000;

    private static final int OFF_TEXT = 0xFF5C5048;
    private static final int OFF_KEY = 0xFF4A4038;
    // drawn above the rest of the gallery
    private static final float Z = 300f;

    /** A menu row; a null label marks a separator. */
    public record Item(String label, String key, boolean enabled, boolean danger, Runnable action) {
        static Item separator() {
            return new Item(null, null, false, false, null);
        }

        boolean isSeparator() {
            return label == null;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private int x, y, w, h;
    private int highlight = -1;     // keyboard + hover row (-1 none)
    private int pressedRow = -1;    // mouse-down row

    public CardMenu add(String label, String key, boolean enabled, boolean danger, Runnable action) {
        items.add(new Item(label, key, enabled, danger, action));
        return this;
    }

    public CardMenu separator() {
        items.add(Item.separator());
        return this;
    }

    /**
     * Size the panel to its longest row and place it at the click, flipped
     * per axis so it stays inside the field.
     */
    public void open(class_327 font, int mx, int my, int fieldW, int fieldH) {
        int textW = 0, keyW = 0, h = 2; // one-pixel rim top + bottom
        for (Item it : items) {
            if (it.isSeparator()) { h += SEP_H; continue; }
            h += ROW_H;
            // Every non-separator row needs a non-null label, because measuring it here throws on
            // null.
            textW = Math.max(textW, font.method_1727(it.label()));
            if (it.key() != null) keyW = Math.max(keyW, font.method_1727(it.key()));
        }
        // The width is the longest label plus a 16px gutter plus the longest hotkey. The result
        // never goes below MIN_W, even for an empty list.
        this.w = Math.max(MIN_W, BAR + TEXT_X + textW + 16 + keyW + KEY_R);
        this.h = h;
        // The menu flips to open left of or above the click when it would cross the 2px field rim.
        // Math.max keeps it on screen when the field is smaller than the menu.
        this.x = mx + w > fieldW - 2 ? Math.max(2, mx - w) : mx;
        this.y = my + h > fieldH - 2 ? Math.max(2, my - h) : my;
        this.highlight = -1;
    }

    public List<Item> items() { return items; }

    public int[] rect() { return new int[] {x, y, w, h}; }

    public boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private int rowAt(int mx, int my) {
        if (!contains(mx, my)) return -1;
        // Rows start one pixel below the top to skip the rim, and this must match the offset in
        // render. A separator is never a hit row.
        int ry = y + 1;
        for (int i = 0; i < items.size(); i++) {
            int rh = items.get(i).isSeparator() ? SEP_H : ROW_H;
            if (my >= ry && my < ry + rh) return items.get(i).isSeparator() ? -1 : i;
            ry += rh;
        }
        return -1;
    }

    public void render(class_332 ctx, class_327 font, int mx, int my) {
        int hoverRow = rowAt(mx, my);
        // Moving off the panel keeps the last highlight, so the keyboard can continue from where
        // the mouse left it.
        if (hoverRow >= 0) highlight = hoverRow;
        ctx.method_51448().method_22903();
        // lift the panel above the gallery's other layers
        ctx.method_51448().method_46416(0, 0, Z);
        ctx.method_25294(x + 3, y + 3, x + w + 3, y + h + 3, SHADOW);
        ctx.method_25294(x, y, x + w, y + h, GalleryDraw.MENU_BG);
        GalleryDraw.border(ctx, x, y, w, h, 0xFF533B2A);

        int ry = y + 1;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it.isSeparator()) {
                ctx.method_25294(x + 1, ry + SEP_H / 2, x + w - 1,
                        ry + SEP_H / 2 + 1, 0xFF533B2A);
                ry += SEP_H;
                continue;
            }
            // A disabled row never shows the hover or pressed fill, even when it is highlighted.
            boolean hot = it.enabled() && i == highlight;
            boolean down = hot && i == pressedRow;
            if (hot) {
                // hover fill; a pressed row uses a deeper fill
                int bg = it.danger() ? 0xFF3A1A17
                        : down ? 0xFF5C4222 : 0xFF4A3822;
                ctx.method_25294(x + 1, ry, x + w - 1, ry + ROW_H, bg);
                // The accent bar appears only on plain hover; danger rows and pressed rows skip
                // it.
                if (!it.danger() && !down)
                    ctx.method_25294(x + 1, ry, x + 1 + BAR, ry + ROW_H,
                            0xFFE8823C);
            }
            int textColor = !it.enabled() ? OFF_TEXT
                    : it.danger() ? (hot ? 0xFFE07070 : 0xFFC85050) : (hot ? 0xFFFFF6E8 : 0xFFE6D4BA);
            int ty = ry + 2 + 1;
            ctx.method_27535(font, class_2561.method_43470(it.label()), x + TEXT_X, ty, textColor);
            if (it.key() != null) {
                int keyColor = !it.enabled() ? OFF_KEY : hot ? 0xFFD4AA70 : 0xFF9E8C6E;
                ctx.method_27535(font, class_2561.method_43470(it.key()),
                        x + w - KEY_R - font.method_1727(it.key()), ty, keyColor);
            }
            ry += ROW_H;
        }
        ctx.method_51448().method_22909();
    }

    /** Press: capture the row; the action fires on a matching release (click). */
    public boolean mouseClicked(int mx, int my) {
        if (!contains(mx, my)) return false;
        pressedRow = rowAt(mx, my);
        return true;
    }

    public boolean mouseReleased(int mx, int my) {
        int row = rowAt(mx, my);
        // A click fires only when press and release land on the same row, so dragging between rows
        // cancels it.
        boolean fire = row >= 0 && row == pressedRow;
        pressedRow = -1;
        if (!fire) return false; // released outside the pressed row
        return run(row);
    }

    /** ↑/↓ over enabled rows (wraps), Enter runs. */
    public boolean keyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN) {
            int step = keyCode == GLFW.GLFW_KEY_UP ? -1 : 1;
            int n = items.size();
            int at = highlight;
            // The loop is bounded to n steps, so a menu with no enabled rows leaves the highlight
            // unchanged instead of spinning. With no highlight, UP starts at the last row and DOWN
            // at the first.
            for (int i = 0; i < n; i++) {
                at = at < 0 ? (step > 0 ? 0 : n - 1) : Math.floorMod(at + step, n);
                Item it = items.get(at);
                if (!it.isSeparator() && it.enabled()) { highlight = at; break; }
            }
            // Arrow keys return false even though they move the highlight.
            return false;
        }
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && highlight >= 0) return run(highlight);
        return false;
    }

    /** Run an entry by label; true if it was enabled + acted. */
    public boolean pick(String label) {
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            // The first row whose label matches wins. A disabled match returns false, and no later
            // row is tried.
            if (!it.isSeparator() && it.label().equals(label)) return run(i);
        }
        return false;
    }

    private boolean run(int row) {
        Item it = items.get(row);
        // A row fires only when it is enabled and has an action, whether triggered by mouse, key
        // or pick.
        if (!it.enabled() || it.action() == null) return false;
        it.action().run();
        return true;
    }

    /** Row map — "label (off)" for disabled rows. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (Item it : items) {
            if (!sb.isEmpty()) sb.append(" · ");
            // Separators render as a dash, and entries are joined with " · ".
            if (it.isSeparator()) { sb.append('—'); continue; }
            sb.append(it.label()).append(it.enabled() ? "" : " (off)");
        }
        return sb.toString();
    }
}
