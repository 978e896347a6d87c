// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's replay-opened callback.
package com.replaymod.replay.events;

import com.replaymod.lib.de.johni0702.minecraft.gui.utils.Event;
import com.replaymod.replay.ReplayHandler;

/** Called once a replay is open and its world is in place. */
public interface ReplayOpenedCallback {
    Event<ReplayOpenedCallback> EVENT = Event.create(listeners -> replayHandler -> {
        for (ReplayOpenedCallback listener : listeners) {
            listener.replayOpened(replayHandler);
        }
    });

    void replayOpened(ReplayHandler replayHandler);
}
