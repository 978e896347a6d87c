package ignis.votivess.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: the settings from the Mod Menu entry; every section's rows change their settings and keep them. */
class SettingsJobTest {
    @TempDir
    Path dir;

    @Test
    void rowsChangeAndKeepTheirSettings() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Recording starts off, so its row reads ВЫКЛЮЧЕНА and one press turns recordServer on.
        Files.writeString(dir.resolve("config/replaymod.json"), "{\"recording.recordServer\": false}");
        try (GameRun g = GameRun.start(dir)) {
            assertTrue(g.ask("modmenu").contains("SettingsScreen"));
            g.ask("wait 10");
            assertTrue(screen(g).contains("text \"ВЫКЛЮЧЕНА\""));
            // -4 clicks just inside each row's right edge, one press per row.
            for (String row : new String[] {"ТОСТ СЛЕПКА", "ЗАПИСЬ REPLAYMOD", "ОКНО ИМЕНИ REPLAYMOD", "КЛАВИША СЛЕПКА"}) {
                press(g, row, -4);
            }
            // The key row is still capturing, so F8 becomes the snapshot key, as options.txt shows
            // later.
            g.ask("key F8");
            // A click on the slider's label leaves the volume; a drag from the track past its start sets 0.
            press(g, "ЗВУК СЛЕПКА", 1);
            assertTrue(screen(g).contains("text \"100\""));
            // From 100 px left of the right edge to 1 px inside the left edge, which sets the
            // volume to 0.
            g.ask("drag " + at(g, "ЗВУК СЛЕПКА", -100) + " " + at(g, "ЗВУК СЛЕПКА", 1));
            // Escape while the key waits only cancels the capture: the key stays and the screen stays.
            press(g, "КЛАВИША СЛЕПКА", -4);
            g.ask("key ESCAPE");
            String shoot = screen(g);
            assertTrue(shoot.contains("SettingsScreen") && shoot.contains("text \"F8\""), shoot);
            assertTrue(shoot.contains("text \"ИДЁТ С ВХОДА\"") && shoot.contains("text \"ВЫКЛ\""), shoot);
            // Section tabs are clicked 4 px in from their left edge.
            press(g, "ХРАНЕНИЕ", 4);
            g.ask("wait 10");
            press(g, "ПОЛНЫЕ ЗАПИСИ", -4);
            g.ask("wait 10");
            // One press turns the limit on. The default shown is 5 GB.
            press(g, "ЛИМИТ", -4);
            press(g, "МАСТЕРСКАЯ", 4);
            // One press each gives 4:3, 4K and a 2000 ms preroll.
            for (String row : new String[] {"ФОРМАТ ПО УМОЛЧАНИЮ", "РАЗРЕШЕНИЕ ПО УМОЛЧАНИЮ", "ПРЕРОЛЛ ПЕРЕД СЛЕПКОМ"}) {
                press(g, row, -4);
            }
            g.ask("wait 10");
            g.quit();
        }
        JsonObject s = json("config/votivess.json").getAsJsonObject("settings");
        assertEquals("CAPTION", s.get("toast").getAsString());
        assertEquals(0, s.get("soundVolume").getAsInt());
        assertTrue(s.get("limitEnabled").getAsBoolean());
        assertEquals(5.0, s.get("limitGb").getAsDouble());
        assertEquals("4:3", s.get("defaultAspect").getAsString());
        assertEquals("4K", s.get("defaultRes").getAsString());
        assertEquals(2000, s.get("prerollMs").getAsInt());
        JsonObject rm = json("config/replaymod.json");
        assertTrue(rm.get("recording.recordServer").getAsBoolean());
        // One press turned the rename dialog off.
        assertEquals(false, rm.get("recording.renameDialog").getAsBoolean());
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("key_key.votivess.snapshot:key.keyboard.f8"));

        // A second start checks that the saved values are read back.
        try (GameRun g = GameRun.start(dir)) {
            g.ask("modmenu");
            String shoot = screen(g);
            assertTrue(shoot.contains("text \"С ПОДПИСЬЮ\"") && shoot.contains("text \"F8\""), shoot);
            press(g, "ХРАНЕНИЕ", 4);
            assertTrue(screen(g).contains("text \"ПО ЛИМИТУ\""));
            press(g, "МАСТЕРСКАЯ", 4);
            String ws = screen(g);
            // "2 С" is the 2000 ms preroll.
            assertTrue(ws.contains("text \"4:3\"") && ws.contains("text \"4K\"") && ws.contains("text \"2 С\""), ws);
            g.quit();
        }
    }

    /** Clicks the button labelled {@code label}, {@code dx} from its left edge (negative: from its right edge). */
    static void press(GameRun g, String label, int dx) throws Exception {
        g.ask("click " + at(g, label, dx));
    }

    /** The point {@code dx} from the left (negative: right) edge of the button labelled {@code label}, mid-height. */
    private static String at(GameRun g, String label, int dx) throws Exception {
        Matcher m = Pattern.compile("button \"" + Pattern.quote(label) + "\" at (\\d+) (\\d+) size (\\d+) (\\d+)")
                .matcher(g.ask("screen"));
        assertTrue(m.find(), label);
        // For a button at x 50 and 200 wide, dx -4 gives 50 + 200 - 4 = 246, and dx 4 gives 54.
        int x = Integer.parseInt(m.group(1)) + (dx < 0 ? Integer.parseInt(m.group(3)) : 0) + dx;
        // The y is the top plus half the height.
        return x + " " + (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2);
    }

    /** The screen after a frame has been drawn, so its texts are current. */
    static String screen(GameRun g) throws Exception {
        g.ask("wait 2");
        return g.ask("screen");
    }

    private JsonObject json(String file) throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve(file))).getAsJsonObject();
    }
}
