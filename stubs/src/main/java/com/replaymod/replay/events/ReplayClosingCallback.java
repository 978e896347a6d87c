// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's replay-closing callback.
package com.replaymod.replay.events;

import com.replaymod.lib.de.johni0702.minecraft.gui.utils.Event;
import com.replaymod.replay.ReplayHandler;

/** Called when a replay starts to close, while its world still exists. */
public interface ReplayClosingCallback {
    Event<ReplayClosingCallback> EVENT = Event.create(listeners -> replayHandler -> {
        for (ReplayClosingCallback listener : listeners) {
            listener.replayClosing(replayHandler);
        }
    });

    void replayClosing(ReplayHandler replayHandler);
}
