package ignis.votivess.ui.quick;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.GameRun;
import ignis.votivess.frame.PngMetaWriter;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 3: Shift+F7 opens the quick editor over the day's frames; a frame is selected, given a
 * format, a crop, a filter and an effect that the preview shows, then saved as a PNG with its
 * metadata into screenshots/ss/, copied to the clipboard and its folder opened.
 */
class QuickEditorJobTest {
    @TempDir
    Path dir;

    @Test
    void editsSavesCopiesAndOpensTheFolderOfAQuickFrame() throws Exception {
        // The clipboard is written to a file under the temp dir, so the copy can later be compared
        // byte for byte with the saved PNG.
        try (GameRun g = GameRun.start(dir, "-Dvotivess.spike=true",
                "-Dvotivess.test.clipboardFile=" + dir.resolve("clip"))) {
            g.ask("join");
            // Two F7 presses, 20 ticks apart, make the two quick frames that the editor pages
            // through.
            g.ask("wait 40");
            g.ask("key F7");
            g.ask("wait 20");
            g.ask("key F7");
            await(g, () -> files("votivess/quick", ".json").size() == 2);
            g.ask("key F7 shift");
            g.ask("wait 20");
            // The editor opens on the latest frame, 2 of 2, and key 1 then selects the first.
            assertTrue(screen(g).contains("слепок 2 из 2"), g.ask("screen"));
            g.ask("key 1");
            assertTrue(screen(g).contains("слепок 1 из 2"), g.ask("screen"));

            g.ask("key TAB ctrl");
            // Taken before any filter, as the baseline for the blueness comparison below.
            g.ask("png " + dir.resolve("plain.png"));
            click(g, "Ч/Б");
            click(g, "Виньетка");
            g.ask("wait 10");
            g.ask("png " + dir.resolve("preview.png"));
            // The sky in the viewfinder loses most of its blue once the preview runs the filter.
            assertTrue(blueness(dir.resolve("preview.png")) < blueness(dir.resolve("plain.png")) / 2);
            click(g, "1:1");
            g.ask("wait 2"); // the viewfinder lays out the new format before the drag
            // A 100 px drag to the right; the crop check at the end expects it to land against the
            // right edge.
            g.ask("drag 133 90 233 90");
            // 1:1 at 720 px shows as 720×720, with Ч/Б at its 70 % default.
            assertTrue(screen(g).contains("1:1 · 720×720 · Без обработки · Ч/Б 70% · Виньетка"), g.ask("screen"));

            click(g, "Сохранить кадр");
            await(g, () -> files("screenshots/ss", ".png").size() == 1);
            Path png = files("screenshots/ss", ".png").get(0);
            // A few ticks so the saved file's name is drawn before the screen is read.
            g.ask("wait 5");
            assertTrue(g.ask("screen").contains(png.getFileName().toString()));
            click(g, "КОПИРОВАТЬ");
            await(g, () -> Files.exists(dir.resolve("clip.png")));
            assertArrayEquals(Files.readAllBytes(png), Files.readAllBytes(dir.resolve("clip.png")));
            click(g, "ОТКРЫТЬ ПАПКУ");
            // Either log wording counts as the folder being opened.
            g.awaitLog(l -> l.contains("open " + png.getParent()) || l.contains("Opening " + png.getParent()), 20);
            g.quit();

            PngMetaWriter.Parsed p = PngMetaWriter.read(png, false);
            assertEquals(List.of(720, 720), List.of(p.w(), p.h()));
            JsonObject meta = JsonParser.parseString(p.text("DaldelinSS").text()).getAsJsonObject();
            assertEquals("quick", meta.get("source").getAsString());
            // Frame 1, because key 1 selected the first of the two.
            assertEquals(1, meta.getAsJsonObject("snap").get("n").getAsInt());
            JsonObject frame = meta.getAsJsonObject("frame");
            assertEquals("1:1", frame.get("aspect").getAsString());
            assertEquals("noir", frame.getAsJsonObject("filter").get("id").getAsString());
            assertEquals("vignette", frame.getAsJsonArray("effects").get(0).getAsJsonObject().get("id").getAsString());
            Path project = files("votivess/projects", ".json").get(0);
            JsonObject crop = JsonParser.parseString(Files.readString(project)).getAsJsonObject()
                    .getAsJsonObject("bySnap").getAsJsonObject("1").getAsJsonObject("quick");
            // Dragged to the right edge: the 720-wide crop's centre sits at 1 - 360/1280.
            assertEquals(0.71875, crop.getAsJsonArray("crop").get(0).getAsDouble(), 1e-3, crop.toString());
        }
    }

    /** Clicks just inside the first drawn text that equals {@code text}. */
    static void click(GameRun g, String text) throws Exception {
        Matcher m = Pattern.compile("text \"" + Pattern.quote(text) + "\" at (\\d+) (\\d+)").matcher(screen(g));
        assertTrue(m.find(), text);
        // 3 px right and 2 px down of the text's origin, so the click lands on the glyphs and not
        // on their corner.
        g.ask("click " + (Integer.parseInt(m.group(1)) + 3) + " " + (Integer.parseInt(m.group(2)) + 2));
    }

    /** The screen after a frame has been drawn, so its texts are current. */
    static String screen(GameRun g) throws Exception {
        // Two ticks so a frame is drawn with the latest state.
        g.ask("wait 2");
        return g.ask("screen");
    }

    /**
     * Unlike BooleanSupplier, a check may throw, so file walks can run inside it.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Lets the game tick until {@code c} holds, for at most 20 s. */
    static void await(GameRun g, Check c) throws Exception {
        // 80 rounds of 5 ticks is 400 ticks, the 20 s of the doc comment at 20 ticks per second.
        for (int i = 0; i < 80 && !c.ok(); i++) {
            g.ask("wait 5");
        }
        // Checked once more after the loop so that a failure carries the game log.
        assertTrue(c.ok(), g.logText());
    }

    private List<Path> files(String sub, String ext) throws Exception {
        // Files.walk throws on a missing start folder, so an absent folder counts as no files.
        if (!Files.isDirectory(dir.resolve(sub))) {
            return List.of();
        }
        try (Stream<Path> s = Files.walk(dir.resolve(sub))) {
            // The walk goes into subfolders and matches any path that ends with ext.
            return s.filter(f -> f.toString().endsWith(ext)).toList();
        }
    }

    /** Blue over red of the window at a point of the viewfinder's sky (GUI 133,50 at scale 3). */
    private static int blueness(Path png) throws Exception {
        BufferedImage img = ImageIO.read(png.toFile());
        // 400,150 is GUI point 133,50 times scale 3.
        int rgb = img.getRGB(400, 150);
        // Blue minus red; this can be negative.
        return (rgb & 0xff) - (rgb >> 16 & 0xff);
    }
}
