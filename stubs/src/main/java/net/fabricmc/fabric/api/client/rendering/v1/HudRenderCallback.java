// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): the HUD render callback.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Fired at the end of the in-game HUD render. */
@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class,
            listeners -> (drawContext, tickCounter) -> {
                for (HudRenderCallback l : listeners) l.onHudRender(drawContext, tickCounter);
            });

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
