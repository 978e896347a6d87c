/*
 * Covers three steps of cutting a recording. CutPlanner turns snapshot times into ±5 s windows and
 * a marker list, CutJournal stores the plan and tracks steps, attempts and failures, and PieceJson
 * builds and parses a piece's info. The planning test is pure. The journal test points
 * FabricLoader at a temp dir and writes a minimal index that the journal and the piece info read
 * snapshot details from. It then walks the journal through plan, step and fail calls, reading the
 * outcome back each time through out(), step(), attempt() and unfinished().
 */
package ignis.votivess.store.cut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import ignis.votivess.store.cut.CutJournal.Step;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cut planning: ±5 s windows merged when ≤2 ms apart, the marker grid, the journal and the piece JSON. */
class CutPlanTest {
    @TempDir
    Path dir;

    private static CutPlanner.Snap s(int n, int t) {
        // Builds a snapshot of sid1 numbered n at time t ms into the recording.
        return new CutPlanner.Snap("sid1", n, t, null);
    }

    @Test
    void windowsMergeWithinTwoMsAndClampToTheRecording() {
        // Snap 1 at 3000 gives [0,8000], clamped at 0, and snap 2 at 13002 gives [8002,18002]. The
        // 2 ms gap merges them into [0,18002]. Snap 3 at 28003 gives [23003,33003], clamped to the
        // 30000 ms length, and snap 4 at 40000 also lands in that window. Snap 6 shares snap 3's
        // time and is skipped.
        CutPlanner.Plan p = CutPlanner.plan(List.of(s(2, 13002), s(1, 3000), s(6, 28003), s(3, 28003), s(4, 40000)), 30000);
        assertEquals(2, p.windows().size());
        CutPlanner.Window a = p.windows().get(0), b = p.windows().get(1);
        // A snapshot's position in its piece is its time minus the window start minus the shift:
        // 3000-0-1 gives 2999. For window b, 28003-23003 gives 5000, and snap 4, clamped to 30000,
        // gives 6997.
        assertEquals(List.of(0, 18002, 1), List.of(a.from(), a.to(), a.shift()));
        assertEquals(List.of(23003, 30000), List.of(b.from(), b.to()));
        // A piece is named from the first and last snapshot numbers in its window, two digits
        // each.
        assertEquals(List.of("s01-02", "s03-04"), List.of(a.pieceName(), b.pieceName()));
        assertEquals(List.of(2999, 13001), a.snaps().stream().map(CutPlanner.SnapAt::at).toList());
        assertEquals(List.of(5000, 6997), b.snaps().stream().map(CutPlanner.SnapAt::at).toList());
        assertEquals(1, p.skipped().size());
        assertTrue(p.skipped().get(0).startsWith("№6"), p.skipped().toString());
        // Snapshot markers keep their original times, and snap 4 is placed at the 30000 end. The
        // cut markers sit at the start, at window a's end 18002 with a split at 18003, at window
        // b's start 23003, and after b at 30000 and 30001.
        assertEquals(List.of("_RM_START_CUT@0", "_RM_END_CUT@1", "votivess:sid1:1@3000", "votivess:sid1:2@13002",
                        "_RM_START_CUT@18002", "_RM_SPLIT@18003", "_RM_END_CUT@23003", "votivess:sid1:3@28003",
                        "votivess:sid1:4@30000", "_RM_START_CUT@30000", "_RM_SPLIT@30001"),
                p.markers().stream().map(m -> m.name() + "@" + m.time()).toList());

        // Windows [0,10000] and [10002,20002] are 2 ms apart and merge; moving snap 2 to 15003
        // makes the gap 3 ms and keeps two windows.
        assertEquals(1, CutPlanner.plan(List.of(s(1, 5000), s(2, 15002)), 60000).windows().size());
        assertEquals(2, CutPlanner.plan(List.of(s(1, 5000), s(2, 15003)), 60000).windows().size());
        // A snapshot at 0 in a recording 1 ms long is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> CutPlanner.plan(List.of(s(1, 0)), 1));
    }

    @Test
    void journalKeepsThePlanAndResumesFromTheFailedStep() throws IOException {
        FabricLoader.setup(dir, new String[0], List.of());
        String base = "2024_07_01_12_00_00";
        Files.createDirectories(dir.resolve("votivess/index"));
        // The index supplies wall, dim and cam for snapshot 1 and logSid for snapshot 2, which
        // later appear in the piece info.
        Files.writeString(dir.resolve("votivess/index/" + base + ".json"), "{\"recording\":{\"sid\":\"sid1\"},"
                + "\"snaps\":[{\"n\":1,\"wall\":11,\"dim\":\"minecraft:overworld\",\"cam\":{\"x\":1}},"
                + "{\"n\":2,\"wall\":12,\"logSid\":\"L2\"}],\"outputs\":[{\"k\":0,\"name\":\"" + base + ".mcpr\"}]}");
        // Snapshots at 3000 and 4000 in 20000 ms give a single window [0,9000], which puts them at
        // 2999 and 3999 in the piece.
        CutJournal.plan(base, 0, CutPlanner.plan(List.of(s(1, 3000), s(2, 4000)), 20000).windows());
        CutJournal.Out out = CutJournal.out(base, 0);
        assertEquals(Step.LINKED, out.resumeFrom());
        CutJournal.PieceRow piece = out.pieces().get(0);
        assertEquals(List.of("s01-02", "0", "9000", "false"),
                List.of(piece.id(), "" + piece.from(), "" + piece.to(), "" + piece.verified()));
        assertEquals(List.of(new CutJournal.PieceSnap(1, 2999), new CutJournal.PieceSnap(2, 3999)), piece.snaps());

        CutJournal.step(base, 0, Step.APPLYING);
        // Each attempt() call counts up, so two calls return 1 and then 2.
        assertEquals(List.of(1, 2), List.of(CutJournal.attempt(base, 0), CutJournal.attempt(base, 0)));
        // The failure keeps APPLYING as the step to resume from. A needed size of 0 is reported as
        // 1, and the ref then shows up in unfinished().
        CutJournal.failNoSpace(base, 0, Step.APPLYING, 0);
        out = CutJournal.out(base, 0);
        assertEquals(List.of("FAILED", "APPLYING", "NO_SPACE", "1"),
                List.of("" + out.step(), "" + out.resumeFrom(), out.error(), "" + out.needBytes()));
        assertEquals(List.of(new CutJournal.Ref(base, 0, Step.APPLYING)), CutJournal.unfinished());
        // A plain failure replaces the error, keeps the resume step and resets needBytes to 0.
        CutJournal.fail(base, 0, "again");
        out = CutJournal.out(base, 0);
        assertEquals(List.of("APPLYING", "again", "0"), List.of("" + out.resumeFrom(), out.error(), "" + out.needBytes()));
        // Reaching APPLIED clears the failed step and the error, and APPLIED becomes the resume
        // point.
        CutJournal.step(base, 0, Step.APPLIED);
        out = CutJournal.out(base, 0);
        assertEquals(List.of("APPLIED", "null", "null"), List.of("" + out.resumeFrom(), "" + out.failedAt(), "" + out.error()));
        CutJournal.step(base, 0, Step.CLEANED);
        // After CLEANED, a later failure no longer changes the step, and nothing is reported as
        // unfinished.
        CutJournal.fail(base, 0, Step.VERIFIED, "late");
        assertEquals(Step.CLEANED, CutJournal.step(base, 0));
        assertEquals(List.of(), CutJournal.unfinished());

        // The piece's own info, as written into its .mcpr.
        CutJournal.Rec rec = CutJournal.read(base);
        Map<Integer, CutJournal.SnapRow> rows = Map.of(1, rec.snaps().get(0), 2, rec.snaps().get(1));
        // Snapshot 9 has no row in the index, so its entry in the info can only carry n and at.
        CutJournal.PieceRow withLost = new CutJournal.PieceRow("s01-09", null, null, 0, 9000,
                List.of(new CutJournal.PieceSnap(1, 2999), new CutJournal.PieceSnap(2, 3999), new CutJournal.PieceSnap(9, 5000)),
                0, false);
        // The info is serialized with bytes() and parsed back, so the assertions check the round
        // trip.
        JsonObject info = PieceJson.parse(new ByteArrayInputStream(
                PieceJson.bytes(PieceJson.pieceInfo(base, "sid1", 0, withLost, rows, null))));
        assertEquals(List.of(1, 2, 9), PieceJson.snapNumbers(info));
        // The piece's logSid comes from snapshot 2's index row, the only one that has one.
        assertEquals("L2", info.get("logSid").getAsString());
        assertEquals("{\"n\":1,\"at\":2999,\"wall\":11,\"cam\":{\"x\":1},\"dim\":\"minecraft:overworld\"}",
                info.getAsJsonArray("snaps").get(0).toString());
        assertEquals("{\"n\":9,\"at\":5000}", info.getAsJsonArray("snaps").get(2).toString());
        assertEquals(List.of("s01-09", "0", "9000", "votivess-1"), List.of(info.get("piece").getAsString(),
                info.get("srcFromMs").getAsString(), info.get("srcToMs").getAsString(), info.get("cutter").getAsString()));
        // Both a JSON array and a truncated object must be rejected with IOException.
        for (String bad : new String[]{"[1]", "{\"v\":"})
            assertThrows(IOException.class, () -> PieceJson.parse(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8))));
    }
}
