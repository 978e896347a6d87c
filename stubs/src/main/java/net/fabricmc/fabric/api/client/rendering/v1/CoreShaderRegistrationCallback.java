// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): core shader registration.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.io.IOException;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

/** Fired each time the game (re)loads its core shaders, so mods can load their own alongside. */
@FunctionalInterface
public interface CoreShaderRegistrationCallback {
    Event<CoreShaderRegistrationCallback> EVENT = EventFactory.createArrayBacked(CoreShaderRegistrationCallback.class,
            listeners -> context -> {
                for (CoreShaderRegistrationCallback l : listeners) l.registerShaders(context);
            });

    void registerShaders(RegistrationContext context) throws IOException;

    /** Given by the shader loader for one reload. */
    interface RegistrationContext {
        /**
         * Loads the shader program {@code id} (assets/&lt;ns&gt;/shaders/core/&lt;path&gt;.json) with
         * the vertex format, and passes the loaded program to {@code loadCallback}.
         */
        void register(class_2960 id, class_293 vertexFormat, Consumer<class_5944> loadCallback) throws IOException;
    }
}
