// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's progress bar (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.element.advanced;

import com.replaymod.lib.de.johni0702.minecraft.gui.element.AbstractGuiElement;

import net.minecraft.class_332;

/** A bar filled to a fraction between 0 and 1. */
public class GuiProgressBar extends AbstractGuiElement<GuiProgressBar> {
    private static final int WIDTH = 160;

    private volatile float progress;

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return LINE + 2;
    }

    @Override
    protected void drawAt(class_332 context, int x, int y) {
        context.method_25294(x, y, x + WIDTH, y + getHeight(), 0xFF303030);
        context.method_25294(x, y, x + Math.round(WIDTH * progress), y + getHeight(), 0xFF40A040);
        String percent = Math.round(progress * 100) + "%";
        context.method_51433(font(), percent, x + (WIDTH - font().method_1727(percent)) / 2, y + 1, 0xFFFFFFFF, false);
    }
}
