/*
 * Writes a noisy RGBA frame with PngMetaWriter and checks it from three sides. ImageIO decodes the
 * pixels, PngMetaWriter.read reports the chunk order and how the image data is split, and the
 * ImageIO PNG metadata tree returns the text chunks, including the compressed JSON. A second test
 * builds FrameMeta for a quick frame and for a workshop frame, then parses the JSON. The scene
 * block must appear only for the workshop frame.
 */
package ignis.votivess.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The PNG writer and its metadata: a standard decoder reads the pixels and the compressed JSON back. */
class PngMetaWriterTest {
    @TempDir
    Path dir;

    @Test
    void writesRgbPixelsAndTextChunksThatStandardDecodersRead() throws Exception {
        int w = 211, h = 157; // noise: the deflated frame spans several IDAT chunks
        ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
        // The fixed seed 7 keeps the noise the same on every run. Random bytes deflate poorly,
        // which keeps the compressed data large enough to fill more than one IDAT chunk.
        new Random(7).ints(w * h * 4L, 0, 256).forEach(v -> rgba.put((byte) v));
        // Cyrillic text in the JSON checks that the compressed iTXt chunk round-trips UTF-8.
        String json = "{\"v\":1,\"lines\":[{\"text\":\"Привет, мир\"}]}";
        var meta = new PngMetaWriter.Meta("votivess 1.0", "Wed, 1 May 2024 12:00:00 GMT",
            "DaldelinRP · СС · 01.05.2024 12:00", "первая\nвторая", json);

        Path file = dir.resolve("f.png");
        Files.write(file, new byte[400_000]); // a longer old file must not leave its tail
        // The returned size must equal the file length. That also shows the 400 000 byte
        // placeholder was truncated rather than partly overwritten.
        long size = PngMetaWriter.write(file, rgba, w, h, true, meta, 3);
        assertEquals(Files.size(file), size);

        BufferedImage img = ImageIO.read(file.toFile());
        // The source's fourth byte per pixel is dropped: the decoded image has no alpha channel.
        assertFalse(img.getColorModel().hasAlpha());
        // Sampling every 13th row and 7th column covers the whole frame without checking all 33
        // 127 pixels.
        for (int y = 0; y < h; y += 13) {
            for (int x = 0; x < w; x += 7) {
                // Image row y comes from source row h - 1 - y. For example, y = 0 reads at offset
                // (156 * 211 + x) * 4, the last row of the buffer.
                int i = ((h - 1 - y) * w + x) * 4; // bottom-up source rows
                // Only the first three bytes of each pixel are compared, packed as 0xRRGGBB, and
                // the decoded value is masked to 24 bits to match.
                int want = (rgba.get(i) & 0xff) << 16 | (rgba.get(i + 1) & 0xff) << 8 | rgba.get(i + 2) & 0xff;
                assertEquals(want, img.getRGB(x, y) & 0xffffff, "pixel " + x + "," + y);
            }
        }

        var p = PngMetaWriter.read(file, false);
        // Two tEXt chunks and three iTXt chunks sit between IHDR and the image data.
        assertEquals(List.of("IHDR", "tEXt", "tEXt", "iTXt", "iTXt", "iTXt", "IDAT", "IEND"), p.order());
        assertTrue(p.idatChunks() > 1);
        // At least one IDAT chunk is filled to exactly the writer's chunk size, and none exceeds
        // it.
        assertEquals(PngMetaWriter.IDAT_CHUNK, p.maxIdat());
        assertEquals("Wed, 1 May 2024 12:00:00 GMT", p.text("Creation Time").text());

        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            ImageReader r = ImageIO.getImageReadersByFormatName("png").next();
            r.setInput(in);
            IIOMetadata m = r.getImageMetadata(0);
            // The javax_imageio_png_1.0 tree lists each iTXt chunk as an iTXtEntry in file order.
            // This checks keyword, compression flag and text independently of PngMetaWriter.read.
            NodeList it = ((Element) m.getAsTree("javax_imageio_png_1.0")).getElementsByTagName("iTXtEntry");
            assertEquals(3, it.getLength());
            // The third iTXt entry holds the JSON, compressed, and it decodes back to exactly the
            // input string.
            Element j = (Element) it.item(2);
            assertEquals("DaldelinSS", j.getAttribute("keyword"));
            assertEquals("TRUE", j.getAttribute("compressionFlag"));
            assertEquals(json, j.getAttribute("text"));
            assertEquals("DaldelinRP · СС · 01.05.2024 12:00", ((Element) it.item(0)).getAttribute("text"));
            assertEquals("первая\nвторая", ((Element) it.item(1)).getAttribute("text"));
        }
    }

    @Test
    void frameMetaDescribesTheFrameAndAddsTheSceneForTheWorkshopOnly() {
        // The wall time is built in the system zone, so the title shows 09:05 in whatever zone the
        // test runs.
        long wall = LocalDateTime.of(2024, 5, 1, 9, 5).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        var lines = List.of(new FrameMeta.Line("rp-chat", "Вася", "при\nвет", null, false),
            new FrameMeta.Line("me", "Вася", "кивает", true, true, true));
        var look = new FrameMeta.Look("noir", 55, List.of(new FrameMeta.Fx("bars", 40, 12, null)), "none");
        // A quick frame with no scene. The description puts each line on its own row, and a
        // newline inside a line's text becomes a space.
        var quick = FrameMeta.build("votivess 1.0", "quick", "b", 3, wall, 1920, 1080, "16:9", null, lines, look, null);
        assertEquals("DaldelinRP · СС · 01.05.2024 09:05", quick.title());
        assertEquals("при вет\nкивает", quick.description());
        JsonObject o = JsonParser.parseString(quick.json()).getAsJsonObject();
        assertFalse(o.has("scene"));
        assertEquals(wall, o.getAsJsonObject("snap").get("wall").getAsLong());
        JsonObject f = o.getAsJsonObject("frame");
        assertEquals("noir", f.getAsJsonObject("filter").get("id").getAsString());
        assertEquals(55, f.getAsJsonObject("filter").get("k").getAsInt());
        JsonObject bars = f.getAsJsonArray("effects").get(0).getAsJsonObject();
        assertEquals(12, bars.get("h").getAsInt());
        assertFalse(bars.has("k"), "an effect carries h or k, not both");
        assertEquals("none", f.get("border").getAsString());
        // A null try result is still written, as JSON null, rather than being left out.
        assertTrue(o.getAsJsonArray("lines").get(0).getAsJsonObject().get("try").isJsonNull());

        // The workshop mode with a SceneLook adds a scene object that holds the weather kind and
        // the effects. A null rel is kept as JSON null.
        var ws = FrameMeta.build("votivess 1.0", "workshop", "b", 3, wall, 1920, 1080, "16:9", "pack", lines, look,
            new FrameMeta.SceneLook(List.of(new FrameMeta.SceneFx("sparks", null, 5, 6, null)), "rain", 40));
        JsonObject sc = JsonParser.parseString(ws.json()).getAsJsonObject().getAsJsonObject("scene");
        assertEquals("rain", sc.getAsJsonObject("weather").get("kind").getAsString());
        assertTrue(sc.getAsJsonArray("effects").get(0).getAsJsonObject().get("rel").isJsonNull());
    }
}
