// Stand-in for Minecraft 1.21 (host, not served by any registry): a key binding (KeyBinding).
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An action bound to a key. Presses of the bound key are counted by the keyboard; the game and the
 * mods take them one at a time with {@link #method_1436()}.
 */
public class class_304 {
    private static final Map<String, class_304> KEYS_BY_ID = new LinkedHashMap<>();
    private static final Map<class_3675.class_306, class_304> KEY_TO_BINDINGS = new HashMap<>();

    private final String translationKey;
    private final String category;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.boundKey = type.method_1447(code);
        this.category = category;
        KEYS_BY_ID.put(translationKey, this);
        KEY_TO_BINDINGS.put(boundKey, this);
        // Minecraft's constructor adds the binding to no options list; Fabric's KeyBindingHelper
        // does that.
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1690 != null) {
            client.field_1690.addKeyBinding(this);
        }
    }

    /** onKeyPressed: counts a press for the binding of the key. */
    public static void method_1420(class_3675.class_306 key) {
        class_304 b = KEY_TO_BINDINGS.get(key);
        if (b != null) b.timesPressed++;
    }

    /** setKeyPressed: the held state of the key's binding. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_304 b = KEY_TO_BINDINGS.get(key);
        if (b != null) b.pressed = pressed;
    }

    /** updateKeysByCode: rebuilds the key lookup after a rebind. */
    public static void method_1426() {
        KEY_TO_BINDINGS.clear();
        for (class_304 b : KEYS_BY_ID.values()) {
            KEY_TO_BINDINGS.put(b.boundKey, b);
        }
    }

    /** isPressed: held down now. */
    public boolean method_1434() {
        return pressed;
    }

    /** wasPressed: takes one counted press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** getCategory. */
    public String method_1423() {
        return category;
    }

    /** getTranslationKey. */
    public String method_1431() {
        return translationKey;
    }

    /** setBoundKey. */
    public void method_1422(class_3675.class_306 key) {
        this.boundKey = key;
    }

    /** The bound key (Fabric's KeyBindingHelper.getBoundKeyOf reads it). */
    public class_3675.class_306 fabric_getBoundKey() {
        return boundKey;
    }

    /** equals: bound to the same key. */
    public boolean method_1435(class_304 other) {
        return boundKey.equals(other.boundKey);
    }

    /** isUnbound. */
    public boolean method_1415() {
        return boundKey.equals(class_3675.field_16237);
    }

    /** matchesKey: the key event is this binding's keyboard key (or scancode). */
    public boolean method_1417(int keyCode, int scanCode) {
        if (keyCode == -1) {
            return boundKey.method_1442() == class_3675.class_307.field_1671 && boundKey.method_1444() == scanCode;
        }
        return boundKey.method_1442() == class_3675.class_307.field_1668 && boundKey.method_1444() == keyCode;
    }

    /** getBoundKeyTranslationKey. */
    public String method_1428() {
        return boundKey.method_1441();
    }

    /** getBoundKeyLocalizedText. */
    public class_2561 method_16007() {
        return boundKey.method_27445();
    }
}
