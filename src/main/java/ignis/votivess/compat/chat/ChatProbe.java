/*
 * Decides whether a screen counts as chat. A vanilla class_408 matches directly; otherwise the
 * screen is tested against the AdvancedChatCore screen class. That class is looked up once,
 * lazily, and only when that mod is loaded, and the result is cached. If the mod is absent or the
 * lookup fails, the cached class stays null and every later check returns false without retrying.
 */
package ignis.votivess.compat.chat;

import ignis.votivess.DaldelinSS;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * «Этот экран — чат?». Ванильный экран чата или экран AdvancedChatCore — он не
 * наследник ванильного, подхватываем через Class.isInstance с ленивым resolve
 * (мода нет → null).
 */
public final class ChatProbe {
    private static final String MOD_ID = "advancedchatcore";
    private static final String SCREEN =
            "io.github.darkkronicle.advancedchatcore.chat.AdvancedChatScreen";

    private static boolean resolved;
    private static Class<?> advancedChatScreen;

    private ChatProbe() {}

    public static boolean isChatScreen(class_437 screen) {
        // instanceof is false for null, so a null screen falls through to the explicit check below
        // before any reflection happens.
        if (screen instanceof class_408) {
            return true;
        }
        if (screen == null) {
            return false;
        }
        Class<?> type = advancedChatScreen();
        return type != null && type.isInstance(screen);
    }

    private static Class<?> advancedChatScreen() {
        if (!resolved) {
            // The flag is set before the lookup, so a failed Class.forName or a missing mod is not
            // retried on later calls.
            resolved = true;
            if (FabricLoader.getInstance().isModLoaded(MOD_ID)) {
                try {
                    // Passing false loads the class without running its static initializer, which
                    // is enough for isInstance.
                    advancedChatScreen = Class.forName(SCREEN, false, ChatProbe.class.getClassLoader());
                } catch (Throwable t) {
                    // мод есть, а класса экрана нет
                    DaldelinSS.LOG.warn("DaldelinSS compat: {} не найден — F7 в чате AdvancedChat не сработает: {}",
                            SCREEN, t.toString());
                }
            } else {
                DaldelinSS.LOG.info("DaldelinSS compat: AdvancedChatCore не установлен — чат считаем ванильным");
            }
        }
        return advancedChatScreen;
    }
}
