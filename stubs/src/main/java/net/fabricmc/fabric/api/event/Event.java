// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): an event.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

/**
 * An event: keeps its listeners in registration order; {@link #invoker()} calls them all.
 *
 * @param <T> the listener type
 */
public final class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private volatile T invoker;

    @SuppressWarnings("unchecked")
    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(listeners);
    }

    /** What the host calls to fire the event: runs every listener in registration order. */
    public T invoker() {
        return invoker;
    }

    /** Adds a listener after those already registered. */
    @SuppressWarnings("unchecked")
    public synchronized void register(T listener) {
        if (listener == null) throw new NullPointerException("listener");
        T[] next = (T[]) Array.newInstance(type, listeners.length + 1);
        System.arraycopy(listeners, 0, next, 0, listeners.length);
        next[listeners.length] = listener;
        listeners = next;
        invoker = invokerFactory.apply(next);
    }
}
