// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's element base (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.element;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Remembers where the element was last drawn, so clicks can be matched against it. */
public abstract class AbstractGuiElement<T extends AbstractGuiElement<T>> implements GuiElement<T> {
    /** Line height of the game's font. */
    protected static final int LINE = 9;

    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;

    @Override
    public final void draw(class_332 context, int x, int y) {
        lastX = x;
        lastY = y;
        drawAt(context, x, y);
    }

    protected abstract void drawAt(class_332 context, int x, int y);

    @Override
    public boolean mouseClick(double mouseX, double mouseY) {
        return false;
    }

    /** Whether the point lies on the element as last drawn. */
    protected boolean contains(double mouseX, double mouseY) {
        return lastX != Integer.MIN_VALUE
                && mouseX >= lastX && mouseX < lastX + getWidth()
                && mouseY >= lastY && mouseY < lastY + getHeight();
    }

    protected static class_327 font() {
        return class_310.method_1551().field_1772;
    }
}
