package ignis.votivess.workshop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** The player's steps the workshop job tests share: record snapshots, open the piece from the gallery. */
public final class WorkshopPlay {
    private WorkshopPlay() {}

    /** On the stand-in server: {@code snaps} F7 snapshots 3 s apart, then leave and wait for the cut. */
    public static void record(GameRun g, int snaps) throws Exception {
        g.ask("join");
        g.ask("wait 40");
        for (int i = 0; i < snaps; i++) {
            g.ask("key F7");
            g.ask("wait 60");
        }
        g.ask("leave");
        g.awaitLog(l -> l.contains("кусков проверены"), 60);
    }

    /** From the title screen: the "СС-ки" button, the first card, Enter; waits for READY. */
    public static void openFromGallery(GameRun g) throws Exception {
        click(g, "button \"СС-ки[^\"]*\"", 8, 10);
        // This allows up to 50 waits of 5 for the cards to appear. If they never do, the loop ends
        // quietly and the READY wait below fails instead.
        for (int i = 0; i < 50 && !screen(g).contains("слеп"); i++) {
            g.ask("wait 5");
        }
        g.ask("key RIGHT");
        g.ask("key ENTER");
        g.awaitLog(l -> l.contains("workshop: READY OPEN"), 60);
    }

    /** Clicks {@code dx, dy} from the top left of the first element the screen lists as {@code what} (a regex). */
    public static void click(GameRun g, String what, int dx, int dy) throws Exception {
        // Each element is listed as its kind and text followed by "at x y". The caller's regex is
        // spliced in unquoted.
        Matcher m = Pattern.compile(what + " at (\\d+) (\\d+)").matcher(screen(g));
        assertTrue(m.find(), what);
        g.ask("click " + (Integer.parseInt(m.group(1)) + dx) + " " + (Integer.parseInt(m.group(2)) + dy));
    }

    /** Clicks the text {@code text} drawn on the screen. */
    public static void clickText(GameRun g, String text) throws Exception {
        // Quoting keeps dots and brackets in the text literal. The 3, 3 offset clicks just inside
        // the text's top left corner.
        click(g, "text \"" + Pattern.quote(text) + "\"", 3, 3);
    }

    /** The screen after a frame has been drawn, so its texts are current. */
    public static String screen(GameRun g) throws Exception {
        g.ask("wait 2");
        return g.ask("screen");
    }

    /** The only project file of the game folder. */
    public static JsonObject project(Path dir) throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("votivess/projects"))) {
            // If there are several project files, the one chosen depends on the listing order,
            // which Files.list does not fix. If there are none, orElseThrow fails the test.
            Path file = files.filter(f -> f.toString().endsWith(".json")).findFirst().orElseThrow();
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        }
    }
}
