/*
 * Checks that CutPlanner merges snap windows whose gap is at most two ms, and that PieceJson
 * writes a piece's snaps and reads them back.
 */
package daldelin.ss.spike.replay.cut;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The spike's own planner and piece info, which the autopilot's cut and the spike replay session use. */
class SpikeCutPlanTest {

    @Test
    void windowsMergeWithinTwoMsAndPieceSnapsReadBack() {
        CutPlanner.Pose pose = CutPlanner.Pose.ofMarker(1, 2, 3, 90f, 0f);
        List<CutPlanner.Snap> in = List.of(new CutPlanner.Snap("sid1", 1, 5000, pose),
                new CutPlanner.Snap("sid1", 2, 15002, CutPlanner.Pose.ofMarker(0, 0, 0, 0f, 0f)),
                new CutPlanner.Snap("sid1", 3, 25005, null));
        CutPlanner.Plan p = CutPlanner.plan(in, 60000);
        // The expected windows are ±5000 ms around each snap. 0-10000 and 10002-20002 are 2 ms
        // apart and merge into s01-02, while 20005-30005 starts 3 ms after 20002 and stays alone
        // as s03.
        assertEquals(List.of("s01-02@0-20002", "s03@20005-30005"),
                p.windows().stream().map(w -> w.pieceName() + "@" + w.from() + "-" + w.to()).toList());

        var info = PieceJson.pieceInfo("base", "sid1", p.windows().get(0));
        // With the second snap's sid removed, the read-back is still expected to give "sid1" for
        // it.
        info.getAsJsonArray("snaps").get(1).getAsJsonObject().remove("sid");
        List<PieceJson.SnapInfo> read = PieceJson.readSnaps(info);
        assertEquals(List.of(new PieceJson.SnapInfo("sid1", 1, 4999, pose), new PieceJson.SnapInfo("sid1", 2, 15001, null)), read);
        assertEquals("votivess:sid1:2", read.get(1).markerName());
    }
}
