/*
 * Reaches optional client mods and GL driver queries through reflection, so the quick spike can
 * use them without compile-time dependencies. Most bridges set a resolved flag before their first
 * lookup and cache the found method, field or class, or null, so a missing mod costs a single
 * lookup. Callers get plain values, where false, null, 0 or -1 stand for an absent mod or a failed
 * call. The flags and cached members are shared static state with no synchronization.
 */
package daldelin.ss.spike.quick;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Рефлективные мосты к необязательным модам.
 *
 * <p>Всё здесь резолвится лениво и однократно, недоступная зависимость
 * кэширует null и больше не дёргает classloader.
 */
final class QuickCompat {

    private QuickCompat() {}

    // ==== Iris ==========================================================

    private static boolean irisResolved;
    /**
     * Holds the instance from IrisApi.getInstance(). When it is null, the v0 API counts as
     * unusable, which is what the query methods check.
     */
    private static Object irisApi;
    private static Method irisPackInUse;
    private static Method irisShadowPass;
    private static Method irisPackName;

    private static void resolveIris() {
        if (irisResolved) return;
        // The flag is set before any lookup, so a failed resolution is never retried.
        irisResolved = true;
        // Without the mod loaded, every handle stays null and the queries return false or null.
        if (!FabricLoader.getInstance().isModLoaded("iris")) return;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            irisApi = api.getMethod("getInstance").invoke(null);
            irisPackInUse = api.getMethod("isShaderPackInUse");
            irisShadowPass = api.getMethod("isRenderingShadowPass");
        } catch (Throwable t) {
            // A partly resolved API is discarded through irisApi alone. Callers check irisApi
            // before invoking the methods.
            irisApi = null;
            QuickSpike.LOG.warn("DaldelinSS quick: IrisApi v0 недоступен: {}", t.toString());
        }
        // The pack-name lookup does not depend on the v0 API. It can fail on its own, and then
        // only irisPackName returns null.
        try {
            irisPackName = Class.forName("net.irisshaders.iris.Iris")
                    .getMethod("getCurrentPackName");
        } catch (Throwable t) {
            irisPackName = null;
        }
    }

    /** Пак стоит и применён — {@code IrisApi.isShaderPackInUse()}. */
    static boolean irisShadersOn() {
        resolveIris();
        if (irisApi == null) return false;
        try {
            // Any reflective failure yields false, including a null result that fails unboxing.
            return (boolean) irisPackInUse.invoke(irisApi);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Сейчас идёт отрисовка shadow pass — {@code IrisApi.isRenderingShadowPass()}. */
    static boolean irisShadowPass() {
        resolveIris();
        if (irisApi == null) return false;
        try {
            return (boolean) irisShadowPass.invoke(irisApi);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Имя действующего пака или {@code null}, если шейдеры не включены. */
    static String irisPackName() {
        // irisShadersOn calls resolveIris, so irisPackName has been looked up before it is read
        // here.
        if (!irisShadersOn() || irisPackName == null) return null;
        try {
            Object name = irisPackName.invoke(null); // static: Iris.getCurrentPackName()
            return name == null ? null : name.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Число кадров скрытия при захвате: 3 для паков с «taa» в имени, иначе 1.
     */
    static int autoHideFrames(String packName) {
        if (packName == null) return 1;
        // Case-insensitive substring match: "MyPack_TAA.zip" gives 3, "Plain.zip" gives 1, and
        // null gives 1.
        return packName.toLowerCase(Locale.ROOT).contains("taa") ? 3 : 1;
    }

    // ==== BubbleChat ================================================

    private static boolean bubbleResolved;
    private static Method bubbleSetHidden;

    /** Доступен ли API скрытия BubbleChat ({@code DaldelinCaptureHide}). */
    static boolean bubbleHideAvailable() {
        if (!bubbleResolved) {
            // Resolved on the first call. setBubblesHidden goes through this method, so the lookup
            // also happens lazily from there.
            bubbleResolved = true;
            try {
                Class<?> c = Class.forName("ignis.bubblechat.api.DaldelinCaptureHide");
                bubbleSetHidden = c.getMethod("setHidden", boolean.class);
            } catch (Throwable t) {
                bubbleSetHidden = null;
            }
        }
        return bubbleSetHidden != null;
    }

    /** Поднять/снять скрытие BubbleChat перед захватом кадра. */
    static boolean setBubblesHidden(boolean hidden) {
        // With no API available nothing is invoked and the caller gets false.
        if (!bubbleHideAvailable()) return false;
        try {
            bubbleSetHidden.invoke(null, hidden);
            return true;
        } catch (Throwable t) {
            QuickSpike.LOG.warn("DaldelinSS quick: DaldelinCaptureHide.setHidden({}) упал: {}", hidden, t.toString());
            return false;
        }
    }

    // ==== DaldelinFurniture ==============================================

    private static boolean furnitureResolved;
    private static Method furnitureSetHidden;

    /**
     * Поднять/снять скрытие контуров DaldelinFurniture через
     * {@code com.daldelin.furniture.api.DaldelinCaptureHide}. Поиск класса выполняется
     * один раз; {@code false}, если API нет или вызов упал.
     */
    static boolean setFurnitureOutlineHidden(boolean hidden) {
        // Same one-time lookup as the bubble bridge. After a failed lookup, later calls return
        // false without searching again.
        if (!furnitureResolved) {
            furnitureResolved = true;
            try {
                Class<?> c = Class.forName("com.daldelin.furniture.api.DaldelinCaptureHide");
                furnitureSetHidden = c.getMethod("setHidden", boolean.class);
            } catch (Throwable t) {
                furnitureSetHidden = null;
            }
        }
        if (furnitureSetHidden == null) return false;
        try {
            furnitureSetHidden.invoke(null, hidden);
            return true;
        } catch (Throwable t) {
            QuickSpike.LOG.warn("DaldelinSS quick: DaldelinFurniture DaldelinCaptureHide.setHidden({}) упал: {}", hidden, t.toString());
            return false;
        }
    }

    // ==== AdvancedChat ==================================================

    private static boolean chatResolved;
    private static Class<?> advancedChatScreen;

    /** Экран чата — ванильный или AdvancedChat. */
    static boolean isChatScreen(class_437 screen) {
        // The class_408 check needs no lookup and comes first. A null screen fails it and is
        // rejected before any lazy resolution.
        if (screen instanceof class_408) return true;
        if (screen == null) return false;
        // Класс AdvancedChat ищется один раз и без инициализации; при неудаче остаётся null.
        if (!chatResolved) {
            chatResolved = true;
            // When that mod is not loaded, the class is never looked up and the result stays
            // false.
            if (FabricLoader.getInstance().isModLoaded("advancedchatcore")) {
                try {
                    // Passing false for initialize loads the class without running its static
                    // initializers, which is enough for isInstance.
                    advancedChatScreen = Class.forName(
                            "io.github.darkkronicle.advancedchatcore.chat.AdvancedChatScreen", false,
                            QuickCompat.class.getClassLoader());
                } catch (Throwable t) {
                    advancedChatScreen = null;
                    QuickSpike.LOG.warn("DaldelinSS quick: AdvancedChatScreen не найден — F7 " +
                            "в чате AdvancedChat не сработает: {}", t.toString());
                }
            }
        }
        // isInstance also matches subclasses of the resolved screen class.
        return advancedChatScreen != null && advancedChatScreen.isInstance(screen);
    }

    // ==== FirstPersonModel ===========================================

    private static boolean firstPersonRegistered;

    /**
     * Регистрирует в FirstPerson {@code ActivationHandler}, который скрывает модель
     * на время захвата: {@code preventFirstperson} отдаёт {@code QuickGrab.hiding}.
     * Регистрация однократная, на весь процесс.
     */
    static void registerFirstPersonHandler() {
        // Unlike the other bridges, the flag is set only after a successful register call. A
        // failed attempt is therefore tried again on the next call.
        if (firstPersonRegistered) return;
        if (!FabricLoader.getInstance().isModLoaded("firstperson")) return;
        try {
            ClassLoader cl = QuickCompat.class.getClassLoader();
            // The handler interface is loaded without initialization, because it is only needed as
            // a type. The API class is initialized, because its static register method is invoked.
            Class<?> handler = Class.forName("dev.tr7zw.firstperson.api.ActivationHandler", false, cl);
            Class<?> api = Class.forName("dev.tr7zw.firstperson.api.FirstPersonAPI", true, cl);
            Method register = api.getMethod("registerPlayerHandler", handler);
            // The proxy implements the handler interface. preventFirstperson reads
            // QuickGrab.hiding on every call, so the model is hidden exactly while that flag is
            // set. hashCode and equals use identity, and any other method returns null.
            Object proxy = Proxy.newProxyInstance(cl, new Class[]{handler}, (self, method, args) -> switch (method.getName()) {
                case "preventFirstperson" -> QuickGrab.hiding;
                case "toString" -> "DaldelinSS quick: модель FirstPerson скрыта на кадре захвата";
                case "hashCode" -> System.identityHashCode(self);
                case "equals" -> args != null && args.length == 1 && self == args[0];
                default -> null;
            });
            register.invoke(null, proxy);
            // The flag is set only here, after register.invoke returned without throwing.
            firstPersonRegistered = true;
            QuickSpike.LOG.info("DaldelinSS quick: ActivationHandler FirstPerson зарегистрирован");
        } catch (Throwable t) {
            QuickSpike.LOG.warn("DaldelinSS quick: ActivationHandler FirstPerson не зарегистрирован — модель рук попадёт в кадр: {}", t.toString());
        }
    }

    static boolean firstPersonHandlerRegistered() {
        return firstPersonRegistered;
    }

    // ==== Ignis portals ===============================================

    private static boolean portalResolved;
    private static Field portalPassDepth;

    /**
     * {@code PortalRenderer.passDepth} — вложенность текущего прохода рендера
     * порталов; 0, если поля нет или чтение не удалось.
     */
    static int portalPassDepth() {
        // Looked up once. A missing class or field leaves portalPassDepth null, and the method
        // then reports 0 from then on.
        if (!portalResolved) {
            portalResolved = true;
            try {
                Field f = Class.forName("ignis.portals.render.PortalRenderer").getField("passDepth");
                // A passDepth field of any type other than int is ignored, so the method reports
                // 0.
                if (f.getType() == int.class) portalPassDepth = f;
            } catch (Throwable t) {
                portalPassDepth = null;
            }
        }
        if (portalPassDepth == null) return 0;
        try {
            // getInt(null) reads the field as a static.
            return portalPassDepth.getInt(null);
        } catch (Throwable t) {
            return 0;
        }
    }

    // ==== VRAM ===============================================

    /**
     * Свободно VRAM в мегабайтах или {@code -1}, если драйвер не отдаёт цифру.
     * NVIDIA — через {@code NVX_gpu_memory_info}, AMD — через {@code ATI_meminfo}.
     */
    static int freeVramMb() {
        try {
            // Needs a current GL context on the calling thread. Without one, this throws and the
            // method returns -1.
            GLCapabilities caps = GL.getCapabilities();
            if (caps.GL_NVX_gpu_memory_info) {
                // For example, 4194304 available KB gives 4096 MB. Integer division drops any
                // remainder.
                return GL11C.glGetInteger(0x9049) / 1024;                // KB → MB (GL_GPU_MEMORY_INFO_CURRENT_AVAILABLE_VIDMEM_NVX)
            }
            if (caps.GL_ATI_meminfo) {
                // The buffer holds four ints for the query, but only info[0] is read.
                int[] info = new int[4];
                GL11C.glGetIntegerv(0x87FB, info);                        // VBO_FREE_MEMORY_ATI → KB в info[0]
                return info[0] / 1024;
            }
            // Neither extension is reported, so the driver gives no figure.
            return -1;
        } catch (Throwable t) {
            return -1;
        }
    }
}
