package ignis.votivess.gallery;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.quick.QuickThumbs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/** LRU-кэш миниатюр галереи как текстур. Ключ кэша — {@code sid_n}.
 *  Файл миниатюры читается и декодируется на пуле ввода-вывода
 *  ({@link QuickThumbs}), регистрация текстуры — на клиентском треде.
 *  {@link #trim()} выгружает почти всё, оставляя несколько цветных. */
public final class ThumbCache {

    private ThumbCache() {}

    /** Цветных миниатюр в памяти. */
    private static final int MAX = 64;
    /** Серых миниатюр в памяти. */
    private static final int GRAY_MAX = 16;
    /** Сколько цветных миниатюр переживает {@link #trim()}. */
    private static final int KEEP_ON_TRIM = 8;
    /** Сколько «промах» помнится перед повторной попыткой загрузки. */
    private static final long MISS_RETRY_MS = 2000;

    /** Порядок доступа: первой вытесняется давно не запрошенная. */
    private static final Map<String, class_2960> COLOR = new LinkedHashMap<>(16, 0.75f, true);
    /** Второй кэш — те же миниатюры в сером. */
    private static final Map<String, class_2960> GRAY = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Key to the wall-clock moment before which a new load is not started. Colour entries use the
     * bare key and grey ones use key + SUFFIX, so one miss never blocks the other kind.
     */
    private static final Map<String, Long> WAIT = new HashMap<>();
    /** Счётчик для уникальных id текстур. */
    private static int serial;

    /** Цветная миниатюра, {@code null} — ещё загружается или файла нет. */
    public static class_2960 get(String sid, int n) {
        return lookup(sid, n, false);
    }

    /** Та же миниатюра серым, {@code null} — ещё загружается или файла нет. */
    public static class_2960 gray(String sid, int n) {
        return lookup(sid, n, true);
    }

    /** Выгружает кэш, оставляя {@link #KEEP_ON_TRIM} цветных миниатюр. */
    public static void trim() {
        shrink(COLOR, KEEP_ON_TRIM);
        /* Серые выгружаются все. */
        shrink(GRAY, 0);
        /* Промахи забываются: следующий запрос снова пойдёт на диск. */
        WAIT.clear();
    }

    /** Выгружает цветную и серую текстуры кадра и забывает его промахи. */
    public static void evict(String sid, int n) {
        String key = key(sid, n);
        class_310 client = class_310.method_1551();
        class_2960 color = COLOR.remove(key);
        if (color != null) client.method_1531().method_4615(color);
        class_2960 gray = GRAY.remove(key);
        if (gray != null) client.method_1531().method_4615(gray);
        WAIT.remove(key);
        WAIT.remove(key + SUFFIX);
    }

    private static class_2960 lookup(String sid, int n, boolean gray) {
        if (sid == null) return null;
        String key = key(sid, n);
        Map<String, class_2960> cache = gray ? GRAY : COLOR;
        class_2960 tex = cache.get(key);
        if (tex != null) return tex;

        /* Серая и цветная ждут раздельно. */
        String waitKey = gray ? key + SUFFIX : key;
        long now = System.currentTimeMillis();
        Long until = WAIT.get(waitKey);
        // Within MISS_RETRY_MS of the last attempt, the lookup returns null without touching the
        // disk. That covers both a load still running and a file that was missing or failed.
        if (until != null && now < until) return null;
        // The deadline is set before the load is queued, so a call on every frame starts at most
        // one load per 2000 ms. For example, an attempt at t=5000 blocks repeats until t=7000.
        WAIT.put(waitKey, now + MISS_RETRY_MS);
        load(sid, n, key, waitKey, gray);
        return null;
    }

    private static final String SUFFIX = "#g";

    private static void load(String sid, int n, String key, String waitKey, boolean gray) {
        // Only file reading, decoding and greying run on the I/O pool. The cache maps are touched
        // only inside the task queued to the client thread.
        SsThreads.run(SsThreads.io(), "миниатюра галереи " + key, () -> {
            Path file = SsPaths.thumb(sid, n);
            class_1011 image = null;
            try {
                /* Чтение и декодирование — на пуле; регистрация
                 * текстуры — на клиентском треде. */
                if (Files.isRegularFile(file)) {
                    image = QuickThumbs.decode(Files.readAllBytes(file));
                    if (gray) toGray(image);
                }
            } catch (IOException | RuntimeException e) {
                DaldelinSS.LOG.warn("DaldelinSS gallery: миниатюра {} не прочитана: {}", file, e.toString());
            }
            class_1011 ready = image;
            // The image is handed back to the client thread, because register changes COLOR, GRAY,
            // WAIT and serial, and these have no locking.
            class_310.method_1551().method_18858(() -> {
                if (ready == null) return;
                register(key, waitKey, ready, gray);
            });
        });
    }

    private static void register(String key, String waitKey, class_1011 image, boolean gray) {
        Map<String, class_2960> cache = gray ? GRAY : COLOR;
        class_310 client = class_310.method_1551();
        /* Прежняя текстура под этим ключом выгружается, чтобы не осиротеть. */
        class_2960 old = cache.remove(key);
        if (old != null) client.method_1531().method_4615(old);
        /* Порядковый номер делает id каждой регистрации уникальным. */
        class_2960 id = class_2960.method_60655("votivess",
                "gallery/" + (gray ? "g" : "c") + (serial++) + "_"
                        + key.replaceAll("[^a-z0-9_]", "_"));
        try {
            /* Текстура владеет изображением — дальше оно не наше. */
            client.method_1531().method_4616(id, new class_1043(image));
        } catch (Throwable t) {
            // The texture did not take the image, so it is closed here. Nothing goes into the
            // cache and WAIT is left as it was.
            image.close();
            DaldelinSS.LOG.warn("DaldelinSS gallery: миниатюра {} не стала текстурой: {}", key, t.toString());
            return;
        }
        cache.put(key, id);
        // WAIT is cleared only after a successful registration. This lets evict or trim make the
        // next lookup reload at once.
        WAIT.remove(waitKey);
        // The size is checked right after an insert. The new entry is the most recent, so the
        // oldest ones are evicted first.
        shrink(cache, gray ? GRAY_MAX : MAX);
    }

    /** Вытесняет самые давние записи, пока их не останется {@code keep}. */
    private static void shrink(Map<String, class_2960> cache, int keep) {
        if (cache.size() <= keep) return;
        class_310 client = class_310.method_1551();
        Iterator<Map.Entry<String, class_2960>> it = cache.entrySet().iterator();
        // The iterator walks in access order, from least recently used. Each removed id is also
        // released from the texture manager so its memory is freed.
        while (cache.size() > keep && it.hasNext()) {
            class_2960 tex = it.next().getValue();
            it.remove();
            client.method_1531().method_4615(tex);
        }
    }

    /** BT.601-люма прямо в пикселях, альфа сохраняется. */
    private static void toGray(class_1011 image) {
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                int c = image.method_4315(x, y);
                // Red is read from the low byte and blue from bits 16–23, and the grey value l is
                // written to all three. For example, r=255, g=0, b=0 gives l=76.
                int r = c & 0xFF, g = (c >> 8) & 0xFF, b = (c >> 16) & 0xFF;
                int l = (r * 299 + g * 587 + b * 114) / 1000;
                image.method_4305(x, y, (c & 0xFF000000) | (l << 16) | (l << 8) | l);
            }
        }
    }

    private static String key(String sid, int n) {
        // Locale.ROOT keeps the lowercasing independent of the system locale, so "Ab" and "aB"
        // share one entry, for example "ab_3".
        return sid.toLowerCase(Locale.ROOT) + "_" + n;
    }
}
