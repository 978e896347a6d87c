/*
 * Drives a running game through GameRun's text commands to put chat-log lines into a quick frame's
 * text group, then reads the saved project JSON to check what was kept. A log file dated today is
 * written before the game starts, a quick frame is taken with F7, and the editor is opened with
 * Shift+F7. The helpers at(), click() and screen() find drawn texts by pattern in the "screen"
 * dump and click at offsets from them. Every UI check waits for a drawn frame first so the dump is
 * current.
 */
package ignis.votivess.ui.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 4: the day's chat-log lines go into the frame as a text group; a logged line is edited, an
 * own line added, undone and redone; the project file keeps it all.
 */
class FrameTextJobTest {
    @TempDir
    Path dir;

    @Test
    void logLinesEditsAndOwnLinesReachTheProjectFile() throws Exception {
        // The file name starts with today's date, so it stays the day's log whenever the test
        // runs.
        String log = LocalDate.now() + " chat.txt";
        Files.createDirectories(dir.resolve("Логи для СС"));
        Files.writeString(dir.resolve("Логи для СС").resolve(log), "[00:00:01] Вася: привет всем\n[00:00:02] Петя машет рукой\n");
        try (GameRun g = GameRun.start(dir)) {
            g.ask("join");
            g.ask("wait 40");
            g.ask("key F7");
            // Polls at most 80 times, five ticks each, until s01.json appears under
            // votivess/quick, so the editor opens only after the frame is saved.
            for (int i = 0; i < 80 && !quickFrameSaved(); i++) {
                g.ask("wait 5");
            }
            g.ask("key F7 shift");
            g.ask("wait 20");
            int[] vasya = at(g, "Вася: привет всем");
            g.ask("click " + (vasya[0] - 26) + " " + (vasya[1] + 2)); // its check box, left of the time
            assertTrue(screen(g).contains("в кадре 1"), g.ask("screen"));

            // Selects the second log line, clicks 50 px right and 9 down of the label "Текст" into
            // its field, and moves to the end with END so the typed words are appended to the
            // logged text.
            click(g, "Петя машет рукой", 10, 2);
            click(g, "Текст", 50, 9);
            g.ask("key END");
            g.ask("type , и уходит");
            click(g, "Добавить в кадр", 10, 2);
            click(g, "Готово", 5, 2);
            g.ask("wait 25");
            // N starts an own line; after Готово the label shows three lines in the frame.
            g.ask("key N");
            click(g, "Текст", 50, 9);
            g.ask("type Своя строка");
            click(g, "Готово", 5, 2);
            assertTrue(screen(g).contains("в кадре 3"), g.ask("screen"));

            // The two undos take the own line away in two steps and the count falls back to 2; the
            // two redos with shift bring both steps back.
            g.ask("key Z ctrl"); // the own line's text
            g.ask("key Z ctrl"); // the own line
            assertTrue(screen(g).contains("в кадре 2"), g.ask("screen"));
            g.ask("key Z ctrl shift");
            g.ask("key Z ctrl shift");
            String back = screen(g);
            assertTrue(back.contains("в кадре 3") && back.contains(": Своя строка"), back);
            // The project file is read only after the game has quit.
            g.quit();
        }

        Path project;
        try (Stream<Path> s = Files.list(dir.resolve("votivess/projects"))) {
            project = s.filter(f -> f.toString().endsWith(".json")).findFirst().orElseThrow();
        }
        JsonObject p = JsonParser.parseString(Files.readString(project)).getAsJsonObject();
        JsonObject group = p.getAsJsonObject("text").getAsJsonArray("groups").get(0).getAsJsonObject();
        assertEquals(List.of("txt:" + log + "#1", "txt:" + log + "#2", "custom:c1"),
                group.getAsJsonArray("lines").asList().stream()
                        .map(l -> l.getAsJsonObject().get("ref").getAsString()).toList());
        // The logged line is not changed in place: its edit is stored under its ref in log.edits.
        JsonObject edit = p.getAsJsonObject("log").getAsJsonObject("edits").getAsJsonObject("txt:" + log + "#2");
        assertEquals("Петя машет рукой, и уходит", edit.get("text").getAsString());
        JsonObject own = p.getAsJsonObject("log").getAsJsonArray("custom").get(0).getAsJsonObject();
        assertEquals("Своя строка", own.get("text").getAsString());
    }

    private boolean quickFrameSaved() throws Exception {
        // Files.walk throws on a missing start folder, so a missing folder is answered with false
        // first.
        if (!Files.isDirectory(dir.resolve("votivess/quick"))) {
            return false;
        }
        try (Stream<Path> s = Files.walk(dir.resolve("votivess/quick"))) {
            // Path.endsWith matches whole name elements, so only a file named exactly s01.json
            // counts.
            return s.anyMatch(f -> f.endsWith("s01.json"));
        }
    }

    /** Where the first drawn text equal to {@code text} starts. */
    static int[] at(GameRun g, String text) throws Exception {
        // Only the first match is used; if the text is not drawn, the assert fails and shows the
        // current screen dump.
        Matcher m = Pattern.compile("text \"" + Pattern.quote(text) + "\" at (\\d+) (\\d+)").matcher(screen(g));
        assertTrue(m.find(), text + "\n" + g.ask("screen"));
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    /** Clicks {@code dx, dy} from where the text {@code text} starts. */
    static void click(GameRun g, String text, int dx, int dy) throws Exception {
        int[] p = at(g, text);
        g.ask("click " + (p[0] + dx) + " " + (p[1] + dy));
    }

    /** The screen after a frame has been drawn, so its texts are current. */
    static String screen(GameRun g) throws Exception {
        g.ask("wait 2");
        return g.ask("screen");
    }
}
