package ignis.votivess.ui.edit;

import ignis.votivess.core.Consts;
import ignis.votivess.frame.GlyphMetrics;
import ignis.votivess.frame.TextLayout;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.model.Unknown;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Pure text-edit transforms shared by every frame-backed graph: check / uncheck a
 * line, send a tag or a whole group to a top / bottom edge (toEdge / groupToEdge),
 * probe whether it already sits there (atEdge / groupAtEdge), place custom lines
 * (placeCustom) and normalise a group's style (groupStyle). Placement is computed
 * from the same {@link TextLayout} the frame is laid out with.
 */
final class FrameEdits {
    private FrameEdits() {}

    /** Per-graph frame size, line data and font for laying the draft out. */
    record Layouter(int frameW, int frameH,
                    Function<ProjectState, Map<String, ProjectLog.RpLine>> lines, GlyphMetrics font) {}

    /** Frame edge a tag or group is sent to. */
    enum Edge { TOP, BOTTOM }

    /**
     * Move a tag to the {@code edge}: it joins the nearest group already in that edge's zone,
     * or, when there is none, stays alone in a fresh group anchored at the edge.
     */
    static ProjectState toEdge(ProjectState s, String ref, Edge edge, Layouter lay) {
        ProjectState.Group src = s.text().groupOf(ref);
        if (src == null) return s;
        ProjectState.Line line = src.lines().get(src.indexOf(ref));
        // Pinning has to happen before the uncheck, because the layout is taken with the tag still
        // present; pinning afterwards would capture the pool already reflowed.
        var pinned = pinShown(s, src.id(), layout(s, lay));               // freeze the pool the moved tag leaves behind
        ProjectState base = uncheck(pinned, ref);
        // The id the tag's own new group will get.
        String nid = base.text().nextGroupId();
        // Place the tag in its OWN group (anchored to `edge`), then look for a group in the edge zone to join.
        ProjectState placed = placeNew(base, src, line, edge, lay);
        // placed already holds the tag in group nid, so zoneGroup measures the zone from that
        // group's laid-out bounds and skips it as a candidate.
        var tgt = zoneGroup(placed, nid, edge, lay);
        if (tgt == null) return placed;                                    // alone at the edge
        // The target is pinned in base, the state before the moved tag's own group was added, so
        // the temporary single-line group from placeNew is discarded once a join happens.
        var pinnedTarget = pinShown(base, tgt.id(), layout(base, lay));    // stop the target reflowing to the moved tag
        var g = pinnedTarget.text().group(tgt.id());
        List<ProjectState.Line> ls = new ArrayList<>(g.lines());
        ls.add(line);
        var merged = g.withLines(ls);
        ProjectState withMoved = pinnedTarget.withText(pinnedTarget.text().withGroup(merged));
        // Re-anchor the joined group at the edge.
        return anchor(withMoved, merged.id(), edge, lay);
    }

    /** Is the tag alone in its group and is that group sitting flush with the {@code edge}? */
    static boolean atEdge(ProjectState s, String ref, Edge edge, Layouter lay) {
        var g = s.text().groupOf(ref);
        if (g == null || g.lines().size() != 1) return false;
        var l = layout(s, lay);
        var lg = group(l, g.id());
        return lg != null && atEdge(l, lg, edge);
    }

    /**
     * Send a whole group to the {@code edge} in one move. With no other group in that edge's zone it is
     * anchored there itself; otherwise its tags are appended to the nearest group in the zone and it is removed.
     */
    static ProjectState groupToEdge(ProjectState s, String gid, Edge edge, Layouter lay) {
        var g = s.text().group(gid);
        if (g == null || g.lines().isEmpty()) return s;
        var l = layout(s, lay);
        var lg = group(l, gid);
        double x = lg != null ? lg.shownX() : g.x();
        // Carry the group onto its on-screen x first, then snap it to the edge.
        ProjectState moved = s.withText(s.text().withGroup(g.withPos(x, g.y())));
        moved = anchor(moved, gid, edge, lay);
        var tgt = zoneGroup(moved, gid, edge, lay);
        if (tgt == null) return moved;                                     // no other group in the zone
        // The target is pinned in s, before the dragged group was moved, using layout l computed
        // from s.
        var pinned = pinShown(s, tgt.id(), l);                              // freeze the target against the merge
        var targetGroup = pinned.text().group(tgt.id());
        List<ProjectState.Line> ls = new ArrayList<>(targetGroup.lines());
        ls.addAll(g.lines());                                              // dragged group's tags go after the target's
        // The dragged group is removed and its tags appended to the target, so the target's id
        // survives the merge.
        var next = pinned.text().withoutGroup(gid).withGroup(targetGroup.withLines(ls));
        return anchor(pinned.withText(next), targetGroup.id(), edge, lay); // snap the merged group to the edge
    }

    /** Is the group already sitting flush with the {@code edge}? */
    static boolean groupAtEdge(ProjectState s, String gid, Edge edge, Layouter lay) {
        var l = layout(s, lay);
        var lg = group(l, gid);
        return lg != null && atEdge(l, lg, edge);
    }

    /** A fresh group holding only {@code line}, styled like {@code src}, anchored at the {@code edge}. */
    private static ProjectState placeNew(ProjectState s, ProjectState.Group src, ProjectState.Line line, Edge edge,
                                         Layouter lay) {
        ProjectState.Text t = s.text();
        String id = t.nextGroupId();
        ProjectState.Group ng = new ProjectState.Group(id, src.x(), 0.0, src.align(), src.width(), List.of(line),
                Unknown.NONE).withStyleOf(src);
        return anchor(s.withText(t.withGroup(ng)), id, edge, lay);
    }

    private static ProjectState anchor(ProjectState s, String gid, Edge edge, Layouter lay) {
        return edge == Edge.BOTTOM ? anchorBottom(s, gid, lay) : anchorTop(s, gid, lay);
    }

    /** Top margin: 1.6% of the frame width, expressed as a fraction of the frame height. */
    private static ProjectState anchorTop(ProjectState s, String gid, Layouter lay) {
        ProjectState.Group g = s.text().group(gid);
        // frameW and frameH are clamped to at least 1 so the division cannot be by zero.
        int fw = Math.max(1, lay.frameW()), fh = Math.max(1, lay.frameH());
        // Margin example: with a 1280×720 frame, y = 0.016·1280/720 ≈ 0.0284, so the top gap is
        // about 20.5 px, the same pixel gap as the horizontal margin.
        return s.withText(s.text().withGroup(g.withPos(g.x(), TextLayout.MARGIN * fw / fh)));
    }

    /** Puts the group's bottom on the default bottom line, correcting once against the re-laid-out box. */
    private static ProjectState anchorBottom(ProjectState s, String gid, Layouter lay) {
        var l = layout(s, lay);
        var lg = group(l, gid);
        ProjectState.Group g = s.text().group(gid);
        if (lg == null || g == null) return s;
        double bottom = TextLayout.defaultBottom(l);
        double y = Math.max(0.0, TextLayout.yForBottom(lg, l, bottom));
        ProjectState s1 = s.withText(s.text().withGroup(g.withPos(g.x(), y)));
        var l1 = layout(s1, lay);
        var lg1 = group(l1, gid);
        if (lg1 == null) return s1;
        // A single correction step: the laid-out bottom can differ from what yForBottom predicted,
        // so the pixel error divided by frame height is added to y. For example, with fh 720, a
        // target bottom of 0.9 (648 px) and a laid-out box bottom of 640 px, y grows by 8/720.
        double y2 = y + (bottom * l1.frameH() - lg1.box().bottom()) / l1.frameH();
        // The result is built from s and g, not s1, so only the corrected y survives; a negative y
        // is clamped to 0.
        return s.withText(s.text().withGroup(g.withPos(g.x(), Math.max(0.0, y2))));
    }

    /**
     * Check a line into the {@code target} group, ordered by wall time, or into a new
     * group at the bottom when there is no target. An already-checked line is left as is.
     */
    static ProjectState check(ProjectState s, ProjectLog.RpLine line, Map<String, Long> walls, String target,
                              Layouter lay) {
        ProjectState.Text t = s.text();
        if (t.groupOf(line.ref()) != null) return s;
        ProjectState.Line nl = ProjectState.Line.of(line.ref(), line.textHash());
        ProjectState.Group targetGroup = target == null ? null : t.group(target);
        if (targetGroup == null) return newGroup(s, nl, lay);
        List<ProjectState.Line> ls = new ArrayList<>(targetGroup.lines());
        // The new line goes before the first line with a strictly later wall time, so equal times
        // keep insertion order. Lines with no wall entry never stop the scan, and with no later
        // line it is appended.
        int at = ls.size();
        for (int i = 0; i < ls.size(); i++) {
            Long w = walls.get(ls.get(i).ref());
            if (w != null && w > line.wallMs()) {
                at = i;
                break;
            }
        }
        ls.add(at, nl);
        return s.withText(t.withGroup(targetGroup.withLines(ls)).withLastGroup(targetGroup.id()));
    }

    /**
     * Add a custom line to the {@code target} group right after {@code anchorRef} (or at the end when
     * the anchor is absent); without a target group it gets a new group at the bottom.
     */
    static ProjectState placeCustom(ProjectState s, String ref, String anchorRef, String target, Layouter lay) {
        ProjectState.Text t = s.text();
        ProjectState.Line nl = ProjectState.Line.of(ref, null);
        ProjectState.Group tg = target == null ? null : t.group(target);
        if (tg == null) return newGroup(s, nl, lay);                       // no target → its own group
        List<ProjectState.Line> ls = new ArrayList<>(tg.lines());
        int at = anchorRef == null ? -1 : tg.indexOf(anchorRef);
        // With the anchor missing or null, indexOf gives a negative value and the line is appended
        // at the end.
        ls.add(at < 0 ? ls.size() : at + 1, nl);
        return s.withText(t.withGroup(tg.withLines(ls)).withLastGroup(tg.id()));
    }

    /** Add a new group with {@code nl} at the given position rather than at an edge. */
    static ProjectState newGroupAt(ProjectState s, ProjectState.Line nl, double x, double y) {
        ProjectState.Text t = s.text();
        String id = t.nextGroupId();
        ProjectState.Group g = new ProjectState.Group(id, x, y, ProjectState.Group.LEFT, ProjectState.Group.DEFAULT_WIDTH, List.of(nl), Unknown.NONE);
        return s.withText(t.withGroup(g).withLastGroup(id));
    }

    /** A fresh single-line group, positioned through the layout so its bottom sits on the default bottom line. */
    private static ProjectState newGroup(ProjectState s, ProjectState.Line nl, Layouter lay) {
        ProjectState.Text t = s.text();
        String id = t.nextGroupId();
        ProjectState.Group g = new ProjectState.Group(id, TextLayout.MARGIN, 0.0, ProjectState.Group.LEFT, ProjectState.Group.DEFAULT_WIDTH, List.of(nl), Unknown.NONE);
        t = t.withGroup(g).withLastGroup(id);
        ProjectState s2 = s.withText(t);
        int fw = Math.max(1, lay.frameW()), fh = Math.max(1, lay.frameH());
        // The layout is passed s2 so the line lookup sees the state that already contains the new
        // group.
        var l = TextLayout.layout(t, lay.lines().apply(s2), fw, fh, fh, lay.font());
        // Fallback when the group isn't laid out.
        double y = 1.0 - TextLayout.MARGIN * fw / fh - 0.027777777777777776;
        for (var lg : l.groups()) if (lg.id().equals(id)) { y = TextLayout.yForBottom(lg, l, TextLayout.defaultBottom(l)); break; }
        return s.withText(t.withGroup(g.withPos(TextLayout.MARGIN, Math.max(0, y))));
    }

    /** Move a group to the position it is currently SHOWN at. */
    static ProjectState pinShown(ProjectState st, String gid, TextLayout.Layout l) {
        var g = st.text().group(gid);
        if (g == null || l == null) return st;
        for (var lg : l.groups()) {
            if (!lg.id().equals(gid)) continue;
            // Exact double equality avoids building a new state when the group already sits where
            // it is shown.
            if (lg.shownX() == g.x() && lg.shownY() == g.y()) return st;
            return st.withText(st.text().withGroup(g.withPos(lg.shownX(), lg.shownY())));
        }
        return st;
    }

    /**
     * Pin the pool to where the user sees it, then drop {@code ref} from that
     * pin — pinning + unchecking in ONE step.
     */
    static ProjectState uncheckPinned(ProjectState s, String ref, TextLayout.Layout l) {
        var g = s.text().groupOf(ref);
        return uncheck(g == null ? s : pinShown(s, g.id(), l), ref);
    }

    /** @see #uncheckPinned(ProjectState, String, TextLayout.Layout) */
    static ProjectState uncheckPinned(ProjectState s, String ref, Layouter lay) {
        return uncheckPinned(s, ref, layout(s, lay));
    }

    /** Drop a line from its group. */
    static ProjectState uncheck(ProjectState s, String ref) {
        ProjectState.Text t = s.text();
        ProjectState.Group g = t.groupOf(ref);
        if (g == null) return s;
        List<ProjectState.Line> ls = new ArrayList<>(g.lines());
        // Every line with this ref is removed. The group stays even when it becomes empty.
        ls.removeIf(l -> l.ref().equals(ref));
        return s.withText(t.withGroup(g.withLines(ls)));
    }

    /** Set a group's font size / background plate / outline where given: the group takes the value and its lines' own overrides are reset so it's uniform. */
    static ProjectState groupStyle(ProjectState s, String gid, Integer size, Integer plate, Boolean outline) {
        ProjectState.Text t = s.text();
        ProjectState.Group g = t.group(gid);
        if (g == null) return s;
        List<ProjectState.Line> ls = new ArrayList<>(g.lines().size());
        for (ProjectState.Line l : g.lines()) {
            ProjectState.Line n = l;
            // A -1 size and plate, and a null outline, clear a line's own override so the group
            // value applies to it.
            if (size != null) n = n.withSize(ProjectState.Line.INHERIT);
            if (plate != null) n = n.withPlate(ProjectState.Line.INHERIT);
            if (outline != null) n = n.withOutline(null);
            ls.add(n);
        }
        ProjectState.Group ng = g.withLines(ls);
        if (size != null) ng = ng.withSize(size);
        if (plate != null) ng = ng.withPlate(plate);
        if (outline != null) ng = ng.withOutline(outline);
        return s.withText(t.withGroup(ng));
    }

    /** Map ONE line (by ref) in place. */
    static ProjectState line(ProjectState s, String ref, Function<ProjectState.Line, ProjectState.Line> f) {
        ProjectState.Text t = s.text();
        ProjectState.Group g = t.groupOf(ref);
        if (g == null) return s;
        List<ProjectState.Line> ls = new ArrayList<>(g.lines());
        int i = g.indexOf(ref);
        // indexOf is trusted to find ref because groupOf just returned this group for it.
        ls.set(i, f.apply(ls.get(i)));
        return s.withText(t.withGroup(g.withLines(ls)));
    }

    /** Map the group holding the line {@code ref}. */
    static ProjectState group(ProjectState s, String ref, Function<ProjectState.Group, ProjectState.Group> f) {
        ProjectState.Text t = s.text();
        ProjectState.Group g = t.groupOf(ref);
        if (g == null) return s;
        return s.withText(t.withGroup(f.apply(g)));
    }

    /** Total lines across every group. */
    static int count(ProjectState.Text t) {
        int n = 0;
        for (var g : t.groups()) n += g.lines().size();
        return n;
    }

    /**
     * The group a tag sent to {@code edge} will join — the one nearest that edge among
     * the groups inside its zone, ties broken leftmost — read off the laid-out
     * {@link TextLayout.Layout}.
     */
    private static TextLayout.Group zoneGroup(ProjectState s, String gid, Edge edge, Layouter lay) {
        var l = layout(s, lay);
        var own = group(l, gid);
        if (own == null) return null;
        // Gap and tie tolerance scale with frame width. For example, at 1280 px wide the gap is
        // 20.48 px and the tie band is 15.36 px.
        double gap = 0.016 * l.frameW(), t = 0.012 * l.frameW(), bar = barPx(s, l.frameH());
        var ob = own.bounds();
        // The zone reaches from the edge to past the own group's far side by gap, and never stops
        // short of the bar height.
        double lim = edge == Edge.TOP ? Math.max(ob.bottom() + gap, bar) : Math.min(ob.y() - gap, l.frameH() - bar);
        TextLayout.Group best = null;
        double bestD = 0;
        for (var g : l.groups()) {
            // Empty groups left behind by uncheck are never chosen as targets.
            if (g.id().equals(gid) || g.items().isEmpty()) continue;
            var b = g.bounds();
            boolean in = edge == Edge.TOP ? b.y() < lim : b.bottom() > lim;
            if (!in) continue;
            double d = edge == Edge.TOP ? b.y() : l.frameH() - b.bottom();
            // A candidate wins when it is closer to the edge by more than t. Within t of the best
            // it counts as a tie, and the leftmost group wins.
            if (best == null || d < bestD - t || (Math.abs(d - bestD) <= t && b.x() < best.bounds().x())) {
                best = g;
                bestD = d;
            }
        }
        return best;
    }

    /** The bar height in layout px (zero with the bars off). */
    private static double barPx(ProjectState s, int fh) {
        ProjectState.Bars b = s.frame().effects().bars();
        // The bar height is clamped to 4–18 percent of the frame height. For example, h 25 on a
        // 720 px frame gives 18% of 720, which is 129.6 px.
        return b != null && b.on() ? Math.max(Consts.BARS_H_MIN, Math.min(Consts.BARS_H_MAX, b.h())) / 100.0 * fh : 0;
    }

    private static boolean atEdge(TextLayout.Layout l, TextLayout.Group g, Edge edge) {
        double m = TextLayout.MARGIN * l.frameW(), t = 0.012 * l.frameW();
        var b = g.box();
        // The distance is measured from the margin line, not the frame edge. Within ±1.2% of the
        // frame width counts as flush.
        double d = edge == Edge.TOP ? b.y() - m : l.frameH() - m - (b.y() + b.h());
        return Math.abs(d) <= t;
    }

    private static TextLayout.Group group(TextLayout.Layout l, String id) {
        for (var g : l.groups()) if (g.id().equals(id)) return g;
        return null;
    }

    private static TextLayout.Layout layout(ProjectState s, Layouter lay) {
        // The frame height is passed twice, and both values are clamped to at least 1.
        int fh = Math.max(1, lay.frameH());
        return TextLayout.layout(s.text(), lay.lines().apply(s), Math.max(1, lay.frameW()), fh, fh, lay.font());
    }
}
