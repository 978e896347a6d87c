/*
 * Wires the F7 snapshot feature: it registers the key, toast and recording warning, then installs
 * two failure listeners and a per-tick handler.
 */
package ignis.votivess.capture;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.VersionGate;
import ignis.votivess.quick.QuickGrab;
import ignis.votivess.store.IndexErrors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

/** Модуль capture: F7 ставит метки и снимает быстрый кадр. */
public final class CaptureModule {
    private CaptureModule() {}

    public static void init() {
        SnapshotKey.register();
        SnapshotToast.register();
        RecordingWarning.register();

        // Индекс не записан: для последнего слепка — сообщение игроку, для прочих — только в лог.
        IndexErrors.setListener((n, fault) -> {
            // Only a fault on the last snapshot taken reaches the action bar, and fault.tail()
            // supplies the reason text. Faults on older snapshots are only logged.
            if (SnapshotService.isLastSnapshot(n)) {
                Feedback.actionBar("§cМиниатюра не сохранилась: " + fault.tail());
            } else {
                DaldelinSS.LOG.warn("DaldelinSS: индекс не записан (слепок {}, {}) — игроку не показываем",
                        n, fault.tail());
            }
        });

        // Сбой быстрого кадра сообщаем игроку на потоке клиента.
        QuickGrab.setFailListener((f) -> class_310.method_1551().method_18858(() -> {
            // The catch sits inside the task handed to the client thread, so it guards the
            // reporting itself, not the handoff.
            try {
                SnapshotService.quickFailed(f);
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS: сообщение о несостоявшемся кадре упало", t);
            }
        }));

        ClientTickEvents.END_CLIENT_TICK.register((mc) -> {
            // All three calls share one try: if drain throws, the save tracker and the warning
            // skip that tick.
            try {
                SnapshotKey.drain();
                SaveTracker.tick();
                RecordingWarning.tick();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS: тик модуля capture", t);
            }
        });
        // The log text depends on VersionGate.full(): the full build says F7 marks and grabs,
        // otherwise it says MARK_ONLY.
        DaldelinSS.LOG.info("DaldelinSS: capture готов — F7 {}",
                VersionGate.full() ? "ставит метки и снимает быстрый кадр" : "работает в режиме MARK_ONLY");
    }
}
