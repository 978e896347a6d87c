/*
 * Turns mouse and key input over the frame's text into edits of the project's text groups, and
 * draws the matching overlay. geometry must be called with the current layout and frame rect
 * before the other methods give results; while no live layout is set, hit tests, drags and drawing
 * do nothing. A press records the store and its state. The first move past the threshold opens a
 * history gesture, and every later move rebuilds a whole new state from that recorded base and
 * applies it. Release or cancel closes the gesture. Nudge, delete and detach apply single edits
 * directly, and flashUndo marks what changed so that renderOverlay can outline it briefly.
 */
package ignis.votivess.ui.edit;

import ignis.votivess.core.Consts;
import ignis.votivess.frame.GlyphMetrics;
import ignis.votivess.frame.TextLayout;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.model.Unknown;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.widgets.VssDraw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Frame text editing: selection, dragging, nudging and the overlay for text lines in the frame.
 */
final class FrameTextTool {
    /**
     * Colours are ARGB ints passed straight to the draw calls. FRAME_OUT, HANDLE_W and HANDLE_H
     * are in GUI units and are multiplied by s wherever they are used.
     */
    private static final int HOVER_EDGE = 0x8CE8E2D8, GROUP_EDGE = 0x61E8E2D8,
            HANDLE_BG = 0xD90E0A08, FRAME_OUT = 1, HANDLE_W = 6, HANDLE_H = 16;
    /**
     * Depth added by renderOverlay's translate before anything in the overlay is drawn.
     */
    private static final float Z = 60.0F;

    /**
     * Source of the current ProjectStore; edit.project() may return null, and every caller checks
     * for that.
     */
    private final EditHost edit;
    private final DayLogs logs;
    private final Host host;

    /** latest visible layout and its screen rect. */
    private TextLayout.Layout layout;
    /**
     * Frame origin and size in physical pixels, with s as the pixels-per-unit scale and vfX as the
     * visible frame's left edge in units. fw, fh and s are kept at 1 or more so that the divisions
     * by them below never divide by zero.
     */
    private int fx0, fy0, fw, fh, outH = 1, s = 1, vfX;
    /**
     * True only when geometry received a non-null layout; all hit tests and drawing return early
     * while it is false.
     */
    private boolean live;
    /**
     * Id of the selected group; it is kept separate from the selected line, which the host stores.
     */
    private String selGroup;

    /**
     * NONE means no button is held, LINE means a single line was pressed and GROUP means a whole
     * group was pressed through its handle or with shift.
     */
    private enum Mode { NONE, LINE, GROUP }
    private Mode mode = Mode.NONE;
    private boolean dragging;
    /**
     * Press point in physical pixels; the drag threshold and each move's offset are measured from
     * it.
     */
    private double pressPx, pressPy;
    private ProjectStore dragStore;
    /**
     * Project state at press time. Every drag step derives its result from this state, so moves
     * never pile up on each other.
     */
    private ProjectState base;
    /**
     * Layout used for drop targets and snapping. In line mode it is laid out without the dragged
     * line.
     */
    private TextLayout.Layout baseLayout;

    private String dragRef, dragGroup, newGroupId;
    private TextLayout.Rect startRect;
    /**
     * Offsets from the group box to the dragged rect, used to turn a rect position back into a
     * group position. rowOffX applies to a line drag, and boxOffX and boxOffY to a group drag.
     */
    private int rowOffX, boxOffX, boxOffY;
    private int guideX = -1, guideY = -1;   // overlay only, not saved or undoable
    /**
     * Copies of the guides and position from the most recent drag step, kept only for
     * describeMagnet.
     */
    private int lastGuideX = -1, lastGuideY = -1;
    private double lastDragX = Double.NaN, lastDragY = Double.NaN;

    /**
     * Insertion marker in frame-relative pixels with zero height; it is set only while a line
     * hovers over a target group.
     */
    private TextLayout.Rect insertAt;

    // pending highlights: line ref / group id -> expiry time
    private final java.util.Map<String, Long> flashLines = new java.util.HashMap<>();
    private final java.util.Map<String, Long> flashGroups = new java.util.HashMap<>();

    private static final long FLASH_MS = 400;

    /**
     * Expiry is the current clock value plus FLASH_MS; alive drops the entry once that time has
     * passed. Calling this again for the same ref restarts the timer.
     */
    void flashLine(String ref) { if (ref != null) flashLines.put(ref, class_156.method_658() + FLASH_MS); }
    void flashGroup(String id) { if (id != null) flashGroups.put(id, class_156.method_658() + FLASH_MS); }

    FrameTextTool(EditHost edit, DayLogs logs, Host host) {
        this.edit = edit; this.logs = logs; this.host = host;
    }

    /**
     * Update the layout and the frame geometry.
     */
    void geometry(TextLayout.Layout l, int fx0, int fy0, int fw, int fh, int s, int vfX, boolean live) {
        // The frame size is forced to at least 1 because fw and fh divide pixel positions into
        // fractions later on.
        layout = l; this.fx0 = fx0; this.fy0 = fy0; this.fw = Math.max(1, fw); this.fh = Math.max(1, fh);
        // Without a layout the output height falls back to the frame height.
        this.outH = l == null ? this.fh : l.outH();
        this.s = Math.max(1, s); this.vfX = vfX; this.live = live && l != null;
        // A selection whose group is missing from the new layout is dropped, but not mid-drag, so
        // a group drag keeps its id across layout refreshes.
        if (selGroup != null && group(l, selGroup) == null && !dragging) selGroup = null;
    }

    /**
     * Id of the selected group, or null.
     */
    String selectedGroup() { return selGroup; }
    boolean hasSelection() {
        // A selected line counts only if it still belongs to some group in the project.
        return selGroup != null || (host.selectedLine() != null && inFrame(host.selectedLine()));
    }
    void clearGroup() { selGroup = null; }
    boolean dragging() { return dragging; }

    /** is this line in the frame? */
    private boolean inFrame(String ref) {
        ProjectStore p = edit.project();
        return p != null && p.state().text().groupOf(ref) != null;
    }

    /** GUI coordinate to physical pixels. */
    private static double phys(double gui) {
        // Multiplies by the factor from the current window object; every hit test compares these
        // physical values with layout rects that are offset by fx0 and fy0.
        return gui * class_310.method_1551().method_22683().method_4495();
    }

    /**
     * Linear search by id; returns null for a null layout, a null id or no match.
     */
    private static TextLayout.Group group(TextLayout.Layout l, String id) {
        if (l == null || id == null) return null;
        for (TextLayout.Group g : l.groups()) if (g.id().equals(id)) return g;
        return null;
    }

    private static TextLayout.Group groupOfItem(TextLayout.Layout l, String ref) {
        if (l == null) return null;
        // Finds the group that lists this ref among its items; the first match wins.
        for (TextLayout.Group g : l.groups()) for (TextLayout.Item it : g.items()) if (it.ref().equals(ref)) return g;
        return null;
    }

    private static TextLayout.Item item(TextLayout.Layout l, String ref) {
        if (l == null || ref == null) return null;
        for (TextLayout.Item it : l.items()) if (it.ref().equals(ref)) return it;
        return null;
    }

    /**
     * Line under the given physical point, if any.
     */
    private TextLayout.Item itemAt(double px, double py) {
        // The layout stores items relative to the frame, so the frame origin is subtracted first.
        return live ? layout.itemAt(px - fx0, py - fy0) : null;
    }

    /** groups whose drag handle is shown. */
    private List<TextLayout.Group> handleGroups(double px, double py) {
        // Only groups with two or more lines get a handle. Among those, a group shows one when it
        // is selected, holds the selected line, is hovered over one of its lines, or has the
        // cursor over its own handle rect. The last case keeps the handle clickable once the
        // cursor leaves the text.
        List<TextLayout.Group> out = new ArrayList<>();
        if (!live) return out;
        for (TextLayout.Group g : layout.groups()) {
            if (g.items().size() < 2) continue;
            boolean show = g.id().equals(selGroup)
                    || (host.selectedLine() != null
                        && g.items().stream().anyMatch(i -> i.ref().equals(host.selectedLine())));
            if (!show) {
                TextLayout.Item hv = itemAt(px, py);
                show = (hv != null && g.items().contains(hv))
                        || handleRect(g).contains(px, py);
            }
            if (show) out.add(g);
        }
        return out;
    }

    /** select-frame rect around one text group. */
    private TextLayout.Rect frameRect(TextLayout.Group g) {
        // Grows the group frame by FRAME_OUT*s on every side and moves it to screen pixels. For
        // example, with s=2 and a frame at 10,20 size 50x30 relative to fx0,fy0, the result is at
        // fx0+8,fy0+18 with size 54x34.
        int o = FRAME_OUT * s;
        TextLayout.Rect b = g.frame();
        return new TextLayout.Rect(fx0 + b.x() - o, fy0 + b.y() - o, b.w() + 2 * o, b.h() + 2 * o);
    }

    /** handle strip beside the group. */
    private TextLayout.Rect handleRect(TextLayout.Group g) {
        TextLayout.Rect f = frameRect(g);
        TextLayout.Rect b = g.box();
        // The strip is HANDLE_W*s wide and at least HANDLE_H*s tall, but it grows to the box
        // height. It is centred vertically on the group box, so with s=2 and a box 20 high it is
        // 12x32 and starts 6 pixels above the box.
        int hw = HANDLE_W * s, hh = Math.max(HANDLE_H * s, b.h());
        // By default the strip sits one unit to the left of the select frame.
        int x = f.x() - s - hw;
        // move the strip to the right side when it would fall left of the visible frame
        if (x < (vfX + 1) * s) x = f.right() + s;
        return new TextLayout.Rect(x, fy0 + b.y() + (b.h() - hh) / 2, hw, hh);
    }

    // hover

    /** is the cursor over frame text? */
    boolean textHovered(double gx, double gy) {
        return itemAt(phys(gx), phys(gy)) != null;
    }

    /** is the cursor over any grip of text? */
    boolean handleHovered(double gx, double gy) {
        // Handle groups are collected first, because a handle that is not shown must not count as
        // hovered.
        double px = phys(gx), py = phys(gy);
        for (TextLayout.Group g : handleGroups(px, py))
            if (handleRect(g).contains(px, py)) return true;
        return false;
    }

    //click / drag

    /**
     * Press on a handle or a line in the frame; shift grabs the whole group.
     */
    boolean mouseClicked(double gx, double gy, boolean shift) {
        // Handles are tested before lines, so a handle that overlaps text wins the press.
        if (!live) return false;
        double px = phys(gx), py = phys(gy);
        for (TextLayout.Group g : handleGroups(px, py)) {
            if (handleRect(g).contains(px, py)) {
                selectGroup(g.id());
                press(Mode.GROUP, px, py, null, g.id());
                return true;
            }
        }
        TextLayout.Item it = itemAt(px, py);
        if (it == null) return false;
        TextLayout.Group g = groupOfItem(layout, it.ref());
        // A line that has no group in the layout is left to other handlers by returning false.
        if (g == null) return false;
        if (shift) {
            selectGroup(g.id());
            press(Mode.GROUP, px, py, null, g.id());
        } else {
            // A plain line press selects nothing yet; the line is selected on release, after any
            // drag ends.
            press(Mode.LINE, px, py, it.ref(), g.id());
        }
        return true;
    }

    /**
     * Group and line selection exclude each other: selecting a group clears the host's line.
     */
    private void selectGroup(String id) { selGroup = id; host.clearLine(); }

    /**
     * Select one text group by id.
     */
    void select(String id) { selectGroup(id); }

    /**
     * Frame rect of one group in GUI units, or null when it is not shown.
     */
    int[] groupFrameU(String id) {
        // Returns null both when not live and when the group is missing from the current layout.
        TextLayout.Group g = live ? group(layout, id) : null;
        if (g == null) return null;
        TextLayout.Rect f = frameRect(g);
        return new int[] { u(f.x()), u(f.y()), u(f.w()), u(f.h()) };
    }

    /**
     * Records the press only. dragging stays false until mouseDragged passes the threshold, so a
     * click never opens a history gesture.
     */
    private void press(Mode m, double px, double py, String ref, String gid) {
        mode = m;
        dragging = false;
        pressPx = px; pressPy = py;
        dragRef = ref; dragGroup = gid;
        dragStore = edit.project();
        base = dragStore == null ? null : dragStore.state();
    }

    boolean pressed() { return mode != Mode.NONE; }

    /**
     * Mouse move while pressed; the drag starts past a small threshold.
     */
    boolean mouseDragged(double gx, double gy) {
        if (mode == Mode.NONE) return false;
        // A drag aborts if the press found no project or the editor has since switched to another
        // store. True is still returned, so the press is treated as handled.
        if (dragStore == null || base == null || dragStore != edit.project()) {
            cancel();
            return true;
        }
        double px = phys(gx), py = phys(gy);
        if (!dragging) {
            // Distance is converted to units by dividing by s. For example, with s=2 a move of 6
            // physical pixels is 3 units and is compared with Consts.DRAG_U.
            double du = Math.hypot(px - pressPx, py - pressPy) / s;
            if (du < Consts.DRAG_U) return true;     // ignore click wobble
            // startDrag fails when the pressed group or line has left the layout since the press;
            // the press then ends with no gesture opened.
            if (!startDrag()) { cancel(); return true; }
            // The gesture opens just before the first applied step, so all steps of one drag share
            // the "text.drag" label inside that gesture.
            dragStore.history().beginGesture("text.drag");
            dragging = true;
        }
        // A null result, meaning the source group has gone from the base state, leaves the project
        // unchanged for this step.
        ProjectState next = mode == Mode.LINE ? dragLine(px, py) : dragGroup(px, py);
        if (next != null) dragStore.apply(next, "text.drag");
        return true;
    }

    /** capture start geometry on the first real move. */
    private boolean startDrag() {
        TextLayout.Group g = group(layout, dragGroup);
        if (g == null) return false;
        // A group drag snaps against the current layout, and magnets skips the dragged group by
        // id.
        if (mode == Mode.GROUP) {
            startRect = g.bounds();
            boxOffX = g.bounds().x() - g.box().x();
            boxOffY = g.bounds().y() - g.box().y();
            baseLayout = layout;
            return true;
        }
        TextLayout.Item it = item(layout, dragRef);
        if (it == null) return false;
        startRect = it.bounds();
        // rowOffX is the line's left edge relative to its group box; dragLine subtracts it when it
        // places the new group.
        rowOffX = it.bounds().x() - g.box().x();
        // a lone line keeps its group id, otherwise it gets a fresh one
        ProjectState.Group src = base.text().groupOf(dragRef);
        // The new id is computed from the press-time state, so it stays the same on every drag
        // step.
        newGroupId = src != null && src.lines().size() == 1 ? src.id() : base.text().nextGroupId();
        // layout used to pin the shown sizes
        startLayout = layout;

        // The base is pinned to the sizes shown now and the line is removed. It is then laid out
        // again, so drop targets and magnets ignore the dragged line and the shown sizes are
        // unchanged.
        ProjectState without = FrameEdits.uncheck(src == null ? base : pinShown(base, src.id(), layout), dragRef);
        baseLayout = TextLayout.layout(without.text(), logs.lines(without),
                fw, fh, outH, GlyphMetrics.of(class_310.method_1551().field_1772));
        return true;
    }

    /**
     * Layout at the start of a line drag; dragLine pins the source group's sizes from it on every
     * step.
     */
    private TextLayout.Layout startLayout;

    /**
     * State while dragging a line.
     */
    private ProjectState dragLine(double px, double py) {
        // Guides and the marker are reset first, so only what this step finds stays on screen.
        guideY = -1; guideX = -1; insertAt = null;
        ProjectState.Group src = base.text().groupOf(dragRef);
        if (src == null) return null;
        // indexOf is trusted here because groupOf has just returned the group that holds dragRef.
        ProjectState.Line line = src.lines().get(src.indexOf(dragRef));
        // Rebuilt from base on every step, so the line is inserted into or placed against a state
        // that never holds an earlier step's result.
        ProjectState without = FrameEdits.uncheck(pinShown(base, src.id(), startLayout), dragRef);

        double lx = px - fx0, ly = py - fy0;
        // The first group in baseLayout whose bounds hold the cursor becomes the drop target;
        // dropping into a group skips magnets and clamping.
        for (TextLayout.Group tg : baseLayout.groups()) {
            if (!tg.bounds().contains(lx, ly)) continue;
            ProjectState.Group target = without.text().group(tg.id());
            if (target == null) continue;
            // insertion index under the mouse
            int at = tg.items().size();
            for (int i = 0; i < tg.items().size(); i++) {
                TextLayout.Rect r = tg.items().get(i).bounds();
                if (ly < r.y() + r.h() / 2.0) { at = i; break; }
            }
            // insertion marker
            int insY = at < tg.items().size() ? tg.items().get(at).bounds().y() : tg.bounds().bottom();
            insertAt = new TextLayout.Rect(tg.bounds().x(), insY, tg.bounds().w(), 0);
            // insert into the target group
            List<ProjectState.Line> ls = new ArrayList<>(target.lines());
            // The layout index is mapped to the project's line order by ref. If the ref is not
            // found, indexOf gives -1 and the line goes to the front.
            int pos = at < tg.items().size()
                    ? Math.max(0, target.indexOf(tg.items().get(at).ref())) : ls.size();
            ls.add(pos, line);
            return without.withText(without.text().withGroup(target.withLines(ls)));
        }
        // no target: the line becomes its own group at this point
        int w = startRect.w(), h = startRect.h();
        double rx = startRect.x() + (px - pressPx), ry = startRect.y() + (py - pressPy);
        double[] snapped = EditorShell.ctrlDown() ? new double[] { rx, ry } : magnets(rx, ry, w, h, baseLayout, null);
        rx = clamp(snapped[0], 0, fw - w);
        ry = clamp(snapped[1], 0, fh - h);
        rememberDrag(rx, ry);
        // Position is stored as a fraction of the frame. x removes the row offset to get the box
        // origin; y uses the rect top as it is.
        double gx = (rx - rowOffX) / fw;
        double gy = ry / fh;
        ProjectState.Group ng = new ProjectState.Group(newGroupId, gx, gy, src.align(),
                src.width(), List.of(line), Unknown.NONE).withStyleOf(src);
        ProjectState.Text t = without.text().withGroup(ng);
        // When the reused id was the state's last group, that marker is set again on the text that
        // now holds the rebuilt group.
        if (newGroupId.equals(base.text().lastGroup())) t = t.withLastGroup(newGroupId);
        return without.withText(t);
    }

    /**
     * State while dragging a group.
     */
    private ProjectState dragGroup(double px, double py) {
        guideY = -1; guideX = -1; insertAt = null;
        ProjectState.Group g = base.text().group(dragGroup);
        if (g == null) return null;
        int w = startRect.w(), h = startRect.h();
        // Same sequence as a free line drag, but snapping skips the dragged group itself.
        double rx = startRect.x() + (px - pressPx), ry = startRect.y() + (py - pressPy);
        double[] snapped = EditorShell.ctrlDown() ? new double[] { rx, ry }
                : magnets(rx, ry, w, h, baseLayout, dragGroup);
        rx = clamp(snapped[0], 0, fw - w);
        ry = clamp(snapped[1], 0, fh - h);
        rememberDrag(rx, ry);
        // Subtracting the box offsets turns the bounds position back into the group's box
        // position. For example, with bounds.x - box.x = 10, rx = 210 and fw = 400, x becomes
        // 200/400 = 0.5.
        return base.withText(base.text().withGroup(g.withPos((rx - boxOffX) / fw, (ry - boxOffY) / fh)));
    }

    /**
     * Snap to the frame and other groups; sets the guides it snapped to.
     */
    private double[] magnets(double x, double y, int w, int h,
                             TextLayout.Layout others, String skip) {
        // Each other group's bounds are passed as a left, top, right, bottom array in frame
        // pixels.
        List<int[]> rects = new ArrayList<>();
        if (others != null) {
            for (TextLayout.Group g : others.groups()) {
                if (g.id().equals(skip)) continue;
                TextLayout.Rect b = g.bounds();
                rects.add(new int[] { b.x(), b.y(), b.right(), b.bottom() });
            }
        }
        Magnets.Snap r = Magnets.snap(x, y, w, h, fw, fh, rects);
        // Guides are only ever set here, never cleared; callers reset them to -1 before each step,
        // so a guide that does not snap stays hidden.
        if (r.guideX() >= 0) guideX = r.guideX();
        if (r.guideY() >= 0) guideY = r.guideY();
        return new double[] { r.x(), r.y() };
    }

    /**
     * If hi is below lo, lo wins. For example, clamp(5, 0, -3) gives 0, so a rect wider than the
     * frame is pinned to the left or top edge.
     */
    private static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, Math.max(lo, hi)); }

    private void rememberDrag(double rx, double ry) {
        lastGuideX = guideX;
        lastGuideY = guideY;
        lastDragX = rx;
        lastDragY = ry;
    }

    /**
     * Mouse up: end the gesture; a line press selects the line.
     */
    boolean mouseReleased() {
        if (mode == Mode.NONE) return false;
        Mode m = mode;
        String ref = dragRef;
        // The gesture is ended only if one was opened and the store is still open.
        if (dragging && dragStore != null && !dragStore.isClosed()) dragStore.history().endGesture();
        cancelState();
        // A line press, dragged or not, ends by selecting that line, which drops any group
        // selection.
        if (m == Mode.LINE) { selGroup = null; host.selectLine(ref); }
        return true;
    }

    /** abort the drag. */
    private void cancel() {
        // Same close as mouseReleased, but no line is selected.
        if (dragging && dragStore != null && !dragStore.isClosed()) dragStore.history().endGesture();
        cancelState();
    }
    void cancelDrag() { cancel(); }
    private void cancelState() {
        mode = Mode.NONE; dragging = false;
        // Dropping base and baseLayout also stops dragLine and dragGroup from being reached until
        // the next press.
        dragStore = null; base = null; baseLayout = null;
        guideY = -1; guideX = -1;
        insertAt = null;
    }

    /**
     * Pin the shown sizes of one group from the layout.
     */
    private static ProjectState pinShown(ProjectState st, String gid, TextLayout.Layout l) {
        return FrameEdits.pinShown(st, gid, l);
    }

    /** remove one line from the frame. */
    void removeLine(String ref) {
        ProjectStore p = edit.project();
        // Does nothing when there is no project or the ref is in no group.
        if (p == null || p.state().text().groupOf(ref) == null) return;
        // The apply label is null, as in delete and detach.
        p.apply(FrameEdits.uncheckPinned(p.state(), ref, freshLayout()), null);
    }

    private ProjectState.Group selectedProjectGroup(ProjectState st) {
        // An explicitly selected group takes priority; otherwise the group that holds the selected
        // line is used.
        if (selGroup != null) return st.text().group(selGroup);
        String l = host.selectedLine();
        return l == null ? null : st.text().groupOf(l);
    }

    /** move the selection by one font step, or eight when big. */
    boolean nudge(int dxSign, int dySign, boolean big) {
        ProjectStore p = edit.project(); if (p == null) return false;
        ProjectState st = p.state();
        ProjectState.Group g = selectedProjectGroup(st); if (g == null || g.lines().isEmpty()) return false;
        // The step size comes from the first line's size, or from the selected line's size when a
        // line rather than a group is selected.
        int size = g.sizeOf(g.lines().get(0));
        String sel = host.selectedLine();
        if (sel != null && selGroup == null && g.indexOf(sel) >= 0) size = g.sizeOf(g.lines().get(g.indexOf(sel)));
        // One font step in pixels, times 8 when big. For example, a 12 px step in a 600 px wide
        // frame moves x by 0.02.
        double fontPx = TextLayout.px(size, fh, outH) * (big ? 8 : 1);
        double nx = g.x() + dxSign * fontPx / fw;
        double ny = g.y() + dySign * fontPx / fh;
        TextLayout.Group lg = group(layout, g.id());
        // When the group is in the current layout, its drawn bounds are clamped inside the frame
        // and converted back through the bounds-to-box offset, so a nudge cannot push text out of
        // the frame.
        if (lg != null) {
            double bx = nx * fw + (lg.bounds().x() - lg.box().x());
            double by = ny * fh + (lg.bounds().y() - lg.box().y());
            bx = clamp(bx, 0, fw - lg.bounds().w());
            by = clamp(by, 0, fh - lg.bounds().h());
            nx = (bx - (lg.bounds().x() - lg.box().x())) / fw;
            ny = (by - (lg.bounds().y() - lg.box().y())) / fh;
        }
        // The label includes the group id, so nudges of different groups carry different labels.
        p.apply(st.withText(st.text().withGroup(g.withPos(nx, ny))), "text.nudge." + g.id());
        return true;
    }

    /** del selected text. */
    boolean delete() {
        ProjectStore p = edit.project(); if (p == null) return false;
        ProjectState st = p.state();
        // A selected group is deleted whole, and its selection is cleared with it.
        if (selGroup != null && st.text().group(selGroup) != null) {
            p.apply(st.withText(st.text().withoutGroup(selGroup)), null);
            selGroup = null;
            return true;
        }
        String l = host.selectedLine();
        if (l != null && st.text().groupOf(l) != null) {
            // Removing the line goes through removeLine, which pins the group's shown sizes from a
            // fresh layout before taking the line out.
            removeLine(l);       // it pins too
            return true;
        }
        return false;
    }

    /**
     * Detach selected line.
     */
    boolean detach() { return detach(host.selectedLine()); }

    /**
     * Split a line out of its group into a new group just below its place.
     */
    boolean detach(String ref) {
        ProjectStore p = edit.project();
        if (p == null || ref == null) return false;
        // The layout is taken before the state is read or changed, so pinShown fixes the sizes as
        // they appear before the split.
        TextLayout.Layout l = freshLayout();        // sizes before anything changes
        ProjectState st = p.state();
        ProjectState.Group src = st.text().groupOf(ref);
        TextLayout.Item it = item(l, ref);
        TextLayout.Group lg = groupOfItem(l, ref);
        // Refuses a lone line, because detaching it would leave an empty group, and refuses a line
        // that is not laid out.
        if (src == null || src.lines().size() < 2 || it == null || lg == null) return false;

        ProjectState.Line line = src.lines().get(src.indexOf(ref));
        ProjectState without = FrameEdits.uncheck(pinShown(st, src.id(), l), ref);
        double gx = (double) lg.box().x() / l.frameW();
        // The new group starts at the old box's left edge and 1/30 of the frame height below the
        // line's top. For example, in a 300 px high frame that is 10 px lower.
        double gy = (double) it.bounds().y() / l.frameH() + 1.0 / 30;
        // The id comes from the state after the line was removed, and style, alignment and width
        // are copied from the source group.
        ProjectState.Group ng = new ProjectState.Group(without.text().nextGroupId(), gx, gy,
                src.align(), src.width(), List.of(line), Unknown.NONE).withStyleOf(src);
        p.apply(without.withText(without.text().withGroup(ng)), null);
        return true;
    }

    boolean canDetach(String ref) {
        ProjectStore p = edit.project();
        ProjectState.Group g = p == null || ref == null ? null : p.state().text().groupOf(ref);
        // Matches the check in detach: only a line whose group has more than one line can be split
        // out.
        return g != null && g.lines().size() > 1;
    }

    /** layout of the current project state, or the last one when not live. */
    private TextLayout.Layout freshLayout() {
        ProjectStore p = edit.project();
        // When not live, the stored layout is returned, which may be null.
        if (p == null || !live) return layout;
        ProjectState st = p.state();
        return TextLayout.layout(st.text(), logs.lines(st), fw, fh, outH,
                GlyphMetrics.of(class_310.method_1551().field_1772));
    }

    /** what the cursor is over: a handle or a line, with its id. */
    String[] target(double gx, double gy) {
        if (!live) return null;
        double px = phys(gx), py = phys(gy);
        // Handles take priority over lines, the same order as mouseClicked.
        for (TextLayout.Group g : handleGroups(px, py))
            if (handleRect(g).contains(px, py)) return new String[] { "handle", g.id() };
        TextLayout.Item it = itemAt(px, py);
        return it == null ? null : new String[] { "line", it.ref() };
    }

    /** line rect in GUI units. */
    int[] lineRectU(String ref) {
        TextLayout.Item it = item(layout, ref);
        if (it == null) return null;
        TextLayout.Rect r = it.bounds();
        // Converts to GUI units with u, which floors.
        return new int[] { u(fx0 + r.x()), u(fy0 + r.y()), u(r.w()), u(r.h()) };
    }

    /**
     * Cursor position as a fraction of the frame, clamped to 0..1.
     */
    double[] framePoint(double gx, double gy) {
        double px = phys(gx) - fx0, py = phys(gy) - fy0;
        // Fractions of the frame size, clamped to 0..1, so points outside the frame land on its
        // edge.
        return new double[] { clamp(px / fw, 0, 1), clamp(py / fh, 0, 1) };
    }

    // ctrl-z

    /** flash everything that differs between two states. */
    void flashUndo(ProjectState from, ProjectState to) {
        if (from == null || to == null) return;
        long until = class_156.method_658() + FLASH_MS;

        // Lines are compared by signature over the union of refs, so lines that were added,
        // removed, moved or restyled all flash.
        java.util.Map<String, String> la = lineSigs(from), lb = lineSigs(to);
        java.util.Set<String> refs = new java.util.HashSet<>(la.keySet());
        refs.addAll(lb.keySet());
        for (String r : refs)
            if (!java.util.Objects.equals(la.get(r), lb.get(r)))
                flashLines.put(r, until);

        // Log edits are compared over the union of keys from both states.
        java.util.Set<String> edited = new java.util.HashSet<>(from.log().edits().keySet());
        edited.addAll(to.log().edits().keySet());
        for (String r : edited)
            if (!java.util.Objects.equals(from.log().edit(r), to.log().edit(r)))
                flashLines.put(r, until);
        // Only custom entries in the target state are checked; an entry whose id is new counts as
        // changed.
        for (ProjectState.Custom c : to.log().custom())
            if (!c.equals(from.log().customById(c.id())))
                flashLines.put(c.ref(), until);

        // Groups that exist only in the old state are not flashed, since they have nothing left to
        // outline.
        for (ProjectState.Group g : to.text().groups()) {
            ProjectState.Group o = from.text().group(g.id());
            if (o == null || o.x() != g.x() || o.y() != g.y()
                    || !o.align().equals(g.align()) || o.width() != g.width()
                    || o.plate() != g.plate() || o.outline() != g.outline()
                    || o.size() != g.size())
                flashGroups.put(g.id(), until);
        }
    }

    /** ref -> positional signature of every text-related field. */
    private static java.util.Map<String, String> lineSigs(ProjectState s) {
        java.util.Map<String, String> m = new java.util.HashMap<>();
        for (ProjectState.Group g : s.text().groups())
            for (int i = 0; i < g.lines().size(); i++) {
                ProjectState.Line l = g.lines().get(i);
                // The signature joins group id, index, effective size, plate and outline, so
                // moving a line within its group or to another group also changes it.
                m.put(l.ref(), g.id() + "|" + i + "|" + g.sizeOf(l) + "|" + g.plateOf(l)
                        + "|" + g.outlineOf(l));
            }
        return m;
    }

    /** drop expired flashes and give what is live. */
    private java.util.Set<String> alive(java.util.Map<String, Long> m) {
        long now = class_156.method_658();
        // Expired entries are removed in place; the returned key set is the map's own view.
        m.values().removeIf(t -> t <= now);
        return m.keySet();
    }

    // drawing

    /**
     * Overlay in physical pixels: hover, selection, handles, flashes and drag guides.
     */
    void renderOverlay(class_332 ctx, double gx, double gy) {
        if (!live) return;
        double px = phys(gx), py = phys(gy);
        // The pose is pushed and scaled by 1/s, so everything below is drawn in physical pixels,
        // then moved forward by Z. The matching pop is the last statement.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_22905(1f / s, 1f / s, 1f);
        ctx.method_51448().method_46416(0, 0, Z);

        String selLine = host.selectedLine();

        // hover ring, not on the selected line
        if (!dragging) {
            TextLayout.Item hv = itemAt(px, py);
            if (hv != null && !hv.ref().equals(selLine)) {
                TextLayout.Rect b = hv.bounds();
                VssDraw.border(ctx, fx0 + b.x() - s, fy0 + b.y() - s, b.w() + 2 * s, b.h() + 2 * s,
                        s, HOVER_EDGE);
            }
        }

        // selected group
        TextLayout.Group sg = group(layout, selGroup);
        if (sg != null) {
            TextLayout.Rect f = frameRect(sg);
            VssDraw.border(ctx, f.x(), f.y(), f.w(), f.h(), s, 0xFFE8823C);
        }

        // group handles
        for (TextLayout.Group g : handleGroups(px, py)) {
            TextLayout.Rect h = handleRect(g);
            boolean hover = h.contains(px, py);
            ctx.method_25294(h.x(), h.y(), h.right(), h.bottom(), HANDLE_BG);
            VssDraw.border(ctx, h.x(), h.y(), h.w(), h.h(), s,
                    hover ? 0xFFE8823C : GROUP_EDGE);
            // Each grip icon has its own push and pop: it is centred in the strip, then scaled up
            // by s because the icon is given in units.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(h.x() + (h.w() - Icons.GRIP.w() * s) / 2f,
                    h.y() + (h.h() - Icons.GRIP.h() * s) / 2f, 0f);
            ctx.method_51448().method_22905(s, s, 1f);
            Icons.draw(ctx, Icons.GRIP, 0, 0, 0xFFE8E2D8);
            ctx.method_51448().method_22909();
        }

        // undo flashes
        for (String r : alive(flashLines)) {
            TextLayout.Item it = item(layout, r);
            if (it == null) continue;
            TextLayout.Rect b = it.bounds();
            VssDraw.border(ctx, fx0 + b.x() - s, fy0 + b.y() - s, b.w() + 2 * s, b.h() + 2 * s,
                    s, 0xFFE8823C);
        }
        for (String id : alive(flashGroups)) {
            TextLayout.Group g = group(layout, id);
            if (g == null) continue;
            TextLayout.Rect f = frameRect(g);
            VssDraw.border(ctx, f.x(), f.y(), f.w(), f.h(), s, 0xFFE8823C);
        }

        // guideline while drag.
        if (dragging) {
            // Guides are frame-relative pixel positions, drawn one unit thick across the whole
            // frame.
            if (guideX >= 0)
                ctx.method_25294(fx0 + guideX, fy0, fx0 + guideX + s, fy0 + fh, 0xB3E8823C);
            if (guideY >= 0)
                ctx.method_25294(fx0, fy0 + guideY, fx0 + fw, fy0 + guideY + s, 0xB3E8823C);
            // The marker runs 2 units past each side of the target group and is 2 units thick,
            // centred on insertAt.y.
            if (insertAt != null)
                ctx.method_25294(fx0 + insertAt.x() - 2 * s, fy0 + insertAt.y() - s,
                        fx0 + insertAt.right() + 2 * s, fy0 + insertAt.y() + s, 0xFFE8823C);
        }
        ctx.method_51448().method_22909();
    }

    /**
     * Debug description of the text geometry.
     */
    String describe() {
        if (!live) return "text=none";
        // Reported rects come from a new layout of the current state, not from the last one passed
        // to geometry.
        TextLayout.Layout layout = freshLayout();
        StringBuilder sb = new StringBuilder();
        sb.append("selLine=").append(host.selectedLine())
                .append(" selGroup=").append(selGroup)
                .append(" dragging=").append(dragging)
                .append(" flash=").append(String.join(",", alive(flashLines)))
                .append(" flashGroups=").append(String.join(",", alive(flashGroups)));
        for (TextLayout.Group g : layout.groups()) {
            TextLayout.Rect b = g.bounds();
            sb.append(" ; group ").append(g.id())
                    .append(" rect=").append(u(fx0 + b.x())).append(',').append(u(fy0 + b.y()))
                    .append(',').append(u(b.w())).append('x').append(u(b.h()))
                    .append(String.format(java.util.Locale.ROOT, " pos=(%.4f,%.4f)", g.x(), g.y()))
                    .append(" align=").append(g.align())
                    .append(" width=").append(g.width());
            ProjectStore ps = edit.project();
            ProjectState.Group pg = ps == null ? null : ps.state().text().group(g.id());
            if (pg != null) sb.append(" plate=").append(pg.plate())
                    .append(" outline=").append(pg.outline())
                    .append(" gsize=").append(pg.size());
            TextLayout.Rect fr = frameRect(g);
            sb.append(" frame=").append(u(fr.x())).append(',').append(u(fr.y()))
                    .append(',').append(u(fr.w())).append('x').append(u(fr.h()));
            // Handle data is written only for groups with two or more lines, matching
            // handleGroups.
            if (g.items().size() >= 2) {
                TextLayout.Rect h = handleRect(g);
                sb.append(" handle=").append(u(h.x() + h.w() / 2)).append(',')
                        .append(u(h.y() + h.h() / 2))
                        .append(" handleRect=").append(u(h.x())).append(',').append(u(h.y()))
                        .append(',').append(u(h.w())).append('x').append(u(h.h()));
            }
            for (TextLayout.Item it : g.items()) {
                TextLayout.Rect r = it.bounds();
                sb.append(" | line ").append(it.ref())
                        .append(" rect=").append(u(fx0 + r.x())).append(',').append(u(fy0 + r.y()))
                        .append(',').append(u(r.w())).append('x').append(u(r.h()))
                        .append(" at=").append(u(fx0 + r.x() + r.w() / 2))
                        .append(',').append(u(fy0 + r.y() + r.h() / 2))
                        .append(" size=").append(it.size());
                ProjectState.Line pl = pg != null && pg.indexOf(it.ref()) >= 0
                        ? pg.lines().get(pg.indexOf(it.ref())) : null;
                // Each marker says whether the value is set on the line itself (size or plate of 0
                // or more, or a non-null outline) or taken from the group.
                if (pl != null) sb.append(pl.size() >= 0 ? "(своя)" : "(группы)")
                        .append(" plate=").append(pg.plateOf(pl))
                        .append(pl.plate() >= 0 ? "(своя)" : "(группы)")
                        .append(" outline=").append(pg.outlineOf(pl))
                        .append(pl.outline() != null ? "(своя)" : "(группы)");
            }
        }
        return sb.toString();
    }

    /**
     * Debug description of magnet snapping for one group.
     */
    String describeMagnet(String gid, double[] at) {
        if (!live) return "text=none";
        TextLayout.Layout l = freshLayout();
        TextLayout.Group g = group(l, gid);
        if (g == null) return "no group " + gid;
        TextLayout.Rect b = g.bounds();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(java.util.Locale.ROOT,
                "group=%s frame=%dx%d origin=%d,%d S=%d threshold=%.2f margin=%.2f",
                gid, fw, fh, fx0, fy0, s, Magnets.threshold(fw), Magnets.margin(fw)));
        sb.append(" rect=").append(b.x()).append(',').append(b.y())
                .append(',').append(b.w()).append('x').append(b.h())
                .append(String.format(java.util.Locale.ROOT, " center=%.1f,%.1f",
                        b.x() + b.w() / 2.0, b.y() + b.h() / 2.0));
        if (at != null) {
            // magnets writes guideX and guideY, so they are saved here and restored afterwards;
            // this keeps the guides of a running drag unchanged.
            int keepX = guideX, keepY = guideY;
            guideY = -1; guideX = -1;
            double[] r = magnets(at[0], at[1], b.w(), b.h(), l, gid);
            // Clamped as a real drag would be, so the after position matches what dragGroup would
            // apply.
            double ax = clamp(r[0], 0, fw - b.w());
            double ay = clamp(r[1], 0, fh - b.h());
            sb.append(String.format(java.util.Locale.ROOT,
                    " before=%.2f,%.2f after=%.2f,%.2f guideX=%d guideY=%d",
                    at[0], at[1], ax, ay, guideX, guideY));
            guideX = keepX; guideY = keepY;
        }
        sb.append(" dragging=").append(dragging);
        // NaN means no drag step has run since construction.
        if (!Double.isNaN(lastDragX)) {
            sb.append(String.format(java.util.Locale.ROOT,
                    " lastDrag=%.2f,%.2f lastGuideX=%d lastGuideY=%d",
                    lastDragX, lastDragY, lastGuideX, lastGuideY));
        }
        return sb.toString();
    }

    /** where the line is, in units */
    int[] pointOf(String ref) {
        // The layout is rebuilt before live is checked; if not live, null is returned.
        TextLayout.Item it = item(freshLayout(), ref);
        if (!live || it == null) return null;
        TextLayout.Rect r = it.bounds();
        return new int[] { u(fx0 + r.x() + r.w() / 2), u(fy0 + r.y() + r.h() / 2) };
    }

    /**
     * Floors instead of truncating, so negative positions round down. For example, with s=2, -3
     * gives -2 rather than -1.
     */
    private int u(int physPx) { return (int) Math.floor((double) physPx / s); }

    /** new layout -> old drag no longer valid. */
    void frameChanged() { selGroup = null; cancel(); }

    /**
     * Line selection kept by the editor.
     */
    interface Host {
        String selectedLine();
        void selectLine(String ref);
        void clearLine();
    }
}
