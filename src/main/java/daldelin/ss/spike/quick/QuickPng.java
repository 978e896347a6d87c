/*
 * Writes a PNG file as a stream: the signature, an IHDR chunk, then each image row pulled from a
 * RowSource callback, filtered with "Up", fed to a Deflater and cut into IDAT chunks by IdatSink,
 * then IEND. writeRgb8 and writeGray16 differ only in how their callbacks turn a bottom-up GL row
 * into top-down PNG bytes. The return value is the file size in bytes.
 */
package daldelin.ss.spike.quick;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Потоковый PNG-кодировщик. Каждая строка фильтруется фильтром «Up» (тип 2) и сразу уходит в
 * дефлейтер — ни сырой кадр, ни сжатый поток целиком в памяти не живут. Вход — кадр нижним-левым
 * рядом GL, строки переворачиваются при чтении.
 */
final class QuickPng {

    private static final byte[] SIGNATURE = {(byte) 137, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /** Тип фильтра «Up». */
    private static final int FILTER_UP = 2;
    /** Размер чанка IDAT. */
    private static final int IDAT_CHUNK = 256 * 1024;

    private QuickPng() {
    }

    @FunctionalInterface
    private interface RowSource {
        void row(int y, byte[] raw);
    }

    /** PNG RGB8: {@code rgba} — кадр нижним-левым рядом GL (из PBO), {@code level} — Deflate. */
    static long writeRgb8(Path file, ByteBuffer rgba, int w, int h, int level) throws IOException {
        // One scratch row is reused for every callback; it holds four bytes per pixel, and only
        // the first three are copied, so alpha is dropped.
        byte[] src = new byte[w * 4];
        return write(file, w, h, 8, 2, 3, level, (y, raw) -> {
            // PNG rows run top to bottom but GL rows run bottom to top: with h = 4, PNG row 0
            // reads GL row 3.
            int row = h - 1 - y;
            // The absolute get leaves the buffer's position unchanged, so rows can be read in any
            // order.
            rgba.get(row * (w * 4), src, 0, w * 4);
            for (int x = 0, i = 0, o = 0; x < w; x++, i += 4, o += 3) {
                raw[o] = src[i];
                raw[o + 1] = src[i + 1];
                raw[o + 2] = src[i + 2];
            }
        });
    }

    /**
     * Монохром 16 бит → PNG gray16. {@code r16} — буфер в нативном порядке байт, PNG хранит
     * отсчёты старшим байтом вперёд.
     */
    static long writeGray16(Path file, ByteBuffer r16, int w, int h, int level) throws IOException {
        byte[] src = new byte[w * 2];
        boolean little = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        return write(file, w, h, 16, 0, 2, level, (y, raw) -> {
            int row = h - 1 - y;
            int s = row * (w * 2);
            r16.get(s, src, 0, w * 2);
            if (little) {
                // Swaps each byte pair: a sample 0x1234 stored little-endian as 34 12 is written
                // as 12 34.
                for (int i = 0; i < w * 2; i += 2) {
                    raw[i] = src[i + 1];
                    raw[i + 1] = src[i];
                }
            } else {
                System.arraycopy(src, 0, raw, 0, w * 2);
            }
        });
    }

    /** Значение R16 в GL-ряду {@code y}, колонке {@code x}. */
    static int r16At(ByteBuffer r16, int w, int x, int y) {
        // Byte offset of the sample: with w = 4, x = 1, y = 2 it is (2*4 + 1) * 2 = 18. Unlike the
        // writers, no row flip is applied here.
        int i = (y * w + x) * 2;
        int a = r16.get(i) & 0xFF;
        int b = r16.get(i + 1) & 0xFF;
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? (b << 8) | a : (a << 8) | b;
    }

    private static long write(Path file, int w, int h, int bitDepth, int colorType, int bytesPerPixel,
            int level, RowSource rows) throws IOException {
        int rowLen = w * bytesPerPixel;
        // prev starts as zeros, so the Up filter leaves the first row unchanged.
        byte[] prev = new byte[rowLen];
        byte[] cur = new byte[rowLen];
        // One leading byte carries the filter type for the row.
        byte[] filtered = new byte[rowLen + 1];
        byte[] deflated = new byte[65536];
        Deflater deflater = new Deflater(level);
        // An existing file is truncated; the channel is kept so its size can be reported at the
        // end.
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
             OutputStream out = new BufferedOutputStream(Channels.newOutputStream(ch), 256 * 1024)) {
            out.write(SIGNATURE);
            byte[] ihdr = new byte[13];
            putInt(ihdr, 0, w);
            putInt(ihdr, 4, h);
            // IHDR bytes 10 to 12 stay zero: deflate compression, standard filtering, no
            // interlace.
            ihdr[8] = (byte) bitDepth;
            ihdr[9] = (byte) colorType;
            chunk(out, "IHDR", ihdr, 0, ihdr.length);

            IdatSink idat = new IdatSink(out);
            for (int y = 0; y < h; y++) {
                rows.row(y, cur);
                filtered[0] = FILTER_UP;
                for (int i = 0; i < rowLen; i++) {
                    // Byte subtraction wraps modulo 256, which is what the Up filter needs, e.g. 5
                    // - 250 stores 11.
                    filtered[i + 1] = (byte) (cur[i] - prev[i]);
                }
                deflater.setInput(filtered, 0, rowLen + 1);
                // Loops until the deflater has taken the whole row; with NO_FLUSH it may emit
                // nothing yet and keep data buffered.
                while (!deflater.needsInput()) {
                    int n = deflater.deflate(deflated, 0, deflated.length, Deflater.NO_FLUSH);
                    if (n > 0) {
                        idat.write(deflated, n);
                    }
                }
                // Swapping arrays makes the row just read the previous row without copying; each
                // callback overwrites all of cur.
                byte[] t = prev;
                prev = cur;
                cur = t;
            }
            // finish() drains the output the deflater still holds, including the end of the zlib
            // stream.
            deflater.finish();
            while (!deflater.finished()) {
                int n = deflater.deflate(deflated, 0, deflated.length, Deflater.NO_FLUSH);
                if (n > 0) {
                    idat.write(deflated, n);
                }
            }
            // Emits the last, shorter IDAT chunk.
            idat.flush();
            chunk(out, "IEND", new byte[0], 0, 0);
            out.flush();
            // Flushed first, so the channel size covers every byte written.
            return ch.size();
        } finally {
            // Frees the deflater's native memory even when writing throws.
            deflater.end();
        }
    }

    /** Нарезка дефлейтного потока на чанки IDAT фиксированного размера. */
    private static final class IdatSink {
        private final OutputStream out;
        private final byte[] buf = new byte[IDAT_CHUNK];
        private int len;

        IdatSink(OutputStream out) {
            this.out = out;
        }

        /**
         * Copies into the buffer and emits a chunk each time it fills, so every IDAT but the last
         * is exactly IDAT_CHUNK bytes.
         */
        void write(byte[] data, int n) throws IOException {
            int off = 0;
            while (n > 0) {
                int k = Math.min(n, buf.length - len);
                System.arraycopy(data, off, buf, len, k);
                len += k;
                off += k;
                n -= k;
                if (len == buf.length) {
                    flush();
                }
            }
        }

        void flush() throws IOException {
            // Avoids an empty IDAT when the stream ends right on a chunk boundary.
            if (len == 0) {
                return;
            }
            chunk(out, "IDAT", buf, 0, len);
            len = 0;
        }
    }

    /**
     * Writes the chunk length, the type, the data, then a CRC computed over type and data only.
     */
    private static void chunk(OutputStream out, String type, byte[] data, int off, int len) throws IOException {
        byte[] head = new byte[8];
        putInt(head, 0, len);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, head, 4, 4);
        out.write(head);
        out.write(data, off, len);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data, off, len);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c);
    }

    /**
     * Writes v big-endian, as PNG requires.
     */
    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
