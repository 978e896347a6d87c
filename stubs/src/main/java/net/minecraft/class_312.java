// Stand-in for Minecraft 1.21 (host, not served by any registry): the mouse (Mouse).
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;

/**
 * Cursor, buttons, wheel and dropped files of the window, from GLFW or from whoever calls the
 * handlers; the open screen gets them in GUI coordinates.
 */
public class class_312 {
    private final class_310 client;
    private double x;
    private double y;
    private int activeButton = -1;

    public class_312(class_310 client) {
        this.client = client;
    }

    /** Routes GLFW's mouse events of the window here. */
    public void method_1607(long window) {
        GLFW.glfwSetCursorPosCallback(window, this::method_1600);
        GLFW.glfwSetMouseButtonCallback(window, this::method_1601);
        GLFW.glfwSetScrollCallback(window, this::method_1598);
        GLFW.glfwSetDropCallback(window, (w, count, names) -> {
            List<Path> paths = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                paths.add(Path.of(GLFWDropCallback.getName(names, i)));
            }
            method_29616(w, paths);
        });
    }

    /** getX: in window coordinates. */
    public double method_1603() {
        return x;
    }

    /** getY. */
    public double method_1604() {
        return y;
    }

    private double scaledX() {
        class_1041 w = client.method_22683();
        return x * w.method_4486() / w.method_4480();
    }

    private double scaledY() {
        class_1041 w = client.method_22683();
        return y * w.method_4502() / w.method_4507();
    }

    /** onMouseButton: a press is a click (if the Fabric listeners allow), a release ends a drag. */
    public void method_1601(long window, int button, int action, int mods) {
        if (window != client.method_22683().method_4490()) return;
        class_437 screen = client.field_1755;
        boolean press = action == GLFW.GLFW_PRESS;
        activeButton = press ? button : -1;
        if (screen != null) {
            if (press) {
                screen.dispatchClick(scaledX(), scaledY(), button);
            } else {
                screen.method_25406(scaledX(), scaledY(), button);
            }
            return;
        }
        class_3675.class_306 key = class_3675.class_307.field_1672.method_1447(button);
        class_304.method_1416(key, press);
        if (press) class_304.method_1420(key);
    }

    /** onCursorPos: moves the cursor; with a button held the screen gets a drag. */
    public void method_1600(long window, double cx, double cy) {
        if (window != client.method_22683().method_4490()) return;
        class_1041 w = client.method_22683();
        double dx = (cx - x) * w.method_4486() / w.method_4480();
        double dy = (cy - y) * w.method_4502() / w.method_4507();
        x = cx;
        y = cy;
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_16014(scaledX(), scaledY());
            if (activeButton != -1) {
                screen.method_25403(scaledX(), scaledY(), activeButton, dx, dy);
            }
        }
    }

    /** onMouseScroll. */
    public void method_1598(long window, double horizontal, double vertical) {
        if (window != client.method_22683().method_4490()) return;
        class_437 screen = client.field_1755;
        if (screen != null) {
            // This stub passes the amounts to the screen as given. The game first scales them by
            // the scroll-sensitivity option and, with discrete scrolling on, keeps only their
            // sign.
            screen.method_25401(scaledX(), scaledY(), horizontal, vertical);
        }
    }

    /** onFilesDropped. */
    public void method_29616(long window, List<Path> paths) {
        if (client.field_1755 != null) {
            client.field_1755.method_29638(paths);
        }
    }
}
