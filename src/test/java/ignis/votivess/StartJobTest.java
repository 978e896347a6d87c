/*
 * Starts the game with no -D properties. It then checks the first screen's class and button list,
 * and scans the whole log for the load line and for any initialisation failure text.
 */
package ignis.votivess;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the mod starts, every module initialises and the title screen shows the "СС-ки" button. */
class StartJobTest {
    @TempDir
    Path dir;

    @Test
    void startsWithTheGalleryButtonOnTheTitleScreen() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            String screen = g.ask("screen");
            assertTrue(screen.contains("screen net.minecraft.class_442"), screen);
            assertTrue(screen.contains("button \"СС-ки\""), screen);
            assertTrue(g.logText().contains("DaldelinSS: загружен"), g.logText());
            assertTrue(!g.logText().contains("не инициализирован"), g.logText());
            g.quit();
        }
    }
}
