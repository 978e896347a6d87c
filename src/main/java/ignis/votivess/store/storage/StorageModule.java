package ignis.votivess.store.storage;

import ignis.votivess.SpikeGate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/** Вход модуля хранения: автоочистка по лимиту после стартового скана
 *  ReplayMod и при выходе с сервера; стенд — только со спайком. */
public final class StorageModule {
    private StorageModule() {}

    public static void init() {
        // The stand is registered only while SpikeGate is enabled.
        if (SpikeGate.enabled()) StorageStand.register();
        // «При следующем выходе с сервера» в настройках лимита.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> StorageCleaner.runAuto("выход с сервера"));
    }

    /** Стартовый скан ReplayMod закончен: брошенные записи уже разобраны, можно чистить по лимиту. */
    public static void onInitialScanReturned() {
        StorageCleaner.runAuto("запуск");
    }
}
