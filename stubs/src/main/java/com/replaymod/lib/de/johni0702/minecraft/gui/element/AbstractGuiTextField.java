// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's text field (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.element;

import net.minecraft.class_332;

/** A one-line text box. */
public abstract class AbstractGuiTextField<T extends AbstractGuiTextField<T>> extends AbstractGuiElement<T> {
    private static final int WIDTH = 160;

    private String text = "";

    public String getText() {
        return text;
    }

    @SuppressWarnings("unchecked")
    public T setText(String text) {
        this.text = text == null ? "" : text;
        return (T) this;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return LINE + 6;
    }

    @Override
    protected void drawAt(class_332 context, int x, int y) {
        context.method_25294(x, y, x + WIDTH, y + getHeight(), 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + WIDTH - 1, y + getHeight() - 1, 0xFF000000);
        context.method_51433(font(), text, x + 4, y + 3, 0xFFE0E0E0, false);
    }
}
