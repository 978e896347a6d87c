// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): screen mouse events.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

/** Mouse events of one screen (see {@link ScreenEvents} for when they start empty again). */
public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    /**
     * Asked before {@code screen} handles a mouse click; the click reaches the screen only when every
     * listener allows it (listeners after the first refusal are not asked).
     */
    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return ScreenEvents.of(screen, AllowMouseClick.class, listeners -> (s, mouseX, mouseY, button) -> {
            for (AllowMouseClick l : listeners) {
                if (!l.allowMouseClick(s, mouseX, mouseY, button)) return false;
            }
            return true;
        });
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }
}
