// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's frame-end callback.
package com.replaymod.core.events;

import com.replaymod.lib.de.johni0702.minecraft.gui.utils.Event;

/** Called at the end of every frame, after everything is drawn. */
public interface PostRenderCallback {
    Event<PostRenderCallback> EVENT = Event.create(listeners -> () -> {
        for (PostRenderCallback listener : listeners) {
            listener.postRender();
        }
    });

    void postRender();
}
