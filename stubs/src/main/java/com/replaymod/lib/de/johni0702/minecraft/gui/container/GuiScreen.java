// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's screen (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.container;

import net.minecraft.class_437;

/** A whole screen of ReplayMod's own GUI. */
public abstract class GuiScreen extends AbstractGuiContainer<GuiScreen> {
    /**
     * The ReplayMod screen a vanilla screen belongs to. Every screen this stand-in opens is a
     * vanilla one, so there is none; vanilla screens are reached through {@link VanillaGuiScreen#wrap}.
     */
    public static GuiScreen from(class_437 screen) {
        return null;
    }
}
