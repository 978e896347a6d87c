/*
 * Plays a session through GameRun and checks the pause menu's way into the workshop. Before any
 * snapshot there is no button; after F7 a button with count 1 switches to the saving screen and,
 * once the log reports the workshop open, to the workshop showing that one snapshot. A cut piece
 * named s01.mcpr must exist afterwards.
 */
package ignis.votivess.ui.saving;

import static ignis.votivess.workshop.WorkshopPlay.click;
import static ignis.votivess.workshop.WorkshopPlay.screen;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 13: the pause menu's "В СС-ки · N" (only once the recording holds snapshots) leaves the
 * server, shows "Сохраняю слепки" while the recording is saved and cut, then opens the workshop.
 */
class PauseToWorkshopJobTest {
    @TempDir
    Path dir;

    @Test
    void pauseButtonSavesCutsAndOpensTheWorkshop() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            g.ask("join");
            g.ask("wait 40");
            g.ask("key ESCAPE");
            assertFalse(screen(g).contains("В СС-ки"), "no snapshots yet, no button");
            // The second ESCAPE closes the pause menu so that F7 reaches the game.
            g.ask("key ESCAPE");
            g.ask("key F7");
            g.ask("wait 40");
            g.ask("key ESCAPE");
            click(g, "button \"В СС-ки · 1\"", 20, 10);
            // Read at once, without the wait that screen() adds, so the saving screen is caught
            // before it moves on.
            String saving = g.ask("screen");
            assertTrue(saving.contains("SaveProgressScreen world false"), saving);
            g.awaitLog(l -> l.contains("workshop: READY OPEN"), 90);
            String ws = screen(g);
            assertTrue(ws.contains("WorkshopScreen world true") && ws.contains("слепок 1 из 1"), ws);
            g.quit();
        }
        try (Stream<Path> pieces = Files.walk(dir.resolve("replay_recordings/votivess"))) {
            assertTrue(pieces.anyMatch(p -> p.getFileName().toString().equals("s01.mcpr")));
        }
    }
}
