package ignis.votivess.ui.gallery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 8: after a recording with a snapshot the gallery lists its session and card; «ОСТАВИТЬ ИМЯ»
 * answers ReplayMod's name dialog, and deleting the snapshot removes its piece and index row.
 */
class GalleryJobTest {
    @TempDir
    Path dir;

    @Test
    void listsTheCardKeepsTheNameAndDeletesTheSnapshot() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            g.ask("join");
            g.ask("key F7");
            g.ask("wait 40");
            g.ask("leave");
            String cut = g.awaitLog(l -> l.contains("кусков проверены, лежат в"), 60);
            String base = cut.replaceAll(".*DaldelinSS cut: (\\S+) выход.*", "$1");
            Path piece = dir.resolve("replay_recordings/votivess/" + base + "/s01.mcpr");
            assertTrue(Files.isRegularFile(piece));
            Matcher b = Pattern.compile("button \"СС-ки[^\"]*\" at (\\d+) (\\d+)").matcher(screen(g));
            assertTrue(b.find());
            g.ask("click " + (Integer.parseInt(b.group(1)) + 10) + " " + (Integer.parseInt(b.group(2)) + 10));

            String gallery = screen(g);
            assertTrue(gallery.contains("GalleryScreen") && gallery.contains(" · 1 слепок · запись"), gallery);
            assertTrue(gallery.contains("text \"ReplayMod ждёт имя записи"), gallery);
            click(g, gallery, "О С Т А В И Т Ь   И М Я");
            assertFalse(screen(g).contains("ReplayMod ждёт имя записи"));
            assertTrue(Files.isRegularFile(dir.resolve("replay_recordings/" + base + ".mcpr")));

            g.ask("key RIGHT");
            g.ask("key DELETE");
            assertTrue(screen(g).contains("text \"Удалить слепок №1?\""));
            g.ask("key ENTER");
            g.ask("wait 20");
            assertTrue(screen(g).contains("text \"Слепков пока нет\""));
            g.quit();
            assertFalse(Files.exists(piece));
            String index = Files.readString(dir.resolve("votivess/index/" + base + ".json"));
            assertEquals(0, JsonParser.parseString(index).getAsJsonObject().getAsJsonArray("snaps").size(), index);
        }
    }

    /** Clicks a little inside the drawn text {@code label}. */
    private static void click(GameRun g, String screen, String label) throws Exception {
        Matcher m = Pattern.compile("text \"" + Pattern.quote(label) + "\" at (\\d+) (\\d+)").matcher(screen);
        assertTrue(m.find(), label);
        g.ask("click " + (Integer.parseInt(m.group(1)) + 8) + " " + (Integer.parseInt(m.group(2)) + 4));
    }

    /** The screen after a frame has been drawn, so its texts are current. */
    private static String screen(GameRun g) throws Exception {
        g.ask("wait 5");
        return g.ask("screen");
    }
}
