package ignis.votivess.quick;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** Миниатюры быстрых кадров: небольшой кэш GPU-текстур с подгрузкой с диска.
 *  Вытесненные из кэша текстуры снимаются с регистрации. */
public final class QuickThumbs {

    private QuickThumbs() {}

    /**
     * At most eight thumbnail textures stay registered; anything older is evicted and its GPU
     * texture released.
     */
    private static final int CACHE_MAX = 8;
    /** Повторное чтение того же ключа не чаще раза в 0,5 с. */
    private static final long RETRY_MS = 500L;

    /** Порядок доступа, чтобы последнее обращение оказывалось в хвосте. */
    private static final Map<String, class_2960> CACHE =
            new LinkedHashMap<>(16, 0.75f, true);
    /** Ключи, которые уже читаются с диска. */
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> RETRY_AT = new ConcurrentHashMap<>();

    /* ------------------------ публичное ------------------------ */

    /** Текстура миниатюры из кэша; если её нет, запускает чтение с диска и отдаёт null. */
    public static class_2960 texture(String sid, int n) {
        // A null sid has no thumbnail key, so no lookup and no disk load happen.
        if (sid == null) return null;
        String key = key(sid, n);
        class_2960 id = CACHE.get(key);
        if (id != null) return id;
        // Load attempts are throttled per key, so calling this every frame issues at most one read
        // per 0.5 s.
        loadFromDisk(sid, n, key);
        return null;
    }

    /** Заворачивает сырые RGBA-байты в {@link class_1011} и отдаёт регистру. */
    static void put(String sid, int n, ByteBuffer rgba, int w, int h) {
        // Expects at least w*h*4 bytes of bottom-up RGBA; row h-1-y is read so the image comes out
        // top-down.
        if (sid == null || rgba == null) return;
        class_1011 img = new class_1011(class_1011.class_1012.field_4997,
                w, h, false);
        for (int y = 0; y < h; y++) {
            int row = (h - 1 - y) * w * 4; // флип по Y, тот же, что в миниатюре
            for (int x = 0; x < w; x++) {
                int i = row + x * 4;
                int r = rgba.get(i) & 0xFF, g = rgba.get(i + 1) & 0xFF, b = rgba.get(i + 2) & 0xFF;
                // The packed value puts red in the low byte and blue above green, with alpha
                // forced opaque.
                img.method_4305(x, y, 0xFF000000 | (b << 16) | (g << 8) | r);
            }
        }
        register(key(sid, n), img);
    }

    /* ------------------------ регистр ------------------------ */

    /** Единая точка в регистр. Владение {@link class_1011}
     *  переходит к GPU-текстуре; при провале — свой close(). */
    private static void register(String key, class_1011 img) {
        class_310 mc = class_310.method_1551();
        // The texture id depends only on the key, so registering the same sid and n twice reuses
        // the same id.
        class_2960 id = class_2960.method_60655("votivess", "thumb/" + key);

        // Повторная регистрация того же ключа: старую текстуру снимаем.
        if (CACHE.remove(key) != null) {
            // Releasing the old texture first keeps a re-registered key from leaking the texture
            // it replaces.
            mc.method_1531().method_4615(id);
        }

        try {
            // This must run on the client thread; the disk path schedules it there through
            // method_18858.
            mc.method_1531().method_4616(id, new class_1043(img));
        } catch (Throwable t) {
            // Текстура не зарегистрировалась — образ закрываем сами.
            img.close();
            DaldelinSS.LOG.warn("DaldelinSS quick: миниатюра {} не стала текстурой: {}",
                    key, t.toString());
            return;
        }
        CACHE.put(key, id);
        // Success clears the throttle, so a key that is evicted later can be read again at once.
        RETRY_AT.remove(key);

        // Вытесняем всё сверх лимита. Текстуру снимаем, чтобы не протекла.
        while (CACHE.size() > CACHE_MAX) {
            // Evicts from the head, the least recently used entry; the entry just added sits in
            // the tail.
            var it = CACHE.entrySet().iterator();
            class_2960 evict = it.next().getValue();
            it.remove();
            mc.method_1531().method_4615(evict);
        }
    }

    /* ------------------------ диск ------------------------ */

    /** Чтение и декодирование в io-потоке, регистрация на потоке клиента. */
    private static void loadFromDisk(String sid, int n, String key) {
        long now = System.currentTimeMillis();
        Long next = RETRY_AT.get(key);
        if (next != null && now < next) return;
        // The retry time is stamped before the LOADING check, so a request that is skipped because
        // a read is still running still pushes the next attempt 0.5 s away.
        RETRY_AT.put(key, now + RETRY_MS);
        // Уже читается — второй раз не запускаем.
        if (!LOADING.add(key)) return;

        SsThreads.run(SsThreads.io(), "чтение миниатюры " + key, () -> {
            Path file = SsPaths.thumb(sid, n);
            class_1011 img = null;
            try {
                // A missing file is not an error: img stays null and nothing is registered, only
                // LOADING is cleared.
                if (Files.isRegularFile(file)) img = decode(Files.readAllBytes(file));
            } catch (IOException | RuntimeException e) {
                DaldelinSS.LOG.warn("DaldelinSS quick: миниатюра {} не прочитана: {}",
                        file, e.toString());
            }
            class_1011 ready = img;
            class_310 mc = class_310.method_1551();
            // Регистрация на потоке клиента.
            mc.method_18858(() -> {
                try {
                    if (ready != null) register(key, ready);
                } finally {
                    LOADING.remove(key);
                }
            });
        });
    }

    /** Декодирует картинку через STB в RGBA и переливает в {@link class_1011}. */
    public static class_1011 decode(ByteBuffer file) throws IOException {
        ByteBuffer px;
        int w, h;
        try (MemoryStack st = MemoryStack.stackPush()) {
            var pw = st.mallocInt(1); var ph = st.mallocInt(1); var pc = st.mallocInt(1);
            // The last argument asks STB for 4 channels, so px is always RGBA, whatever the file
            // stores.
            px = STBImage.stbi_load_from_memory(file, pw, ph, pc, 4);
            if (px == null) {
                throw new IOException("STB: " + STBImage.stbi_failure_reason());
            }
            w = pw.get(0); h = ph.get(0);
        }
        class_1011 img = null;
        try {
            img = new class_1011(class_1011.class_1012.field_4997, w, h, false);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    // STB output is top-down, unlike the bottom-up bytes that put() receives, so
                    // no flip is done here.
                    int i = (y * w + x) * 4;
                    int r = px.get(i) & 0xFF, g = px.get(i + 1) & 0xFF, b = px.get(i + 2) & 0xFF;
                    img.method_4305(x, y, 0xFF000000 | (b << 16) | (g << 8) | r); // ABGR
                }
            return img;
        } catch (RuntimeException e) {
            if (img != null) img.close();
            throw e;
        } finally {
            // px is non-null here, because a null result was thrown above; the STB buffer is freed
            // both on success and on failure.
            STBImage.stbi_image_free(px);
        }
    }

    /** Копирует байты в нативный буфер и декодирует. */
    public static class_1011 decode(byte[] file) throws IOException {
        // STB reads from native memory, so the heap array is copied into a buffer that is freed
        // right after decoding.
        ByteBuffer buf = MemoryUtil.memAlloc(file.length);
        try {
            buf.put(file).flip();
            return decode(buf);
        } finally {
            MemoryUtil.memFree(buf);
        }
    }

    /* ------------------------ ключ ------------------------ */

    private static String key(String sid, int n) { return sid + "_" + n; }

    /* ------------------------ жизненный цикл ------------------------ */

    /** Сбрасывает кэш и состояние загрузок. */
    static void shutdown() {
        CACHE.clear();
        LOADING.clear();
        RETRY_AT.clear();
    }
}
