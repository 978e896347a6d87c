package ignis.votivess.render;

import ignis.votivess.DaldelinSS;
import ignis.votivess.workshop.Workshop;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Выключает «Camera Overhaul» (mirsario.cameraoverhaul), пока активна мастерская,
 * и возвращает пользовательское значение после неё.
 *
 * <p>Мод ищем через рефлексию, напрямую на {@code Configuration} не ссылаемся.
 * Если мода нет — просто работаем как есть, это штатный случай, а не ошибка.
 */
final class CameraModGuard {

    /**
     * Class is looked up by name only, so the mod stays an optional dependency; when absent,
     * resolve() leaves get null.
     */
    private static final String CONFIGURATION = "mirsario.cameraoverhaul.configuration.Configuration";

    /**
     * Once true, resolve() is never retried, even when the class was not found.
     */
    private static boolean resolved;   // уже искали (даже если не нашли)
    private static boolean broken;     // нашли, но оказалось не так — больше не лезем

    private static java.lang.reflect.Method get;     // Configuration.get()
    private static java.lang.reflect.Field general;  // Configuration.general
    private static java.lang.reflect.Field enabled;  // General.enabled

    private static boolean applied; // мы выключили — значит, потом вернём
    private static boolean saved;   // пользовательское значение, его мы и вернём

    private CameraModGuard() {}

    /** Вызывать каждый кадр — переход итогового флага обрабатывает сам. */
    static void update() {
        boolean want = Workshop.active();
        // Work happens only on a change of the wanted state; after any failure the guard stays
        // inert for the rest of the session.
        if (want == applied || broken) return;
        try {
            if (!resolved) resolve();
            // Absent mod: applied still tracks the wanted state so the early return above keeps
            // the per-frame call cheap.
            if (get == null) {
                // Мода нет: выключать нечего, только запоминаем состояние.
                applied = want;
                return;
            }

            // Configuration.get() is re-read on every transition rather than cached, so a reloaded
            // config object is still the one changed.
            Object g = general.get(get.invoke(null));
            if (want) {
                // The user's value is captured right before overwriting; restore writes back
                // exactly this value, not a hardcoded true.
                saved = enabled.getBoolean(g);
                enabled.setBoolean(g, false);
                DaldelinSS.LOG.info("DaldelinSS shot: CameraOverhaul выключен на время мастерской (был {})",
                        saved ? "вкл" : "выкл");
            } else {
                // Возвращаем ровно то, что было у пользователя.
                enabled.setBoolean(g, saved);
                DaldelinSS.LOG.info("DaldelinSS shot: CameraOverhaul — прежнее значение ({})",
                        saved ? "вкл" : "выкл");
            }
            // applied changes only after the write succeeded; on an exception it keeps the old
            // value and broken blocks retries.
            applied = want;
        } catch (Throwable t) {
            // Throwable also covers linkage errors from a mod whose fields changed shape.
            broken = true;
            DaldelinSS.LOG.warn("DaldelinSS shot: CameraOverhaul не выключен — {}", t.toString());
        }
    }

    /** Короткая строка для оверлея отладки. */
    static String describe() {
        if (broken) return "CameraOverhaul: не вышло";
        if (resolved && get == null) return "CameraOverhaul: нет";
        return "CameraOverhaul: " + (applied ? "выключен мастерской" : "как у игрока");
    }

    private static void resolve() throws ReflectiveOperationException {
        // Пометку ставим первой строкой: найдём или нет — ещё раз не полезем.
        resolved = true;

        Class<?> c;
        try {
            c = Class.forName(CONFIGURATION, false, CameraModGuard.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return; // мода нет
        }
        // Missing method or fields throw out of resolve(), and update() marks the guard broken;
        // the fields are assigned only after all three lookups succeed.
        java.lang.reflect.Method m = c.getMethod("get");
        Object data = m.invoke(null);
        java.lang.reflect.Field gf = data.getClass().getField("general");
        java.lang.reflect.Field ef = gf.getType().getField("enabled");
        get = m;
        general = gf;
        enabled = ef;
    }
}
