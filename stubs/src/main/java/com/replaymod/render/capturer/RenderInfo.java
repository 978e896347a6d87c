// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's render progress, as a capturer sees it.
package com.replaymod.render.capturer;

import com.replaymod.lib.de.johni0702.minecraft.gui.utils.lwjgl.ReadableDimension;
import com.replaymod.render.RenderSettings;

/** The frames a render takes: their size, how many, how many are done. */
public interface RenderInfo {
    ReadableDimension getFrameSize();

    int getFramesDone();

    int getTotalFrames();

    /** Moves on to the next frame; returns the partial tick to render it at. */
    float updateForNextFrame();

    RenderSettings getRenderSettings();
}
