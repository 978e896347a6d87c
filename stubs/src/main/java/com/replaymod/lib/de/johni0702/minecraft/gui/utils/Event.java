// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's event (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Listeners of one callback type, called in registration order through {@link #invoker()}. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    /** @param invokerFactory builds the callback that calls every listener of the live list */
    public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
        return new Event<>(invokerFactory);
    }

    public T invoker() {
        return invoker;
    }

    void register(T listener) {
        listeners.add(listener);
    }
}
