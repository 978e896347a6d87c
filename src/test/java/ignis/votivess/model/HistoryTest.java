/*
 * Drives History through a stub host that holds the current ProjectState, plus a settable clock.
 * edit records one step from the current state to the next under a key and a time, then advances
 * the state. text and cam build states that differ in the text group or in one snapshot's camera.
 * undo and redo take the current snapshot number; steps that touch only another snapshot are
 * passed silently and counted.
 */
package ignis.votivess.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Undo history: merging of quick edits, gestures, and steps hidden from the current snapshot. */
class HistoryTest {
    private ProjectState state = ProjectState.empty("b", null);
    private long now;
    /**
     * travelTo replaces the held state, so the effect of undo and redo is observed through the
     * state field.
     */
    private final History h = new History(new History.Host() {
        @Override public ProjectState state() { return state; }
        @Override public void travelTo(ProjectState s) { state = s; }
    }, () -> now);

    /**
     * record must receive the old state before the field is overwritten.
     */
    private void edit(ProjectState next, String key, long at) {
        now = at;
        h.record(state, next, key);
        state = next;
    }

    private static ProjectState text(ProjectState s, String ref) {
        var g = new ProjectState.Group("g1", 0.1, 0.1, null, 60, List.of(ProjectState.Line.of(ref, "h")), null);
        return s.withText(s.text().withGroup(g));
    }

    private static ProjectState cam(ProjectState s, int snap, double yaw) {
        var c = new ProjectState.Camera("free", null, yaw, 0, 4, null, 70, null);
        return s.withSnap(snap, ProjectState.Snap.EMPTY.withCamera(c));
    }

    @Test
    void editsOfOneKeyMergeWhileQuickAndGesturesMakeOneStep() {
        ProjectState s0 = state;
        edit(text(state, "a"), "type", 0);
        edit(text(state, "ab"), "type", 1000);
        // Merging measures from the previous edit of the series: 2100 comes 1100 ms after 1000 and
        // merges, while 3400 comes 1300 ms after 2100 and starts a new step.
        edit(text(state, "abc"), "type", 2100); // 1100 ms after the last one: still the same series
        assertEquals(1, h.undoDepth());
        edit(text(state, "abcd"), "type", 3400); // a pause: a new step
        edit(text(state, "x"), "other", 3500);  // another key: a new step
        edit(text(state, "y"), null, 3600);
        edit(text(state, "z"), null, 3700);     // no key never merges
        // The five steps are the typing series, abcd, other and the two keyless edits.
        assertEquals(5, h.undoDepth());
        edit(state.withView(state.view().withN(9)), "view", 3800);
        assertEquals(5, h.undoDepth(), "a view change is not recorded");

        // Inside a gesture, both drag edits form one step even though they are 5000 ms apart.
        h.beginGesture("drag");
        edit(text(state, "d1"), "drag", 4000);
        edit(text(state, "d2"), "drag", 9000);
        h.endGesture();
        assertEquals(6, h.undoDepth());
        // Six undos at snapshot 0 return to the start text, and one more returns null.
        for (int i = 0; i < 6; i++) h.undo(0);
        assertEquals(s0.text(), state.text());
        assertEquals(9, state.view().n(), "undo keeps the live view");
        assertNull(h.undo(0));
    }

    @Test
    void undoAndRedoSkipStepsHiddenFromTheCurrentSnapshot() {
        ProjectState s0 = state;
        edit(text(state, "a"), "t", 0);
        ProjectState s1 = state;
        edit(cam(state, 2, 30), "cam", 5000);
        ProjectState s2 = state;
        edit(cam(state, 5, 60), "cam", 10000);
        ProjectState s3 = state;

        History.Travel t = h.undo(5);
        assertEquals(s2.bySnap(), state.bySnap());
        assertEquals(0, t.silent());
        t = h.undo(5); // the snap-2 camera change is invisible from snap 5: passed silently
        assertEquals(1, t.silent());
        assertEquals(s0.text(), state.text());
        assertTrue(state.bySnap().isEmpty());
        assertFalse(h.canUndo(5));

        assertTrue(h.canRedo(5));
        h.redo(5);
        assertEquals(s1.text(), state.text());
        t = h.redo(5);
        assertEquals(1, t.silent());
        assertEquals(s3.bySnap(), state.bySnap());
        assertFalse(h.canRedo(5));

        // From snap 3 neither camera change (snaps 2 and 5) is visible, so one undo passes both
        // silently and then undoes the text edit.
        assertEquals(2, h.undo(3).silent(), "from snap 3 both camera steps are passed silently");
        assertEquals(s0.text(), state.text());
        assertTrue(state.bySnap().isEmpty());
    }
}
