/*
 * Follows a recording from leaving the server to a finished cut. It polls the screen for the title
 * plate, waits for the index state CUT, then checks the name dialog, the cut record in the index,
 * and the piece file against the full recording.
 */
package ignis.votivess.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.GameRun;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5: leaving the server saves the ReplayMod recording and shows its name dialog; the recording
 * is linked and cut into a piece around the snapshot, the index goes to CUT, and the title plate
 * shows the cutting.
 */
class SaveCutJobTest {
    @TempDir
    Path dir;

    @Test
    void leavingSavesAndCutsThePieceWithTheTitlePlate() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            CaptureRun.joinAndSnap(g);
            g.ask("wait 140"); // 7 s on: the ±5 s window ends before the recording does
            g.ask("leave");
            String plate = "";
            // Polls at most 100 times, one short wait apart, and strips spaces from the screen
            // dump before matching.
            for (int i = 0; i < 100 && !plate.contains("СЛЕПКИ"); i++) {
                plate = g.ask("screen").replace(" ", "");
                g.ask("wait 1");
            }
            // Either text is accepted, because the cut may already be finished by the time the
            // plate is read.
            assertTrue(plate.contains("вырезаю") || plate.contains("готово"), plate);

            // until treats a throw as not yet, so a null index or a missing field just keeps it
            // waiting.
            CaptureRun.until(g, () -> CaptureRun.index(dir).getAsJsonObject("recording")
                    .get("state").getAsString().equals("CUT"), 60);
            String title = g.ask("screen");
            JsonObject index = CaptureRun.index(dir);
            String base = index.getAsJsonObject("recording").get("base").getAsString();
            String sid = index.getAsJsonObject("recording").get("sid").getAsString();
            assertTrue(title.contains("text \"Name of the replay:\"") && title.contains("text \"" + base + "\""), title);
            // Only the first output and its first piece are checked.
            JsonObject cut = index.getAsJsonArray("outputs").get(0).getAsJsonObject().getAsJsonObject("cut");
            assertEquals("CLEANED", cut.get("step").getAsString());
            assertTrue(cut.getAsJsonArray("pieces").get(0).getAsJsonObject().get("verified").getAsBoolean(), cut.toString());

            Path piece = dir.resolve("replay_recordings/votivess/" + base + "/s01.mcpr");
            Path full = dir.resolve("replay_recordings/recording/" + base + ".mcpr");
            assertTrue(CaptureRun.entry(piece, "markers.json").contains("\"votivess:" + sid + ":1\""));
            assertEquals("s01", meta(piece, "votivess.json").get("piece").getAsString());
            int pieceMs = meta(piece, "metaData.json").get("duration").getAsInt();
            // The piece must be non-empty and shorter than the full recording, since it covers
            // only the window around the snapshot.
            assertTrue(pieceMs > 0 && pieceMs < meta(full, "metaData.json").get("duration").getAsInt(), "piece " + pieceMs);
            // The work copy for this sid under .work must be gone once the cut is cleaned.
            assertFalse(Files.exists(dir.resolve("replay_recordings/votivess/.work/vss-" + sid + "-0.mcpr")));
            g.quit();
        }
    }

    private static JsonObject meta(Path mcpr, String entry) throws Exception {
        return JsonParser.parseString(CaptureRun.entry(mcpr, entry)).getAsJsonObject();
    }
}
