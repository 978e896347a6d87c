package ignis.votivess.ui.workshop;

import static ignis.votivess.workshop.WorkshopPlay.clickText;
import static ignis.votivess.workshop.WorkshopPlay.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.GameRun;
import ignis.votivess.frame.PngMetaWriter;
import ignis.votivess.workshop.WorkshopPlay;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 12: "Сохранить кадр" in the workshop captures the frame at the chosen resolution, runs the
 * post effects over it and writes a PNG with its metadata to {@code screenshots/ss/}.
 */
class FrameSaveJobTest {
    @TempDir
    Path dir;

    @Test
    void savesTheFrameAtTheChosenResolutionWithItsFilter() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            open(g);
            clickText(g, "1080p");
            clickText(g, "Ч/Б");
            clickText(g, TopBar.SAVE_LABEL);
            // Up to 120 for the capture and the effects to write a 1920×1080 PNG.
            g.awaitLog(l -> l.contains("DaldelinSS frame: ") && l.contains(".png 1920×1080"), 120);
            g.quit();
        }
        PngMetaWriter.Parsed png = PngMetaWriter.read(onlyPng(), true);
        assertEquals(1920, png.w());
        assertEquals(1080, png.h());
        JsonObject meta = JsonParser.parseString(png.text("DaldelinSS").text()).getAsJsonObject();
        assertEquals("workshop", meta.get("source").getAsString());
        assertEquals(1, meta.getAsJsonObject("snap").get("n").getAsInt());
        assertEquals("noir", meta.getAsJsonObject("frame").getAsJsonObject("filter").get("id").getAsString());
        // The stand-in world is blue sky over green grass (channel spread ~110); Ч/Б at 70 % mutes it.
        long spread = 0;
        int n = 0;
        // Steps of 3 × 997 bytes sample every 997th pixel and stay on a red byte, since the step
        // is a multiple of 3.
        for (int i = 0; i < png.rgb().length; i += 3 * 997, n++) {
            int r = png.rgb()[i] & 0xff, gr = png.rgb()[i + 1] & 0xff, b = png.rgb()[i + 2] & 0xff;
            spread += Math.max(r, Math.max(gr, b)) - Math.min(r, Math.min(gr, b));
        }
        // 55 is half the ~110 spread of the unfiltered scene.
        assertTrue(spread / n < 55, "mean channel spread " + spread / n);
    }

    @Test
    void fourKWithUnknownVideoMemoryAsksFirst() throws Exception {
        try (GameRun g = GameRun.start(dir)) {
            open(g);
            clickText(g, "4K");
            clickText(g, TopBar.SAVE_LABEL);
            // Mesa reports no free video memory, so 4K asks: cancel saves nothing, 1440p saves at 1440p.
            String modal = screen(g);
            assertTrue(modal.contains("Видеокарта не сообщает") && modal.contains(VramModal.FORCE_4K), modal);
            clickText(g, VramModal.CANCEL);
            g.ask("wait 20");
            // Cancelling creates not even the folder.
            assertFalse(Files.exists(dir.resolve("screenshots/ss")));
            clickText(g, TopBar.SAVE_LABEL);
            clickText(g, VramModal.SAVE_1440);
            // The 1440p choice saves at 2560×1440.
            g.awaitLog(l -> l.contains("DaldelinSS frame: ") && l.contains(".png 2560×1440"), 120);
            g.quit();
        }
        assertEquals(2560, PngMetaWriter.read(onlyPng(), false).w());
        // The project still keeps 4K; the lower choice covers only that save.
        assertEquals("4K", WorkshopPlay.project(dir).getAsJsonObject("view").get("res").getAsString());
    }

    /** Records one snapshot, opens it in the workshop and shows the КАДР tab. */
    private static void open(GameRun g) throws Exception {
        WorkshopPlay.record(g, 1);
        WorkshopPlay.openFromGallery(g);
        // Two Ctrl+Tab presses reach the КАДР tab.
        g.ask("key TAB ctrl");
        g.ask("key TAB ctrl");
    }

    private Path onlyPng() throws Exception {
        try (Stream<Path> files = Files.list(dir.resolve("screenshots/ss"))) {
            // Reducing fails on a second file, and orElseThrow fails when there is none.
            return files.reduce((a, b) -> {
                throw new AssertionError("more than one PNG");
            }).orElseThrow();
        }
    }
}
