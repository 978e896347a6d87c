/*
 * Converts PNG bytes into a 24-bit bottom-up BGR DIB. parse walks the chunk list, validates IHDR
 * and gathers PLTE and every IDAT payload into a Png holder. dib then inflates the joined IDAT
 * stream one row at a time, unfilters each row against the previous reconstructed row, and writes
 * it as BGR into the mirrored DIB row behind a BITMAPINFOHEADER. size and dibBytes give dimensions
 * and output length without inflating anything, because parse stops at IHDR when no data is
 * wanted. Alpha is dropped, and 16-bit samples keep only their high byte.
 */
package ignis.votivess.frame;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.InflaterInputStream;

/**
 * PNG → DIB (CF_DIB): 24 бита, BGR, строки снизу вверх.
 *
 * <p>Поддерживаются все пять фильтров, 8 и 16 бит и индексная палитра;
 * чересстрочные PNG не поддерживаются.
 */
final class ClipImage {

    private ClipImage() {}

    /** Размер BITMAPINFOHEADER. */
    static final int HEADER = 40;

    /** Пикселей на метр: 96 DPI. */
    static final int PPM = 3780;

    /**
     * The eight fixed bytes every PNG starts with; parse compares them one by one before reading
     * any chunk.
     */
    private static final byte[] SIGNATURE = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    /** Размер в пикселях — читается из заголовка без распаковки. */
    record Size(int w, int h) {}

    /**
     * Only IHDR is read here, so a file whose palette or IDAT is missing or damaged still reports
     * a size and fails only later in dib.
     */
    static Size size(byte[] png) throws IOException {
        Png p = parse(png, false);
        return new Size(p.w, p.h);
    }

    /** Сколько байт займёт DIB, ещё до сборки. */
    static long dibBytes(int w, int h) {
        // The long cast keeps stride*h from overflowing int for large frames.
        return HEADER + (long) stride(w) * h;
    }

    /** Строка DIB: 24 бита, выравнивание на четыре байта. */
    static int stride(int w) {
        // Rounds 3*w bytes up to a multiple of four: w=5 gives (15+3)&~3 = 16, while w=4 stays at
        // 12.
        return (w * 3 + 3) & ~3;
    }

    /**
     * PNG → DIB (bottom-up, BGR).
     *
     * @throws IOException не PNG, битый zlib, неизвестный фильтр,
     *         индекс вне палитры, слишком большой кадр
     */
    static byte[] dib(byte[] png) throws IOException {
        Png p = parse(png, true);
        long total = dibBytes(p.w, p.h);
        // The long total is checked before the int cast below, so an oversize frame fails with a
        // message instead of wrapping to a negative or short array length.
        if (total > Integer.MAX_VALUE - 16L) {
            throw new IOException("PNG: кадр " + p.w + "×" + p.h
                    + " слишком велик");
        }
        byte[] out = new byte[(int) total];
        header(out, p.w, p.h);

        int bpp = p.bytesPerPixel();
        int rowLen = p.rowBytes();
        // prev starts as all zeros, which is what the up, average and paeth filters must see above
        // the first row.
        byte[] prev = new byte[rowLen];
        byte[] cur = new byte[rowLen];
        int stride = stride(p.w);

        // Распаковка, снятие фильтров и перевод в BGR за один проход, строка за строкой.
        try (InputStream z = new InflaterInputStream(p.idat())) {
            for (int y = 0; y < p.h; y++) {
                // Each PNG row is preceded by one filter-type byte; -1 means the inflated stream
                // ended before h rows were read.
                int filter = z.read();
                if (filter < 0) {
                    throw new EOFException("PNG: данные кончились на строке " + y);
                }
                // readFully overwrites the whole of cur, so stale bytes left behind by the buffer
                // swap never leak into a row.
                readFully(z, cur, rowLen);
                unfilter(filter, cur, prev, bpp, y);
                // PNG rows go top-down and the DIB is bottom-up, so row y lands at DIB row h-1-y;
                // with h=3, row 0 is written at offset HEADER + 2*stride.
                toBgr(p, cur, out, HEADER + (p.h - 1 - y) * stride);
                // swap, у нас два буфера.
                byte[] t = prev; prev = cur; cur = t;
            }
        }
        return out;
    }

    /** Заголовок BITMAPINFOHEADER. */
    static void header(byte[] out, int w, int h) {
        // biSizeImage is the padded stride times the height; for w=5 and h=2 that is 16*2 = 32
        // bytes, while putInt writes every field little-endian as the DIB layout expects.
        int image = stride(w) * h;
        putInt(out, 0, HEADER);      // biSize
        putInt(out, 4, w);
        putInt(out, 8, h);           // bottom-up
        putShort(out, 12, 1);        // biPlanes
        putShort(out, 14, 24);       // biBitCount
        putInt(out, 16, 0);          // RGB
        putInt(out, 20, image);
        putInt(out, 24, PPM);        // X pels/meter
        putInt(out, 28, PPM);        // Y pels/meter
        putInt(out, 32, 0);          // biClrUsed
        putInt(out, 36, 0);          // biClrImportant
    }


    /**
     * Mutable holder filled by parse: IHDR fields, the raw PLTE bytes if any, and IDAT payloads
     * kept in file order.
     */
    private static final class Png {
        int w;
        int h;
        int depth;
        int type;
        byte[] palette;
        final List<byte[]> idat = new ArrayList<>();

        /**
         * Only types 0, 2, 3, 4 and 6 pass parse, so the default branch stands for type 6.
         */
        int channels() {
            return switch (type) {
                case 0, 3 -> 1;   // серое / индекс
                case 4 -> 2;      // серое + alpha
                case 2 -> 3;      // RGB
                default -> 4;     // RGBA
            };
        }

        /** Шаг фильтра в байтах: при 16 битах вдвое больше. */
        int bytesPerPixel() {
            // RGBA at 16 bits gives 4*16/8 = 8 bytes, so sub, average and paeth look back a whole
            // pixel; grey at 8 bits gives 1.
            return Math.max(1, channels() * depth / 8);
        }

        int rowBytes() {
            // The product is taken in long before dividing; three RGB pixels at 8 bits give
            // (3*3*8+7)/8 = 9 bytes.
            return (int) (((long) w * channels() * depth + 7) / 8);
        }

        /** IDAT склеиваются в один поток: zlib-поток идёт через все чанки. */
        InputStream idat() {
            List<InputStream> parts = new ArrayList<>(idat.size());
            for (byte[] b : idat) {
                parts.add(new ByteArrayInputStream(b));
            }
            // The enumeration follows list order, i.e. chunk order, and the zlib data split across
            // IDAT chunks only inflates when read in that sequence.
            return new SequenceInputStream(Collections.enumeration(parts));
        }
    }

    private static Png parse(byte[] png, boolean withData) throws IOException {
        // 33 bytes is the signature plus one complete IHDR chunk: length, type, 13 data bytes and
        // CRC.
        if (png.length < 8 + 25) {
            throw new IOException("PNG: файл короче заголовка");
        }
        for (int i = 0; i < 8; i++) {
            if (png[i] != SIGNATURE[i]) {
                throw new IOException("PNG: нет сигнатуры");
            }
        }
        Png p = new Png();
        boolean ihdr = false;
        int at = 8;
        // Eight bytes are needed to read a chunk's length and type.
        while (at + 8 <= png.length) {
            int len = getInt(png, at);
            // ISO_8859_1 maps each byte to one char, so the four type bytes compare directly with
            // the names in the switch.
            String type = new String(png, at + 4, 4, StandardCharsets.ISO_8859_1);
            int data = at + 8;
            // getInt is signed, so a length above 2^31-1 shows up as negative; the long sum
            // catches chunks whose data plus 4-byte CRC would run past the array.
            if (len < 0 || (long) data + len + 4 > png.length) {
                throw new IOException("PNG: чанк " + type + " обрезан");
            }
            switch (type) {
                case "IHDR" -> {
                    p.w = getInt(png, data);
                    p.h = getInt(png, data + 4);
                    p.depth = png[data + 8] & 0xFF;
                    p.type = png[data + 9] & 0xFF;
                    int interlace = png[data + 12] & 0xFF;
                    if (p.w <= 0 || p.h <= 0) {
                        throw new IOException("PNG: размер " + p.w + "×" + p.h);
                    }
                    if (interlace != 0) {
                        throw new IOException("PNG: чересстрочный не поддерживается");
                    }
                    boolean ok = switch (p.type) {
                        case 0, 2, 4, 6 -> p.depth == 8 || p.depth == 16;
                        case 3 -> p.depth == 8;
                        default -> false;
                    };
                    if (!ok) {
                        throw new IOException("PNG: тип " + p.type + " при "
                                + p.depth + " битах не поддерживается");
                    }
                    ihdr = true;
                    // For size, returning here skips every later chunk as well as the IDAT and
                    // palette checks at the end.
                    if (!withData) {
                        return p;
                    }
                }
                case "PLTE" -> {
                    // A second PLTE chunk replaces the first.
                    p.palette = new byte[len];
                    System.arraycopy(png, data, p.palette, 0, len);
                }
                case "IDAT" -> {
                    byte[] part = new byte[len];
                    System.arraycopy(png, data, part, 0, len);
                    p.idat.add(part);
                }
                case "IEND" -> {
                    // Moving at to the end stops the loop, and continue skips the advance below,
                    // so any bytes after IEND are ignored.
                    at = png.length;
                    continue;
                }
                default -> {
                    // Остальные чанки пропускаем.
                }
            }
            // Steps over the data and the 4-byte CRC, which is not compared.
            at = data + len + 4;
        }
        if (!ihdr) {
            throw new IOException("PNG: нет IHDR");
        }
        if (p.idat.isEmpty()) {
            throw new IOException("PNG: нет IDAT");
        }
        // toBgr reads p.palette for type 3 without a null check, so the palette has to be present
        // by here.
        if (p.type == 3 && p.palette == null) {
            throw new IOException("PNG: палитры нет");
        }
        return p;
    }

    /** Снимает фильтр PNG со строки; {@code prev} — уже восстановленная предыдущая строка. */
    private static void unfilter(int filter, byte[] cur, byte[] prev, int bpp, int y)
            throws IOException {
        // += on bytes wraps modulo 256, which is the arithmetic PNG filters are defined with; in
        // sub, the first bpp bytes have no left neighbour and stay as stored.
        int n = cur.length;
        switch (filter) {
            case 0 -> {
                // none
            }
            case 1 -> {
                // sub
                for (int i = bpp; i < n; i++) {
                    cur[i] += cur[i - bpp];
                }
            }
            case 2 -> {
                // up
                for (int i = 0; i < n; i++) {
                    cur[i] += prev[i];
                }
            }
            case 3 -> {
                // average
                for (int i = 0; i < n; i++) {
                    int left = i >= bpp ? cur[i - bpp] & 0xFF : 0;
                    // With left=100 and above=51, (151)>>>1 = 75 is added to the stored byte.
                    cur[i] += (byte) ((left + (prev[i] & 0xFF)) >>> 1);
                }
            }
            case 4 -> {
                // paeth
                for (int i = 0; i < n; i++) {
                    int a = i >= bpp ? cur[i - bpp] & 0xFF : 0;
                    int b = prev[i] & 0xFF;
                    int c = i >= bpp ? prev[i - bpp] & 0xFF : 0;
                    int pa = Math.abs(b - c);
                    int pb = Math.abs(a - c);
                    int pc = Math.abs(a + b - 2 * c);
                    // Ties go to a, then b, then c; with a=10, b=20, c=15: pa=5, pb=5, pc=0, so c
                    // is chosen.
                    int pred = pa <= pb && pa <= pc ? a : (pb <= pc ? b : c);
                    cur[i] += (byte) pred;
                }
            }
            default -> throw new IOException("PNG: фильтр " + filter
                    + " на строке " + y);
        }
    }

    /** Строка PNG → BGR в DIB с позиции {@code at}; при 16 битах берётся старший байт. */
    private static void toBgr(Png p, byte[] row, byte[] out, int at) throws IOException {
        // i advances by px = channels*step per pixel and always lands on the first, high, byte of
        // the pixel's first sample; an alpha sample after the colour samples is never read.
        int step = p.depth / 8;     // 1 или 2
        int ch = p.channels();
        int px = ch * step;
        for (int x = 0, i = 0, o = at; x < p.w; x++, i += px, o += 3) {
            int r, g, b;
            switch (p.type) {
                case 0, 4 -> {      // серое (± alpha)
                    b = g = r = row[i];
                }
                case 3 -> {         // индекс
                    // The index picks an r,g,b triple; a 4-entry palette (12 bytes) accepts
                    // indices 0..3, and index 4 gives idx 12, which fails the check.
                    int idx = (row[i] & 0xFF) * 3;
                    if (idx + 2 >= p.palette.length) {
                        throw new IOException("PNG: индекс вне палитры");
                    }
                    r = p.palette[idx];
                    g = p.palette[idx + 1];
                    b = p.palette[idx + 2];
                }
                default -> {        // RGB (± alpha)
                    r = row[i];
                    g = row[i + step];
                    b = row[i + 2 * step];
                }
            }
            out[o] = (byte) b;
            out[o + 1] = (byte) g;
            out[o + 2] = (byte) r;
        }
    }

    /** read() из Inflater может вернуть меньше, чем просили. */
    private static void readFully(InputStream in, byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            // The loop keeps reading until len bytes have arrived, because one read call may
            // return fewer.
            int r = in.read(buf, off, len - off);
            if (r < 0) {
                throw new EOFException("PNG: данные кончились посреди строки");
            }
            off += r;
        }
    }

    private static int getInt(byte[] b, int at) {
        // Big-endian, the byte order PNG uses for chunk lengths and IHDR fields.
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16
                | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    /**
     * Little-endian, the opposite of getInt, as BITMAPINFOHEADER fields require.
     */
    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >>> 8);
        b[at + 2] = (byte) (v >>> 16);
        b[at + 3] = (byte) (v >>> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >>> 8);
    }
}
