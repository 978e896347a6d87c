// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's container (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.container;

import com.replaymod.lib.de.johni0702.minecraft.gui.element.GuiElement;

import java.util.Map;

/** An element holding other elements, laid out one under another. */
public interface GuiContainer<T extends GuiContainer<T>> extends GuiElement<T> {
    /** The children in layout order, each with its row. */
    Map<GuiElement<?>, Integer> getElements();

    T addElements(GuiElement<?>... elements);

    T removeElement(GuiElement<?> element);
}
