// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's background processes panel.
package com.replaymod.core.gui;

import com.replaymod.lib.de.johni0702.minecraft.gui.container.GuiPanel;
import com.replaymod.lib.de.johni0702.minecraft.gui.container.VanillaGuiScreen;
import com.replaymod.lib.de.johni0702.minecraft.gui.element.GuiElement;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_437;

/**
 * The panel of running background processes (such as saving a recording), shown in the corner
 * of every screen.
 */
public class GuiBackgroundProcesses {
    private final GuiPanel panel = new GuiPanel();

    /** Puts the panel on every screen as it is initialised. */
    public void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> onGuiInit(screen));
    }

    private void onGuiInit(class_437 guiScreen) {
        VanillaGuiScreen vanillaGui = VanillaGuiScreen.wrap(guiScreen);
        vanillaGui.setup(guiScreen);
        vanillaGui.addElements(panel);
    }

    public void addProcess(GuiElement<?> element) {
        panel.addElements(element);
    }

    public void removeProcess(GuiElement<?> element) {
        panel.removeElement(element);
    }
}
