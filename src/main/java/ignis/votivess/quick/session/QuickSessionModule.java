/*
 * Wires the quick session into the client. It picks the session screen, binds the snapshot key to
 * toggle the session, and forwards end-of-tick, disconnect and client-stopping events to
 * QuickSession's static hooks. Each hook catches and logs any Throwable, so a session error does
 * not escape into the event callback.
 */
package ignis.votivess.quick.session;

import ignis.votivess.SpikeGate;
import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.ui.quick.QuickScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * Подключение сеанса быстрого кадра: экран, клавиша и события клиента.
 */
public final class QuickSessionModule {

    private QuickSessionModule() {}

    /**
     * Each call registers three more listeners.
     */
    public static void init() {
        // Отладочный экран — только при SpikeGate и -Dvotivess.quick.debug=true
        if (SpikeGate.enabled() && Boolean.getBoolean("votivess.quick.debug")) {
            QuickSession.setScreenFactory(QuickDebugScreen::new);
        } else {
            QuickScreen.install();
        }

        // The snapshot key's screen opener is routed to QuickSession.toggle.
        SnapshotKey.setQuickScreenOpener(QuickSession::toggle);

        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            try {
                QuickSession.tickAll();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS quick: тик сеанса", t);
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((ClientPlayConnectionEvents.Disconnect) (handler, client) -> {
            try {
                QuickSession.onDisconnect();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS quick: сеанс при отключении", t);
            }
        });

        ClientLifecycleEvents.CLIENT_STOPPING.register((ClientLifecycleEvents.ClientStopping) client -> {
            try {
                QuickSession.shutdown();
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS quick: сеанс при остановке", t);
            }
        });
    }
}
