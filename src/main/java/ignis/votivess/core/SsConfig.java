/*
 * Holds the mod-wide settings from the config JSON file and keeps one shared copy that get() loads
 * lazily on first use. load reads each key through ConfigFile and falls back to DEFAULT per key,
 * and it queues a rewrite on the io pool when any key in KEYS is absent. set replaces the shared
 * copy at once and writes it in the background, and reload rereads the file.
 */
package ignis.votivess.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Глобальные настройки мода: {@code config/votivess.json}.
 */
public record SsConfig(boolean betaGate, boolean sound, boolean quickFrame, int hideFrames, boolean irisPatchI1) {

    /**
     * Fallback for every key that is missing or unreadable; hideFrames falls back to 0.
     */
    public static final SsConfig DEFAULT = new SsConfig(true, true, true, 0, true);

    /** Ключи файла; если какого-то нет, {@link #load} дозаписывает файл. */
    private static final String[] KEYS = {"betaGate", "sound", "quickFrame", "hideFrames", "irisPatchI1"};

    /**
     * Stays null until the first get(); volatile so the unlocked read in get() sees a fully built
     * record.
     */
    private static volatile SsConfig current;

    public static SsConfig get() {
        SsConfig c = current;
        if (c == null) {
            synchronized (SsConfig.class) {
                // Checked again under the lock, because another thread may have finished load()
                // while this one waited.
                if (current == null) {
                    current = load();
                }
                c = current;
            }
        }
        return c;
    }

    public static synchronized void set(SsConfig config) {
        // Memory is updated before the write runs, so get() returns the new value even if the
        // write is dropped after SsThreads.shutdown().
        current = config;
        SsThreads.run(SsThreads.io(), "запись votivess.json", () -> save(config));
    }

    public static synchronized void reload() {
        // Like the first load, this queues a rewrite when the file lacks a key.
        current = load();
    }

    private static SsConfig load() {
        JsonObject o = ConfigFile.of(SsPaths.configFile()).read();
        SsConfig cfg = new SsConfig(
                bool(o, "betaGate", DEFAULT.betaGate()),
                bool(o, "sound", DEFAULT.sound()),
                bool(o, "quickFrame", DEFAULT.quickFrame()),
                integer(o, "hideFrames", DEFAULT.hideFrames()),
                bool(o, "irisPatchI1", DEFAULT.irisPatchI1()));
        // Если какого-то ключа нет в файле, дозаписываем файл с прочитанными значениями и дефолтами.
        for (String key : KEYS) {
            // One missing key is enough, and break queues only one save. For example, a file
            // holding only "sound": false gives sound=false with the other four at their defaults,
            // and the rewrite stores all five.
            if (!o.has(key)) {
                SsThreads.run(SsThreads.io(), "дозапись votivess.json", () -> save(cfg));
                break;
            }
        }
        return cfg;
    }

    /* Отсутствующее или повреждённое значение тихо откатывается к дефолту. */
    static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = o.get(key);
        try {
            // A JSON null, object or array is not a primitive and yields fallback.
            return e == null || !e.isJsonPrimitive() ? fallback : e.getAsBoolean();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    static int integer(JsonObject o, String key, int fallback) {
        JsonElement e = o.get(key);
        try {
            // A text value such as "abc" makes getAsInt throw, and the catch returns fallback.
            return e == null || !e.isJsonPrimitive() ? fallback : e.getAsInt();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /** Обновляет в файле только свои ключи. */
    private static void save(SsConfig config) {
        // Runs on the io thread and writes all five fields, including those still equal to their
        // defaults.
        ConfigFile.of(SsPaths.configFile()).update(o -> {
            o.addProperty("betaGate", config.betaGate());
            o.addProperty("sound", config.sound());
            o.addProperty("quickFrame", config.quickFrame());
            o.addProperty("hideFrames", config.hideFrames());
            o.addProperty("irisPatchI1", config.irisPatchI1());
        });
    }
}
