// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): world render events.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Points inside the world render of a frame, fired in the order START, AFTER_TRANSLUCENT, END. */
public final class WorldRenderEvents {
    private WorldRenderEvents() {
    }

    /** Before anything of the world is drawn. */
    public static final Event<Start> START = EventFactory.createArrayBacked(Start.class,
            listeners -> context -> {
                for (Start l : listeners) l.onStart(context);
            });

    /** After the translucent terrain; the main framebuffer holds the scene and its depth. */
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = EventFactory.createArrayBacked(AfterTranslucent.class,
            listeners -> context -> {
                for (AfterTranslucent l : listeners) l.afterTranslucent(context);
            });

    /** After the world is drawn, before the HUD. */
    public static final Event<End> END = EventFactory.createArrayBacked(End.class,
            listeners -> context -> {
                for (End l : listeners) l.onEnd(context);
            });

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
