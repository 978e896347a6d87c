package ignis.votivess.ui.widgets;

import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_332;

/**
 * A clipped, vertically scrolling viewport. Owns the clamped offset, the scissor, and a draggable
 * scrollbar thumb.
 */
public final class ScrollArea {

    /** Wheel step in UI units. */
    public static final int WHEEL_U = 24;

    /** Thumb thickness in UI units. */
    private static final int BAR_W = 2;
    /** Thumb left edge sits this far in from the viewport's right edge. */
    private static final int BAR_FROM_R = 5;
    /** Track inset above and below the thumb. */
    private static final int BAR_INSET = 2;
    private static final int THUMB_MIN = 16;
    private static final int TRACK = 317252312;
    private static final int THUMB = -2132245956;

    private int x, y0, w, y1;
    private int content;
    private int offset;
    private boolean thumbDrag;
    private int grabDy;

    /** Place the viewport: (x, y0) to the bottom of the given y1. */
    public void place(int x, int y0, int w, int y1) {
        this.x = x;
        this.y0 = y0;
        this.w = w;
        // y1 is never above y0, so viewHeight() is never negative.
        this.y1 = Math.max(y0, y1);
        clamp();
    }

    /** The scrollable content's total height. Re-clamps the offset. */
    public void setContent(int h) {
        // Negative content heights count as zero.
        this.content = Math.max(0, h);
        clamp();
    }

    public int viewHeight() { return y1 - y0; }

    public int viewTop() { return y0; }

    /** Viewport end. */
    public int viewBottom() { return y1; }

    /**
     * Content 500 in a 200-tall view gives a max offset of 300. Content shorter than the view
     * gives 0.
     */
    public int maxOffset() { return Math.max(0, content - viewHeight()); }

    public int top() { return y0 - offset; }

    /** Clamp applied, so the value reads back as the number actually in effect. */
    public void setOffset(int v) {
        this.offset = v;
        clamp();
    }

    public int offset() { return offset; }

    /**
     * maxOffset() is already in range, so no clamp is needed here.
     */
    public void toEnd() { offset = maxOffset(); }

    /**
     * Scroll so a content band is visible, in content coordinates. A band taller than the viewport
     * keeps its top visible.
     */
    public void reveal(int contentY0, int contentY1) {
        // The bottom edge is applied before the top edge. When the band is taller than the view,
        // the second step wins and the band's top stays visible.
        if (contentY1 - offset > viewHeight()) offset = contentY1 - viewHeight();
        if (contentY0 < offset) offset = contentY0;
        clamp();
    }

    private void clamp() {
        offset = Math.max(0, Math.min(offset, maxOffset()));
    }

    public boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y0 && my < y1;
    }

    /**
     * Consumes every non-zero wheel event over the viewport, so it does not fall through to whatever
     * sits behind it.
     */
    public boolean wheel(int mx, int my, double amount) {
        if (!contains(mx, my) || amount == 0) return false;
        // Positive wheel amounts scroll toward the top. One notch of 1.0 moves 24 units.
        offset -= (int) Math.round(amount * WHEEL_U);
        clamp();
        return true;
    }

    public void beginClip(class_332 ctx) {
        VssDraw.scissor(ctx, x, y0, x + w, y1);
    }

    public void endClip(class_332 ctx) {
        VssDraw.noScissor(ctx);
    }

    private int barX() { return x + w - BAR_FROM_R; }

    private int[] thumb() {
        int track = viewHeight() - 2 * BAR_INSET;
        // The thumb length is proportional to view over content, is at least THUMB_MIN and never
        // exceeds the track. For example, a 200 view has a 196 track, and content 800 gives 49.
        int th = Math.max(THUMB_MIN, (int) Math.round(track * (double) viewHeight() / Math.max(1, content)));
        th = Math.min(th, track);
        int max = maxOffset();
        // The thumb slides over track minus thumb length in proportion to offset over maxOffset.
        // It stays at the top when nothing scrolls.
        int ty = y0 + BAR_INSET + (max <= 0 ? 0 : (int) Math.round((track - th) * (double) offset / max));
        return new int[] {ty, th};
    }

    public boolean scrollable() {
        return maxOffset() > 0;
    }

    /** Draw the track and the thumb. */
    public void renderBar(class_332 ctx, int mx, int my) {
        if (!scrollable()) return;
        int bx = barX();
        ctx.method_25294(bx, y0 + BAR_INSET, bx + BAR_W, y1 - BAR_INSET, TRACK);
        int[] t = thumb();
        boolean hover = thumbDrag || barHovered(mx, my);
        ctx.method_25294(bx, t[0], bx + BAR_W, t[0] + t[1], hover ? DaldelinTokens.ACCENT : THUMB);
    }

    private boolean barHovered(int mx, int my) {
        // A forgiving band either side: a 2px target is hard to hit.
        return scrollable()
                && mx >= barX() - 2 && mx < barX() + BAR_W + 3
                && my >= y0 && my < y1;
    }

    /** Click on the thumb starts a drag that keeps the grab point; elsewhere on the track pages to it. */
    public boolean mouseClicked(int mx, int my) {
        if (!barHovered(mx, my)) return false;
        int[] t = thumb();
        thumbDrag = true;
        // A grab on the thumb keeps the cursor's spot on it. A grab on the track centres the thumb
        // under the cursor.
        grabDy = (my >= t[0] && my < t[0] + t[1]) ? my - t[0] : t[1] / 2;
        // Applied at once, so a track click jumps there before any drag.
        mouseDragged(my);
        return true;
    }

    public void mouseDragged(int my) {
        if (!thumbDrag) return;
        int[] t = thumb();
        int free = viewHeight() - 2 * BAR_INSET - t[1];
        int pos = my - grabDy - y0 - BAR_INSET;
        // When the thumb fills the track there is no free travel, which avoids dividing by zero.
        offset = free <= 0 ? 0 : (int) Math.round((double) pos / free * maxOffset());
        clamp();
    }

    public boolean mouseReleased() {
        boolean was = thumbDrag;
        thumbDrag = false;
        return was;
    }

    public boolean dragging() {
        return thumbDrag;
    }

    /** The viewport and its thumb for {@link LayoutDump}. */
    public void dump(LayoutDump d, String id, String parent) {
        d.add(id, parent, x, y0, w, viewHeight());
        if (scrollable()) {
            int[] t = thumb();
            d.add(id + ".bar", id, barX(), t[0], BAR_W, t[1]);
        }
    }

    /** One line of state for the log. */
    public String describe() {
        return "view=" + x + "," + y0 + "," + w + "x" + viewHeight()
                + " content=" + content + " offset=" + offset + "/" + maxOffset();
    }
}
