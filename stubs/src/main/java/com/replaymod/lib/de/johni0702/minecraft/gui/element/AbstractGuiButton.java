// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's button (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.element;

import net.minecraft.class_332;

/** A labelled button that runs its action when clicked. */
public abstract class AbstractGuiButton<T extends AbstractGuiButton<T>> extends AbstractGuiElement<T> {
    private final String label;
    private final Runnable action;

    protected AbstractGuiButton(String label, Runnable action) {
        this.label = label;
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    /** Presses the button. */
    public void onClick() {
        action.run();
    }

    @Override
    public int getWidth() {
        return Math.max(20, font().method_1727(label) + 10);
    }

    @Override
    public int getHeight() {
        return LINE + 8;
    }

    @Override
    protected void drawAt(class_332 context, int x, int y) {
        context.method_25294(x, y, x + getWidth(), y + getHeight(), 0xFF505050);
        context.method_25294(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1, 0xFF2A2A2A);
        context.method_51433(font(), label, x + (getWidth() - font().method_1727(label)) / 2, y + 4, 0xFFFFFFFF, false);
    }

    @Override
    public boolean mouseClick(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        onClick();
        return true;
    }
}
