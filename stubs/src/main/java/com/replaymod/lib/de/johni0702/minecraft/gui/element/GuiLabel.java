// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's label (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.element;

import net.minecraft.class_332;

/** One line of text. */
public class GuiLabel extends AbstractGuiElement<GuiLabel> {
    private final String text;

    public GuiLabel(String text) {
        this.text = text;
    }

    @Override
    public int getWidth() {
        return font().method_1727(text);
    }

    @Override
    public int getHeight() {
        return LINE;
    }

    @Override
    protected void drawAt(class_332 context, int x, int y) {
        context.method_51433(font(), text, x, y, 0xFFE0E0E0, false);
    }
}
