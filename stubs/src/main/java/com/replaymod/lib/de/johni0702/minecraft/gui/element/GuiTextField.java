// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's text field (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.element;

/** A plain one-line text box. */
public class GuiTextField extends AbstractGuiTextField<GuiTextField> {
}
