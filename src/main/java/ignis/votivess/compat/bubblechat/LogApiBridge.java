package ignis.votivess.compat.bubblechat;

import ignis.votivess.DaldelinSS;
import ignis.votivess.compat.ReflectFlag;
import ignis.votivess.core.SsPaths;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Мост к DaldelinBubbleChat:
 *   · ignis.bubblechat.api.DaldelinCaptureHide — скрытие облачков через ReflectFlag.
 *   · ignis.bubblechat.api.SsLogApi.logsDir()/currentSessionId() — папка логов и
 *     id сессии (нужна 1.1.0); без этих методов логи ищем по пути по умолчанию.
 *
 * Без BubbleChat всё отключается один раз с понятным логом.
 */
public final class LogApiBridge {
    private static final String MOD_ID = "votivebubblechat";
    private static final String HIDE = "ignis.bubblechat.api.DaldelinCaptureHide";
    private static final String LOG_API = "ignis.bubblechat.api.SsLogApi";

    private static Boolean modLoaded;

    /** Облачка BubbleChat — через ReflectFlag. */
    private static final ReflectFlag BUBBLES = new ReflectFlag(MOD_ID, HIDE,
            "облачка BubbleChat");

    /** Методы SsLogApi ищем один раз; падение на вызове — дальше путь по
     *  умолчанию навсегда. */
    private static volatile boolean logResolved;
    private static volatile Method logsDir;
    private static volatile Method sessionId;

    private LogApiBridge() {}

    // --- облачка ----------------------------------------------------------------

    /** Скрыть/показать облачка BubbleChat. */
    public static void setBubblesHidden(boolean hidden) {
        BUBBLES.set(hidden);
    }

    /** true, если API скрытия облачков BubbleChat доступен. */
    public static boolean bubblesHideAvailable() {
        return BUBBLES.available();
    }

    // --- логи --------------------------------------------------------------------

    /** Папка логов BubbleChat; нет мода/API или вызов упал — путь по умолчанию
     *  ({@link SsPaths#logsDir()}). */
    public static Path logsDir() {
        resolveLogApi();
        if (logsDir != null) {
            try {
                Object dir = logsDir.invoke(null);
                // A non-Path result, including null, is not an error: it falls through to the
                // default without clearing the handle.
                if (dir instanceof Path p) {
                    return p;
                }
            } catch (Throwable t) {
                // Clearing the field makes every later call skip invocation and go straight to the
                // default path, so a failing API is tried and logged only once.
                logsDir = null;
                DaldelinSS.LOG.warn("DaldelinSS compat: {}.logsDir() упал — беру путь по умолчанию: {}",
                        LOG_API, t.toString());
            }
        }
        return SsPaths.logsDir();
    }

    /** Id текущей сессии логов BubbleChat (null — API нет, сессии нет или вызов упал). */
    public static String currentLogSid() {
        resolveLogApi();
        if (sessionId == null) {
            return null;
        }
        try {
            Object sid = sessionId.invoke(null);
            return sid == null ? null : sid.toString();
        } catch (Throwable t) {
            // Once cleared, currentLogSid returns null without trying again.
            sessionId = null;
            DaldelinSS.LOG.warn("DaldelinSS compat: {}.currentSessionId() упал: {}", LOG_API, t.toString());
            return null;
        }
    }

    /** Разово ищет SsLogApi. Нет DaldelinBubbleChat или он старше 1.1.0 (нет SsLogApi) —
     *  методы остаются null, logsDir/currentLogSid идут по умолчанию. */
    private static void resolveLogApi() {
        if (logResolved) {
            return;
        }
        // Double-checked locking: the volatile flag gives a lock-free fast path, and the second
        // check inside the lock stops two threads resolving at once.
        synchronized (LogApiBridge.class) {
            if (logResolved) {
                return;
            }
            if (modLoaded()) {
                try {
                    Class<?> api = Class.forName(LOG_API, true, LogApiBridge.class.getClassLoader());
                    logsDir = api.getMethod("logsDir");
                    sessionId = api.getMethod("currentSessionId");
                } catch (Throwable t) {
                    DaldelinSS.LOG.info("DaldelinSS compat: в DaldelinBubbleChat нет {} (нужна 1.1.0) — логи ищем по пути по умолчанию",
                            LOG_API);
                }
            }
            // Set even when lookup failed, so a missing class or method is looked up and logged
            // only once and never retried.
            logResolved = true;
        }
    }

    private static boolean modLoaded() {
        // Cached as a Boolean, where null means not yet asked, so the loader query and the info
        // log happen only once.
        if (modLoaded == null) {
            modLoaded = FabricLoader.getInstance().isModLoaded(MOD_ID);
            if (!modLoaded) {
                DaldelinSS.LOG.info("DaldelinSS compat: DaldelinBubbleChat не установлен — облачка не прячем, логи ищем по пути по умолчанию");
            }
        }
        return modLoaded;
    }
}
