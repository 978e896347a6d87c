package ignis.votivess.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.ConfigFile;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;

/**
 * Флаги меню: метка последнего открытия галереи, пометка остановленного сервера и факт
 * «автозапуск уже предлагали». Читаются и сохраняются асинхронно на io-потоке в {@code menu.json};
 * {@code loaded} — загрузка уже отработала.
 */
public final class MenuState {

    /**
     * These fields are written on the io thread and read elsewhere, so they are volatile.
     */
    private static volatile boolean loaded;
    private static volatile long galleryOpenedAt;
    private static volatile boolean stoppedSeen;
    private static volatile String stoppedAddr;
    private static volatile boolean autostartOffered;

    private MenuState() {
    }

    /** Загружены ли флаги с диска: до загрузки {@code galleryOpenedAt == 0} ещё ничего не значит. */
    public static boolean loaded() {
        return loaded;
    }

    public static long galleryOpenedAt() {
        return galleryOpenedAt;
    }

    /** Отметить, что галерею открыли только что. */
    public static void galleryOpened() {
        galleryOpenedAt = System.currentTimeMillis();
        save();
    }

    static boolean stoppedSeen() {
        return stoppedSeen;
    }

    static String stoppedAddr() {
        return stoppedAddr;
    }

    /** Предлагали ли автозапуск когда-либо. */
    static boolean autostartOffered() {
        return autostartOffered;
    }

    static void noteStopped(String addr) {
        stoppedSeen = true;
        stoppedAddr = addr;
        save();
    }

    /** Автозапуск предложен: запомнить это и снять пометку остановленного сервера. */
    static void markAutostartOffered() {
        autostartOffered = true;
        stoppedSeen = false;
        save();
    }

    /** Снять пометку остановленного сервера, если она стоит. */
    static void clearStopped() {
        if (!stoppedSeen) return;
        stoppedSeen = false;
        save();
    }

    // ---- persist ----------------------------------------------------------------------------

    static void load() {
        SsThreads.run(SsThreads.io(), "чтение menu.json", () -> {
            JsonObject o = ConfigFile.of(SsPaths.menuStateFile()).read();
            // битый файл — предупреждаем и идём дальше с тем, что успели прочитать
            try {
                // Max keeps a galleryOpened() call made before loading finished from being
                // replaced by an older value on disk.
                galleryOpenedAt = Math.max(galleryOpenedAt, num(o, "galleryOpenedAt"));
                // Flags from disk can only switch on here, so a true value set before the load is
                // never lost.
                if (bool(o, "stoppedSeen")) stoppedSeen = true;
                // An address noted before the load takes priority over the one on disk.
                if (stoppedAddr == null) stoppedAddr = str(o, "stoppedAddr");
                if (bool(o, "autostartOffered")) autostartOffered = true;
            } catch (RuntimeException e) {
                DaldelinSS.LOG.warn("DaldelinSS menu: menu.json не разобран — флаги с нуля: {}", e.toString());
            }
            // This is set even when parsing failed, so callers do not wait forever on a broken
            // file.
            loaded = true;
        });
    }

    private static void save() {
        // The values are copied on the calling thread, so the io task writes one consistent set
        // even if the fields change before it runs.
        long opened = galleryOpenedAt;
        boolean seen = stoppedSeen;
        String addr = stoppedAddr;
        boolean offered = autostartOffered;
        SsThreads.run(SsThreads.io(), "запись menu.json", () -> ConfigFile.of(SsPaths.menuStateFile()).update(o -> {
            o.addProperty("v", 1);
            o.addProperty("galleryOpenedAt", opened);
            o.addProperty("stoppedSeen", seen);
            // The key is removed when there is no address, so an old address does not stay in the
            // file.
            if (addr != null) o.addProperty("stoppedAddr", addr);
            else o.remove("stoppedAddr");
            o.addProperty("autostartOffered", offered);
        }));
    }

    private static long num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // A missing or non-numeric value reads as 0, meaning the gallery was never opened.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : 0;
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static String describe() {
        return "loaded=" + loaded + " galleryOpenedAt=" + galleryOpenedAt
                + " stoppedSeen=" + stoppedSeen + " stoppedAddr=" + stoppedAddr
                + " offered=" + autostartOffered;
    }
}
