// Stand-in for Minecraft 1.21 (host, not served by any registry): a clickable widget (ClickableWidget).
package net.minecraft;

/** A rectangle on a screen with a message, that can be hovered, clicked and dragged. */
public abstract class class_339 implements class_4068, class_364 {
    /** width. */
    protected int field_22758;
    /** height. */
    protected int field_22759;
    /** active: takes clicks. */
    public boolean field_22763 = true;
    /** visible. */
    public boolean field_22764 = true;
    /** hovered (this frame). */
    protected boolean field_22762;

    private int x;
    private int y;
    private class_2561 message;
    private boolean focused;
    private class_7919 tooltip;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    /** render: draws the widget when visible; a hovered widget's tooltip is shown after the screen. */
    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        field_22762 = mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
        method_48579(context, mouseX, mouseY, delta);
        // The tooltip shows here only while the mouse is over the widget, whereas in Minecraft
        // 1.21 a widget's tooltip also shows while it has focus from keyboard navigation.
        if (field_22762 && tooltip != null) {
            class_437.deferTooltip(tooltip);
        }
    }

    /** renderWidget. */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** appendClickableNarrations. */
    protected abstract void method_47399(class_6382 builder);

    /** getX. */
    public int method_46426() {
        return x;
    }

    /** getY. */
    public int method_46427() {
        return y;
    }

    /** setX. */
    public void method_46421(int x) {
        this.x = x;
    }

    /** setY. */
    public void method_46419(int y) {
        this.y = y;
    }

    /** getWidth. */
    public int method_25368() {
        return field_22758;
    }

    /** getHeight. */
    public int method_25364() {
        return field_22759;
    }

    /** setWidth. */
    public void method_25358(int width) {
        this.field_22758 = width;
    }

    /** setDimensionsAndPosition(width, height, x, y). */
    public void method_55444(int width, int height, int x, int y) {
        this.field_22758 = width;
        this.field_22759 = height;
        this.x = x;
        this.y = y;
    }

    /** getMessage. */
    public class_2561 method_25369() {
        return message;
    }

    /** setMessage. */
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    /** isHovered. */
    public boolean method_49606() {
        return field_22762;
    }

    /** setTooltip. */
    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    /** onClick. */
    public void method_25348(double mouseX, double mouseY) {
    }

    /** onRelease. */
    public void method_25357(double mouseX, double mouseY) {
    }

    /** onDrag. */
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
    }

    /** playDownSound: the button click. */
    public void method_25354(class_1144 soundManager) {
        soundManager.method_4873(class_1109.method_47978(class_3417.field_15015, 1.0f));
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !field_22764 || button != 0 || !method_25405(mouseX, mouseY)) return false;
        method_25354(class_310.method_1551().method_1483());
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        method_25357(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0) return false;
        method_25349(mouseX, mouseY, deltaX, deltaY);
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + field_22758
                && mouseY < y + field_22759;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }
}
