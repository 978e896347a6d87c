/*
 * Tests the gizmo geometry as pure functions, without starting the game. An arrow is built from an
 * axis index, a start point, an end point and a length in blocks. drag and target take those
 * arrows together with mouse coordinates and flags.
 */
package ignis.votivess.ui.workshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ignis.votivess.ui.workshop.GizmoMath.Arrow;
import ignis.votivess.ui.workshop.GizmoMath.Target;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The scene effect's gizmo: axis drags with their snapping, and what a press grabs. */
class GizmoMathTest {
    @Test
    void axisDragFollowsTheArrowAndSnaps() {
        // The X axis drawn 40 px to the right for 2 blocks: 20 px per block.
        Arrow x = GizmoMath.arrow(0, 100, 100, 140, 100, 2);
        assertEquals(10.0 + 1.0 / 16, GizmoMath.drag(x, 10, 1.3, 50, false, false), 1e-9, "1/16 of a block");
        assertEquals(10.0, GizmoMath.drag(x, 10, 4, 0, true, false), 1e-9, "Shift: half a block");
        // 10.215 lies on neither the 1/16 grid nor the half-block grid, which shows that Ctrl
        // turns rounding off.
        assertEquals(10.215, GizmoMath.drag(x, 10, 4.3, 0, true, true), 1e-9, "Ctrl: free");
        // An arrow whose end is 300 px above its start is cut to 56 px, so its y1 is 0 − 56.
        assertEquals(-56, GizmoMath.arrow(1, 0, 0, 0, -300, 1).y1(), 1e-9, "long arrows are drawn 56 px");
        // When the start and end are only half a pixel apart on each axis, no arrow is built.
        assertNull(GizmoMath.arrow(2, 5, 5, 5.5, 5.5, 1), "an axis pointing at the camera");
        assertEquals("X 1,500", GizmoMath.axisTip(0, 1.5));
    }

    @Test
    void pressGrabsPlayThenAxesThenMarks() {
        // The null in slot 1 stands for an axis that has no arrow. The AXIS index in the results
        // is the index in this array.
        Arrow[] arrows = {GizmoMath.arrow(0, 100, 100, 140, 100, 1), null, GizmoMath.arrow(2, 100, 100, 100, 60, 1)};
        Map<String, double[]> marks = Map.of("a", new double[] {100, 100}, "b", new double[] {120, 103});
        double[] play = {20, 20};
        assertEquals(Target.Kind.PLAY, GizmoMath.target(25, 25, play, false, false, true, null, arrows, marks).kind());
        assertNull(GizmoMath.target(120, 103, play, false, false, true, "a", arrows, marks), "not on the scene tab");
        // (120,102) is 2 px from the X arrow, which runs from 100 to 140 at y 100. It is also only
        // 1 px from mark b. The axis still wins.
        assertEquals(new Target(Target.Kind.AXIS, 0, "a"), GizmoMath.target(120, 102, play, true, false, true, "a", arrows, marks));
        // (121,106) is 6 px off the X arrow's line but about 3.2 px from b, so the mark is taken.
        assertEquals(new Target(Target.Kind.MARK, -1, "b"), GizmoMath.target(121, 106, play, true, false, true, "a", arrows, marks));
        // With the fifth argument true, the same point gives PLACE instead of the axis.
        assertEquals(new Target(Target.Kind.PLACE, -1, null), GizmoMath.target(120, 102, play, true, true, true, "a", arrows, marks));
        assertNull(GizmoMath.target(300, 300, play, true, false, true, "a", arrows, marks));
        // Two marks at the same distance: the smaller id wins, whatever the map's order.
        assertEquals("m", GizmoMath.target(0, 3, null, true, false, true, null, new Arrow[0],
                Map.of("z", new double[] {3, 3}, "m", new double[] {-3, 3})).id());
    }
}
