package ignis.votivess.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** V2: the frame's before-HUD point reads the shot F7 armed, so the quick frame reaches the disk. */
class HooksTest {
    @TempDir
    Path dir;

    @Test
    void beforeHudPointWritesTheQuickFrame() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            g.cmd("join");
            g.cmd("wait 20");
            g.cmd("key F7");
            // Without V2 the shot is dropped as "timeout" after 2 s and no PNG is written.
            Path png = null;
            for (int i = 0; i < 20 && png == null; i++) {
                g.cmd("wait 20");
                png = find(dir.resolve("votivess/quick"), "s01.png");
            }
            assertTrue(png != null && Files.size(png) > 0, g.logText());
            g.quit();
        }
    }

    private static Path find(Path root, String name) throws Exception {
        if (!Files.isDirectory(root)) {
            return null;
        }
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(null);
        }
    }
}
