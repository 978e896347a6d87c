/*
 * Draws and hit-tests a panel whose top strip holds three tabs, and keeps track of the active one.
 * place copies geometry from an EditorLayout and must run first, because render, tabAt and the
 * rect helpers all derive tab edges from x, w, tabTop and tabBottom through left. A click is split
 * into mouseClicked and mouseReleased, which share the pressed index. flash gives a non-active tab
 * a short highlight deadline, which render and flashing both read.
 */
package ignis.votivess.ui.workshop;

import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.edit.EditorLayout;
import ignis.votivess.ui.widgets.LayoutDump;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class PanelTabs {

    enum Tab {
        ROLEPLAY("roleplay", "ОТЫГРОВКИ"),
        SCENE("scene", "СЦЕНА"),
        FRAME("frame", "КАДР");

        final String id;
        final String label;

        Tab(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Linear lookup by id; an unknown or null id yields null, which select ignores.
         */
        static Tab of(String id) {
            for (Tab t : values()) if (t.id.equals(id)) return t;
            return null;
        }
    }

    private static final int LEFT_LINE = 0x1AE8E2D8;

    private static final int TAB_INK =       0xB8CFC5B8;
    private static final int STROKE_HOVER =  0x66E8823C;
    private static final int STROKE_W = 14, STROKE_H = 3;
    private static final float COMPACT_EM = 0.10f;

    private static final long FLASH_MS = 400L;

    private Tab tab = Tab.ROLEPLAY;
    private int x, y, w, h;
    private int tabTop = 24, tabBottom = 46;
    private boolean compact;

    /**
     * Styled labels are built once for the normal path; compact mode draws the raw label strings
     * instead.
     */
    private final class_2561[] labels = new class_2561[Tab.values().length];

    /**
     * Per-tab deadlines on the millisecond clock, indexed by ordinal; zero means the tab has never
     * flashed.
     */
    private final long[] flashUntil = new long[Tab.values().length];
    private int pressed = -1;

    PanelTabs() {
        for (Tab t : Tab.values())
            labels[t.ordinal()] = DaldelinTokens.colus(DaldelinTokens.spaced(t.label));
    }

    void place(EditorLayout layout) {
        x = layout.panelX();
        y = layout.headH();
        w = layout.panelW();
        h = layout.h() - layout.headH();
        tabTop = layout.tabsY0();
        tabBottom = layout.tabsY1();
        compact = layout.compact();
    }

    /**
     * Centres an 8-pixel text line in the strip, so 24 and 46 give 24 + (22 - 8) / 2 = 31.
     */
    private int labelY() {
        return tabTop + (tabBottom - tabTop - 8) / 2;
    }

    int x() { return x; }
    int w() { return w; }
    Tab tab() { return tab; }

    boolean select(Tab t) {
        if (t == null || t == tab) return false;
        tab = t;
        return true;
    }

    Tab cycle(boolean back) {
        Tab[] all = Tab.values();
        // Adding length - 1 steps back one place modulo the count: back from ROLEPLAY gives (0 +
        // 2) % 3 = 2, FRAME, and forward from FRAME wraps to ROLEPLAY.
        tab = all[(tab.ordinal() + (back ? all.length - 1 : 1)) % all.length];
        return tab;
    }

    void flash(Tab t) {
        if (t == null || t == tab) return;
        flashUntil[t.ordinal()] = class_156.method_658() + FLASH_MS;
    }

    /**
     * Returns the id of the first tab, in declaration order, whose deadline is still ahead, or "-"
     * when none is.
     */
    String flashing() {
        long now = class_156.method_658();
        for (Tab t : Tab.values()) {
            if (now < flashUntil[t.ordinal()]) return t.id;
        }
        return "-";
    }

    boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    void render(class_332 ctx, class_327 font, int mx, int my) {
        ctx.method_25294(x, y, x + w, y + h, 0xF20E0A08);
        ctx.method_25294(x, y, x + 1, y + h, LEFT_LINE);

        Tab[] all = Tab.values();
        float cs = DaldelinTokens.colusScale(9);
        long now = class_156.method_658();
        for (int i = 0; i < all.length; i++) {
            int tx = left(i), tw = left(i + 1) - tx;
            boolean active = tab.ordinal() == i;
            boolean hover = !active && tabAt(mx, my) == i;
            // The label sinks one pixel only while the mouse is held over the tab it pressed.
            int dy = hover && pressed == i ? 1 : 0;
            int color = active ? 0xFFE8823C : hover ? 0xFFFFF6E8 : TAB_INK;
            // labelWidth takes the same compact branch, so dumped widths match what is drawn.
            if (compact)
                DaldelinTokens.drawTrackedCentered(ctx, font, Tab.values()[i].label,
                        tx + tw / 2f, labelY() + dy, 9, COMPACT_EM, color);
            else
                DaldelinTokens.drawCentered(ctx, font, labels[i], tx + tw / 2f, labelY() + dy, cs, color);
            // Underline: solid for the active or recently flashed tab, faint on hover.
            boolean flashing = !active && now < flashUntil[i];
            int stroke = active || flashing ? 0xFFE8823C : hover ? STROKE_HOVER : 0;
            if (stroke != 0) {
                // Centres the fixed-width stroke in the tab and rests it on the strip's bottom
                // edge.
                int sx = tx + (tw - STROKE_W) / 2;
                ctx.method_25294(sx, tabBottom - STROKE_H, sx + STROKE_W, tabBottom, stroke);
            }
        }
        ctx.method_25294(x, tabBottom, x + w, tabBottom + 1, 0x29E8E2D8);
    }

    int labelWidth(class_327 font, int i) {
        if (compact) return Math.round(DaldelinTokens.trackedWidth(font, Tab.values()[i].label,
                9, COMPACT_EM));
        return Math.round(DaldelinTokens.width(font, labels[i], DaldelinTokens.colusScale(9)));
    }

    int[] tabRect(int i) {
        int tx = left(i);
        return new int[] {tx, tabTop, left(i + 1) - tx, tabBottom - tabTop};
    }

    int labelTop() { return labelY(); }

    void dump(LayoutDump d, class_327 font) {
        d.add("panel", null, x, y, w, h);
        d.add("tabs", "panel", x, tabTop, w, tabBottom - tabTop);
        for (Tab t : Tab.values()) {
            int[] r = tabRect(t.ordinal());
            String id = "tabs." + t.id;
            d.add(id, "tabs", r[0], r[1], r[2], r[3]);
            int lw = labelWidth(font, t.ordinal());
            // The label box is centred in its tab, 9 pixels tall at labelY.
            d.add(id + ".label", id, Math.round(r[0] + r[2] / 2f - lw / 2f),
                            labelY(), lw, 9)
                    .text(t.label, LayoutDump.Font.COLUS, 9);
        }
    }

    private int left(int i) {
        // Rounding each edge from the float share makes the widths sum exactly to w: with w = 100
        // the edges fall at 0, 33, 67 and 100.
        return x + Math.round((float) i * w / Tab.values().length);
    }

    int tabAt(int mx, int my) {
        if (my < tabTop || my >= tabBottom || mx < x || mx >= x + w) return -1;
        // Scans right to left for the first tab whose left edge is at or before the point; since
        // left(0) equals x, any point inside the strip gets an index.
        for (int i = Tab.values().length - 1; i >= 0; i--) if (mx >= left(i)) return i;
        return -1;
    }

    int[] center(Tab t) {
        int tx = left(t.ordinal());
        return new int[] {(tx + left(t.ordinal() + 1)) / 2, (tabTop + tabBottom) / 2};
    }

    boolean mouseClicked(int mx, int my) {
        int i = tabAt(mx, my);
        if (i < 0) return false;
        pressed = i;
        return true;
    }

    Tab mouseReleased(int mx, int my) {
        int i = pressed;
        pressed = -1;
        // Returns the tab only when the release lands on the pressed tab, and clears pressed
        // either way; the active tab is not changed here.
        return i >= 0 && tabAt(mx, my) == i ? Tab.values()[i] : null;
    }
}
