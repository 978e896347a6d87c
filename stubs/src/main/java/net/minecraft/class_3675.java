// Stand-in for Minecraft 1.21 (host, not served by any registry): input keys (InputUtil).
package net.minecraft;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/** Keys and mouse buttons, named by translation keys such as {@code key.keyboard.f7}. */
public final class class_3675 {
    private static final Map<String, class_306> BY_NAME = new HashMap<>();
    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();

    static {
        // Key names follow the GLFW constants: GLFW_KEY_LEFT_SHIFT is "left.shift", KP_1 "keypad.1".
        for (Field f : GLFW.class.getFields()) {
            String n = f.getName();
            if (!n.startsWith("GLFW_KEY_") || f.getType() != int.class || !Modifier.isStatic(f.getModifiers())) continue;
            if (n.equals("GLFW_KEY_UNKNOWN") || n.equals("GLFW_KEY_LAST")) continue;
            try {
                String name = n.substring(9).toLowerCase(Locale.ROOT).replace("kp_", "keypad_").replace('_', '.');
                KEY_NAMES.putIfAbsent(f.getInt(null), name);
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    /** UNKNOWN_KEY. */
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

    private class_3675() {
    }

    /** fromKeyCode: a key code, or the scancode when the code is unknown (-1). */
    public static class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == -1 ? class_307.field_1671.method_1447(scanCode) : class_307.field_1668.method_1447(keyCode);
    }

    /** fromTranslationKey: the key so named, or the unknown key. */
    public static class_306 method_15981(String translationKey) {
        class_306 k = BY_NAME.get(translationKey);
        if (k != null) return k;
        for (class_307 type : class_307.values()) {
            if (translationKey.startsWith(type.prefix + ".")) {
                String rest = translationKey.substring(type.prefix.length() + 1);
                for (Map.Entry<Integer, String> e : KEY_NAMES.entrySet()) {
                    if (type == class_307.field_1668 && e.getValue().equals(rest)) return type.method_1447(e.getKey());
                }
                try {
                    return type.method_1447(Integer.parseInt(rest));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return field_16237;
    }

    /** Type: a keyboard key, a scancode or a mouse button. */
    public enum class_307 {
        /** KEYSYM. */
        field_1668("key.keyboard"),
        /** SCANCODE. */
        field_1671("scancode"),
        /** MOUSE. */
        field_1672("key.mouse");

        private final String prefix;
        private final Map<Integer, class_306> map = new HashMap<>();

        class_307(String prefix) {
            this.prefix = prefix;
        }

        /** createFromCode. */
        public synchronized class_306 method_1447(int code) {
            class_306 k = map.get(code);
            if (k != null) return k;
            String name;
            if (code == -1) {
                name = "key.keyboard.unknown";
            } else if (this == field_1668) {
                name = prefix + "." + KEY_NAMES.getOrDefault(code, String.valueOf(code));
            } else if (this == field_1672) {
                name = prefix + "." + switch (code) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(code + 1);
                };
            } else {
                name = prefix + "." + code;
            }
            k = new class_306(name, this, code);
            map.put(code, k);
            BY_NAME.putIfAbsent(name, k);
            return k;
        }
    }

    /** Key: one key or button. */
    public static final class class_306 {
        private final String translationKey;
        private final class_307 type;
        private final int code;

        class_306(String translationKey, class_307 type, int code) {
            this.translationKey = translationKey;
            this.type = type;
            this.code = code;
        }

        /** getTranslationKey. */
        public String method_1441() {
            return translationKey;
        }

        /** getCategory. */
        public class_307 method_1442() {
            return type;
        }

        /** getCode. */
        public int method_1444() {
            return code;
        }

        /**
         * getLocalizedText: the printable name GLFW gives a keyboard key, else the translation, else
         * a name made from the key (F7, Left Shift).
         */
        public class_2561 method_27445() {
            if (type == class_307.field_1668 && code != -1) {
                String n = GLFW.glfwGetKeyName(code, -1);
                if (n != null) return class_2561.method_43470(n);
            }
            if (class_1074.method_4663(translationKey)) return class_2561.method_43471(translationKey);
            // Without a translation this stub builds a name from the key's words, such as "Left
            // Shift", whereas for a keyboard key the game returns the translatable text of the
            // key, which shows the translation key itself when it is untranslated.
            String tail = translationKey.substring(translationKey.lastIndexOf('.') + 1);
            String[] words = translationKey.substring(translationKey.indexOf('.', 4) + 1).split("\\.");
            StringBuilder sb = new StringBuilder();
            for (String w : words) {
                if (w.isEmpty()) continue;
                if (sb.length() > 0) sb.append(' ');
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
            }
            return class_2561.method_43470(sb.length() == 0 ? tail : sb.toString());
        }

        @Override
        public String toString() {
            return translationKey;
        }
    }
}
