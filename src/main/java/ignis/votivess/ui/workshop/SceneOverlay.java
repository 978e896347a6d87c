/*
 * Draws the interactive layer over the 3D scene preview and answers the frame's input calls from
 * what it drew. Each render rebuilds the frame rectangle, the effect mark positions, the three
 * gizmo arrows, the play button centre and the placement ghost from scratch. hit, press, cursor
 * and tip then test the cursor against those cached positions through targetAt, so input always
 * reflects the most recent render. A drag runs as a small state machine: press records the start
 * values and the drag kind, drag pushes positions through SceneEdit.move, and release or
 * cancelGesture closes any gesture that was opened.
 */
package ignis.votivess.ui.workshop;

import ignis.votivess.core.Consts;
import ignis.votivess.fx.FxClock;
import ignis.votivess.fx.SceneRuntime;
import ignis.votivess.model.ProjectState;
import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;
import ignis.votivess.ui.VssLayout;
import ignis.votivess.ui.edit.ActionLog;
import ignis.votivess.ui.edit.Cursors;
import ignis.votivess.ui.edit.FrameOverlay;
import ignis.votivess.ui.edit.FrameSource;
import ignis.votivess.ui.widgets.VssDraw;
import ignis.votivess.workshop.camera.ScenePick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7833;

/**
 * Interaction over the 3D preview: gizmo arrows, effect marks, play button, ghost and placing,
 * right-click menu, escape and delete in one layer (FrameOverlay).
 *
 * Projection math lives in ScenePick, gizmo geometry in GizmoMath; icons are drawn at integer coordinates.
 */
final class SceneOverlay implements FrameOverlay {

    /** X red, Y green, Z blue. */
    static final int[] AXIS = {0xFFE0584C, 0xFF6CC04A, 0xFF4C8CE0};
    /**
     * Background tint of the play disc, drawn under the ring.
     */
    private static final int PLAY_BG = 0xD10E0A08;
    private static final int OUTLINE = 0xFF000000;
    /**
     * Alpha factor applied to the unselected effect rings when they are not hovered.
     */
    private static final float RING_A = 0.7f;
    /**
     * Alpha factor shared by the ghost square and its normal tick.
     */
    private static final float GHOST_A = 0.8f;
    /**
     * Length of the ghost's normal tick in gui units, whatever its projected length.
     */
    private static final int NORMAL_U = 6;
    /**
     * World distance along the hit normal that is projected to find the tick's screen direction.
     */
    private static final double NORMAL_PROBE = 0.25;
    /**
     * Offset of the selected effect's name label from its rounded mark position.
     */
    private static final int NAME_DX = 8, NAME_DY = -12;
    /** Play button tooltips; P is the animation toggle key. */
    static final String PAUSE_TIP = "Пауза анимации";
    static final String PLAY_TIP = "Запустить анимацию";
    static final String PLAY_KEY = "P";

    /**
     * NONE is idle. PLAY means the button is pressed and waiting for release. POINT_PENDING means
     * a mark was pressed but has not yet moved past the drag threshold. POINT is a free move over
     * the scene. AXIS is a move along one gizmo arrow.
     */
    private enum Drag { NONE, PLAY, POINT_PENDING, POINT, AXIS }

    private final WorkshopScreen screen;
    private final SceneEdit edit;

    // frame rectangle in gui coordinates, refreshed from the FrameSource geometry on every render
    private double frameX0, frameY0, frameW, frameH;
    /**
     * False when the last render got no geometry; toFrame and frameU then return null.
     */
    private boolean framed;
    // gui positions of the visible effect marks by effect id, refreshed in render
    private final Map<String, double[]> marks = new HashMap<>();
    /**
     * Indexed by axis; an entry stays null when that arrow's end did not project or nothing is
     * selected.
     */
    private GizmoMath.Arrow[] arrows = new GizmoMath.Arrow[3];
    /**
     * Null while the play button is hidden, which also makes playHovered false.
     */
    private double[] playCenter;
    /** Last placement preview hit and its gui position. */
    private ScenePick.Hit ghost;
    private double[] ghostAt;

    private Drag drag = Drag.NONE;
    /**
     * Effect being dragged; it is set on press and cleared on release or cancel.
     */
    private String dragId;
    /**
     * Axis index 0 to 2 while an AXIS drag runs.
     */
    private int dragAxis = -1;
    /**
     * Press position in gui units, the dragged coordinate's value at press, and the effect's
     * height at press for plane picks.
     */
    private double pressX, pressY, startCoord, startY;
    private GizmoMath.Arrow dragArrow;
    /**
     * Position at press; an axis drag rebuilds each new position from this rather than from the
     * current one.
     */
    private ProjectState.Vec3 startPos;

    SceneOverlay(WorkshopScreen screen, SceneEdit edit) {
        this.screen = screen;
        this.edit = edit;
    }

    private boolean sceneTab() { return screen.tabs().tab() == PanelTabs.Tab.SCENE; }

    /**
     * Requires both a ready camera and a frame from the last render, so hit-testing scene targets
     * waits for one render.
     */
    private boolean ready() { return screen.source().cameraReady() && framed; }

    /** Frame-relative uv to gui coordinates; null stays null. */
    private double[] toU(double[] uv) {
        return uv == null ? null : new double[]{frameX0 + uv[0] * frameW, frameY0 + uv[1] * frameH};
    }

    /** Frame-relative uv of the cursor if it is inside the frame, otherwise null. */
    private double[] toFrame(int mx, int my) {
        if (!framed) {
            return null;
        }
        // Adding 0.5 tests the pixel's centre. For example, with frameX0 100, frameW 200 and mx
        // 149, u is (149.5 - 100) / 200 = 0.2475.
        double u = (mx + 0.5 - frameX0) / frameW, v = (my + 0.5 - frameY0) / frameH;
        return u < 0 || u > 1 || v < 0 || v > 1 ? null : new double[]{u, v};
    }

    /** World position to frame-relative uv; null when the projection fails. */
    private static double[] project(ProjectState.Vec3 p) {
        // The projection runs through StubGuard with null passed as its fallback value.
        return StubGuard.call("shot.ScenePick.project", () -> ScenePick.project(p.x(), p.y(), p.z()), null);
    }

    private boolean inFrame(double[] uv) {
        return uv != null && uv[0] >= 0 && uv[0] <= 1 && uv[1] >= 0 && uv[1] <= 1;
    }

    /**
     * Maps effect id to runtime state. An empty map means every effect falls back to its own
     * hidden flag in render.
     */
    private static Map<String, SceneRuntime.State> states() {
        List<SceneRuntime.Fx> fx = StubGuard.call("session.SceneRuntime.effects", SceneRuntime::effects, null);
        Map<String, SceneRuntime.State> m = new HashMap<>();
        if (fx != null) {
            for (SceneRuntime.Fx f : fx) {
                m.put(f.id(), f.state());
            }
        }
        return m;
    }

    private static boolean animated() {
        return Boolean.TRUE.equals(StubGuard.call("session.SceneRuntime.animated", SceneRuntime::animated, false));
    }

    private static boolean paused() {
        return Boolean.TRUE.equals(StubGuard.call("session.FxClock.paused", FxClock::paused, false));
    }

    // ---- FrameOverlay ----
    @Override
    public void render(class_332 ctx, class_327 font, FrameSource.Geometry geometry, int mx,
                       int my) {
        // All cached hit targets are cleared first, so a render without geometry or outside the
        // scene tab leaves nothing clickable except what is rebuilt below.
        framed = geometry != null;
        marks.clear();
        arrows = new GizmoMath.Arrow[3];
        playCenter = null;
        ghost = null;
        ghostAt = null;
        if (geometry == null) {
            return;
        }
        // geometry is in physical pixels; divide by the gui scale.
        double s = Math.max(1, VssLayout.scale());
        // Scale is clamped to at least 1. For example, fx0 300, fx1 900 and scale 3 give frameX0
        // 100 and frameW 200.
        frameX0 = geometry.fx0() / s;
        frameY0 = geometry.fy0() / s;
        // Width and height are floored at 1 so the division in toFrame never divides by zero.
        frameW = Math.max(1, (geometry.fx1() - geometry.fx0()) / s);
        frameH = Math.max(1, (geometry.fy1() - geometry.fy0()) / s);

        if (sceneTab() && screen.source().cameraReady()) {
            Map<String, SceneRuntime.State> st = states();
            String sel = edit.selectedId();
            for (ProjectState.SceneFx f : edit.effects()) {
                SceneRuntime.State state = st.get(f.id());
                // The runtime state wins when present; only an effect the runtime does not report
                // falls back to its stored hidden flag.
                boolean live = state == null ? !f.hidden() : state == SceneRuntime.State.LIVE;
                if (!live) {
                    continue;
                }
                double[] uv = project(f.pos());
                if (!inFrame(uv)) {
                    continue;
                }
                double[] p = toU(uv);
                // Marks are stored before the selected check, so the selected effect can still be
                // hit and located by point and renderSelected.
                marks.put(f.id(), p);
                // The selected effect is drawn by renderSelected instead of as a ring.
                if (f.id().equals(sel)) {
                    continue;
                }
                // Hover highlighting is suppressed during any drag or while placing, matching the
                // targets that input would accept.
                boolean hover = drag == Drag.NONE && edit.placing() == null && near(p, mx, my);
                // Subtracting 3.5 and rounding gives the icon's top-left corner; for a mark at
                // (50.2, 80.6) that is (47, 77).
                Icons.draw(ctx, Icons.RING_7, (int) Math.round(p[0] - 3.5), (int) Math.round(p[1] - 3.5),
                    hover ? 0xFFFFF6E8 : DaldelinTokens.alpha(0xFFE8E2D8, RING_A));
                if (edit.flashing(f.id())) {
                    flashFrame(ctx, p);
                }
            }
            ProjectState.SceneFx f = edit.selected();
            double[] p = f == null ? null : marks.get(f.id());
            // While placing, the gizmo is hidden, which also leaves arrows empty so axis targets
            // cannot be hit.
            if (p != null && edit.placing() == null) {
                renderSelected(ctx, font, f, p, mx, my);
            }
            if (edit.placing() != null) {
                renderGhost(ctx, mx, my);
            }
        }
        // The play button is drawn on every tab, using the frame rectangle computed above.
        renderPlay(ctx, mx, my);
    }

    private boolean near(double[] p, int mx, int my) {
        // The cursor's pixel centre must lie within MARK_HIT_U of the mark.
        return p != null && GizmoMath.inCircle(mx + 0.5, my + 0.5, p[0], p[1], GizmoMath.MARK_HIT_U);
    }

    private void renderSelected(class_332 ctx, class_327 font, ProjectState.SceneFx f, double[] p, int mx, int my) {
        // Gizmo arrows along each world axis from the selected effect.
        ProjectState.Vec3 pos = f.pos();
        // One world length is used for all three arrows, so they stay equally long in world space.
        double worldLen = worldLen(pos);
        for (int i = 0; i < 3; i++) {
            int axis = i;
            double[] end = StubGuard.call("shot.ScenePick.axisEnd",
                () -> ScenePick.axisEnd(pos.x(), pos.y(), pos.z(), axis), null);
            if (end != null) {
                double[] e = toU(end);
                // Arrows start at the mark's gui position p and end at the projected axis end.
                arrows[i] = GizmoMath.arrow(i, p[0], p[1], e[0], e[1], worldLen);
            }
        }
        // During an axis drag, the dragged axis stays highlighted wherever the cursor is. During
        // any other drag, no axis is highlighted.
        int hover = drag == Drag.AXIS ? dragAxis : drag == Drag.NONE ? GizmoMath.axisAt(arrows, mx + 0.5, my + 0.5) : -1;
        for (GizmoMath.Arrow a : arrows) {
            if (a == null) {
                continue;
            }
            boolean hot = a.axis() == hover;
            int c = hot ? 0xFFFFF6E8 : AXIS[a.axis()];
            // The hot arrow is drawn 2 units thick, the others 1.
            line(ctx, a.x0(), a.y0(), a.x1(), a.y1(), hot ? 2 : 1, c);
            int hx = (int) Math.round(a.x1()), hy = (int) Math.round(a.y1());
            ctx.method_25294(hx - 2, hy - 2, hx + 3, hy + 3, c);
        }
        int px = (int) Math.round(p[0]), py = (int) Math.round(p[1]);
        // The outline square is drawn first and the lighter square second, so it reads as a framed
        // marker.
        ctx.method_25294(px - 3, py - 3, px + 4, py + 4, OUTLINE);
        ctx.method_25294(px - 2, py - 2, px + 3, py + 3, 0xFFFFF6E8);
        ctx.method_25303(font, SceneEdit.name(f.kind()), px + NAME_DX, py + NAME_DY, 0xFFE8E2D8);
        if (edit.flashing(f.id())) {
            flashFrame(ctx, p);
        }
    }

    /** World length of the gizmo arrows, proportional to the distance from the camera. */
    private static double worldLen(ProjectState.Vec3 pos) {
        class_310 mc = class_310.method_1551();
        // Without a renderer or camera a fixed length is used, the same as the per-unit factor
        // below.
        if (mc.field_1773 == null || mc.field_1773.method_19418() == null) {
            return Consts.GIZMO_LEN;
        }
        class_243 cam = mc.field_1773.method_19418().method_19326();
        // Scales GIZMO_LEN by the distance from the camera to the effect, so arrows keep a similar
        // on-screen size; for example, a distance of 10 gives 10 times GIZMO_LEN. The result is
        // floored at 0.001.
        return Math.max(0.001, cam.method_1022(new class_243(pos.x(), pos.y(), pos.z())) * Consts.GIZMO_LEN);
    }

    private void renderGhost(class_332 ctx, int mx, int my) {
        double[] uv = toFrame(mx, my);
        if (uv == null || !screen.source().cameraReady()) {
            return;
        }
        // The hit is kept in the ghost field so describe can report whether it landed on a
        // surface.
        ghost = StubGuard.call("shot.ScenePick.pick", () -> ScenePick.pick(uv[0], uv[1]), null);
        if (ghost == null) {
            return;
        }
        double[] at = toU(project(vec(ghost.pos())));
        if (at == null) {
            return;
        }
        ghostAt = at;
        int c = DaldelinTokens.alpha(0xFFFFF6E8, GHOST_A);
        // The tip is the hit position moved NORMAL_PROBE along the normal, projected so the tick
        // points the way the normal faces on screen.
        class_243 tip = ghost.pos().method_1019(ghost.normal().method_1021(NORMAL_PROBE));
        double[] n = toU(project(vec(tip)));
        if (n != null) {
            // The direction is normalised and scaled to NORMAL_U; a screen delta of (3, 4) has
            // length 5 and gives an end offset of (3.6, 4.8).
            double dx = n[0] - at[0], dy = n[1] - at[1], len = Math.hypot(dx, dy);
            // A normal pointing almost straight at the camera projects to nearly zero length, so
            // no tick is drawn.
            if (len > 0.001) {
                line(ctx, at[0], at[1], at[0] + dx / len * NORMAL_U, at[1] + dy / len * NORMAL_U, 1, c);
            }
        }
        int px = (int) Math.round(at[0]), py = (int) Math.round(at[1]);
        ctx.method_25294(px - 2, py - 2, px + 3, py + 3, c);
    }

    private void renderPlay(class_332 ctx, int mx, int my) {
        // When nothing animates, playCenter stays null from render, so the button is neither drawn
        // nor hit.
        if (!animated()) {
            return;
        }
        int d = Consts.PLAY_D;
        // The button sits PLAY_INSET in from the frame's top-right corner. Flooring the right edge
        // and taking the ceiling of the top keep it inside the frame.
        int x = (int) Math.floor(frameX0 + frameW) - Consts.PLAY_INSET - d;
        int y = (int) Math.ceil(frameY0) + Consts.PLAY_INSET;
        playCenter = new double[]{x + d / 2.0, y + d / 2.0};
        // Hover counts only while idle or while the button itself is pressed, so it does not light
        // up during other drags.
        boolean hover = (drag == Drag.NONE || drag == Drag.PLAY)
            && GizmoMath.inCircle(mx + 0.5, my + 0.5, playCenter[0], playCenter[1], d / 2.0);
        boolean paused = paused();
        // Solid disc with a ring; the ring color shows hover and pause state.
        Icons.draw(ctx, Icons.DISC_20, x, y, PLAY_BG);
        // Hover colour takes precedence over the paused colour, which takes precedence over the
        // faint idle ring.
        int ringColor = hover ? 0xFFFFC489 : paused ? 0xFFE8823C
            : 0x4DE8E2D8;
        Icons.draw(ctx, Icons.RING_20, x, y, ringColor);
        if (paused) {
            Icons.drawIn(ctx, Icons.PLAY, x + 1, y, d, d, 0xFFE8823C); // play optically centered
        } else {
            Icons.drawIn(ctx, Icons.PAUSE, x, y, d, d, 0xFFE8E2D8);
        }
    }

    private boolean playHovered(int mx, int my) {
        return playCenter != null
            && GizmoMath.inCircle(mx + 0.5, my + 0.5, playCenter[0], playCenter[1], Consts.PLAY_D / 2.0);
    }

    private static class_243 vec(ProjectState.Vec3 v) {
        return new class_243(v.x(), v.y(), v.z());
    }

    private static ProjectState.Vec3 vec(class_243 v) {
        return new ProjectState.Vec3(v.field_1352, v.field_1351, v.field_1350);
    }

    /** Line drawn as a rotated filled rectangle. */
    private static void line(class_332 ctx, double x0, double y0, double x1, double y1, int thickness, int argb) {
        // Segments shorter than half a unit are skipped, so zero-length arrows draw nothing.
        double len = Math.hypot(x1 - x0, y1 - y0);
        if (len < 0.5) {
            return;
        }
        // The transform is pushed and popped around the drawing, so the rotation does not leak
        // into later drawing.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416((float) x0, (float) y0, 0);
        ctx.method_51448().method_22907(class_7833.field_40718.rotation((float) Math.atan2(y1 - y0, x1 - x0)));
        // Shifting up by half the thickness centres the bar on the line; a thickness of 2 shifts
        // it by -1.
        ctx.method_51448().method_46416(0, -thickness / 2f, 0);
        ctx.method_25294(0, 0, (int) Math.round(len), thickness, argb);
        ctx.method_51448().method_22909();
    }

    private static void flashFrame(class_332 ctx, double[] p) {
        int px = (int) Math.round(p[0]), py = (int) Math.round(p[1]);
        VssDraw.border(ctx, px - 5, py - 5, 11, 11, 1, 0xFFE8823C);
    }

    // ---- FrameOverlay: input ----
    /** Topmost target under the cursor; shared by hit, press, cursor and tip. */
    private GizmoMath.Target targetAt(int mx, int my) {
        boolean scene = sceneTab() && ready();
        // Resolution and priority among play, place, axis and mark belong to GizmoMath.target;
        // this passes the cached positions from the last render.
        return GizmoMath.target(mx + 0.5, my + 0.5, playCenter, scene, edit.placing() != null,
            toFrame(mx, my) != null, edit.selectedId(), arrows, marks);
    }

    @Override
    public boolean hit(int mx, int my) {
        // During the drag, events go to the overlay regardless of the cursor position.
        return drag != Drag.NONE || targetAt(mx, my) != null;
    }

    @Override
    public boolean press(int mx, int my, int button, boolean shift) {
        GizmoMath.Target t = targetAt(mx, my);
        if (t == null) {
            return false;
        }
        // The press position is recorded for every target, because both the drag threshold and the
        // axis drag measure from it.
        pressX = mx;
        pressY = my;
        if (t.kind() == GizmoMath.Target.Kind.PLAY) {
            // A non-left press on the button is consumed but does nothing.
            if (button == 0) {
                drag = Drag.PLAY;
            }
            return true;
        }
        if (t.kind() == GizmoMath.Target.Kind.PLACE) {
            if (button == 0) {
                placeAt(mx, my);
            }
            return true;
        }
        if (t.kind() == GizmoMath.Target.Kind.AXIS) {
            // A right press on an arrow is consumed without starting a drag.
            if (button != 0) {
                return true;
            }
            ProjectState.SceneFx f = edit.selected();
            dragAxis = t.axis();
            dragArrow = arrows[dragAxis];
            // Without a selected effect or an arrow for this axis, the press is still consumed but
            // no drag starts.
            if (f != null && dragArrow != null) {
                dragId = f.id();
                startPos = f.pos();
                startCoord = coord(f.pos(), dragAxis);
                drag = Drag.AXIS;
                // The gesture opens here and closes in release or cancelGesture.
                edit.beginGesture(SceneEdit.KEY_MOVE);
                ActionLog.note("fx:axis " + "xyz".charAt(dragAxis));
            }
            return true;
        }
        // MARK: selects the effect; a left press may start dragging it.
        String id = t.id();
        edit.select(id);
        // Selection comes before the menu, so the right-click menu acts on the mark that was
        // clicked.
        screen.scenePanel().revealSelected();
        if (button == 1) {
            screen.openFxMenu(id, mx, my);
            return true;
        }
        if (button == 0) {
            ProjectState.SceneFx f = edit.find(id);
            dragId = id;
            startPos = f == null ? null : f.pos();
            // startY falls back to 0 when the effect is missing; drag then never leaves
            // POINT_PENDING because startPos is null.
            startY = startPos == null ? 0 : startPos.y();
            // No gesture opens yet, so a plain click only selects.
            drag = Drag.POINT_PENDING;
        }
        return true;
    }

    /** Places a new effect where the cursor ray hits; does nothing without a hit. */
    private void placeAt(int mx, int my) {
        double[] uv = toFrame(mx, my);
        if (uv == null) {
            return;
        }
        ScenePick.Hit h = StubGuard.call("shot.ScenePick.pick", () -> ScenePick.pick(uv[0], uv[1]), null);
        if (h == null) {
            return;
        }
        // place receives the hit's position and normal converted to the model's Vec3.
        edit.place(vec(h.pos()), vec(h.normal()));
        screen.scenePanel().revealSelected();
    }

    private static double coord(ProjectState.Vec3 p, int axis) {
        return axis == 0 ? p.x() : axis == 1 ? p.y() : p.z();
    }

    private static ProjectState.Vec3 withCoord(ProjectState.Vec3 p, int axis, double v) {
        return axis == 0 ? new ProjectState.Vec3(v, p.y(), p.z())
            : axis == 1 ? new ProjectState.Vec3(p.x(), v, p.z())
            : new ProjectState.Vec3(p.x(), p.y(), v);
    }

    @Override
    public boolean drag(int mx, int my) {
        switch (drag) {
            case PLAY, NONE -> {
                return drag != Drag.NONE;
            }
            case POINT_PENDING -> {
                // The drag becomes a move only once the cursor is at least DRAG_U from the press
                // point; for example, a move of (3, 4) is 5 units.
                if (Math.hypot(mx - pressX, my - pressY) < Consts.DRAG_U || startPos == null) {
                    return true;
                }
                drag = Drag.POINT;
                edit.beginGesture(SceneEdit.KEY_MOVE);
                ActionLog.note("fx:drag");
                // The first move is applied at once, so the effect follows the cursor from the
                // crossing event.
                dragPoint(mx, my);
                return true;
            }
            case POINT -> {
                dragPoint(mx, my);
                return true;
            }
            case AXIS -> {
                // The new coordinate comes from the total offset since press applied to
                // startCoord, so repeated drag events do not accumulate error.
                double v = GizmoMath.drag(
                    dragArrow, startCoord, mx - pressX, my - pressY,
                    class_437.method_25442(), class_437.method_25441());
                // Only the dragged coordinate changes. The null normal leaves the normal to
                // SceneEdit.move.
                edit.move(dragId, withCoord(startPos, dragAxis, v), null, SceneEdit.KEY_MOVE);
                return true;
            }
        }
        return true;
    }

    private void dragPoint(int mx, int my) {
        double[] uv = toFrame(mx, my);
        if (uv == null) {
            return;
        }
        ScenePick.Hit h = StubGuard.call("shot.ScenePick.pick", () -> ScenePick.pick(uv[0], uv[1]), null);
        // A hit that is not on a surface is replaced by a pick on the horizontal plane at the
        // press height, so the effect keeps its height over empty space.
        if (h != null && !h.surface()) {
            h = StubGuard.call("shot.ScenePick.pickPlane", () -> ScenePick.pickPlane(uv[0], uv[1], startY), null);
        }
        if (h != null) {
            edit.move(dragId, vec(h.pos()), vec(h.normal()), SceneEdit.KEY_MOVE);
        }
    }

    @Override
    public boolean release(int mx, int my) {
        Drag d = drag;
        // The state resets before the branches, so every release, including an unexpected one,
        // ends the drag.
        drag = Drag.NONE;
        if (d == Drag.NONE) {
            return false;
        }
        if (d == Drag.PLAY) {
            // The animation toggles only if the release lands on the button; pressing it and
            // moving off cancels the toggle.
            if (playHovered(mx, my)) {
                toggleAnimation();
            }
        } else if (d == Drag.AXIS || d == Drag.POINT) {
            edit.endGesture();
        }
        dragArrow = null;
        dragId = null;
        return true;
    }

    /** Toggles the effect animation clock. */
    static void toggleAnimation() {
        ActionLog.note("fx:play");
        StubGuard.run("session.FxClock.toggle", FxClock::toggle);
    }

    @Override
    public boolean escape() {
        // Cancelling placement takes priority over clearing the selection, so one Escape undoes
        // one step.
        if (edit.cancelPlacing()) {
            ActionLog.note("esc:place");
            return true;
        }
        if (sceneTab() && edit.selectedId() != null) {
            edit.select(null);
            ActionLog.note("esc:fx");
            return true;
        }
        return false;
    }

    @Override
    public boolean delete() {
        String id = sceneTab() ? edit.selectedId() : null;
        if (id == null) {
            return false;
        }
        // Any open move gesture is closed before its effect is removed.
        cancelGesture();
        edit.delete(id);
        return true;
    }

    @Override
    public Cursors.Kind cursor(int mx, int my) {
        // During POINT_PENDING and PLAY, the cursor still follows the target under it.
        if (drag == Drag.AXIS || drag == Drag.POINT) {
            return Cursors.Kind.HAND;
        }
        GizmoMath.Target t = targetAt(mx, my);
        if (t == null) {
            return Cursors.Kind.ARROW;
        }
        return t.kind() == GizmoMath.Target.Kind.PLACE ? Cursors.Kind.CROSSHAIR : Cursors.Kind.HAND;
    }

    @Override
    public class_2561 tip(int mx, int my) {
        // During an axis drag the tip shows the effect's current coordinate on that axis.
        if (drag == Drag.AXIS) {
            ProjectState.SceneFx f = edit.find(dragId);
            return f == null ? null
                : VssDraw.tip(GizmoMath.axisTip(dragAxis, coord(f.pos(), dragAxis)), null);
        }
        // Other drags show no tip.
        if (drag != Drag.NONE) {
            return null;
        }
        GizmoMath.Target t = targetAt(mx, my);
        if (t == null) {
            return null;
        }
        if (t.kind() == GizmoMath.Target.Kind.PLAY) {
            // The tip offers the action the button would take, not the current state.
            return VssDraw.tip(paused() ? PLAY_TIP : PAUSE_TIP, PLAY_KEY);
        }
        if (t.kind() == GizmoMath.Target.Kind.MARK) {
            ProjectState.SceneFx f = edit.find(t.id());
            return f == null ? null : VssDraw.tip(SceneEdit.name(f.kind()), null);
        }
        return null;
    }

    @Override
    public void cancelGesture() {
        // Only AXIS and POINT opened a gesture, so only they call endGesture here.
        if (drag == Drag.AXIS || drag == Drag.POINT) {
            edit.endGesture();
        }
        drag = Drag.NONE;
        dragArrow = null;
        dragId = null;
    }

    // ---- debug state ----
    /**
     * Text dump of the overlay state: marks and arrows in gui coordinates and the last ghost hit.
     */
    String describe() {
        StringBuilder sb = new StringBuilder("framed=").append(framed)
            .append(" tab=").append(sceneTab() ? "scene" : "other")
            .append(" selected=").append(edit.selectedId())
            .append(" placing=").append(edit.placing())
            .append(" drag=").append(drag)
            .append(" marks=[");
        List<String> ids = new ArrayList<>(marks.keySet());
        // Ids are sorted so the dump does not depend on hash order.
        ids.sort(null);
        for (int i = 0; i < ids.size(); i++) {
            double[] p = marks.get(ids.get(i));
            sb.append(i > 0 ? "," : "").append(ids.get(i)).append('@')
                .append(Math.round(p[0])).append(',').append(Math.round(p[1]));
        }
        sb.append("] arrows=[");
        for (int i = 0; i < 3; i++) {
            GizmoMath.Arrow a = arrows[i];
            sb.append(i > 0 ? "; " : "").append("xyz".charAt(i))
                .append(a == null ? " -" : " " + Math.round(a.x0()) + ',' + Math.round(a.y0())
                    + "\u2192" + Math.round(a.x1()) + ',' + Math.round(a.y1()));
        }
        // Ghost positions are reported as surface or plane hits. The ghost position stays null
        // while not placing or when the pick fails.
        sb.append("] ghost=").append(ghostAt == null ? "-" : Math.round(ghostAt[0]) + "," + Math.round(ghostAt[1])
            + (ghost != null && ghost.surface() ? " surface" : " plane"));
        return sb.toString();
    }

    /** Text dump of the play button state. */
    String describePlay() {
        return "visible=" + (playCenter != null) + " paused=" + paused()
            + (playCenter == null ? "" : " at=" + Math.round(playCenter[0]) + ',' + Math.round(playCenter[1]));
    }

    /**
     * Gui coordinates of the effect mark when axis is negative, otherwise the middle of that gizmo arrow.
     * Null when it is not shown.
     */
    int[] point(String id, int axis) {
        if (axis >= 0) {
            // An axis of 3 or more gives null rather than an index error.
            GizmoMath.Arrow a = axis < 3 ? arrows[axis] : null;
            return a == null ? null
                : new int[]{(int) Math.round((a.x0() + a.x1()) / 2), (int) Math.round((a.y0() + a.y1()) / 2)};
        }
        double[] p = marks.get(id);
        return p == null ? null : new int[]{(int) Math.round(p[0]), (int) Math.round(p[1])};
    }

    /** { fx0, fy0, fw, fh } in gui of the last frame, or null when not framed. */
    double[] frameU() {
        // A new array is returned each time, so callers cannot change the cached frame.
        return framed ? new double[]{frameX0, frameY0, frameW, frameH} : null;
    }
}
