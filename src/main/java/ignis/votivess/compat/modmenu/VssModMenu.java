/*
 * Registers a Mod Menu config screen factory. It opens the settings at the SHOOT section with Mod
 * Menu's screen as the parent, or returns that parent unchanged when BetaGate denies access or
 * building the screen throws.
 */
package ignis.votivess.compat.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.BetaGate;
import ignis.votivess.ui.settings.SettingsScreen;

/** Кнопка «параметры» в Mod Menu открывает наши настройки, начиная с «Стрельбы». */
public final class VssModMenu implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> {
            try {
                // Бета закрыта — настройки не открываем.
                return !BetaGate.allowed() ? parent : SettingsScreen.screen(parent, SettingsScreen.Section.SHOOT);
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS: настройки из ModMenu не открылись", t);
                // Giving back the parent leaves the user on the Mod Menu screen they came from.
                return parent;
            }
        };
    }
}
