/*
 * Forwards calls from this mod to two optional static no-argument methods of the menu mod's API
 * class, which it finds by name at run time. Every public method first calls resolve(), which does
 * the lookup once under a lock and only when MenuProbe reports the mod as installed. The lookup
 * reads the API version and caches one method handle per target in volatile fields. A call that
 * throws clears its own handle, so later calls to that method do nothing while the other method
 * keeps working.
 */
package ignis.votivess.compat.menu;

import ignis.votivess.DaldelinSS;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Мост к ignis.votivemenu.api.DaldelinMenuApi без компайл-зависимости. API ищется
 * при первом вызове, только если DaldelinMenu стоит; сбой вызова отключает мост
 * к этому методу.
 */
public final class DaldelinMenuBridge {

    private static final String MOD_ID = "votivemenu";
    private static final String API = "ignis.votivemenu.api.DaldelinMenuApi";

    /**
     * Set in a finally block, so any outcome stops further lookups, including a failed one;
     * resolve() reads it without taking the lock.
     */
    private static volatile boolean resolved;

    /**
     * Stays 0 when the mod is absent or the API class is missing, and becomes 1 when the class has
     * no usable VERSION field.
     */
    private static volatile int version;
    /**
     * A null handle means the method was not found or has been switched off after a failure;
     * call() then returns at once.
     */
    private static volatile MethodHandle markTitleLayoutDirty;
    private static volatile MethodHandle releaseExitFade;

    private DaldelinMenuBridge() {}

    /** Передаёт вызов DaldelinMenuApi.markTitleLayoutDirty(), если он есть. */
    public static void markTitleLayoutDirty() {
        resolve();
        call(markTitleLayoutDirty, "markTitleLayoutDirty");
    }

    /** Передаёт вызов DaldelinMenuApi.releaseExitFade(), если он есть. */
    public static void releaseExitFade() {
        resolve();
        call(releaseExitFade, "releaseExitFade");
    }

    /** Версия API DaldelinMenu или 0, если его нет. */
    public static int apiVersion() {
        resolve();
        return version;
    }

    private static void call(MethodHandle handle, String what) {
        if (handle == null) return;
        try {
            // invokeExact needs the handle type to be exactly ()void; find() looks the methods up
            // with that type, so the two match.
            handle.invokeExact();
        } catch (Throwable t) {
            // Мёртвому мосту вызов больше не идёт.
            if (what.equals("markTitleLayoutDirty")) {
                // The name string decides which field is cleared, so any value other than
                // "markTitleLayoutDirty" clears releaseExitFade.
                markTitleLayoutDirty = null;
            } else {
                releaseExitFade = null;
            }
            DaldelinSS.LOG.warn("DaldelinSS compat: DaldelinMenuApi.{} упал — мост к нему выключен: {}", what, t.toString());
        }
    }

    private static void resolve() {
        // Fast path with no lock, which is enough once the volatile flag is true.
        if (!resolved) resolveOnce();
    }

    private static synchronized void resolveOnce() {
        // Another thread may have finished the lookup while this one waited for the lock.
        if (resolved) return; // гонка потоков

        try {
            // This return still runs the finally block, so the flag becomes true while the version
            // stays 0 and both handles stay null.
            if (!MenuProbe.loaded()) return; // DaldelinMenu нет — MenuProbe это уже сказал
            // Loads and initializes the class through this class's own loader.
            Class<?> api = Class.forName(API, true, DaldelinMenuBridge.class.getClassLoader());

            try {
                // Reads a static int field; a missing field or one of the wrong type falls back to
                // 1.
                version = api.getField("VERSION").getInt(null);
            } catch (Throwable t) {
                DaldelinSS.LOG.info("DaldelinSS compat: у DaldelinMenuApi нет VERSION — считаю 1");
                version = 1;
            }

            // A public lookup finds only public members of public classes.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodType voidType = MethodType.methodType(void.class);
            markTitleLayoutDirty = find(lookup, api, "markTitleLayoutDirty", voidType);
            releaseExitFade = find(lookup, api, "releaseExitFade", voidType);

        } catch (Throwable t) {
            // Reached mainly when Class.forName fails; find() catches its own errors, so by this
            // point the version is still 0.
            DaldelinSS.LOG.info("DaldelinSS compat: в {} нет {} (DaldelinMenu старше 1.0.2) — мост молчит", MOD_ID, API);
        } finally {
            resolved = true;
        }
    }

    /** Нет метода — null, мост к нему молчит, остальные живут. */
    private static MethodHandle find(MethodHandles.Lookup lookup, Class<?> api, String name, MethodType type) {
        try {
            // A missing method gives null for that target only; the other lookup still runs.
            return lookup.findStatic(api, name, type);
        } catch (Throwable t) {
            DaldelinSS.LOG.info("DaldelinSS compat: в DaldelinMenuApi нет {}() — мост к нему молчит", name);
            return null;
        }
    }
}
