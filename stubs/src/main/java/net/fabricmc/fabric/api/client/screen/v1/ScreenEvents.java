// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): screen events.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Screen events. {@link #AFTER_INIT} is global; the others belong to one screen and are usually
 * registered from {@link #AFTER_INIT}. A screen's own events start empty again each time it is
 * initialised (when the host fires {@link #AFTER_INIT} for it), so listeners are not doubled.
 */
public final class ScreenEvents {
    private ScreenEvents() {
    }

    /** The per-screen events, by screen and listener type. */
    private static final Map<class_437, Map<Class<?>, Event<?>>> PER_SCREEN = new WeakHashMap<>();

    /** After a screen's init(client, width, height); the host fires it for every (re)initialisation. */
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            listeners -> (client, screen, scaledWidth, scaledHeight) -> {
                // Fabric API resets a screen's events before its init, not after it, so listeners
                // added during init survive there but are dropped here.
                clear(screen);
                for (AfterInit l : listeners) l.afterInit(client, screen, scaledWidth, scaledHeight);
            });

    /** After {@code screen} is drawn. */
    public static Event<AfterRender> afterRender(class_437 screen) {
        return of(screen, AfterRender.class, listeners -> (s, drawContext, mouseX, mouseY, tickDelta) -> {
            for (AfterRender l : listeners) l.afterRender(s, drawContext, mouseX, mouseY, tickDelta);
        });
    }

    /** After {@code screen} has ticked. */
    public static Event<AfterTick> afterTick(class_437 screen) {
        return of(screen, AfterTick.class, listeners -> s -> {
            for (AfterTick l : listeners) l.afterTick(s);
        });
    }

    /** The event of type {@code type} belonging to {@code screen}, created on first use. */
    @SuppressWarnings("unchecked")
    static <T> Event<T> of(class_437 screen, Class<T> type, Function<T[], T> invokerFactory) {
        synchronized (PER_SCREEN) {
            return (Event<T>) PER_SCREEN.computeIfAbsent(screen, s -> new HashMap<>())
                    .computeIfAbsent(type, t -> EventFactory.createArrayBacked(type, invokerFactory));
        }
    }

    private static void clear(class_437 screen) {
        synchronized (PER_SCREEN) {
            PER_SCREEN.remove(screen);
        }
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterTick {
        void afterTick(class_437 screen);
    }
}
