// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's hook that loads all chunks before each rendered frame.
package com.replaymod.render.hooks;

import net.minecraft.class_761;

/**
 * While installed, the world renderer is to have every chunk in view built before a frame is
 * taken. The stand-in world is one flat plane that is always whole, so there is nothing to wait
 * for; the hook only marks the renderer as taken until {@link #uninstall}.
 */
public class ForceChunkLoadingHook {
    private static class_761 installedOn;

    private final class_761 worldRenderer;

    public ForceChunkLoadingHook(class_761 worldRenderer) {
        this.worldRenderer = worldRenderer;
        installedOn = worldRenderer;
    }

    public void uninstall() {
        if (installedOn == worldRenderer) {
            installedOn = null;
        }
    }
}
