/*
 * Runs the game twice through GameRun against one temp dir to check rescue at startup. The first
 * run joins, presses F7 and waits, and closing the run ends the game mid-recording, leaving one
 * index and a .mcpr.tmp folder. Before the second start the test adds an index for LOST, whose
 * recording has no files, plus its .mcpr.no_recover file. The second run must restore and cut the
 * first recording and open the rescue modal for LOST, where a click on the delete button removes
 * it. Files and index states are checked only after the second run has quit.
 */
package ignis.votivess.store.rescue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 7: at the next start a recording left by a crash is rescued and cut into its pieces, and a
 * recording with snapshots whose files are gone is shown in the rescue modal, which deletes it.
 */
class RescueJobTest {
    /**
     * Base of a recording that has an index and a snapshot but no recording files on disk.
     */
    private static final String LOST = "2024_05_01_10_00_00";
    @TempDir
    Path dir;

    @Test
    void crashedRecordingIsCutAtTheNextStartAndALostOneIsDiscarded() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            g.ask("join");
            g.ask("key F7");
            g.ask("wait 300");
        } // close() kills the game in the middle of the recording
        List<Path> indexes;
        try (var s = Files.list(dir.resolve("votivess/index"))) {
            indexes = s.toList();
        }
        // The crashed run must leave exactly one index, and its base names the temp folder that
        // must survive until the next start.
        assertEquals(1, indexes.size());
        String base = indexes.get(0).getFileName().toString().replace(".json", "");
        Path tmp = dir.resolve("replay_recordings/recording/" + base + ".mcpr.tmp");
        assertTrue(Files.isDirectory(tmp));
        // LOST is left in SAVING with one snapshot and no outputs, and the assertions after the
        // second run expect FAILED with an output marked missing.
        Files.writeString(dir.resolve("votivess/index/" + LOST + ".json"), "{\"v\":1,\"recording\":{\"base\":\"" + LOST
                + "\",\"sid\":\"0badc0de\",\"state\":\"SAVING\",\"startWall\":1714557600000},"
                + "\"snaps\":[{\"n\":1,\"marker\":\"votivess:0badc0de:1\",\"t\":500,\"wall\":1714557600500}],\"outputs\":[]}");
        Path noRecover = Files.createFile(dir.resolve("replay_recordings/" + LOST + ".mcpr.no_recover"));

        try (GameRun g = GameRun.start(dir)) {
            // Waits for the log line reporting that this base was restored before looking at the
            // screen.
            g.awaitLog(l -> l.contains("спасённая запись " + base + " восстановлена как"), 60);
            g.ask("wait 5");
            String modal = g.ask("screen");
            assertTrue(modal.contains("RescueModalScreen") && modal.contains("text \"Запись не восстановилась\""), modal);
            // The modal dump lists each text with its position, and the click goes 8 right and 4
            // down from that point so it lands on the button.
            Matcher m = Pattern.compile("text \"Удалить запись\" at (\\d+) (\\d+)").matcher(modal);
            assertTrue(m.find(), modal);
            g.ask("click " + (Integer.parseInt(m.group(1)) + 8) + " " + (Integer.parseInt(m.group(2)) + 4));
            g.awaitLog(l -> l.contains("запись " + LOST + " удалена по кнопке игрока"), 30);
            // Once the recording is deleted, the modal must be replaced by the screen named in the
            // check.
            assertTrue(g.ask("screen").startsWith("screen net.minecraft.class_442"));
            g.ask("wait 10");
            g.quit();
        }
        // The temp folder is gone and the restored full recording sits in replay_recordings. Piece
        // s01 is under votivess/<base>, and the index reads CUT.
        assertFalse(Files.exists(tmp));
        assertTrue(Files.isRegularFile(dir.resolve("replay_recordings/votivess/" + base + "/s01.mcpr")));
        assertTrue(Files.isRegularFile(dir.resolve("replay_recordings/" + base + ".mcpr")));
        assertEquals("CUT", index(base).getAsJsonObject("recording").get("state").getAsString());
        JsonObject lost = index(LOST);
        assertEquals("FAILED", lost.getAsJsonObject("recording").get("state").getAsString());
        assertEquals("missing", lost.getAsJsonArray("outputs").get(0).getAsJsonObject().get("fullState").getAsString());
        // The no_recover file of the deleted recording is removed as well.
        assertFalse(Files.exists(noRecover));
    }

    private JsonObject index(String base) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("votivess/index/" + base + ".json"))).getAsJsonObject();
    }
}
