// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's event registration (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.utils;

/** Registers listeners on an {@link Event}. */
public final class EventRegistration {
    private EventRegistration() {
    }

    public static <T> void register(Event<T> event, T listener) {
        event.register(listener);
    }
}
