package ignis.votivess.quick.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Декодирует импортированное изображение (PNG или JPEG) в RGBA через STBImage.
 *
 * Размеры проверяются по шапке до выделения памяти под пиксели: STBImage выделяет w·h·4
 * байт, и битая шапка может запросить очень много.
 */
public final class ImportImage implements AutoCloseable {
    /** Предел по самой длинной стороне. */
    public static final int MAX_SIDE = 7680;
    /** 64 Мпикс — около 256 МБ в RGBA. */
    public static final long MAX_PIXELS = 64_000_000L;
    /** Файл читается целиком в память — без этого лимита большой файл превращается в OOM. */
    public static final long MAX_FILE_BYTES = 64L << 20;
    /** Предел снизу по самой короткой стороне. */
    public static final int MIN_SIDE = 32;

    public enum Reason {
        NOT_IMAGE, UNREADABLE, TOO_BIG_FILE, TOO_BIG_SIDE, TOO_BIG_PIXELS, TOO_SMALL, NO_MEMORY
    }

    public enum Kind {PNG, JPG}

    /** Причина типизирована, чтобы «неподдерживаемый формат» не смешивался с нехваткой памяти. */
    public static final class Refused extends Exception {
        public final Reason reason;

        public Refused(Reason reason, String detail) {
            // The stack trace is not captured, which keeps a refusal cheap. It is an expected
            // outcome, not a crash.
            super(reason + (detail == null ? "" : ": " + detail), null, false, false);
            this.reason = reason;
        }
    }

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    public final int w;
    public final int h;
    public final Kind kind;
    /** Была ли у исходника альфа (2 или 4 канала). */
    public final boolean alpha;

    private ByteBuffer rgba;

    private ImportImage(int w, int h, Kind kind, boolean alpha, ByteBuffer rgba) {
        this.w = w; this.h = h; this.kind = kind; this.alpha = alpha; this.rgba = rgba;
    }

    /** w·h·4 байт RGBA, память от STBImage; после {@link #close()} недоступны. */
    public ByteBuffer rgba() {
        if (rgba == null) throw new IllegalStateException("картинка уже освобождена");
        return rgba;
    }

    // ---- чтение и декод ----

    /** Читает файл целиком в память через memAlloc; освобождает её вызывающий. Папки не читает. */
    public static ByteBuffer read(Path file) throws Refused {
        long size;
        try {
            if (Files.isDirectory(file)) throw new Refused(Reason.NOT_IMAGE, "папка");
            size = Files.size(file);
        } catch (IOException | SecurityException e) {
            throw new Refused(Reason.UNREADABLE, e.toString());
        }
        if (size > MAX_FILE_BYTES) throw new Refused(Reason.TOO_BIG_FILE, size + " байт");
        // Anything under 8 bytes cannot hold the PNG signature, and it is rejected before memory
        // is allocated.
        if (size < PNG_SIGNATURE.length) throw new Refused(Reason.NOT_IMAGE, size + " байт");

        ByteBuffer buf;
        try {
            // size is at most MAX_FILE_BYTES (67,108,864), so the int cast cannot overflow.
            buf = MemoryUtil.memAlloc((int) size);
        } catch (OutOfMemoryError e) {
            throw new Refused(Reason.NO_MEMORY, "memAlloc " + size);
        }
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            // Reads until the buffer is full or EOF. If the file shrank meanwhile, flip leaves the
            // limit at the bytes actually read.
            while (buf.hasRemaining() && ch.read(buf) >= 0) {}
            buf.flip();
            return buf;
        } catch (IOException | RuntimeException e) {
            // On failure the buffer is freed here. On success the caller owns it.
            MemoryUtil.memFree(buf);
            throw new Refused(Reason.UNREADABLE, e.toString());
        }
    }

    public static Kind kind(ByteBuffer file) {
        // Only absolute get(index) calls are used, so the buffer's position is left unchanged for
        // later decoding and hashing.
        int p = file.position();
        if (file.remaining() >= PNG_SIGNATURE.length) {
            boolean png = true;
            for (int i = 0; i < PNG_SIGNATURE.length && png; i++) {
                png = file.get(p + i) == PNG_SIGNATURE[i];
            }
            if (png) return Kind.PNG;
        }
        // SOI(ff d8) + маркер первого сегмента(ff).
        if (file.remaining() >= 3
                && (file.get(p) & 0xFF) == 0xFF && (file.get(p + 1) & 0xFF) == 0xD8
                && (file.get(p + 2) & 0xFF) == 0xFF) {
            return Kind.JPG;
        }
        return null;
    }

    /** sha1 байт файла в hex — ключ дедупа. */
    public static String sha1(ByteBuffer file) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(file.duplicate()); // позиция file не сдвигается — он ещё нужен
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // в любой JRE есть
        }
    }

    /** Проверяет сигнатуру и размеры, затем декодирует в RGBA. */
    public static ImportImage decode(ByteBuffer file) throws Refused {
        Kind kind = kind(file);
        if (kind == null) throw new Refused(Reason.NOT_IMAGE, "сигнатура");

        // 1) только шапка — память под пиксели ещё не тронута
        int w, h, comp;
        try (MemoryStack st = MemoryStack.stackPush()) {
            IntBuffer pw = st.mallocInt(1), ph = st.mallocInt(1), pc = st.mallocInt(1);
            // Parses the header only. No pixel memory is allocated yet.
            if (!STBImage.stbi_info_from_memory(file, pw, ph, pc)) {
                throw new Refused(Reason.UNREADABLE, "STB info: " + STBImage.stbi_failure_reason());
            }
            w = pw.get(0); h = ph.get(0); comp = pc.get(0);

        }

        check(w, h);

        // 2) декод; 4 канала — всегда RGBA
        ByteBuffer px;
        try (MemoryStack st = MemoryStack.stackPush()) {
            IntBuffer pw = st.mallocInt(1), ph = st.mallocInt(1), pc = st.mallocInt(1);
            // Decoding is forced to 4 channels. comp from the header still records the source's
            // own channel count.
            px = STBImage.stbi_load_from_memory(file, pw, ph, pc, 4);
            if (px == null) {
                String why = STBImage.stbi_failure_reason();
                throw new Refused(
                        why != null && why.contains("outofmem") ? Reason.NO_MEMORY : Reason.UNREADABLE,
                        "STB load: " + why
                );
            }
            // размеры декода обязаны совпасть с шапкой, иначе проверка выше ничего не стоит
            if (pw.get(0) != w || ph.get(0) != h) {
                // No ImportImage owns px yet, so it must be freed here before throwing.
                STBImage.stbi_image_free(px);
                throw new Refused(Reason.UNREADABLE, "размеры info " + w + "×" + h
                        + " ≠ load " + pw.get(0) + "×" + ph.get(0));
            }
        }

        // comp 2 is grey with alpha and comp 4 is RGBA. Only these mark alpha, which flattenAlpha
        // needs.
        return new ImportImage(w, h, kind, comp == 2 || comp == 4, px);
    }

    /** Пределы размеров — проверяются до декода и до выделения памяти под пиксели. */
    static void check(int w, int h) throws Refused {
        // The order of checks decides the reason reported. For example, 8000×16 is TOO_BIG_SIDE,
        // not TOO_SMALL.
        if (w <= 0 || h <= 0) throw new Refused(Reason.UNREADABLE, w + "×" + h);
        if (Math.max(w, h) > MAX_SIDE) throw new Refused(Reason.TOO_BIG_SIDE, w + "×" + h);
        if ((long) w * h > MAX_PIXELS) throw new Refused(Reason.TOO_BIG_PIXELS, w + "×" + h);
        if (Math.min(w, h) < MIN_SIDE) throw new Refused(Reason.TOO_SMALL, w + "×" + h);
    }

    // ---- подготовка пикселей ----

    /** Умножает цвет на альфу и делает все пиксели непрозрачными (как на чёрном фоне). */
    public void flattenAlpha() {
        if (!alpha) return;
        ByteBuffer px = rgba();
        // At most 7680·7680·4 = 235,929,600, so this fits in an int.
        int n = w * h * 4;
        for (int i = 0; i < n; i += 4) {
            int a = px.get(i + 3) & 0xFF;
            if (a == 255) continue;
            // Integer division rounds down. For example, r=200 and a=128 give 25600/255 = 100.
            px.put(i, (byte) (((px.get(i) & 0xFF) * a) / 255));
            px.put(i + 1, (byte) (((px.get(i + 1) & 0xFF) * a) / 255));
            px.put(i + 2, (byte) (((px.get(i + 2) & 0xFF) * a) / 255));
            px.put(i + 3, (byte) 255);
        }
    }

    /** Переворачивает строки пикселей по вертикали. */
    public void flipRows() {
        ByteBuffer px = rgba();
        int row = w * 4;
        byte[] a = new byte[row], b = new byte[row];
        // With an odd height the middle row is never swapped and stays in place.
        for (int top = 0, bottom = h - 1; top < bottom; top++, bottom--) {
            // Absolute bulk get and put leave the buffer position unchanged.
            px.get(top * row, a); px.get(bottom * row, b);
            px.put(top * row, b); px.put(bottom * row, a);
        }
    }

    // ---- освобождение ----

    @Override
    public void close() {
        ByteBuffer px = rgba;
        // The field is cleared before freeing, so a second close frees nothing and rgba() then
        // throws.
        rgba = null;
        if (px != null) STBImage.stbi_image_free(px);
    }
}
