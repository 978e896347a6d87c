package ignis.votivess.ui.widgets;

import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * A click-to-select control: tabs, mode switches.
 *
 * <p>A disabled cell is dimmed and ignores presses; {@link #at} still reports it, so the caller
 * decides what a disabled cell does.
 */
public final class Segments {

    public static final int H = 14;

    /** The active cell's fill. */
    private static final int ACTIVE_BG = 703103548;
    /** Minimum air either side of a label before the cells switch to label widths. */
    private static final int LABEL_PAD = 3;

    private final String[] labels;
    private int x, y, w, h = H;
    private int[] edges;
    private boolean enabled = true;
    private final boolean[] cellOff;
    private int pressed = -1;

    public Segments(String... labels) {
        this.labels = labels;
        // One flag per label; all cells start enabled.
        this.cellOff = new boolean[labels.length];
    }

    /** Place using label widths measured with the client font, when one is available. */
    public void place(int x, int y, int w) {
        class_310 mc = class_310.method_1551();
        // Without a client font, every width is 0, so cells() always picks equal cells.
        class_327 font = mc == null ? null : mc.field_1772;
        int[] lw = new int[labels.length];
        if (font != null) for (int i = 0; i < labels.length; i++) lw[i] = font.method_1727(labels[i]);
        place(x, y, w, lw);
    }

    /** Place using the given label widths; see {@link #cells}. */
    public void place(int x, int y, int w, int[] labelWidths) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.edges = cells(x, w, labelWidths);
    }

    /** Cell height in GUI px. */
    public void setHeight(int h) {
        this.h = Math.max(1, h);
    }

    public int height() {
        return h;
    }

    /**
     * The cell edges. Equal cells while every label fits one with {@link #LABEL_PAD} of air either
     * side; otherwise each cell is its label width, with the leftover width spread evenly.
     */
    public static int[] cells(int x, int w, int[] labelWidths) {
        int n = labelWidths.length;
        int[] e = new int[n + 1];
        // Equal share per cell. For example, w 120 with 3 labels gives 40, so any label wider than
        // 34 switches to label widths.
        float eq = (float) w / Math.max(1, n);
        boolean prop = false;
        int sum = 0;
        for (int lw : labelWidths) {
            sum += lw;
            if (lw > eq - 2 * LABEL_PAD) prop = true;
        }
        if (!prop) {
            // Each edge is rounded from x rather than accumulated, so equal cells tile exactly to
            // x + w. With no labels, the array holds only x.
            for (int i = 0; i <= n; i++) e[i] = x + Math.round(i * (float) w / Math.max(1, n));
            return e;
        }
        // Label-width cells with the leftover width shared equally between them.
        double free = (double) (w - sum) / n;
        double acc = x;
        e[0] = x;
        for (int i = 0; i < n; i++) {
            acc += labelWidths[i] + free;
            e[i + 1] = (int) Math.round(acc);
        }
        // The last edge is pinned to x + w, absorbing rounding drift.
        e[n] = x + w;
        return e;
    }

    public int top() {
        return y;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            this.pressed = -1;
        }
    }

    /** Disable one cell, leaving the rest live. */
    public void setEnabled(int i, boolean enabled) {
        // Out-of-range indices are ignored.
        if (i < 0 || i >= cellOff.length) {
            return;
        }
        this.cellOff[i] = !enabled;
        if (!enabled && this.pressed == i) {
            this.pressed = -1;
        }
    }

    private boolean cellEnabled(int i) {
        return this.enabled && !cellOff[i];
    }

    private int left(int i) {
        // Falls back to equal edges when place() has not run or the label count does not match the
        // edges.
        return edges != null && edges.length == labels.length + 1
                ? edges[i] : x + Math.round(i * (float) w / labels.length);
    }

    private int right(int i) {
        // Each cell reaches one pixel into its neighbour so the shared borders overlap. The last
        // cell ends exactly at x + w.
        return i == labels.length - 1 ? x + w : left(i + 1) + 1;
    }

    /** Which cell is under the point, or -1. Reports disabled cells too. */
    public int at(int mx, int my) {
        if (my < y || my >= y + h || mx < x || mx >= x + w) return -1;
        // Scans from the right, returning the first cell whose left edge is at or before the
        // point.
        for (int i = labels.length - 1; i >= 0; i--) {
            if (mx >= left(i)) return i;
        }
        return -1;
    }

    /** A cell's centre. */
    public int[] center(int i) {
        int r = i == labels.length - 1 ? x + w : left(i + 1);
        return new int[] {(left(i) + r) / 2, y + h / 2};
    }

    /** Render all cells. The active cell stays active while hovered. */
    public void render(class_332 ctx, class_327 font, int active, int mx, int my) {
        int hover = at(mx, my);
        // Disabled cells never take the hover look.
        if (hover >= 0 && !cellEnabled(hover)) hover = -1;
        // Active and hover paint last so neither is drawn over by a neighbour's overlapping edge.
        for (int i = 0; i < labels.length; i++) {
            if (i == active || i == hover) continue;
            segment(ctx, font, i, false, false);
        }
        if (hover >= 0 && hover != active) segment(ctx, font, hover, false, true);
        // The active cell is drawn last, over everything else.
        if (active >= 0) segment(ctx, font, active, true, hover == active);
    }

    private void segment(class_332 ctx, class_327 font, int i, boolean active, boolean hover) {
        float a = cellEnabled(i) ? 1f : 0.32f;
        int l = left(i);
        int r = right(i);
        int bg = active ? ACTIVE_BG
                : (pressed == i && hover) ? DaldelinTokens.ROW_PRESS
                : DaldelinTokens.FIELD;
        int edge = active ? DaldelinTokens.ACCENT : (hover ? DaldelinTokens.EDGE_HOVER : DaldelinTokens.LEATHER_EDGE);
        int ink = active || hover ? DaldelinTokens.INK_HI : DaldelinTokens.INK2;

        ctx.method_25294(l, y, r, y + h, DaldelinTokens.alpha(bg, a));
        VssDraw.border(ctx, l, y, r - l, h, 1, DaldelinTokens.alpha(edge, a));
        int tw = font.method_1727(labels[i]);
        ctx.method_25303(font, labels[i], l + (r - l - tw + 1) / 2, y + (h - 8) / 2,
                DaldelinTokens.alpha(ink, a));
    }

    /** The cells for {@link LayoutDump}, read through the same {@link #left}/{@link #right} render uses. */
    public void dump(LayoutDump d, String id, String parent, class_327 font) {
        d.add(id, parent, x, y, w, h);
        for (int i = 0; i < labels.length; i++) {
            int l = left(i);
            int r = i == labels.length - 1 ? x + w : left(i + 1);
            String cell = id + "." + i;
            d.add(cell, id, l, y, r - l, h);
            int tw = font.method_1727(labels[i]);
            d.vanilla(cell + ".label", cell, font, labels[i],
                    l + (right(i) - l - tw + 1) / 2, y + (h - 8) / 2);
        }
    }

    /** Press a cell. */
    public boolean mouseClicked(int mx, int my) {
        if (!enabled) return false;
        int i = at(mx, my);
        if (i < 0 || !cellEnabled(i)) return false;
        pressed = i;
        return true;
    }

    /** Release: returns the cell to switch to (may equal the current one), or -1. */
    public int mouseReleased(int mx, int my) {
        int i = pressed;
        pressed = -1;
        // Fires only when the release lands on the same cell that was pressed and that cell is
        // still enabled.
        if (i < 0 || !cellEnabled(i) || at(mx, my) != i) return -1;
        return i;
    }
}
