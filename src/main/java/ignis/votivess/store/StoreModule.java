package ignis.votivess.store;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;

/** Модуль хранилища: уборка индексов, починка PENDING и слежение за сессией. */
public final class StoreModule {
    private StoreModule() {}

    public static void init() {
        // Убираем временные файлы и проверяем, есть ли слепки
        SsThreads.run(SsThreads.io(), "\u0443\u0431\u043e\u0440\u043a\u0430 \u0438\u043d\u0434\u0435\u043a\u0441\u043e\u0432", () -> {
            boolean any = IndexJson.cleanTmpAndScan();
            SnapshotIndex.setAnySnapshots(any);
            DaldelinSS.LOG.info("DaldelinSS store: \u0438\u043d\u0434\u0435\u043a\u0441\u044b \u043f\u0440\u043e\u0432\u0435\u0440\u0435\u043d\u044b, \u0441\u043b\u0435\u043f\u043a\u0438 {}", any ? "\u0435\u0441\u0442\u044c" : "\u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u044b");
        });

        // Чиним записи, оставшиеся в PENDING.
        SnapshotIndex.repairPendingOnStartup();

        // Registered last, so the cleanup and repair tasks are already queued before any session
        // index work.
        SessionWatch.register();
    }

}
