package ignis.votivess.quick;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;

/** Registers the client event hooks for quick saves. */
public final class QuickModule {
    private QuickModule() {}

    /**
     * Registers the client hooks once at startup.
     */
    public static void init() {
        // Render and tick hooks; failures are logged so they don't break the event chain
        WorldRenderEvents.AFTER_TRANSLUCENT.register(ctx -> {
            try { QuickGrab.onAfterTranslucent(ctx); }
            catch (Throwable t) { DaldelinSS.LOG.error("DaldelinSS quick: AFTER_TRANSLUCENT", t); }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try { QuickGrab.onEndTick(); }
            catch (Throwable t) { DaldelinSS.LOG.error("DaldelinSS quick: END_CLIENT_TICK", t); }
        });

        // JOIN and DISCONNECT are not wrapped, so an exception from these handlers propagates to
        // the event invoker.
        ClientPlayConnectionEvents.JOIN.register(
            (handler, sender, client) -> QuickGrab.onJoin());
        ClientPlayConnectionEvents.DISCONNECT.register(
            (handler, client) -> QuickGrab.onDisconnect());

        // Stop quick-save work when the client shuts down
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            try { QuickGrab.shutdown(); }
            catch (Throwable t) { DaldelinSS.LOG.error("DaldelinSS quick: остановка", t); }
        });

        // Startup scan of quick frames runs on the IO thread, not on the main thread
        SsThreads.run(SsThreads.io(), "уборка быстрых кадров", QuickFrameStore::startupScan);
    }
}
