// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's size (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.utils.lwjgl;

/** A width and a height. */
public class Dimension implements ReadableDimension {
    private final int width;
    private final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
