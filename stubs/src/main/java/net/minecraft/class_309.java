// Stand-in for Minecraft 1.21 (host, not served by any registry): the keyboard (Keyboard).
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

/**
 * Key and character events of the window, from GLFW or from whoever calls {@link #method_1466}:
 * the fullscreen and screenshot keys work everywhere; then the open screen gets the key, or with
 * no screen the key bindings count it (Escape opens the game menu in a world, F1 hides the HUD).
 */
public class class_309 {
    private final class_310 client;
    private final Set<Integer> down = new HashSet<>();

    public class_309(class_310 client) {
        this.client = client;
    }

    /** Routes GLFW's key and character events of the window here. */
    public void method_1472(long window) {
        GLFW.glfwSetKeyCallback(window, this::method_1466);
        GLFW.glfwSetCharModsCallback(window, this::method_1457);
    }

    /** Whether a key is held, by the events this keyboard took. */
    boolean isDown(int key) {
        synchronized (down) {
            return down.contains(key);
        }
    }

    /** onKey. */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (window != client.method_22683().method_4490()) return;
        synchronized (down) {
            if (action == GLFW.GLFW_RELEASE) down.remove(key);
            else down.add(key);
        }
        class_3675.class_306 k = class_3675.method_15985(key, scancode);
        class_437 screen = client.field_1755;
        if (action == GLFW.GLFW_PRESS) {
            if (client.field_1690.field_1836.method_1417(key, scancode)) {
                client.method_22683().method_4500();
                client.field_1690.method_42447().method_41748(client.method_22683().method_4498());
                return;
            }
            if (client.field_1690.field_1835.method_1417(key, scancode)) {
                class_318.method_22690(client.field_1697, null, client.method_1522(),
                        msg -> client.execute(() -> {
                            if (client.field_1705 != null) client.field_1705.method_1743().method_1812(msg);
                        }));
                return;
            }
        }
        if (screen != null) {
            if (action == GLFW.GLFW_RELEASE) {
                screen.method_16803(key, scancode, modifiers);
            } else {
                screen.method_25404(key, scancode, modifiers);
            }
            return;
        }
        if (action == GLFW.GLFW_RELEASE) {
            class_304.method_1416(k, false);
            return;
        }
        if (action == GLFW.GLFW_PRESS) {
            // Minecraft also handles F3 and its combinations here, and Escape with F3 held pauses
            // without the menu; this stub has neither.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                if (client.field_1687 != null) client.method_1507(new class_433(true));
                return;
            }
            if (key == GLFW.GLFW_KEY_F1) {
                client.field_1690.field_1842 = !client.field_1690.field_1842;
                return;
            }
            class_304.method_1416(k, true);
            class_304.method_1420(k);
        }
    }

    /** onChar: a typed character for the open screen. */
    public void method_1457(long window, int codePoint, int modifiers) {
        if (window != client.method_22683().method_4490()) return;
        class_437 screen = client.field_1755;
        if (screen == null) return;
        if (Character.isBmpCodePoint(codePoint)) {
            screen.method_25400((char) codePoint, modifiers);
        } else if (Character.isValidCodePoint(codePoint)) {
            screen.method_25400(Character.highSurrogate(codePoint), modifiers);
            screen.method_25400(Character.lowSurrogate(codePoint), modifiers);
        }
    }

    /** getClipboard. */
    public String method_1460() {
        String s = GLFW.glfwGetClipboardString(client.method_22683().method_4490());
        return s == null ? "" : s;
    }
}
