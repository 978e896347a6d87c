// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): creates events.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

/** Creates events whose invoker is built from the array of listeners. */
public final class EventFactory {
    private EventFactory() {
    }

    /**
     * @param type           the listener type
     * @param invokerFactory turns the current listeners into the invoker that calls them
     */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
