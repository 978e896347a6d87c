package ignis.votivess.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ignis.votivess.model.ProjectState;

/**
 * Настройки игрока: секция {@code settings} в {@code config/votivess.json}.
 *
 * @param toast         вид тоста слепка
 * @param soundVolume   громкость звука слепка, 0..100
 * @param limitEnabled  лимит хранения полных записей включён
 * @param limitGb       лимит хранения, ГБ
 * @param workshopScale масштаб мастерской: 0 — авто, иначе 1..4
 * @param defaultAspect формат нового проекта ({@code FrameCrop.Aspect} id)
 * @param defaultRes    разрешение нового проекта: 1080p, 1440p или 4K
 * @param prerollMs     преролл перед слепком, мс
 */
public record SsSettings(Toast toast, int soundVolume, boolean limitEnabled, double limitGb,
                         int workshopScale, String defaultAspect, String defaultRes, int prerollMs) {

    /** Вид тоста слепка; порядок совпадает с {@code SettingsText.TOASTS}. */
    public enum Toast { THUMB, CAPTION, SOUND }

    /** Значения для ключей, которых нет в файле или которые не читаются. */
    public static final SsSettings DEFAULT = new SsSettings(Toast.THUMB, 100, false,
            Consts.STORAGE_LIMIT_DEFAULT_GB, 0, ProjectState.View.DEFAULT_ASPECT,
            ProjectState.View.DEFAULT_RES, Consts.PREROLL_MS);

    /** Секция в {@code config/votivess.json}. */
    private static final String SECTION = "settings";

    /**
     * This is null until the first get(). It is volatile so the lock-free read in get() sees a
     * fully built record.
     */
    private static volatile SsSettings current;

    /** Игрок хоть раз менял лимит хранения; хранится в файле. */
    private static volatile boolean limitTouched;

    public SsSettings {
        // A null toast, aspect or resolution falls back to its default. Volume is the only number
        // clamped here; scale, limit and preroll are kept as given.
        if (toast == null) toast = Toast.THUMB;
        // For example, 150 gives 100 and -5 gives 0.
        soundVolume = Math.max(0, Math.min(100, soundVolume));
        if (defaultAspect == null) defaultAspect = ProjectState.View.DEFAULT_ASPECT;
        if (defaultRes == null) defaultRes = ProjectState.View.DEFAULT_RES;
    }

    /** Ленивая загрузка, как у {@link SsConfig#get()}. */
    public static SsSettings get() {
        // The fast path is one volatile read. The lock is taken only while nothing has been loaded
        // yet.
        SsSettings s = current;
        if (s == null) {
            synchronized (SsSettings.class) {
                if (current == null) {
                    current = load();
                }
                s = current;
            }
        }
        return s;
    }

    /** Память — сразу, файл — позже на io-потоке. Смена лимита отмечает {@link #limitTouched()}. */
    public static synchronized void set(SsSettings settings) {
        // get() runs load() first if needed. Without that, a later load() would overwrite
        // limitTouched with the stored value and lose the change made here.
        SsSettings old = get();
        // Comparison is by value: setting the same limit again leaves the flag as it is. Nothing
        // here ever resets the flag to false.
        if (old.limitEnabled() != settings.limitEnabled() || old.limitGb() != settings.limitGb()) {
            limitTouched = true;
        }
        current = settings;
        // Read under the lock, so the save writes the flag that matches this settings value.
        boolean touched = limitTouched;
        // get() returns the new value right away, before the file is written.
        SsThreads.run(SsThreads.io(), "запись настроек votivess.json", () -> save(settings, touched));
    }

    /** Менял ли игрок лимит хранения хоть раз. */
    public static boolean limitTouched() {
        get();
        // The get() call above makes sure the flag comes from the file and not from the initial
        // false.
        return limitTouched;
    }

    /** Громкость звука слепка множителем 0..1; 0 — без звука. */
    public float gain() {
        // For example, a volume of 50 gives 0.5f.
        return soundVolume / 100f;
    }

    public SsSettings withToast(Toast x) {
        return new SsSettings(x, soundVolume, limitEnabled, limitGb, workshopScale, defaultAspect, defaultRes, prerollMs);
    }

    public SsSettings withSoundVolume(int x) {
        return new SsSettings(toast, x, limitEnabled, limitGb, workshopScale, defaultAspect, defaultRes, prerollMs);
    }

    public SsSettings withLimit(boolean on, double gb) {
        return new SsSettings(toast, soundVolume, on, gb, workshopScale, defaultAspect, defaultRes, prerollMs);
    }

    public SsSettings withWorkshopScale(int x) {
        return new SsSettings(toast, soundVolume, limitEnabled, limitGb, x, defaultAspect, defaultRes, prerollMs);
    }

    public SsSettings withDefaultAspect(String x) {
        return new SsSettings(toast, soundVolume, limitEnabled, limitGb, workshopScale, x, defaultRes, prerollMs);
    }

    public SsSettings withDefaultRes(String x) {
        return new SsSettings(toast, soundVolume, limitEnabled, limitGb, workshopScale, defaultAspect, x, prerollMs);
    }

    public SsSettings withPrerollMs(int x) {
        return new SsSettings(toast, soundVolume, limitEnabled, limitGb, workshopScale, defaultAspect, defaultRes, x);
    }

    private static SsSettings load() {
        JsonObject o = ConfigFile.section(ConfigFile.of(SsPaths.configFile()).read(), SECTION);
        // The flag is set as a side effect of loading. This runs only inside get()'s lock.
        limitTouched = SsConfig.bool(o, "limitTouched", false);
        return new SsSettings(
                toast(o, DEFAULT.toast()),
                SsConfig.integer(o, "soundVolume", DEFAULT.soundVolume()),
                SsConfig.bool(o, "limitEnabled", DEFAULT.limitEnabled()),
                number(o, "limitGb", DEFAULT.limitGb()),
                SsConfig.integer(o, "workshopScale", DEFAULT.workshopScale()),
                string(o, "defaultAspect", DEFAULT.defaultAspect()),
                string(o, "defaultRes", DEFAULT.defaultRes()),
                SsConfig.integer(o, "prerollMs", DEFAULT.prerollMs()));
    }

    /** Пишет только свою секцию; остальные ключи файла не трогает. */
    private static void save(SsSettings s, boolean touched) {
        ConfigFile.of(SsPaths.configFile()).update(root -> {
            JsonObject o = ConfigFile.section(root, SECTION);
            o.addProperty("toast", s.toast().name());
            o.addProperty("soundVolume", s.soundVolume());
            o.addProperty("limitEnabled", s.limitEnabled());
            o.addProperty("limitGb", s.limitGb());
            // The flag is written with every save, whichever field changed.
            o.addProperty("limitTouched", touched);
            o.addProperty("workshopScale", s.workshopScale());
            o.addProperty("defaultAspect", s.defaultAspect());
            o.addProperty("defaultRes", s.defaultRes());
            o.addProperty("prerollMs", s.prerollMs());
        });
    }

    /* Отсутствующее или повреждённое значение тихо откатывается к дефолту. */
    private static Toast toast(JsonObject o, Toast fallback) {
        try {
            // valueOf is case-sensitive, so "thumb" or an unknown name falls back.
            return Toast.valueOf(string(o, "toast", fallback.name()));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }



    private static double number(JsonObject o, String key, double fallback) {
        JsonElement e = o.get(key);
        try {
            // A non-numeric string makes getAsDouble throw, and the fallback is used. The value
            // read is not range-checked.
            return e == null || !e.isJsonPrimitive() ? fallback : e.getAsDouble();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static String string(JsonObject o, String key, String fallback) {
        JsonElement e = o.get(key);
        // A number or boolean is returned as its text; for example, 5 gives "5". Objects, arrays
        // and JSON null give the fallback.
        return e == null || !e.isJsonPrimitive() ? fallback : e.getAsString();
    }
}
