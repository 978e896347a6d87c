/*
 * Encodes an RGBA8 frame as an 8-bit RGB PNG and parses such PNGs back. On writing, the signature
 * comes first, then IHDR and the optional text chunks. Rows are then Paeth-filtered and streamed
 * through a Deflater into IdatStream, which cuts the compressed bytes into IDAT chunks of
 * IDAT_CHUNK bytes (the last one may be shorter), and IEND closes the file. Every chunk goes
 * through chunk(), which writes the length, the type, the data and a CRC32 over the type and data.
 * Reading walks chunks up to IEND, checks each CRC, collects text chunks and joins IDAT data, and
 * rebuilds pixels only for 8-bit RGB on request.
 */
package ignis.votivess.frame;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * PNG-писатель: RGB 8 бит, фильтр Paeth на каждой строке, дефлат-поток режется на {@code IDAT}-чанки
 * по {@value #IDAT_CHUNK} байт, мета кадра — в текстовых чанках {@code tEXt}/{@code iTXt}.
 * Здесь же разбор таких файлов.
 */
public final class PngMetaWriter {
    private PngMetaWriter() {}

    /**
     * read() rejects any input whose first eight bytes differ from these.
     */
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /** Готовые поля мета-чанков; {@code null} — чанк не пишется. */
    public record Meta(String software, String creationTime, String title, String description, String json) {}

    /**
     * Пишет кадр в файл и возвращает его размер. {@code rgba} — плотно {@code w*h*4}, RGBA8;
     * {@code bottomUp} — строки идут снизу вверх.
     */
    public static long write(java.nio.file.Path file, java.nio.ByteBuffer rgba, int w, int h,
                             boolean bottomUp, Meta meta, int level) throws IOException {
        // CREATE with TRUNCATE_EXISTING overwrites an existing file from its start; the 1 << 18
        // buffer is 262144 bytes.
        try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(file,
                java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.TRUNCATE_EXISTING,
                java.nio.file.StandardOpenOption.WRITE);
             OutputStream out = new java.io.BufferedOutputStream(
                     java.nio.channels.Channels.newOutputStream(ch), 1 << 18)) {
            write(out, rgba, w, h, bottomUp, meta, level);
            // Without this flush, bytes still held in the buffer would not yet have reached the
            // channel, and ch.size() would report too little.
            out.flush();
            return ch.size();
        }
    }

    /**
     * meta must be non-null, because each field is read unconditionally. rgba is read by absolute
     * index from 0, so its position is ignored and left unchanged. Alpha is dropped.
     */
    public static void write(OutputStream out, java.nio.ByteBuffer rgba, int w, int h,
                             boolean bottomUp, Meta meta, int level) throws IOException {
        out.write(SIGNATURE);

        // A new array is all zeros, so the compression, filter and interlace bytes stay 0 without
        // being set.
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        ihdr[8] = 8; // bit depth
        ihdr[9] = 2; // colour type: RGB, без альфы
        // ihdr[10..12] = compression/filter/interlace = 0
        chunk(out, "IHDR", ihdr);

        if (meta.software() != null) chunk(out, "tEXt", tEXt("Software", meta.software()));
        if (meta.creationTime() != null) chunk(out, "tEXt", tEXt("Creation Time", meta.creationTime()));
        if (meta.title() != null) chunk(out, "iTXt", iTXt("Title", "ru", meta.title(), false));
        if (meta.description() != null) chunk(out, "iTXt", iTXt("Description", "ru", meta.description(), false));
        // JSON — единственный сжимаемый текстовый чанк.
        if (meta.json() != null) chunk(out, "iTXt", iTXt("DaldelinSS", "", meta.json(), true));

        int rowLen = w * 3;
        // prev starts all zeros, so on the first row the up and left-up neighbours are 0, as PNG
        // requires for the first scanline.
        byte[] prev = new byte[rowLen];
        byte[] cur = new byte[rowLen];
        // One extra leading byte holds the row's filter type.
        byte[] filtered = new byte[rowLen + 1];
        byte[] src = new byte[w * 4];

        Deflater deflater = new Deflater(level);
        // Дефлировать прямо в IDAT, блоками по IDAT_CHUNK, не держа весь сжатый кадр в памяти.
        try (IdatStream idat = new IdatStream(out);
             DeflaterOutputStream z = new DeflaterOutputStream(idat, deflater, IDAT_CHUNK)) {
            for (int y = 0; y < h; y++) {
                // With bottomUp, output row 0 is taken from source row h-1.
                int row = bottomUp ? h - 1 - y : y;
                rgba.get(row * w * 4, src, 0, w * 4);
                // Every fourth source byte (alpha) is skipped: for w = 2, source bytes 0,1,2,4,5,6
                // land in cur.
                for (int x = 0, i = 0, o = 0; x < w; x++, i += 4, o += 3) {
                    cur[o] = src[i];
                    cur[o + 1] = src[i + 1];
                    cur[o + 2] = src[i + 2];
                }
                filtered[0] = FILTER_PAETH;
                for (int i = 0; i < rowLen; i++) {
                    // The left neighbour is three bytes back, the same channel of the previous
                    // pixel; for the first pixel a and c are 0.
                    int a = i >= 3 ? cur[i - 3] & 0xff : 0; // left
                    int b = prev[i] & 0xff;                  // up
                    int c = i >= 3 ? prev[i - 3] & 0xff : 0; // left-up
                    // The byte cast wraps modulo 256: cur 10 with predictor 200 gives -190, stored
                    // as 66. unfilter adds 200 back to get 266, which the cast turns into 10.
                    filtered[i + 1] = (byte) (cur[i] - paeth(a, b, c));
                }
                z.write(filtered, 0, rowLen + 1);
                // Swapping makes the row just written the next row's prev without allocating; the
                // old prev is fully overwritten next pass.
                byte[] t = prev;
                prev = cur;
                cur = t;
            }
            z.finish(); // остаток дефлата уходит в IdatStream, последний чанк сбросит close()
        } finally {
            deflater.end();
        }

        // Written only after the try block has closed the streams, so the last IDAT precedes IEND.
        chunk(out, "IEND", new byte[0]);
    }

    private static final int FILTER_PAETH = 4;

    /**
     * The predictor p = a + b - c picks the neighbour closest to p, preferring a and then b on
     * ties. Example: a=10, b=20, c=15 gives p=15, pa=5, pb=5, pc=0, so c is returned.
     */
    private static int paeth(int a, int b, int c) {
        int p = a + b - c;
        int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
        return pa <= pb && pa <= pc ? a : (pb <= pc ? b : c);
    }

    /** Размер полного IDAT-чанка. */
    static final int IDAT_CHUNK = 1 << 16;

    /** OutputStream, режущий поток на IDAT-чанки фиксированного размера. */
    private static final class IdatStream extends OutputStream {
        private final OutputStream out;
        private final byte[] buf = new byte[IDAT_CHUNK];
        /**
         * Count of pending bytes in buf; between calls it stays below IDAT_CHUNK because a full
         * buffer is flushed at once.
         */
        private int len;

        IdatStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            buf[len++] = (byte) b;
            if (len == buf.length) flushChunk();
        }

        @Override
        public void write(byte[] data, int off, int n) throws IOException {
            while (n > 0) {
                // k is capped by the free space. With len 65000 and n 2000, k is 536; that fills
                // the chunk, which is flushed, and the loop continues with 1464.
                int k = Math.min(n, buf.length - len);
                System.arraycopy(data, off, buf, len, k);
                len += k;
                off += k;
                n -= k;
                if (len == buf.length) flushChunk();
            }
        }

        private void flushChunk() throws IOException {
            // When the stream length is an exact multiple of IDAT_CHUNK, close() finds nothing
            // pending and writes no empty IDAT.
            if (len == 0) return;
            // Only the first len bytes are sent, so the one buffer serves every chunk.
            chunk(out, "IDAT", buf, len);
            len = 0;
        }

        /** Сбрасывает недописанный хвост последним IDAT-чанком. */
        @Override
        public void close() throws IOException {
            flushChunk();
        }
    }

    /** tEXt: keyword 1-79 Latin-1, затем NUL, затем текст. */
    private static byte[] tEXt(String keyword, String text) {
        // Keyword and text both go through latin1, so characters above 255 become '?'.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(latin1(keyword));
        b.write(0);
        b.writeBytes(latin1(text));
        return b.toByteArray();
    }

    /**
     * iTXt: keyword, \0, compressionFlag, compressionMethod(0), languageTag, \0, translatedKeyword, \0,
     * текст в UTF-8. Компрессия — deflate.
     */
    private static byte[] iTXt(String keyword, String lang, String text, boolean compress) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(latin1(keyword));
        b.write(0);
        // Compression flag, followed by compression method 0.
        b.write(compress ? 1 : 0);
        b.write(0);
        // getBytes with US_ASCII replaces unmappable characters with '?'.
        b.writeBytes(lang.getBytes(StandardCharsets.US_ASCII));
        b.write(0);
        b.write(0); // translated keyword — пустой
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        if (compress) {
            Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
            // The default Deflater mode writes a zlib stream, which is what the iTXt deflate
            // method expects. Closing z also closes b, but a ByteArrayOutputStream stays readable
            // after close.
            try (DeflaterOutputStream z = new DeflaterOutputStream(b, d)) {
                z.write(utf8);
            } finally {
                d.end();
            }
        } else {
            b.writeBytes(utf8);
        }
        return b.toByteArray();
    }

    private static byte[] latin1(String s) {
        // One output byte per UTF-16 unit, so a supplementary character becomes two '?'.
        byte[] out = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out[i] = c < 256 && c != 0 ? (byte) c : (byte) '?'; // не-Latin-1 и NUL заменяются на '?'
        }
        return out;
    }

    private static void chunk(OutputStream out, String type, byte[] data) throws IOException {
        chunk(out, type, data, data.length);
    }

    /** Чанк из первых {@code len} байт {@code data} — чтобы один буфер служил всем IDAT. */
    private static void chunk(OutputStream out, String type, byte[] data, int len) throws IOException {
        // The type must be exactly four ASCII characters, because four bytes are copied after the
        // big-endian length.
        byte[] head = new byte[8];
        putInt(head, 0, len);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(t, 0, head, 4, 4);
        out.write(head);
        out.write(data, 0, len);
        // Per PNG, the CRC covers the type and data but not the length; the int cast keeps the low
        // 32 bits.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data, 0, len);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c);
    }

    private static void putInt(byte[] b, int off, int v) {
        // Big-endian: 300 becomes 00 00 01 2C.
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    // --- Разбор PNG ---

    /** Текстовый чанк; у {@code tEXt} {@code compressed = false} и пустой {@code lang}. */
    public record Text(String type, String keyword, boolean compressed, String lang, String text) {}

    /**
     * @param order последовательность типов чанков; подряд идущие {@code IDAT} сведены в один
     * @param rgb   распакованные пиксели {@code h*w*3}; для всего, кроме 8-битного RGB, и без запроса
     *              пикселей — {@code null}
     */
    public record Parsed(int w, int h, int bitDepth, int colorType, List<String> order, List<Text> texts,
                         int idatChunks, int maxIdat, byte[] rgb) {
        public Text text(String keyword) {
            // Returns the first match in file order, or null if none.
            for (Text t : texts) if (t.keyword().equals(keyword)) return t;
            return null;
        }
    }

    /** Разбор PNG. {@code pixels = false} — только заголовок, текст и порядок чанков. */
    public static Parsed read(java.nio.file.Path file, boolean pixels) throws IOException {
        // The whole file is held in memory.
        return read(java.nio.file.Files.readAllBytes(file), pixels);
    }

    public static Parsed read(byte[] png, boolean pixels) throws IOException {
        // readInt decodes big-endian, and truncated input ends in EOFException, including a stream
        // that never reaches IEND.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(png));
        byte[] sig = new byte[8];
        in.readFully(sig);
        if (!java.util.Arrays.equals(sig, SIGNATURE)) throw new IOException("не PNG");

        int w = 0, h = 0, depth = 0, type = 0;
        int idat = 0, maxIdat = 0;
        List<String> order = new ArrayList<>();
        List<Text> texts = new ArrayList<>();
        ByteArrayOutputStream z = new ByteArrayOutputStream(); // сведённый поток IDAT

        while (true) {
            int len = in.readInt();
            byte[] t = new byte[4];
            in.readFully(t);
            String ctype = new String(t, StandardCharsets.US_ASCII);
            byte[] data = new byte[len];
            in.readFully(data);
            int crc = in.readInt();
            CRC32 c = new CRC32();
            c.update(t);
            c.update(data);
            if ((int) c.getValue() != crc) throw new IOException("CRC чанка " + ctype);

            // Runs of IDAT collapse: IHDR, IDAT, IDAT, IDAT, IEND gives [IHDR, IDAT, IEND], while
            // an IDAT run split by another chunk appears twice.
            if (order.isEmpty() || !ctype.equals("IDAT") || !order.get(order.size() - 1).equals("IDAT"))
                order.add(ctype);

            switch (ctype) {
                case "IHDR" -> {
                    w = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff);
                    h = (data[4] & 0xff) << 24 | (data[5] & 0xff) << 16 | (data[6] & 0xff) << 8 | (data[7] & 0xff);
                    depth = data[8];
                    type = data[9];
                }
                case "tEXt" -> {
                    // tEXt splits at the first NUL, and both sides decode as Latin-1.
                    int nul = indexOf(data, 0);
                    texts.add(new Text("tEXt", new String(data, 0, nul, StandardCharsets.ISO_8859_1), false, "",
                            new String(data, nul + 1, data.length - nul - 1, StandardCharsets.ISO_8859_1)));
                }
                case "iTXt" -> texts.add(iTXtOf(data));
                case "IDAT" -> {
                    idat++;
                    // For files from write(), this equals IDAT_CHUNK whenever at least one full
                    // chunk was written.
                    maxIdat = Math.max(maxIdat, len);
                    z.writeBytes(data);
                }
                default -> {}
            }
            if (ctype.equals("IEND")) break;
        }

        byte[] rgb = null;
        // For any other depth or colour type, or when pixels is false, rgb stays null.
        if (pixels && depth == 8 && type == 2) rgb = unfilter(z.toByteArray(), w, h);
        // List.copyOf returns unmodifiable lists.
        return new Parsed(w, h, depth, type, List.copyOf(order), List.copyOf(texts), idat, maxIdat, rgb);
    }

    private static Text iTXtOf(byte[] d) throws IOException {
        int nul = indexOf(d, 0);
        String key = new String(d, 0, nul, StandardCharsets.ISO_8859_1);
        // The byte at nul+2 is the compression method, which is skipped; the language tag starts
        // at nul+3. The translated keyword is read past but not kept.
        boolean comp = d[nul + 1] != 0;
        int langEnd = indexOf(d, nul + 3);
        String lang = new String(d, nul + 3, langEnd - nul - 3, StandardCharsets.US_ASCII);
        int trEnd = indexOf(d, langEnd + 1);
        byte[] body = java.util.Arrays.copyOfRange(d, trEnd + 1, d.length);
        if (comp) {
            try (InputStream zin = new java.util.zip.InflaterInputStream(new java.io.ByteArrayInputStream(body))) {
                body = zin.readAllBytes();
            }
        }
        return new Text("iTXt", key, comp, lang, new String(body, StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] d, int from) throws IOException {
        // Searches from the given offset; a chunk with no NUL there fails with IOException.
        for (int i = from; i < d.length; i++) if (d[i] == 0) return i;
        throw new IOException("нет нуля в чанке");
    }

    /** Распаковать сведённый поток IDAT и снять фильтры строк; результат — {@code h*w*3} байт RGB. */
    private static byte[] unfilter(byte[] zdata, int w, int h) throws IOException {
        Inflater inf = new Inflater();
        // Each row is one filter byte plus w*3 bytes: w = 2 and h = 3 gives 7 * 3 = 21.
        byte[] raw = new byte[(w * 3 + 1) * h];
        try {
            inf.setInput(zdata);
            int n = 0;
            while (n < raw.length && !inf.finished()) {
                int k = inf.inflate(raw, n, raw.length - n);
                // Stops when the input runs out or a dictionary is needed, so the length check
                // below reports the shortfall instead of the loop spinning.
                if (k == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                n += k;
            }
            // Inflated data beyond raw.length is not read, so trailing bytes cause no error.
            if (n != raw.length) throw new IOException("IDAT короче кадра: " + n + " из " + raw.length);
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inf.end();
        }

        int rowLen = w * 3;
        byte[] out = new byte[rowLen * h];
        for (int y = 0; y < h; y++) {
            // Read as a signed byte, so values above 127 turn negative and reach the default
            // branch.
            int filterType = raw[y * (rowLen + 1)];
            int start = y * (rowLen + 1) + 1;
            int rowOut = y * rowLen;
            // Negative on row 0, but b and c read from it only when y > 0.
            int above = rowOut - rowLen;
            for (int i = 0; i < rowLen; i++) {
                int a = i >= 3 ? out[rowOut + i - 3] & 0xff : 0;
                int b = y > 0 ? out[above + i] & 0xff : 0;
                int c = i >= 3 && y > 0 ? out[above + i - 3] & 0xff : 0;
                int filt = raw[start + i] & 0xff;
                int col = switch (filterType) {
                    case 0 -> filt;
                    case 1 -> filt + a;
                    case 2 -> filt + b;
                    // The shift floors the mean, as the PNG Average filter does.
                    case 3 -> filt + ((a + b) >> 1);
                    case FILTER_PAETH -> filt + paeth(a, b, c);
                    default -> throw new IOException("фильтр " + filterType);
                };
                // The cast reduces the sum modulo 256, undoing the wraparound applied when
                // filtering.
                out[rowOut + i] = (byte) col;
            }
        }
        return out;
    }
}
