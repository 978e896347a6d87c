// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's button (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.element;

/** A plain button. */
public class GuiButton extends AbstractGuiButton<GuiButton> {
    public GuiButton(String label, Runnable action) {
        super(label, action);
    }
}
