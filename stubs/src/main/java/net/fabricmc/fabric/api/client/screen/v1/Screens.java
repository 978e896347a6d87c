// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): screen helpers.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_437;

/** Access to a screen's widgets. */
public final class Screens {
    private Screens() {
    }

    /**
     * The screen's buttons as a live list: a button added to it is drawn and clicked like one the
     * screen added itself; one removed from it leaves the screen.
     */
    public static List<class_339> getButtons(class_437 screen) {
        return screen.fabric_getButtons();
    }
}
