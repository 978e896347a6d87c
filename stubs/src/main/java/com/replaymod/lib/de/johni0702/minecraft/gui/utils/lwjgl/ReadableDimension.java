// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's read-only size (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.utils.lwjgl;

/** A width and a height. */
public interface ReadableDimension {
    int getWidth();

    int getHeight();
}
