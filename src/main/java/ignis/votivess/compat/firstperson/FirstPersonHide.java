package ignis.votivess.compat.firstperson;

import ignis.votivess.DaldelinSS;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Прячет модель рук/тела игрока в кадре захвата через API FirstPerson:
 * регистрирует ActivationHandler, чей preventFirstperson() отдаёт флаг,
 * включаемый перед захватом и сбрасываемый после.
 */
public final class FirstPersonHide {

    private FirstPersonHide() {
    }

    private static final String MOD_ID = "firstperson";
    // FirstPerson — необязательная зависимость, поэтому его классы берутся рефлексией.
    private static final String HANDLER = "dev.tr7zw.firstperson.api.ActivationHandler";
    private static final String API = "dev.tr7zw.firstperson.api.FirstPersonAPI";

    /** volatile: флаг читается рендер-потоком через прокси. */
    private static volatile boolean hidden;

    private static boolean tried;
    private static Object handler;
    private static Method registerMethod;
    private static Method handlersGetter;
    private static boolean registered;

    public static void register() {
        // One attempt per run: even a failed registration sets tried, so later calls return
        // immediately.
        if (tried) return;
        tried = true;
        if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) {
            DaldelinSS.LOG.info("DaldelinSS compat: FirstPerson не установлен — прятать нечего");
            return;
        }
        Class<?> api;
        try {
            ClassLoader cl = FirstPersonHide.class.getClassLoader();
            // The handler interface is loaded without initialisation; only the API class needs its
            // static state.
            Class<?> handlerType = Class.forName(HANDLER, false, cl);
            api = Class.forName(API, true, cl);
            registerMethod = api.getMethod("registerPlayerHandler", handlerType);

            // Прокси реализует ActivationHandler: preventFirstperson() отдаёт
            // текущий флаг, методы Object работают по идентичности.
            Object proxy = Proxy.newProxyInstance(cl, new Class[]{handlerType}, (self, method, args) -> switch (method.getName()) {
                // Read on each call, so toggling hidden takes effect in the next frame without
                // re-registering.
                case "preventFirstperson" -> hidden;
                case "toString" -> "DaldelinSS: модель FirstPerson скрыта на кадре захвата";
                // Identity hash and equality keep the proxy matching itself in FirstPerson's
                // handler list.
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> args != null && args.length == 1 && self == args[0];
                // Any other interface method gets null, which is only valid for methods returning
                // an object or void.
                default -> null;
            });
            registerMethod.invoke(null, proxy);
            // Stored only after invoke succeeds, so a non-null handler means registration went
            // through at least once.
            handler = proxy;
            registered = true;
        } catch (Throwable t) {
            // Cleared so that healIfLost and handlerRegistered treat the handler as absent after a
            // failure.
            handler = null;
            registerMethod = null;
            DaldelinSS.LOG.warn("DaldelinSS compat: ActivationHandler FirstPerson не зарегистрирован — модель рук попадёт в кадр: {}", t.toString());
            return;
        }
        // getActivationHandlers() есть не во всех сборках FirstPerson; без него
        // регистрацию берём на слово.
        try {
            // A missing getter leaves handlersGetter null, and inHandlerList then reports null
            // instead of true or false.
            handlersGetter = api.getMethod("getActivationHandlers");
        } catch (Throwable t) {
            DaldelinSS.LOG.info("DaldelinSS compat: у этой сборки FirstPerson нет getActivationHandlers() — верим регистрации на слово");
        }
        DaldelinSS.LOG.info("DaldelinSS compat: ActivationHandler FirstPerson зарегистрирован (в списке: {})",
                handlersGetter == null ? "не проверить" : inHandlerList());
    }

    /** Включение флага заодно проверяет, что наш обработчик всё ещё в списке FirstPerson. */
    public static void setHidden(boolean value) {
        // Written before the check so the flag is in place even if re-registration fails.
        hidden = value;
        // Only turning hiding on triggers the check; turning it off needs no handler.
        if (value) healIfLost();
    }

    public static boolean isHidden() {
        return hidden;
    }

    /** Есть ли наш обработчик в списке FirstPerson; {@code null} — список недоступен. */
    private static Boolean inHandlerList() {
        if (handlersGetter == null) return null;
        try {
            Object list = handlersGetter.invoke(null);
            if (!(list instanceof Iterable<?> handlers)) return null;
            for (Object h : handlers) {
                // Compared by reference, matching the identity equals of the proxy.
                if (h == handler) return true;
            }
            return false;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Если наш обработчик пропал из списка FirstPerson, регистрирует его заново.
     * Проверяется только на потоке клиента; {@code null} (список не прочитался)
     * ничего не меняет.
     */
    private static void healIfLost() {
        if (handler == null || registerMethod == null) return;
        class_310 mc = class_310.method_1551();
        // Leaves unless on the client thread, so the list is never re-registered from another
        // thread.
        if (mc == null || !mc.method_18854()) return;
        // Only an explicit false re-registers; null (unreadable list) and true do nothing.
        if (!Boolean.FALSE.equals(inHandlerList())) return;
        try {
            registerMethod.invoke(null, handler);
            DaldelinSS.LOG.info("DaldelinSS compat: обработчик FirstPerson пропал из списка — поставлен заново");
        } catch (Throwable t) {
            DaldelinSS.LOG.warn("DaldelinSS compat: обработчик FirstPerson пропал и не ставится заново — модель рук попадёт в кадр: {}", t.toString());
        }
    }

    /** Реально ли стоит наш обработчик. */
    public static boolean handlerRegistered() {
        if (handler == null) return false;
        // Если список читается — верим ему, иначе итогу регистрации.
        Boolean inList = inHandlerList();
        // Example: list unreadable after a successful register gives true; list readable without
        // our proxy gives false.
        return inList == null ? registered : inList;
    }
}
