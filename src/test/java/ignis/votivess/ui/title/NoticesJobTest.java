/*
 * Drives a single game folder through two game runs by sending text commands to the game and
 * reading back its screen and log, then checks the files each run leaves behind. Before the first
 * run, ReplayMod's autostart is switched off and an old, unfinished recording folder is placed on
 * disk. The first run then joins, presses F7 and leaves, which brings up the warning and the offer
 * screen. Accepting the offer must reach both config files before the second run starts. The
 * second run is checked only through its log and the capture index. The steps must stay in this
 * order, because each command depends on the screen that the previous step left open.
 */
package ignis.votivess.ui.title;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import ignis.votivess.GameRun;
import ignis.votivess.capture.CaptureRun;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 14: the title and HUD notices — the junk notice after the startup sweep, the action-bar
 * warning when the recording has not started, and the autostart offer on the title screen; the
 * next start takes that recording's markerless snapshot for no lost recording.
 */
class NoticesJobTest {
    @TempDir
    Path dir;

    @Test
    void junkWarningAndAutostartOffer() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/replaymod.json"), "{\"recording.autoStartRecording\": false}");
        // A foreign unsaved ReplayMod recording of 120 MiB, untouched for two hours.
        Path junk = Files.createDirectories(dir.resolve("replay_recordings/old.mcpr.tmp"));
        try (RandomAccessFile f = new RandomAccessFile(junk.resolve("raw").toFile(), "rw")) {
            // 120L << 20 is 120 × 1,048,576 bytes, which matches the "120 МБ" in the notice.
            // setLength sizes the file without writing any data.
            f.setLength(120L << 20);
        }
        // 7,200,000 ms is two hours. Both the file and its folder get this old time, so no
        // modification time on the folder is current.
        FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 7_200_000L);
        Files.setLastModifiedTime(junk.resolve("raw"), old);
        Files.setLastModifiedTime(junk, old);

        try (GameRun g = GameRun.start(dir)) {
            g.awaitLog(l -> l.contains("DaldelinSS: главное меню"), 30);
            assertTrue(screen(g).contains("text \"Освобождено 120 МБ: удалены недосохранённые записи ReplayMod без слепков\""));
            // By the time the main menu is logged, the sweep has already deleted the whole folder.
            assertFalse(Files.exists(junk));

            g.ask("join");
            g.ask("key F7");
            g.ask("wait 120");
            String hud = screen(g);
            assertTrue(hud.contains("text \"Запись ReplayMod не началась — F7 снимет только быстрый кадр\""), hud);
            // Besides showing the action-bar text, the run writes warn.txt into the votivess
            // folder.
            assertTrue(Files.exists(dir.resolve("votivess/warn.txt")));

            g.ask("leave");
            String offer = screen(g);
            assertTrue(offer.contains("OfferScreen") && offer.contains("text \"Запись не начинается сама\""), offer);
            Matcher m = Pattern.compile("text \"Включить\" at (\\d+) (\\d+)").matcher(offer);
            assertTrue(m.find());
            // The pattern takes the first "Включить" text on the screen. Adding 8 and 4 to its
            // top-left corner puts the click inside the label.
            g.ask("click " + (Integer.parseInt(m.group(1)) + 8) + " " + (Integer.parseInt(m.group(2)) + 4));
            g.ask("wait 10");
            g.quit();
        }
        // Whitespace is stripped first, so the checks do not depend on how the config is indented.
        String rm = Files.readString(dir.resolve("config/replaymod.json")).replaceAll("\\s", "");
        assertTrue(rm.contains("\"recording.autoStartRecording\":true"), rm);
        String vss = Files.readString(dir.resolve("config/votivess.json")).replaceAll("\\s", "");
        // Accepting the offer also turns on limitEnabled in the mod's own config.
        assertTrue(vss.contains("\"limitEnabled\":true"), vss);

        try (GameRun g = GameRun.start(dir)) {
            g.awaitLog(l -> l.contains("DaldelinSS rescue: разбор при запуске окончен"), 30);
            g.ask("wait 15");
            // The wait after the rescue log gives any notice from the rescue time to be drawn.
            assertFalse(screen(g).contains("Запись не восстановилась"));
            g.quit();
        }
        JsonObject index = CaptureRun.index(dir);
        assertNotNull(index);
        // On failure, the message prints the whole index.
        assertEquals("SAVED", index.getAsJsonObject("recording").get("state").getAsString(), index.toString());
    }

    /** The screen after a frame has been drawn, so its texts are current. */
    private static String screen(GameRun g) throws Exception {
        g.ask("wait 5");
        return g.ask("screen");
    }
}
