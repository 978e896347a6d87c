/*
 * Sets a caption toast in the config, joins, presses F7, and checks the snapshot on screen, in the
 * log, in the index and in the quick-frame, thumbnail and recording files. The file checks wait
 * first for the index to mark the quick frame SAVED.
 */
package ignis.votivess.capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.GameRun;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 2: F7 on a server drops a snapshot — a ReplayMod marker, the quick frame (colour, depth,
 * JSON), the thumbnail, the index row, the toast and the shutter sound.
 */
class SnapshotJobTest {
    @TempDir
    Path dir;

    @Test
    void f7DropsMarkerQuickFrameThumbIndexRowToastAndSound() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Written before start so the setting is in place when the game loads. CAPTION selects the
        // toast whose text is checked below.
        Files.writeString(dir.resolve("config/votivess.json"), "{\"settings\": {\"toast\": \"CAPTION\"}}");
        try (GameRun g = GameRun.start(dir)) {
            CaptureRun.joinAndSnap(g);
            g.ask("wait 5");
            String hud = g.ask("screen");
            assertTrue(hud.contains("text \"Слепок \"") && hud.contains("text \" сохранён\""), hud);
            g.awaitLog(l -> l.contains("Sound: minecraft:field_17484"), 5); // the shutter

            // A missing index or field throws inside until, and that counts as not yet.
            CaptureRun.until(g, () -> CaptureRun.index(dir).getAsJsonArray("snaps").get(0).getAsJsonObject()
                    .getAsJsonObject("quick").get("state").getAsString().equals("SAVED"), 30);
            JsonObject index = CaptureRun.index(dir);
            String base = index.getAsJsonObject("recording").get("base").getAsString();
            String sid = index.getAsJsonObject("recording").get("sid").getAsString();
            assertEquals(1, index.getAsJsonArray("snaps").size(), index.toString());
            JsonObject snap = index.getAsJsonArray("snaps").get(0).getAsJsonObject();
            // Marker names take the form votivess:<sid>:<n>, with the first snapshot counted as 1.
            assertEquals("votivess:" + sid + ":1", snap.get("marker").getAsString());
            assertTrue(snap.getAsJsonObject("quick").get("depth").getAsBoolean(), snap.toString());

            Path quick = dir.resolve("votivess/quick/" + base);
            JsonObject meta = JsonParser.parseString(Files.readString(quick.resolve("s01.json"))).getAsJsonObject();
            byte[] png = Files.readAllBytes(quick.resolve("s01.png"));
            // 0x89 'P' 'N' 'G' opens the PNG signature.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
            // Width and height are the first two ints of the IHDR chunk. They sit at bytes 16 and
            // 20, after the 8-byte signature and the chunk's 4-byte length and type, and
            // ByteBuffer reads them big-endian by default.
            assertEquals(meta.get("w").getAsInt(), ByteBuffer.wrap(png, 16, 4).getInt());
            assertEquals(meta.get("h").getAsInt(), ByteBuffer.wrap(png, 20, 4).getInt());
            assertEquals("s01.depth.png", meta.getAsJsonObject("depth").get("file").getAsString());
            assertTrue(Files.size(quick.resolve("s01.depth.png")) > 0);
            byte[] jpg = Files.readAllBytes(dir.resolve("votivess/thumbs/" + sid + "-1.jpg"));
            // FF D8 is the JPEG start-of-image marker.
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpg, 2));

            // ReplayMod keeps the marker: it is in the recording once it is saved.
            g.ask("leave");
            // The save log line is awaited first, since the marker is expected in the .mcpr only
            // after saving.
            g.awaitLog(l -> l.contains("ReplayMod - Recording") && l.endsWith(" saved"), 30);
            String markers = CaptureRun.entry(dir.resolve("replay_recordings/recording/" + base + ".mcpr"), "markers.json");
            assertTrue(markers.contains("\"votivess:" + sid + ":1\""), markers);
            g.quit();
        }
    }
}
