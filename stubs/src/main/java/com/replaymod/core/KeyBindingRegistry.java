// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's key binding registry.
package com.replaymod.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

/** ReplayMod's key bindings, by name; each runs its action once per press. */
public class KeyBindingRegistry {
    private static final String CATEGORY = "replaymod.title";

    private final Map<String, Binding> bindings = new LinkedHashMap<>();

    /** Registers a binding with the game, bound to {@code keyCode} by default. */
    public void registerKeyBinding(String name, int keyCode, Runnable action) {
        class_304 keyBinding = new class_304(name, class_3675.class_307.field_1668, keyCode, CATEGORY);
        KeyBindingHelper.registerKeyBinding(keyBinding);
        bindings.put(name, new Binding(keyBinding, action));
    }

    public Map<String, Binding> getBindings() {
        return Collections.unmodifiableMap(bindings);
    }

    /** Runs the action of every binding once for each press since the last tick. */
    void handleKeyBindings() {
        for (Binding binding : bindings.values()) {
            while (binding.keyBinding.method_1436()) {
                binding.action.run();
            }
        }
    }

    /** A binding: the game key binding and what a press does. */
    public static final class Binding {
        public final class_304 keyBinding;
        private final Runnable action;

        Binding(class_304 keyBinding, Runnable action) {
            this.keyBinding = keyBinding;
            this.action = action;
        }
    }
}
