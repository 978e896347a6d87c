// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): key binding registration.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/** Registers mods' key bindings and reads their bound keys. */
public final class KeyBindingHelper {
    /** The ids (translation keys) registered so far. */
    private static final Set<String> IDS = new HashSet<>();

    private KeyBindingHelper() {
    }

    /**
     * Registers a mod's binding (a binding made once the options exist is already in their
     * {@code allKeys} list, with its saved key); two bindings with one id are refused.
     *
     * @return the binding
     */
    public static class_304 registerKeyBinding(class_304 keyBinding) {
        synchronized (IDS) {
            // Only the id is kept; Fabric API also stores the binding itself.
            if (!IDS.add(keyBinding.method_1431())) {
                throw new IllegalArgumentException("Attempted to register two key bindings with equal ID: "
                        + keyBinding.method_1431() + "!");
            }
        }
        return keyBinding;
    }

    /** The key the binding is bound to now. */
    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) {
        return keyBinding.fabric_getBoundKey();
    }
}
