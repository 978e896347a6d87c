// Stand-in for Minecraft 1.21 (host, not served by any registry): a pressable widget (PressableWidget).
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/** A widget pressed by a click, or by Enter or Space while focused; drawn as a plain plate. */
public abstract class class_4264 extends class_339 {
    public class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** onPress. */
    public abstract void method_25306();

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            method_25354(class_310.method_1551().method_1483());
            method_25306();
            return true;
        }
        return false;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        int plate = !field_22763 ? 0xFF2A2A2A : method_49606() ? 0xFF7080C0 : 0xFF6C6C6C;
        context.method_25294(x, y, x + w, y + h, 0xFF000000);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, plate);
        class_327 font = class_310.method_1551().field_1772;
        int color = field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0;
        // A label wider than the button overflows here; Minecraft scrolls it inside the button.
        context.method_27535(font, method_25369(), x + (w - font.method_27525(method_25369())) / 2,
                y + (h - 8) / 2, color);
    }
}
