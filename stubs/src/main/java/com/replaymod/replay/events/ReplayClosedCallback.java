// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's replay-closed callback.
package com.replaymod.replay.events;

import com.replaymod.lib.de.johni0702.minecraft.gui.utils.Event;
import com.replaymod.replay.ReplayHandler;

/** Called once a replay is closed and its world is gone. */
public interface ReplayClosedCallback {
    Event<ReplayClosedCallback> EVENT = Event.create(listeners -> replayHandler -> {
        for (ReplayClosedCallback listener : listeners) {
            listener.replayClosed(replayHandler);
        }
    });

    void replayClosed(ReplayHandler replayHandler);
}
