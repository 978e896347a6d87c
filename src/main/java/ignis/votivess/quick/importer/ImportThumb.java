package ignis.votivess.quick.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.lwjgl.stb.STBIWriteCallback;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/**
 * JPEG 320×180 с центральным кропом 16:9.
 *
 * <p>Кроп, а не вписывание: без чёрных полос по краям.
 */
public final class ImportThumb {
    private ImportThumb() {}

    public static final int W = 320;
    public static final int H = 180;
    static final int JPEG_QUALITY = 85;

    /** Делитель шага семплинга: на сторону блока берётся порядка стольких семплов, а не каждый пиксель. */
    private static final int SAMPLES = 8;

    /**
     * {@code rgba}, {@code w}×{@code h}, RGBA, строки сверху. Буфер не меняется.
     *
     * @throws IOException если stb не смог записать файл
     */
    public static void write(ByteBuffer rgba, int w, int h, Path out) throws IOException {
        // The buffer is native and outside the GC, so the finally below must free it even when
        // scaling or writing fails.
        ByteBuffer rgb = MemoryUtil.memAlloc(W * H * 3);
        try {
            scale(rgba, w, h, rgb);
            writeJpeg(rgb, out);
        } finally {
            MemoryUtil.memFree(rgb);
        }
    }

    /**
     * Центральный кроп под 16:9 → бокс 320×180 усреднением.
     *
     * <p>Усредняем несколько семплов на блок, а не берём один пиксель: иначе при сильном
     * уменьшении появляется муар.
     */
    static void scale(ByteBuffer rgba, int w, int h, ByteBuffer out) {
        // Кропаем под целевое соотношение сторон 16:9.
        int cw = w, ch = h, x0 = 0, y0 = 0;
        // Comparing w*9 against h*16 in long avoids float error and int overflow. For 1920×1080
        // the products are equal, so the else branch runs with ch = 1080 and nothing is cropped.
        if (w * 9L > h * 16L) { // шире 16:9 — режем бока
            // For 2560×1080, cw = round(1080·16/9) = 1920 and x0 = 320.
            cw = Math.max(1, Math.round(h * 16f / 9f));
            x0 = (w - cw) / 2;
        } else { // выше или ровно 16:9 — режем верх и низ
            ch = Math.max(1, Math.round(w * 9f / 16f));
            y0 = (h - ch) / 2;
        }

        // Границы ячеек считаются от x0/y0 кропа целочисленно, без накопления ошибки.
        int[] bx = new int[W + 1];
        // Boundaries are multiplied before dividing, in long, so the last cell ends exactly at x0
        // + cw.
        for (int i = 0; i <= W; i++) bx[i] = x0 + (int) ((long) i * cw / W);
        int[] by = new int[H + 1];
        for (int i = 0; i <= H; i++) by[i] = y0 + (int) ((long) i * ch / H);

        for (int oy = 0; oy < H; oy++) {
            // When the source is smaller than the thumbnail, cells can be empty; at least one
            // pixel is forced, and neighbouring output pixels repeat it.
            int ya = by[oy], yb = Math.max(by[oy + 1], ya + 1);
            // For a 1080-row crop a cell is 6 rows, and 6/8 gives step 1, so every row is taken;
            // at 7680 wide a cell is 24, step 3, so 8 samples.
            int ystep = Math.max(1, (yb - ya) / SAMPLES);
            for (int ox = 0; ox < W; ox++) {
                int xa = bx[ox], xb = Math.max(bx[ox + 1], xa + 1);
                int xstep = Math.max(1, (xb - xa) / SAMPLES);
                int r = 0, g = 0, b = 0, n = 0;
                for (int y = ya; y < yb; y += ystep) {
                    // The clamp keeps the read inside the buffer if a cell boundary reaches past
                    // the last row.
                    int row = Math.min(y, h - 1) * w * 4;
                    for (int x = xa; x < xb; x += xstep) {
                        int i = row + Math.min(x, w - 1) * 4;
                        // & 0xff turns a signed byte into 0..255. An int sum won't overflow
                        // because n stays small.
                        r += rgba.get(i) & 0xff;
                        g += rgba.get(i + 1) & 0xff;
                        b += rgba.get(i + 2) & 0xff;
                        n++;
                    }
                }
                int o = (oy * W + ox) * 3;
                // Adding n/2 before dividing rounds to nearest: sum 5, n 2 gives 3, not 2.
                out.put(o, (byte) ((r + n / 2) / n));
                out.put(o + 1, (byte) ((g + n / 2) / n));
                out.put(o + 2, (byte) ((b + n / 2) / n));
            }
        }
    }

    /**
     * Через функцию записи в канал, а не {@code stbi_write_jpg} по пути: так ошибка записи
     * приходит как {@link IOException} с причиной.
     */
    private static void writeJpeg(ByteBuffer rgb, Path out) throws IOException {
        STBIWriteCallback cb = null;
        // TRUNCATE_EXISTING: an old, longer file would otherwise leave its tail after the new
        // JPEG.
        try (FileChannel ch = FileChannel.open(out,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE)) {
            IOException[] err = new IOException[1];
            cb = STBIWriteCallback.create((context, data, size) -> {
                // After the first error stb keeps calling the callback; the rest is dropped so the
                // error isn't overwritten.
                if (err[0] != null) return; // после первой ошибки остальное не пишем
                try {
                    ByteBuffer b = STBIWriteCallback.getData(data, size);
                    while (b.hasRemaining()) ch.write(b);
                } catch (IOException e) {
                    err[0] = e;
                }
            });
            // stb's own failure is checked before the callback's error; both end in IOException.
            if (STBImageWrite.stbi_write_jpg_to_func(cb, 0L, W, H, 3, rgb, JPEG_QUALITY) == 0) {
                throw new IOException("stbi_write_jpg_to_func вернул 0");
            }
            if (err[0] != null) throw err[0];
        } finally {
            // The callback holds a native stub and is freed by hand, after the channel is closed.
            if (cb != null) cb.free();
        }
    }
}
