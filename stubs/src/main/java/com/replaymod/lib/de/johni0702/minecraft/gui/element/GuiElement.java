// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's element (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.element;

import net.minecraft.class_332;

/** A piece of ReplayMod's own GUI: sized, drawn at a point, and clickable. */
public interface GuiElement<T extends GuiElement<T>> {
    int getWidth();

    int getHeight();

    /** Draws the element with its top-left corner at {@code x, y}. */
    void draw(class_332 context, int x, int y);

    /** A left click at the point, in the coordinates of the last draw; {@code true} when taken. */
    boolean mouseClick(double mouseX, double mouseY);
}
