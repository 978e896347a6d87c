/*
 * Forwards ember calls to an optional external SceneEmbers API, reached through method handles.
 * The API is resolved at most once: a test hook, the mod-loaded check, a static VERSION of at
 * least 1, and then public static handles for put, remove, clear, setTime and describe. Each
 * public method calls resolve() first and returns quietly while version is below 1. Failures
 * inside calls are caught and logged, so none escape to callers.
 */
package ignis.votivess.compat.dragons;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.TestHooks;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Compat-канал к «Искрам» DaldelinDragons (API daldelin.dragons.api.SceneEmbers,
 * VERSION ≥ 1). API ищется один раз; каждый вызов в try/catch, наружу сбой не
 * уходит.
 */
public final class EmberBridge {
    private static final String MOD_ID = "votivedragons";
    private static final String API = "daldelin.dragons.api.SceneEmbers";

    /**
     * The other fields are written inside the synchronized resolveOnce before this volatile flag
     * is set in its finally block. Threads that see true here also see those writes.
     */
    private static volatile boolean resolved;
    /**
     * Stays 0 unless every handle lookup succeeded, because it is assigned only after the last
     * findStatic.
     */
    private static int version;

    private static MethodHandle put;
    private static MethodHandle remove;
    private static MethodHandle clear;
    private static MethodHandle setTime;
    private static MethodHandle describe;

    // сбой вызова логируем только первый раз, чтобы не спамить
    private static boolean putFailed;
    private static boolean removeFailed;
    private static boolean timeFailed;

    private EmberBridge() {}

    /** Мод есть и SceneEmbers.VERSION ≥ 1. */
    public static boolean available() {
        resolve();
        return version >= 1;
    }

    public static int version() {
        resolve();
        return version;
    }

    /** Без API тихо ничего не делает. */
    public static void put(long key, double x, double y, double z, int sizePct,
                           int powerPct, int rgb, long seed) {
        if (!available() || put == null) {
            return;
        }
        try {
            // invokeExact needs the exact type (long, double, double, double, int, int, int,
            // long)void. The declared parameter types match it, so no conversion is involved.
            put.invokeExact(key, x, y, z, sizePct, powerPct, rgb, seed);
        } catch (Throwable t) {
            // The flag only mutes repeat warnings; later calls still invoke the handle.
            if (!putFailed) {
                DaldelinSS.LOG.warn("DaldelinSS compat: SceneEmbers.put упал: {}", t.toString());
            }
            putFailed = true;
        }
    }

    public static void remove(long key) {
        if (!available() || remove == null) {
            return;
        }
        try {
            remove.invokeExact(key);
        } catch (Throwable t) {
            if (!removeFailed) {
                DaldelinSS.LOG.warn("DaldelinSS compat: SceneEmbers.remove упал: {}", t.toString());
            }
            removeFailed = true;
        }
    }

    public static void clear() {
        if (!available() || clear == null) {
            return;
        }
        try {
            clear.invokeExact();
        } catch (Throwable t) {
            // Has no failure flag, so each failing call logs again.
            DaldelinSS.LOG.warn("DaldelinSS compat: SceneEmbers.clear упал: {}", t.toString());
        }
    }

    public static void setTime(double seconds) {
        if (!available() || setTime == null) {
            return;
        }
        try {
            setTime.invokeExact(seconds);
        } catch (Throwable t) {
            // после сбоя больше не вызываем
            if (!timeFailed) {
                DaldelinSS.LOG.warn("DaldelinSS compat: SceneEmbers.setTime упал — больше не зову: {}", t.toString());
            }
            timeFailed = true;
            // Clearing the handle makes every later call return at the null check above.
            setTime = null;
        }
    }

    /** Описание от SceneEmbers.describe() или причина, почему его нет. */
    public static String describe() {
        if (!available()) {
            return "DragonsSystem не найден";
        }
        try {
            // The cast is part of the call-site type, so invokeExact matches the handle's
            // ()String.
            return (String) describe.invokeExact();
        } catch (Throwable t) {
            return "describe() упал: " + t;
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolveOnce();
    }

    private static synchronized void resolveOnce() {
        if (resolved) {
            return;
        }
        try {
            // This early return still passes through finally, so resolution is marked done with
            // version 0.
            if (TestHooks.noEmbersApi()) {
                DaldelinSS.LOG.info("DaldelinSS compat: стенд — API углей драконов не ищу (-Dvotivess.test.noEmbersApi)");
                return;
            }
            if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) {
                DaldelinSS.LOG.info("DaldelinSS compat: DragonsSystem не установлен — «Искр» в «Сцене» нет");
                return;
            }
            Class<?> api = Class.forName(API, true, EmberBridge.class.getClassLoader());
            // getInt(null) reads a static int; a missing or non-int field throws and ends up in
            // the catch.
            int v = api.getField("VERSION").getInt(null);
            if (v < 1) {
                DaldelinSS.LOG.info("DaldelinSS compat: SceneEmbers.VERSION = {} — нужна 1", v);
                return;
            }
            // publicLookup finds only public members of public classes.
            MethodHandles.Lookup l = MethodHandles.publicLookup();
            put = l.findStatic(api, "put", MethodType.methodType(void.class,
                    long.class, double.class, double.class, double.class,
                    int.class, int.class, int.class, long.class));
            remove = l.findStatic(api, "remove", MethodType.methodType(void.class, long.class));
            clear = l.findStatic(api, "clear", MethodType.methodType(void.class));
            setTime = l.findStatic(api, "setTime", MethodType.methodType(void.class, double.class));
            describe = l.findStatic(api, "describe", MethodType.methodType(String.class));
            version = v;
            DaldelinSS.LOG.info("DaldelinSS compat: SceneEmbers v{} найден", v);
        } catch (Throwable t) {
            // Handles found before the failure remain set, but version 0 keeps available() false,
            // so they are never called.
            version = 0;
            DaldelinSS.LOG.info("DaldelinSS compat: в DragonsSystem нет {} (нужна 0.1.1) — «Искр» нет: {}",
                    API, t.toString());
        } finally {
            // Runs on every path, including the early returns, so resolution is never attempted
            // again.
            resolved = true;
        }
    }
}
