// Stand-in for Minecraft 1.21 (host, not served by any registry): something drawn on a screen (Drawable).
package net.minecraft;

/** Draws itself each frame. */
@FunctionalInterface
public interface class_4068 {
    /** render. */
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
