/*
 * A pop-up card that edits one text group's size, background plate and outline, reading the group
 * fresh from the host's project on every render so it always reflects current state. place()
 * positions the card against the group's frame inside the view and lays out the two sliders and
 * the on/off segment. A slider drag opens a history gesture keyed by property and group id,
 * applies each value under that key, and closes it on release. An outline choice is applied once,
 * on mouse release. hide() and switching to another group both close any drag still in progress.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.frame.TextLayout;
import ignis.votivess.model.History;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.widgets.LayoutDump;
import ignis.votivess.ui.widgets.Segments;
import ignis.votivess.ui.widgets.Slider;
import ignis.votivess.ui.widgets.VssDraw;

import net.minecraft.class_327;
import net.minecraft.class_332;

/** Карточка "Оформление группы": видна при выделении целой группы. Размер и подложка - слайдерами,
 *  обводка - сегментом "Вкл"/"Выкл" отдельной строкой. */
final class GroupStyleCard {
    static final String TITLE = "Оформление группы";
    /**
     * Card width, inner padding and height; contains(), placement and the frame drawing all use
     * these.
     */
    static final int W = 176, PAD = 6, H = 68;

    private static final int[] SIZE_TICKS = {50, 100, 150, 200};
    private static final int GAP = 4, ROW_LABEL_W = 60, SHADOW = 0x73000000;
    private static final float Z = 405.0F;

    private final EditHost host;
    private final Slider size, plate;
    private final Segments outline = new Segments("Вкл", "Выкл");
    /**
     * Id of the group being edited; null while hidden. It is part of every slider's history key.
     */
    private String gid;
    private int x, y;
    private boolean shown;
    /**
     * Set only when a press lands on the outline segment, so a release applies an outline only if
     * the press started there.
     */
    private boolean outlinePressed;

    GroupStyleCard(EditHost host) {
        this.host = host;
        // Size runs from SIZE_MIN to SIZE_MAX in steps of 5. Every value is applied under the key
        // "group.size."+gid, so a whole drag shares one gesture opened by begin and closed by end.
        size = new Slider("Размер", TextLayout.SIZE_MIN, TextLayout.SIZE_MAX, 5, SIZE_TICKS, null,
                () -> begin("group.size."), v -> apply(Change.size(v), "group.size." + gid), this::end);
        plate = new Slider("Подложка", 0, 100, 5, null, null,
                () -> begin("group.plate."), v -> apply(Change.plate(v), "group.plate." + gid), this::end);
    }

    /**
     * Each factory fills one field and leaves the other two null. All three are passed on to
     * FrameEdits.groupStyle.
     */
    private record Change(Integer size, Integer plate, Boolean outline) {
        static Change size(int v) { return new Change(v, null, null); }
        static Change plate(int v) { return new Change(null, v, null); }
        static Change outline(boolean v) { return new Change(null, null, v); }
    }

    /** Ставит карточку под рамкой группы, а если снизу не влезает - над ней; без группы прячет. */
    void place(String gid, int[] frame, int vfX, int vfY, int vfW, int vfH) {
        if (gid == null || frame == null) { hide(); return; }
        // Другая группа: закрыть жест, начатый на предыдущей.
        if (!gid.equals(this.gid) && (plate.dragging() || size.dragging())) end();
        this.gid = gid;
        // Clamps horizontally inside the view. With vfX=0, vfW=300 and frame x=200: min(200,
        // 124)=124. If the view is narrower than W, the card sticks to vfX.
        int cx = Math.max(vfX, Math.min(frame[0], vfX + vfW - W));
        // frame is read as x, y, w, h: the card goes GAP below the bottom edge. With y=100, h=40
        // that gives 144. If the view ends at 200, 144+68 overflows, so the card moves above:
        // 100-4-68=28.
        int cy = frame[1] + frame[3] + GAP;
        if (cy + H > vfY + vfH) cy = frame[1] - GAP - H;
        // Above does not fit either: the card is pinned near the top and may cover the frame.
        if (cy < vfY) cy = vfY + GAP;
        this.x = cx;
        this.y = cy;
        shown = true;

        // Rows sit at offsets 18, 32 and 48. render, describe and dump repeat these sums, so they
        // must change together.
        int r = 18;  // строки от y
        int bodyW = W - 2 * PAD;
        size.place(x + PAD, y + r, bodyW);
        r += 14;
        plate.place(x + PAD, y + r, bodyW);
        r += 16;
        outline.place(x + PAD + ROW_LABEL_W, y + r, W - 2 * PAD - ROW_LABEL_W);
    }

    /**
     * Drags are released before gid is cleared, so a gesture in progress is not left hanging.
     */
    void hide() {
        if (size.dragging()) size.mouseReleased();
        if (plate.dragging()) plate.mouseReleased();
        shown = false;
        gid = null;
        outlinePressed = false;
    }

    boolean shown() { return shown; }
    boolean contains(int mx, int my) { return shown && mx >= x && mx < x + W && my >= y && my < y + H; }

    private ProjectState.Group group() {
        ProjectStore p = host.project();
        // Null when there is no project, the project is closed, or no group is selected.
        return p == null || p.isClosed() || gid == null ? null : p.state().text().group(gid);
    }

    void render(class_332 ctx, class_327 font, int mx, int my) {
        ProjectState.Group g = group();
        // A card still marked shown whose group has disappeared draws nothing.
        if (!shown || g == null) return;

        ctx.method_51448().method_22903();
        // Pushed to Z so the card covers the editor. The matrix is popped at the end of render.
        ctx.method_51448().method_46416(0.0F, 0.0F, Z);
        ctx.method_25294(x + 3, y + 3, x + W + 3, y + H + 3, SHADOW);
        ctx.method_25294(x, y, x + W, y + H, VssDraw.opaque(DaldelinTokens.LEATHER));
        VssDraw.border(ctx, x, y, W, H, 1, DaldelinTokens.LEATHER_EDGE);

        ctx.method_25303(font, TITLE, x + PAD, y + PAD, DaldelinTokens.GOLD);

        // Размер показывается в % от эффективного кегля кадра; без вёрстки - как есть.
        int outH = host.frameH();
        // evenSizes may return null. shown() then passes values through unscaled.
        int[] even = TextLayout.evenSizes(outH);
        // The 100% stop is mapped onto the same displayed scale as the value.
        size.setStops(even, shown(100, outH, even), SIZE_TICKS, null);
        size.setValue(shown(g.size(), outH, even));
        size.render(ctx, font, mx, my);
        plate.setValue(g.plate());
        plate.render(ctx, font, mx, my);

        ctx.method_25303(font, "Обводка", x + PAD, y + 18 + 14 + 16 + 3, DaldelinTokens.INK2);
        // Segment 0 is "on" and 1 is "off", matching the outline flag.
        outline.render(ctx, font, g.outline() ? 0 : 1, mx, my);
        ctx.method_51448().method_22909();
    }

    /** "На шкале кадра" в %: эффективный кегль от шкального; без вёрстки данное% as-is. */
    private static int shown(int v, int outH, int[] even) {
        // Without a layout (even == null) v comes back unchanged. Otherwise it becomes the rounded
        // effective size for frame height outH.
        return even == null ? v : (int) Math.round(TextLayout.sizeEff(v, outH));
    }

    boolean mouseClicked(int mx, int my) {
        // Any click inside the card is consumed, even on empty space, so it does not reach the
        // canvas below.
        if (!contains(mx, my)) return false;
        if (size.mouseClicked(mx, my)) return true;
        if (plate.mouseClicked(mx, my)) return true;
        if (outline.mouseClicked(mx, my)) { outlinePressed = true; return true; }
        return true;
    }

    boolean mouseDragged(int mx) {
        // Both sliders are fed the drag; the guard makes sure at least one is actually dragging.
        if (!plate.dragging() && !size.dragging()) return false;
        size.mouseDragged(mx);
        plate.mouseDragged(mx);
        return true;
    }

    boolean mouseReleased(int mx, int my) {
        // The non-short-circuit | releases both sliders even if the first reports a release.
        boolean slid = size.mouseReleased() | plate.mouseReleased();
        if (outlinePressed) {
            outlinePressed = false;
            // A negative result means the release did not land on a segment.
            int seg = outline.mouseReleased(mx, my);
            ProjectState.Group g = group();
            // Применяется, если значение меняется или у строк группы есть свои обводки:
            // тогда выбор приводит все строки к одному значению.
            if (seg >= 0 && (g != null && ((seg == 0) != g.outline() || hasOutlineOverrides(g)))) {
                // Uses a null key, so unlike slider edits it does not join a gesture.
                apply(Change.outline(seg == 0), null);
                ActionLog.note("group:outline:" + (seg == 0 ? "on" : "off"));
            }
            return true;
        }
        return slid;
    }

    /** Хоть одна строка несёт свою обводку. */
    private static boolean hasOutlineOverrides(ProjectState.Group g) {
        for (ProjectState.Line l : g.lines()) {
            if (l.outline() != null) return true;
        }
        return false;
    }

    private void begin(String prefix) {
        ProjectStore p = host.project();
        // Example gesture key: "group.size." followed by the group id.
        if (p != null && !p.isClosed() && gid != null) p.history().beginGesture(prefix + gid);
    }

    private void end() {
        ProjectStore p = host.project();
        if (p == null || p.isClosed()) return;
        History h = p.history();
        String k = h.gestureKey();
        // Gestures begun elsewhere are left open.
        if (h.inGesture() && k != null && (k.startsWith("group.plate.") || k.startsWith("group.size."))) h.endGesture();
    }

    private void apply(Change e, String key) {
        ProjectStore p = host.project();
        // Without a project or a group the edit is dropped.
        if (p == null || p.isClosed() || gid == null) return;
        p.apply(FrameEdits.groupStyle(p.state(), gid, e.size(), e.plate(), e.outline()), key);
    }

    /** Состояние для ActionLog/дампа. */
    String describe() {
        ProjectState.Group g = group();
        if (!shown || g == null) return "card=none";
        int[] on = outline.center(0), off = outline.center(1);
        return "card=" + x + "," + y + "," + W + "x" + H
                + " group=" + gid + " size=" + g.size() + " sizeShown=" + size.value()
                + " plate=" + g.plate() + " outline=" + g.outline()
                + " plateAt=" + plate.pointOf(g.plate())[0] + "," + (y + 32 + PAD)
                + " on=" + on[0] + "," + on[1] + " off=" + off[0] + "," + off[1]
                + " sizeAt=" + size.pointOf(size.value())[0] + "," + (y + 18 + PAD) + " size50=" + size.pointOf(TextLayout.SIZE_MIN)[0] + " size200=" + size.pointOf(TextLayout.SIZE_MAX)[0];
    }

    void dump(LayoutDump d, class_327 font) {
        ProjectState.Group g = group();
        if (!shown || g == null) return;
        d.add("groupCard", null, x, y, W, H).popup();
        d.vanilla("groupCard.title", "groupCard", font, TITLE, x + PAD, y + PAD);
        // Same row sum as in place(); the label sits 3px below the outline row.
        int r = 18 + 14 + 16;
        size.dump(d, "groupCard.size", "groupCard", font);
        plate.dump(d, "groupCard.plate", "groupCard", font);
        d.vanilla("groupCard.outlineLabel", "groupCard", font, "Обводка", x + PAD, y + r + 3);
        outline.dump(d, "groupCard.outline", "groupCard", font);
    }
}
