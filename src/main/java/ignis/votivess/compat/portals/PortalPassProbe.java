package ignis.votivess.compat.portals;

import ignis.votivess.DaldelinSS;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

/**
 * Читает счётчик вложенных проходов Ignis.Portals (статическое поле
 * PortalRenderer.passDepth) без компайл-зависимости.
 */
public final class PortalPassProbe {

    private static final String CLASS = "ignis.portals.render.PortalRenderer";
    private static final String FIELD = "passDepth";

    private static boolean resolved;
    private static MethodHandle getter;

    private PortalPassProbe() {}

    /** Уровень вложения внутреннего прохода портала — или 0 без Portals. */
    public static int depth() {
        // The flags are not volatile or locked; a concurrent first call may resolve twice, which
        // only repeats the same lookup.
        if (!resolved) resolve();
        MethodHandle handle = getter;
        if (handle == null) return 0;
        try {
            // The cast to int keeps the exact ()int type that findStaticGetter produced for an int
            // field.
            return (int) handle.invokeExact();
        } catch (Throwable t) {
            // Мёртвому мосту вызов больше не идёт — иначе на каждом вызове по WARN.
            getter = null;
            DaldelinSS.LOG.warn("DaldelinSS shot: {}.{} не читается ({}) — вложенные проходы порталов не отсекаются", CLASS, FIELD, t.toString());
            return 0;
        }
    }

    /** Нашёлся ли читатель счётчика Portals. */
    public static boolean present() {
        if (!resolved) resolve();
        return getter != null;
    }

    private static void resolve() {
        resolved = true;
        try {
            // Uses the caller's class loader; ClassNotFoundException is the normal path when
            // Portals is absent.
            Class<?> renderer = Class.forName(CLASS);
            getter = MethodHandles.publicLookup().findStaticGetter(renderer, FIELD, int.class);
        } catch (ClassNotFoundException e) {
            // Нет Portals — значит и портальных вложений тоже нет.
            getter = null;
        } catch (Throwable t) {
            // Класс есть, а поля нет — не молчим.
            getter = null;
            DaldelinSS.LOG.warn("DaldelinSS shot: {}.{} не найден ({}) — вложенные проходы порталов не отсекаются", CLASS, FIELD, t.toString());
        }
    }
}
