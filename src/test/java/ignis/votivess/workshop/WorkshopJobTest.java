package ignis.votivess.workshop;

import static ignis.votivess.workshop.WorkshopPlay.click;
import static ignis.votivess.workshop.WorkshopPlay.clickText;
import static ignis.votivess.workshop.WorkshopPlay.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import ignis.votivess.GameRun;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 11: the workshop session — a piece opened from the gallery reaches READY; the camera preset
 * and the wheel, the effect clock, the shader pack, the timeline and the ribbon change the project;
 * the way back leads to the gallery or to the server.
 */
class WorkshopJobTest {
    @TempDir
    Path dir;

    @Test
    void openEditAndGoBackToTheGallery() throws Exception {
        // A folder pack with a shaders directory, so that BSL appears in the scene tab's list.
        Files.createDirectories(dir.resolve("shaderpacks/BSL/shaders"));
        Files.writeString(dir.resolve("shaderpacks/BSL/shaders/final.fsh"), "void main() {}\n");
        Path state = dir.resolve("votivess/state.json");
        try (GameRun g = GameRun.start(dir)) {
            WorkshopPlay.record(g, 2);
            WorkshopPlay.openFromGallery(g);
            String ws = screen(g);
            assertTrue(ws.contains("WorkshopScreen world true") && ws.contains("слепок 1 из 2"), ws);
            assertTrue(Files.exists(state) && Files.exists(dir.resolve("votivess/measure.json")));

            g.ask("key TAB ctrl"); // СЦЕНА
            g.ask("key P");
            clickText(g, "BSL");
            g.awaitLog(l -> l.contains("pack: смена на «BSL» — OK"), 60);
            g.ask("wait 20"); // input stays closed for a few frames after the reload
            g.ask("key TAB ctrl"); // КАДР
            clickText(g, "Сверху");
            g.ask("wait 20");
            // Two wheel steps. The saved camera distance must end below 4.
            g.ask("scroll 130 100 2");
            click(g, "text \"\\+\\d+ с\"", 0, -4); // the timeline, near its end: a forward scrub
            g.awaitLog(l -> l.contains("workshop: READY SCRUB"), 60);
            g.ask("key 2"); // snap 2 lies before the scrubbed moment: the piece is reopened
            // The "/2 " match waits for the reload onto snap 2, not for just any READY RELOAD.
            g.awaitLog(l -> l.contains("workshop: READY RELOAD") && l.contains("/2 "), 60);
            assertTrue(screen(g).contains("слепок 2 из 2"));

            g.ask("click 8 7"); // the back icon at the left of the top bar
            g.awaitLog(l -> l.contains("workshop: сеанс закрыт → GALLERY"), 30);
            assertTrue(screen(g).contains("GalleryScreen world false"));
            g.quit();
        }
        // A session closed normally removes its state file.
        assertFalse(Files.exists(state));
        JsonObject p = WorkshopPlay.project(dir);
        JsonObject view = p.getAsJsonObject("view");
        assertEquals(2, view.get("n").getAsInt());
        assertEquals("BSL", view.get("pack").getAsString());
        assertTrue(p.getAsJsonObject("scene").get("fxPaused").getAsBoolean());
        JsonObject snap = p.getAsJsonObject("bySnap").getAsJsonObject("1");
        assertTrue(snap.get("at").getAsInt() > 2_000, snap.toString()); // the snap itself sits at 1.8 s
        JsonObject cam = snap.getAsJsonObject("camera");
        // 70 is the pitch the Сверху preset leaves in the saved snap camera.
        assertEquals(70.0, cam.get("pitch").getAsDouble(), 1e-6, cam.toString());
        assertTrue(cam.get("dist").getAsDouble() < 4.0, cam.toString()); // the wheel came closer
    }

    @Test
    void goesBackToTheServerOfTheRecording() throws Exception {
        Path in = dir.resolve("votivess/spike/autopilot/in.txt");
        try (GameRun g = GameRun.start(dir, "-Dvotivess.spike=true", "-Dvotivess.autopilot=true")) {
            WorkshopPlay.record(g, 1);
            WorkshopPlay.openFromGallery(g);
            Files.writeString(in, "1|wexit server\n");
            boolean[] closed = {false}; // the log is read from its start: count only what follows the close
            // The |= makes the flag stick, so the recording line must appear at or after the close
            // line.
            g.awaitLog(l -> (closed[0] |= l.contains("workshop: сеанс закрыт → SERVER"))
                    && l.contains("ReplayMod - Recording to"), 30);
            // The connect must follow the close, not the join made while recording.
            assertTrue(g.logText().split("сеанс закрыт → SERVER")[1].contains("Connecting to localhost:25565"));
            assertTrue(screen(g).contains("screen none world true"));
            g.quit();
        }
    }
}
