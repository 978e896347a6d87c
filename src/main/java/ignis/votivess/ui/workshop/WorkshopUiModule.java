package ignis.votivess.ui.workshop;

import ignis.votivess.SpikeGate;

/**
 * Подключение UI мастерской.
 */
public final class WorkshopUiModule {
    private WorkshopUiModule() {}

    public static void init() {
        WorkshopScreen.install();

        // Стенд регистрируется только при включённом spike.
        if (SpikeGate.enabled()) {
            WorkshopStand.register();
        }
    }
}
