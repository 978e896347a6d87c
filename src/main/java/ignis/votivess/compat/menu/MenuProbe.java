/*
 * Answers two questions about the menu mod without a compile-time dependency: whether Fabric
 * Loader reports it as installed, and whether a given screen is an instance of its hold screen
 * class, which is found by name. Both answers are computed on first use and kept in static fields.
 * The class lookup depends on loaded(), so when the mod is absent the class is never searched for
 * and every screen test returns false.
 */
package ignis.votivess.compat.menu;

import ignis.votivess.DaldelinSS;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_437;

/**
 * Знание о DaldelinMenu — в одном месте и без компайл-зависимости.
 * Маяк — класс DaldelinMenu ignis.votivemenu.HoldScreen, его ищем по имени.
 */
public final class MenuProbe {

    private static final String MOD_ID = "votivemenu";
    private static final String HOLD_SCREEN = "ignis.votivemenu.HoldScreen";

    /**
     * Boxed so that null can mean "not asked yet"; once it is set, the loader is not asked again.
     */
    private static Boolean modLoaded;
    /**
     * Set before the lookup, so a failed lookup is not retried and holdScreen stays null.
     */
    private static boolean resolved;
    private static Class<?> holdScreen;

    private MenuProbe() {}

    /** Установлен ли DaldelinMenu; ответ запоминается. */
    public static boolean loaded() {
        if (modLoaded == null) {
            modLoaded = FabricLoader.getInstance().isModLoaded(MOD_ID);
            if (!modLoaded) {
                // This is logged at most once, because modLoaded is no longer null after the first
                // call.
                DaldelinSS.LOG.info("DaldelinSS compat: DaldelinMenu не установлен — вместо Colus и Old Fenris игровой шрифт");
            }
        }
        return modLoaded;
    }

    /** Экран — HoldScreen из DaldelinMenu; класс грузится без инициализации. */
    public static boolean isHoldScreen(class_437 screen) {
        if (screen == null) return false;
        Class<?> type = holdScreen();
        // A null class, meaning the mod or the class is absent, makes this false for every screen.
        return type != null && type.isInstance(screen);
    }

    private static Class<?> holdScreen() {
        if (!resolved) {
            resolved = true;
            if (loaded()) {
                try {
                    // Passing false loads the class without running its static initializer.
                    holdScreen = Class.forName(HOLD_SCREEN, false, MenuProbe.class.getClassLoader());
                } catch (Throwable t) {
                    DaldelinSS.LOG.info("DaldelinSS compat: в DaldelinMenu нет {} — переходы его экран не узнают", HOLD_SCREEN);
                }
            }
        }
        return holdScreen;
    }
}
