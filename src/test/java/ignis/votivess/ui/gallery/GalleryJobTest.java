package ignis.votivess.ui.gallery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
 * Job 8: after two recordings with a snapshot each the gallery lists their sessions and cards;
 * «ОСТАВИТЬ ИМЯ» answers ReplayMod's two name dialogs one a click, and deleting a snapshot removes
 * its piece and index row.
 */
class GalleryJobTest {
    @TempDir
    Path dir;

    @Test
    void listsTheCardKeepsTheNameAndDeletesTheSnapshot() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            String base = recordAndCut(g, null);
            // Passing the first base keeps the first recording's cut line from being matched
            // again.
            String newer = recordAndCut(g, base);
            Path piece = dir.resolve("replay_recordings/votivess/" + newer + "/s01.mcpr");
            assertTrue(Files.isRegularFile(piece));
            Matcher b = Pattern.compile("button \"СС-ки[^\"]*\" at (\\d+) (\\d+)").matcher(screen(g));
            assertTrue(b.find());
            // +10 on both axes clicks inside the button rather than on its corner.
            g.ask("click " + (Integer.parseInt(b.group(1)) + 10) + " " + (Integer.parseInt(b.group(2)) + 10));

            String gallery = screen(g);
            assertTrue(gallery.contains("GalleryScreen") && gallery.contains(" · 1 слепок · запись"), gallery);
            assertTrue(gallery.contains("text \"ReplayMod ждёт имя записи"), gallery);
            // One click answers only one of ReplayMod's two name dialogs, so the notice stays
            // after the first; both clicks use the first dump's position.
            click(g, gallery, "О С Т А В И Т Ь   И М Я");
            assertTrue(screen(g).contains("ReplayMod ждёт имя записи"));
            click(g, gallery, "О С Т А В И Т Ь   И М Я");
            assertFalse(screen(g).contains("ReplayMod ждёт имя записи"));
            assertTrue(Files.isRegularFile(dir.resolve("replay_recordings/" + base + ".mcpr")));
            assertTrue(Files.isRegularFile(dir.resolve("replay_recordings/" + newer + ".mcpr")));

            g.ask("key RIGHT");
            g.ask("key DELETE");
            assertTrue(screen(g).contains("text \"Удалить слепок №1?\""));
            g.ask("key ENTER");
            g.ask("wait 20");
            // The newer session's snapshot was selected; the older session is left.
            String after = screen(g);
            // substring(11) takes the time part of the base, e.g. 2024_06_01_10_00_00 gives
            // 10_00_00, shown as 10:00:00.
            assertTrue(after.contains("сессия " + base.substring(11).replace('_', ':')), after);
            g.quit();
            assertFalse(Files.exists(piece));
            String index = Files.readString(dir.resolve("votivess/index/" + newer + ".json"));
            assertEquals(0, JsonParser.parseString(index).getAsJsonObject().getAsJsonArray("snaps").size(), index);
            for (String rec : List.of(base, newer)) {
                String out = Files.readString(dir.resolve("votivess/index/" + rec + ".json"));
                // Keeping the name still counts as "renamed" in fullState.
                assertEquals("renamed", JsonParser.parseString(out).getAsJsonObject().getAsJsonArray("outputs")
                        .get(0).getAsJsonObject().get("fullState").getAsString(), out);
            }
        }
    }

    /** Joins, takes a snapshot and leaves; the recording's base once its piece is cut (not {@code skip}'s). */
    private static String recordAndCut(GameRun g, String skip) throws Exception {
        g.ask("join");
        g.ask("key F7");
        g.ask("wait 40");
        g.ask("leave");
        String cut = g.awaitLog(l -> l.contains("кусков проверены, лежат в") && (skip == null || !l.contains(skip)), 60);
        // The base is the token right after "cut:" in the log line.
        return cut.replaceAll(".*DaldelinSS cut: (\\S+) выход.*", "$1");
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
