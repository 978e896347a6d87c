/*
 * Writes PNG files from bottom-row-first pixel buffers, as either 16-bit grayscale or 8-bit RGB.
 * Each public writer wraps its buffer in a RowSource lambda that turns one image row into PNG byte
 * layout. It then hands that lambda to write, which emits the signature and IHDR, applies the Up
 * filter against the previous row and deflates row by row. The compressed bytes go to an IdatSink
 * that groups them into IDAT chunks, and an IEND chunk closes the file. chunk frames every chunk
 * with length, type and CRC32, and write returns the final file size.
 */
package ignis.votivess.quick;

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
 * Zero dependencies PNG writer, bit depth 16 grayscale or 8 bit RGB. Each scanline gets the PNG filter line-up
 * filter. Streams rows, small memory. Compressed data is buffered so each IDAT chunk holds up to 256 KiB.
 */
final class QuickPng {
    private QuickPng() {}

    private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
    /**
     * In the PNG standard, filter type 2 means Up: each byte is stored minus the byte directly
     * above it.
     */
    private static final int FILTER_UP = 2;
    /**
     * Also sizes the BufferedOutputStream, so one full IDAT chunk fits in its buffer.
     */
    private static final int IDAT_CHUNK = 256 * 1024;

    @FunctionalInterface
    private interface RowSource {
        /**
         * Fill {@code raw} with row {@code y}, filter type byte excluded, width times bpp bytes. {@code y} is 0 at the
         * top of the image, PNG row order.
         */
        void row(int y, byte[] raw);
    }

    /** Write a 16 bit grayscale PNG. {@code r16} is x fastest, bottom row first, short values in native byte order. */
    static long writeGray16(Path file, ByteBuffer r16, int w, int h, int level) throws IOException {
        byte[] src = new byte[w * 2];
        boolean little = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        return write(file, w, h, 16, 0, 2, level, (y, raw) -> {
            // Output row y comes from buffer row h-1-y, because the buffer is bottom row first;
            // with h=4, y=0 reads from byte offset 3*w*2. The indexed get leaves the buffer
            // position untouched.
            r16.get((h - 1 - y) * (w * 2), src, 0, w * 2);
            // PNG stores 16-bit samples big-endian, so on little-endian hosts each byte pair is
            // swapped.
            if (little) {
                for (int i = 0; i < w * 2; i += 2) {
                    raw[i] = src[i + 1];
                    raw[i + 1] = src[i];
                }
            } else {
                System.arraycopy(src, 0, raw, 0, w * 2);
            }
        });
    }

    /** Write an 8 bit RGB PNG. {@code rgba} is x fastest, bottom row first, RGBA bytes, alpha dropped. */
    static long writeRgb8(Path file, ByteBuffer rgba, int w, int h, int level) throws IOException {
        byte[] src = new byte[w * 4];
        return write(file, w, h, 8, 2, 3, level, (y, raw) -> {
            rgba.get((h - 1 - y) * (w * 4), src, 0, w * 4);
            // Keeps the first three bytes of every four-byte RGBA pixel.
            for (int x = 0, i = 0, o = 0; x < w; x++, i += 4, o += 3) {
                raw[o] = src[i];
                raw[o + 1] = src[i + 1];
                raw[o + 2] = src[i + 2];
            }
        });
    }

    private static long write(Path file, int w, int h, int bitDepth, int colorType, int bytesPerPixel, int level, RowSource rows) throws IOException {
        final int rowLen = w * bytesPerPixel;
        // prev starts all zero, so the first row's Up filter passes its bytes through unchanged,
        // which matches PNG treating the row above the image as zeros.
        byte[] prev = new byte[rowLen];
        byte[] cur = new byte[rowLen];
        byte[] filtered = new byte[rowLen + 1];
        byte[] deflated = new byte[64 * 1024];
        Deflater deflater = new Deflater(level);
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE); OutputStream out = new BufferedOutputStream(Channels.newOutputStream(ch), IDAT_CHUNK)) {
            out.write(SIGNATURE);
            byte[] ihdr = new byte[13];
            putInt(ihdr, 0, w);
            putInt(ihdr, 4, h);
            // Compression, filter and interlace method bytes stay zero, which are the standard
            // defaults.
            ihdr[8] = (byte) bitDepth;
            ihdr[9] = (byte) colorType;
            chunk(out, "IHDR", ihdr, 0, 13);
            IdatSink idat = new IdatSink(out);
            for (int y = 0; y < h; y++) {
                rows.row(y, cur);
                filtered[0] = FILTER_UP;
                for (int i = 0; i < rowLen; i++) {
                    // Byte subtraction wraps modulo 256; for example cur 5 and prev 250 gives 11.
                    filtered[i + 1] = (byte) (cur[i] - prev[i]);
                }
                deflater.setInput(filtered, 0, rowLen + 1);
                // Deflates until the row is fully consumed; with NO_FLUSH a call may return 0
                // bytes while the Deflater keeps data internally.
                while (!deflater.needsInput()) {
                    int n = deflater.deflate(deflated, 0, deflated.length, Deflater.NO_FLUSH);
                    if (n > 0) {
                        idat.write(deflated, n);
                    }
                }
                // Swaps the arrays so the row just read becomes prev without allocating a new
                // array.
                byte[] t = prev;
                prev = cur;
                cur = t;
            }
            // finish makes the remaining deflate calls drain buffered data and the zlib trailer.
            deflater.finish();
            while (!deflater.finished()) {
                int n = deflater.deflate(deflated, 0, deflated.length, Deflater.NO_FLUSH);
                if (n > 0) {
                    idat.write(deflated, n);
                }
            }
            // Emits the last partial IDAT, which must come before IEND.
            idat.flush();
            chunk(out, "IEND", new byte[0], 0, 0);
            out.flush();
            // Called after flush, so the size includes every chunk.
            return ch.size();
        } finally {
            // Releases the Deflater's native memory even when writing fails.
            deflater.end();
        }
    }

    private static final class IdatSink {
        private final OutputStream out;
        private final byte[] buf = new byte[IDAT_CHUNK];
        private int len;

        IdatSink(OutputStream out) {
            this.out = out;
        }

        void write(byte[] data, int n) throws IOException {
            int off = 0;
            while (n > 0) {
                // Copies only as much as fits; a full buffer is written out as one IDAT chunk
                // before the loop continues.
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
            // Skips the write when nothing is buffered, so no empty IDAT chunk is produced.
            if (len == 0) {
                return;
            }
            chunk(out, "IDAT", buf, 0, len);
            len = 0;
        }
    }

    private static void chunk(OutputStream out, String type, byte[] data, int off, int len) throws IOException {
        byte[] head = new byte[8];
        putInt(head, 0, len);
        // Only the first four bytes of the type string are copied into the header.
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, head, 4, 4);
        out.write(head);
        out.write(data, off, len);
        // Per the PNG standard, the CRC covers the type and data but not the length field.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data, off, len);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
