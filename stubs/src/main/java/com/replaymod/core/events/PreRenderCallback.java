// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's frame-start callback.
package com.replaymod.core.events;

import com.replaymod.lib.de.johni0702.minecraft.gui.utils.Event;

/** Called at the start of every frame, before anything is drawn. */
public interface PreRenderCallback {
    Event<PreRenderCallback> EVENT = Event.create(listeners -> () -> {
        for (PreRenderCallback listener : listeners) {
            listener.preRender();
        }
    });

    void preRender();
}
