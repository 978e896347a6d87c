/*
 * Builds a popup menu from a chain of items, separators and headers, lays it out inside a screen
 * field, and draws it above other content. It also turns mouse and arrow-key input into running an
 * item's action. Callers add entries and then call place before render or any hit test, because
 * place sets each entry's offset and height and the menu's rectangle. Hover, pressed and keyboard
 * state are shared by render, the click handlers and keyPressed. A press records the item under
 * the mouse, and the release runs it only if the mouse is still over that same item. describe and
 * pointOf report the laid-out geometry, as text or as an item's centre point.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.ui.widgets.VssDraw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

final class ContextMenu {
    enum Kind { ITEM, SEPARATOR, HEADER }

    /**
     * One row of the menu. y and h are filled in by place and are offsets from the menu's top
     * edge, not screen coordinates.
     */
    static final class Entry {
        final Kind kind;
        final class_2561 label;
        final String key;
        final boolean enabled;
        final boolean danger;
        final boolean current;
        final Runnable action;
        int y;
        int h;

        Entry(Kind kind, class_2561 label, String key, boolean enabled, boolean danger, boolean current,
              Runnable action) {
            this.kind = kind;
            this.label = label;
            this.key = key;
            this.enabled = enabled;
            this.danger = danger;
            this.current = current;
            this.action = action;
        }

        /**
         * Returns the label without formatting, or an empty string for separators; describe and
         * pointOf match against this text.
         */
        String plain() {
            return label == null ? "" : label.getString();
        }
    }

    private static final int MIN_W = 160;
    private static final int ITEM_H = 14;
    private static final int SEP_H = 5;
    private static final int HEAD_H = 13;
    private static final int TEXT_X = 9;
    private static final int KEY_R = 7;
    /**
     * PAD is both the gap kept from the field edges and the space above the first entry and below
     * the last.
     */
    private static final int PAD = 2;

    private static final int OFF_TEXT = 0xFF5C5048;
    private static final int OFF_KEY = 0xFF4A4038;
    private static final int SHADOW = 0x73000000;

    private final List<Entry> entries = new ArrayList<>();
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * hover and pressed hold entry indexes, with -1 meaning none. keyboard turns true on the first
     * arrow key and is not cleared here.
     */
    private int hover = -1;
    private int pressed = -1;
    private boolean keyboard;

    /**
     * This shorthand never marks the item as danger or current.
     */
    ContextMenu item(String label, String key, boolean enabled, Runnable action) {
        entries.add(new Entry(Kind.ITEM, class_2561.method_43470(label), key, enabled, false, false, action));
        return this;
    }

    ContextMenu item(class_2561 label, String key, boolean enabled, boolean danger, boolean current, Runnable action) {
        entries.add(new Entry(Kind.ITEM, label, key, enabled, danger, current, action));
        return this;
    }

    ContextMenu separator() {
        entries.add(new Entry(Kind.SEPARATOR, null, null, false, false, false, null));
        return this;
    }

    ContextMenu header(String text) {
        entries.add(new Entry(Kind.HEADER, class_2561.method_43470(text), null, false, false, false, null));
        return this;
    }

    /**
     * Height comes from each entry's kind, and width from the widest label plus the widest key
     * text. For example, a 100px label with a 20px key gives 100+9+7+20+18 = 154, which is raised
     * to the 160 minimum. avoid is a rectangle {x, y, w, h}: the menu opens just below it, or just
     * above it if it would cross the field's bottom. Without avoid, the menu opens at the anchor
     * and flips upward on overflow.
     */
    void place(class_327 font, int ax, int ay, int[] avoid, int fieldW, int fieldH) {
        int textW = 0;
        int keyW = 0;
        int yy = PAD;
        for (Entry e : entries) {
            switch (e.kind) {
                case ITEM -> {
                    e.h = ITEM_H;
                    textW = Math.max(textW, font.method_27525(e.label));
                    if (e.key != null) {
                        keyW = Math.max(keyW, font.method_1727(e.key));
                    }
                }
                case SEPARATOR -> e.h = SEP_H;
                case HEADER -> {
                    e.h = HEAD_H;
                    textW = Math.max(textW, font.method_27525(e.label));
                }
            }
            e.y = yy;
            yy += e.h;
        }
        w = Math.max(MIN_W, textW + TEXT_X + KEY_R + keyW + 18);
        h = yy + PAD;
        if (avoid != null) {
            x = ax;
            y = avoid[1] + avoid[3] + PAD;
            if (y + h > fieldH - PAD) {
                y = avoid[1] - PAD - h;
            }
        } else {
            x = ax;
            y = ay;
            if (y + h > fieldH - PAD) {
                y = ay - h;
            }
        }
        // The menu flips to the left of the anchor if it would pass the right edge, then is
        // clamped into the field. If the menu is larger than the field, the PAD lower bound wins,
        // so the top-left corner stays visible.
        if (x + w > fieldW - PAD) {
            x = ax - w;
        }
        x = Math.max(PAD, Math.min(x, fieldW - PAD - w));
        y = Math.max(PAD, Math.min(y, fieldH - PAD - h));
        // Clears hover so an index from an earlier layout cannot point at a different entry.
        hover = -1;
    }

    boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Returns the index of the item under the point. It returns -1 outside the menu, in the
     * padding, or over a separator or header, so only items can be hovered or pressed.
     */
    private int entryAt(int mx, int my) {
        if (!contains(mx, my)) {
            return -1;
        }
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (my < y + e.y || my >= y + e.y + e.h) {
                continue;
            }
            return e.kind == Kind.ITEM ? i : -1;
        }
        return -1;
    }

    void render(class_332 ctx, class_327 font, int mx, int my) {
        int at = entryAt(mx, my);
        // After the keyboard has moved the selection, the mouse replaces it only when it points at
        // an item. Otherwise, resting over a gap would wipe out the arrow-key choice.
        if (!keyboard || at >= 0) {
            hover = at;
        }
        // The pose is pushed and moved forward on z by 420 so the menu draws over other screen
        // content; the pop at the end restores it.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0F, 0.0F, 420.0F);
        // A translucent shadow, offset 3px down and right, is drawn before the panel so the panel
        // covers most of it.
        ctx.method_25294(x + 3, y + 3, x + w + 3, y + h + 3, SHADOW);
        ctx.method_25294(x, y, x + w, y + h, VssDraw.opaque(0xF0201510));
        VssDraw.border(ctx, x, y, w, h, 1, 0xFF533B2A);

        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            int ey = y + e.y;
            switch (e.kind) {
                case SEPARATOR -> ctx.method_25294(x + 1, ey + 2, x + w - 1, ey + 3, 0xFF533B2A);
                case HEADER -> ctx.method_27535(font, e.label, x + TEXT_X, ey + 3, 0xFF9E8C6E);
                case ITEM -> {
                    // Disabled items never show a hover or pressed state, even when hover points
                    // at them.
                    boolean hv = e.enabled && i == hover;
                    boolean down = hv && i == pressed;
                    if (down) {
                        ctx.method_25294(x + 1, ey, x + w - 1, ey + e.h, 0xFF5C4222);
                    } else if (hv) {
                        ctx.method_25294(x + 1, ey, x + w - 1, ey + e.h,
                                e.danger ? 0xFF3A1A17 : 0xFF4A3822);
                    }
                    // The left accent stripe marks the hovered item, except on danger items, which
                    // already change to a red background.
                    if (hv && !e.danger) {
                        ctx.method_25294(x + 1, ey, x + 3, ey + e.h, 0xFFE8823C);
                    }
                    if (e.current) {
                        ctx.method_25294(x + 4, ey + 5, x + 7, ey + 8, 0xFFE8823C);
                    }
                    // Text colour: disabled items are greyed, danger items are red (lighter on
                    // hover), and other items are cream (brighter on hover).
                    int ink = !e.enabled ? OFF_TEXT
                            : e.danger ? (hv ? 0xFFE07070 : 0xFFC85050)
                            : hv ? 0xFFFFF6E8 : 0xFFE6D4BA;
                    ctx.method_51439(font, e.label, x + TEXT_X, ey + 3, ink, e.enabled);
                    if (e.key != null) {
                        int kc = !e.enabled ? OFF_KEY : hv ? 0xFFD4AA70 : 0xFF9E8C6E;
                        // The key text is right-aligned, ending KEY_R pixels from the menu's right
                        // edge.
                        ctx.method_51433(font, e.key, x + w - KEY_R - font.method_1727(e.key), ey + 3, kc, e.enabled);
                    }
                }
            }
        }
        ctx.method_51448().method_22909();
    }

    /**
     * A click anywhere inside the menu is consumed. Over a separator, header or padding, pressed
     * becomes -1, so the release runs nothing. A click outside returns false so the caller can
     * handle it, for example by closing the menu.
     */
    boolean mouseClicked(int mx, int my) {
        if (!contains(mx, my)) {
            return false;
        }
        pressed = entryAt(mx, my);
        return true;
    }

    /**
     * pressed is cleared before the checks, so a release outside the pressed item cancels the
     * press instead of leaving it pending.
     */
    boolean mouseReleased(int mx, int my) {
        int p = pressed;
        pressed = -1;
        if (p < 0 || entryAt(mx, my) != p) {
            return false;
        }
        return run(p);
    }

    private boolean run(int i) {
        Entry e = entries.get(i);
        if (e.kind != Kind.ITEM || !e.enabled) {
            return false;
        }
        if (e.action != null) {
            e.action.run();
        }
        return true;
    }

    /**
     * Up and Down move hover to the next enabled item, wrapping around the ends. The loop tries at
     * most n steps, so a menu with no enabled item leaves hover unchanged. Starting from -1, Down
     * gives (-1+1) mod n = 0, and Up gives (0-1) mod n = n-1, the last entry.
     */
    boolean keyPressed(int key) {
        if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
            keyboard = true;
            int dir = key == GLFW.GLFW_KEY_DOWN ? 1 : -1;
            int n = entries.size();
            int i = hover;
            for (int k = 0; k < n; k++) {
                i = Math.floorMod((i < 0 && dir < 0 ? 0 : i) + dir, n);
                Entry e = entries.get(i);
                if (e.kind == Kind.ITEM && e.enabled) {
                    hover = i;
                    break;
                }
            }
            return false;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter runs the hovered item and returns true only if it was an enabled item.
            return hover >= 0 && run(hover);
        }
        return false;
    }

    int[] rect() {
        return new int[]{x, y, w, h};
    }

    /**
     * Each item's at= value is its centre point in screen coordinates, taken from the layout of
     * the last place call.
     */
    String describe() {
        StringBuilder sb = new StringBuilder("menu rect=" + x + "," + y + "," + w + "x" + h);
        for (Entry e : entries) {
            sb.append(" ; ").append(e.kind);
            if (e.kind != Kind.SEPARATOR) {
                sb.append(" '").append(e.plain()).append('\'');
            }
            if (e.kind == Kind.ITEM) {
                sb.append(e.enabled ? " on" : " off").append(e.danger ? " danger" : "")
                        .append(e.current ? " current" : "")
                        .append(e.key != null ? " key=" + e.key : "")
                        .append(" at=").append(x + w / 2).append(',').append(y + e.y + e.h / 2);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the centre of the first item whose plain label contains text, or null if none does.
     * The coordinates are only meaningful after place.
     */
    int[] pointOf(String text) {
        for (Entry e : entries) {
            if (e.kind == Kind.ITEM && e.plain().contains(text)) {
                return new int[]{x + w / 2, y + e.y + e.h / 2};
            }
        }
        return null;
    }
}
