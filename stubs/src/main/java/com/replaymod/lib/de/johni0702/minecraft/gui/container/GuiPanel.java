// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's panel (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.container;

import net.minecraft.class_332;

/** A column of elements on a dark background with a small border. */
public class GuiPanel extends AbstractGuiContainer<GuiPanel> {
    private static final int PAD = 4;

    @Override
    public int getWidth() {
        return getElements().isEmpty() ? 0 : super.getWidth() + 2 * PAD;
    }

    @Override
    public int getHeight() {
        return getElements().isEmpty() ? 0 : super.getHeight() + 2 * PAD;
    }

    @Override
    protected void drawAt(class_332 context, int x, int y) {
        if (getElements().isEmpty()) {
            return;
        }
        context.method_25294(x, y, x + getWidth(), y + getHeight(), 0xC0101010);
        super.drawAt(context, x + PAD, y + PAD);
    }
}
