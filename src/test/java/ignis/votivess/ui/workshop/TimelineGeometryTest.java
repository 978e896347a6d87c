package ignis.votivess.ui.workshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.ui.workshop.TimelineGeometry.Label;
import ignis.votivess.ui.workshop.TimelineGeometry.LabelKind;
import ignis.votivess.ui.workshop.TimelineGeometry.Tick;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The timeline under the viewfinder: time to pixels and back, the tick grid, the labels. */
class TimelineGeometryTest {
    @Test
    void clicksMapToTimeWithinThePiece() {
        // 10 + 200 × 1 000 / 4 000 = 60, and timeAt maps it back.
        assertEquals(60, TimelineGeometry.pos(10, 200, 4_000, 1_000));
        assertEquals(1_000, TimelineGeometry.timeAt(10, 200, 4_000, 60));
        // Times are clamped to 0 and the piece's length.
        assertEquals(0, TimelineGeometry.timeAt(10, 200, 4_000, 2));
        assertEquals(4_000, TimelineGeometry.timeAt(10, 200, 4_000, 400));
        assertEquals(0, TimelineGeometry.timeAt(10, 200, 0, 60), "unknown length");
        // The mark stays a pixel inside the track at both ends.
        assertEquals(11, TimelineGeometry.markX(10, 200, 4_000, 0));
        // 10 + 200 - 1 = 209.
        assertEquals(209, TimelineGeometry.markX(10, 200, 4_000, 4_000));
    }

    @Test
    void ticksAreLaidFromTheSnapAndHalfTicksNeedRoom() {
        List<Tick> t = TimelineGeometry.ticks(0, 40, 3_000, 1_200);
        // Whole seconds counted from the snap at 1 200: 200, 1 200 and 2 200. 40 px leaves no room
        // for half ticks.
        assertEquals(List.of(200, 1_200, 2_200), t.stream().map(Tick::t).toList());
        assertTrue(t.stream().allMatch(Tick::second));
        // 160 px for 10 s leaves room for half ticks.
        List<Tick> fine = TimelineGeometry.ticks(0, 160, 10_000, 1_000);
        assertTrue(fine.get(0).t() == 0 && fine.get(0).second());
        assertFalse(fine.get(1).second()); // 500: half a second off the snap
        // The track ends at 0 + 160, so the last x is 159.
        assertEquals(159, fine.get(fine.size() - 1).x(), "the last tick is clamped into the track");
    }

    @Test
    void labelsThatCollideAreHiddenInPriorityOrder() {
        // Every label 30 px wide on a 100 px track: the offset wins over the snap label next to it.
        List<Label> l = TimelineGeometry.labels(0, 100, 4_000, 1_000, 1_400, false, s -> 30);
        assertEquals(List.of(LabelKind.OFFSET, LabelKind.SNAP, LabelKind.LEFT, LabelKind.RIGHT),
                l.stream().map(Label::kind).toList());
        // 1 400 - 1 000 = 400 ms.
        assertEquals("+0,4 с", l.get(0).text());
        assertEquals(List.of(true, false, false, true), l.stream().map(Label::shown).toList());
        // The ends show times from the snap: 0 - 1 000 and 4 000 - 1 000.
        assertEquals("-1 с", l.get(2).text());
        assertEquals("+3 с", l.get(3).text());
        // 100 - 30: the right label ends at the track's end.
        assertEquals(70, l.get(3).x());
        // Compact: only the ends; a cursor under 0.1 s off the snap has no offset label.
        assertEquals(2, TimelineGeometry.labels(0, 100, 4_000, 1_000, 1_400, true, s -> 30).size());
        // 1 099 - 1 000 = 99 ms, under 0.1 s, so only three labels.
        assertEquals(3, TimelineGeometry.labels(0, 300, 4_000, 1_000, 1_099, false, s -> 30).size());
        // Rounded to one decimal, so -1.25 shows as -1,3.
        assertEquals("-1,3 с", TimelineGeometry.offset(-1_250));
    }
}
