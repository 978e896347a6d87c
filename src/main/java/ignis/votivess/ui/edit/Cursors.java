/*
 * Switches the game window's mouse cursor among standard GLFW shapes. The native cursors are
 * created together on the first request for a shape other than the arrow. The last kind set is
 * remembered, so repeating the same request does nothing. destroy restores the arrow and frees the
 * handles, and a later set creates them again.
 */
package ignis.votivess.ui.edit;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

public final class Cursors {
    private Cursors() {}

    public enum Kind {ARROW, HAND, HRESIZE, VRESIZE, ALL, CROSSHAIR}

    private static long hResize;
    private static long vResize;
    private static long all;
    private static long hand;
    private static long cross;
    private static boolean created;
    private static Kind current = Kind.ARROW;

    /**
     * A null kind means the arrow. If the window does not exist yet, nothing changes and current
     * keeps its old value, so a later call tries again.
     */
    public static void set(Kind kind) {
        if (kind == null) {
            kind = Kind.ARROW;
        }
        if (kind == current) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.method_22683() == null) {
            return;
        }
        if (kind != Kind.ARROW && !created) {
            create();
        }
        // A zero handle makes GLFW use the default arrow. ALL falls back to the horizontal resize
        // cursor when the all-directions cursor could not be created.
        long cursor = switch (kind) {
            case ARROW -> 0L;
            case HAND -> hand;
            case HRESIZE -> hResize;
            case VRESIZE -> vResize;
            case ALL -> all != 0L ? all : hResize;
            case CROSSHAIR -> cross;
        };
        GLFW.glfwSetCursor(mc.method_22683().method_4490(), cursor);
        current = kind;
    }

    private static void create() {
        created = true;
        hResize = GLFW.glfwCreateStandardCursor(GLFW.GLFW_HRESIZE_CURSOR);
        vResize = GLFW.glfwCreateStandardCursor(GLFW.GLFW_VRESIZE_CURSOR);
        all = GLFW.glfwCreateStandardCursor(GLFW.GLFW_RESIZE_ALL_CURSOR);
        hand = GLFW.glfwCreateStandardCursor(GLFW.GLFW_HAND_CURSOR);
        cross = GLFW.glfwCreateStandardCursor(GLFW.GLFW_CROSSHAIR_CURSOR);
    }

    public static Kind current() {
        return current;
    }

    /**
     * The arrow is set first so the window no longer uses a cursor that is about to be destroyed.
     */
    public static void destroy() {
        set(Kind.ARROW);
        for (long c : new long[]{hResize, vResize, all, hand, cross}) {
            if (c != 0L) {
                GLFW.glfwDestroyCursor(c);
            }
        }
        hResize = vResize = all = hand = cross = 0L;
        created = false;
    }
}
