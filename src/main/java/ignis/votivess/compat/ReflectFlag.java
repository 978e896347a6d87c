package ignis.votivess.compat;

import ignis.votivess.DaldelinSS;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Опциональная интеграция с чужим модом: статический {@code setHidden(boolean)}
 * ищется рефлексией один раз, без зависимости при компиляции.
 */
public final class ReflectFlag {
    private final String modId;
    private final String className;
    private final String what;

    /**
     * Resolution runs once per instance; a missing mod or class leaves setHidden null for good,
     * and every call then does nothing.
     */
    private boolean resolved;
    private Method setHidden;
    /** setHidden(true) упал — дальше флаг не трогаем. */
    private boolean broken;
    /** Сколько ещё повторов сброса флага осталось. */
    private int retryLeft;
    /** Последняя причина отказа — уходит в лог. */
    private String lastError = "";

    /** Сколько кадров повторяем сброс флага после неудачи. */
    private static final int CLEAR_RETRIES = 20;

    public ReflectFlag(String modId, String className, String what) {
        this.modId = modId;
        this.className = className;
        this.what = what;
    }

    /** Найден ли setHidden и не сломан ли он. */
    public boolean available() {
        resolve();
        return setHidden != null && !broken;
    }

    public void set(boolean hidden) {
        resolve();
        if (setHidden == null || broken) return;
        if (hidden) {
            // Поднимаем флаг; отложенный сброс отменяем.
            retryLeft = 0;
            if (!invoke(true)) {
                // A failed raise disables the object permanently, so it never again tries to clear
                // a flag it could not set.
                broken = true;
                DaldelinSS.LOG.warn("DaldelinSS compat: {}.setHidden(true) упал — {} останутся в кадре: {}",
                        className, what, lastError);
            }
            return;
        }
        if (invoke(false)) {
            retryLeft = 0;
            return;
        }
        // Сброс не прошёл: повторяем на следующих кадрах.
        DaldelinSS.LOG.warn("DaldelinSS compat: {}.setHidden(false) упал — {} скрыты, повторяю: {}",
                className, what, lastError);
        // Each retry is queued as a client task, giving at most CLEAR_RETRIES further attempts,
        // one per queued run.
        retryLeft = CLEAR_RETRIES;
        scheduleClear();
    }

    /** Повтор сброса ставится в очередь задач клиента. */
    private void scheduleClear() {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            // Клиента нет — повторять некуда, флаг остаётся поднятым.
            retryLeft = 0;
            DaldelinSS.LOG.error("DaldelinSS compat: {} скрыты, а клиента уже нет — флаг {} остался поднятым", what, className);
            return;
        }
        mc.method_18858(this::retryClear);
    }

    private void retryClear() {
        // A set(true) or a successful clear in the meantime zeroes retryLeft, which turns stale
        // queued retries into no-ops.
        if (retryLeft <= 0) return;
        retryLeft--;
        if (invoke(false)) {
            retryLeft = 0;
            DaldelinSS.LOG.info("DaldelinSS compat: {} — флаг {} снят с повтора", what, className);
            return;
        }
        if (retryLeft > 0) {
            scheduleClear();
            return;
        }
        // Повторы кончились.
        DaldelinSS.LOG.error("DaldelinSS compat: {}.setHidden(false) не прошёл за {} кадров — {} не вернутся до перезапуска клиента: {}",
                className, CLEAR_RETRIES, what, lastError);
    }

    private boolean invoke(boolean value) {
        try {
            // The method is static, so the receiver is null; any throwable counts as failure and
            // its text is kept for the log.
            setHidden.invoke(null, value);
            return true;
        } catch (Throwable t) {
            lastError = t.toString();
            return false;
        }
    }

    private void resolve() {
        if (resolved) return;
        resolved = true;

        // Мода нет — класс не ищем.
        if (!FabricLoader.getInstance().isModLoaded(modId)) {
            DaldelinSS.LOG.info("DaldelinSS compat: {} не установлен — {} прятать не у кого", modId, what);
            return;
        }
        try {
            Class<?> hub = Class.forName(className, true, ReflectFlag.class.getClassLoader());
            setHidden = hub.getMethod("setHidden", boolean.class);
        } catch (Throwable t) {
            DaldelinSS.LOG.info("DaldelinSS compat: в моде {} нет {} — {} останутся в кадре",
                    modId, className, what);
        }
    }
}
