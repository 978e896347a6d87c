// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's wrapper around a vanilla screen (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.container;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * ReplayMod elements placed over a vanilla screen, drawn in its top-right corner after the
 * screen itself. One wrapper per screen.
 */
public class VanillaGuiScreen extends GuiScreen {
    private static final int MARGIN = 5;
    private static final Map<class_437, VanillaGuiScreen> WRAPPERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private VanillaGuiScreen() {
    }

    /** The wrapper of this screen, made on first use. */
    public static VanillaGuiScreen wrap(class_437 screen) {
        return WRAPPERS.computeIfAbsent(screen, s -> new VanillaGuiScreen());
    }

    /**
     * Hooks drawing and clicks into the screen. The screen's own events are renewed on every
     * init, so this is called on every init.
     */
    public void setup(class_437 screen) {
        ScreenEvents.afterRender(screen).register((s, context, mouseX, mouseY, tickDelta) -> {
            if (getElements().isEmpty()) {
                return;
            }
            int width = class_310.method_1551().method_22683().method_4486();
            draw(context, width - getWidth() - MARGIN, MARGIN);
        });
        // A click that lands on one of the elements goes no further into the screen.
        ScreenMouseEvents.allowMouseClick(screen).register((s, mouseX, mouseY, button) ->
                button != 0 || !mouseClick(mouseX, mouseY));
    }
}
