// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): client lifecycle events.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;

/** The client has started (title screen about to open) or is stopping. */
public final class ClientLifecycleEvents {
    private ClientLifecycleEvents() {
    }

    /** Fired once the client is ready, before the first frame. */
    public static final Event<ClientStarted> CLIENT_STARTED = EventFactory.createArrayBacked(ClientStarted.class,
            listeners -> client -> {
                for (ClientStarted l : listeners) l.onClientStarted(client);
            });

    /** Fired when the client begins to stop, before the world is left and the window closed. */
    public static final Event<ClientStopping> CLIENT_STOPPING = EventFactory.createArrayBacked(ClientStopping.class,
            listeners -> client -> {
                for (ClientStopping l : listeners) l.onClientStopping(client);
            });

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(class_310 client);
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }
}
