/*
 * In both cases the process stops by itself after the quit command, and awaitExit sends nothing.
 * An exit code of 0 therefore shows that the mod finished its own wait or discard.
 */
package ignis.votivess.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6: quitting while a recording with snapshots is live holds the game on the wait screen until
 * ReplayMod has saved it; a recording without snapshots is thrown away, and the exit waits for that.
 */
class QuitJobTest {
    @TempDir
    Path dir;

    @Test
    void quitWaitsUntilTheRecordingWithASnapshotIsSaved() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            CaptureRun.joinAndSnap(g);
            g.ask("wait 10");
            // Here the quit answer is expected to say running true, with the wait screen next.
            // Without snapshots it says running false.
            assertEquals("quit: running true", g.ask("quit"));
            String screen = g.ask("screen");
            assertTrue(screen.startsWith("screen ignis.votivess.ui.saving.ExitWaitScreen world false"), screen);
            assertEquals(0, g.awaitExit(60));
            // The index and the .mcpr are read only after the process has exited, when nothing
            // more is written to them.
            String base = CaptureRun.index(dir).getAsJsonObject("recording").get("base").getAsString();
            Path full = dir.resolve("replay_recordings/recording/" + base + ".mcpr");
            assertTrue(CaptureRun.entry(full, "markers.json").contains("\"votivess:"), g.logText());
            assertFalse(g.logText().contains("отброшена"), g.logText());
        }
    }

    @Test
    void quitDiscardsARecordingWithoutSnapshots() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            g.ask("join");
            g.awaitLog(l -> l.contains("(запись идёт)"), 30);
            g.ask("wait 20");
            assertEquals("quit: running false", g.ask("quit"));
            assertEquals(0, g.awaitExit(60));
            assertTrue(g.logText().contains("без слепков отброшена"), g.logText());
        }
        // The folder is listed after the try block has closed the game, and it must be empty, .tmp
        // folder included.
        try (Stream<Path> left = Files.list(dir.resolve("replay_recordings/recording"))) {
            assertEquals(0, left.count(), "the recording and its .tmp folder are gone");
        }
    }
}
