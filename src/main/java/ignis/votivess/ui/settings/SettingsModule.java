package ignis.votivess.ui.settings;

import ignis.votivess.SpikeGate;

/**
 * Вход модуля настроек: при выключенном гейте ничего не регистрирует.
 */
public final class SettingsModule {

    private SettingsModule() {
    }

    public static void init() {
        // When the gate is off, nothing is registered, so the screen never appears.
        if (SpikeGate.enabled()) SettingsStand.register();
    }

}
