// Stand-in for Minecraft 1.21 (host, not served by any registry): a GUI screen (Screen).
package net.minecraft;

import java.nio.file.Path;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

import org.lwjgl.glfw.GLFW;

/**
 * A full-window GUI: a title, child elements that are drawn and take input, and the focused /
 * dragged child. Input goes to the focused child; clicks to the first child under the mouse.
 */
public abstract class class_437 implements class_364, class_4068 {
    private static class_7919 pendingTooltip;

    /** title. */
    protected final class_2561 field_22785;
    /** client. */
    protected class_310 field_22787;
    /** width. */
    public int field_22789;
    /** height. */
    public int field_22790;
    /** textRenderer. */
    protected class_327 field_22793;

    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private final List<class_339> buttons = new ButtonList();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): (re)builds the screen at this size. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        rebuild();
    }

    /** resize: builds the screen again at the new size. */
    public void method_25410(class_310 client, int width, int height) {
        method_25423(client, width, height);
    }

    /** clearAndInit. */
    protected void method_41843() {
        rebuild();
    }

    private void rebuild() {
        children.clear();
        drawables.clear();
        focused = null;
        dragging = false;
        method_25426();
        method_48640();
        // Only AFTER_INIT fires here; Fabric also fires BEFORE_INIT before the screen builds its
        // widgets.
        ScreenEvents.AFTER_INIT.invoker().afterInit(field_22787, this, field_22789, field_22790);
    }

    /** init: where a screen adds its widgets. */
    protected void method_25426() {
    }

    /** initTabNavigation: after init, before the screen is shown. */
    protected void method_48640() {
    }

    /** addDrawableChild: the element is drawn and takes input. */
    protected <T extends class_364 & class_4068> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** remove. */
    protected void method_37066(class_364 child) {
        children.remove(child);
        if (child instanceof class_4068 d) drawables.remove(d);
        if (focused == child) focused = null;
    }

    /** children. */
    public List<? extends class_364> method_25396() {
        return children;
    }

    /**
     * The screen's buttons as a live list (Fabric's Screens.getButtons): an added button is drawn
     * and clicked like one the screen added itself; a removed one leaves the screen.
     */
    public List<class_339> fabric_getButtons() {
        return buttons;
    }

    /** render: the background, then the drawables in order. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 d : List.copyOf(drawables)) {
            d.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /**
     * renderWithTooltip: what the game renderer calls: render, then the Fabric after-render
     * listeners, then the tooltip of the hovered widget.
     */
    public void method_47413(class_332 context, int mouseX, int mouseY, float delta) {
        pendingTooltip = null;
        // No Fabric before-render listeners run here; Fabric calls them before the screen draws.
        method_25394(context, mouseX, mouseY, delta);
        ScreenEvents.afterRender(this).invoker().afterRender(this, context, mouseX, mouseY, delta);
        class_7919 tip = pendingTooltip;
        pendingTooltip = null;
        if (tip != null && field_22787 != null) {
            context.drawTooltip(field_22793, tip.method_47405(field_22787), mouseX, mouseY);
        }
    }

    static void deferTooltip(class_7919 tooltip) {
        pendingTooltip = tooltip;
    }

    /** renderBackground: a dimmed world when in game, else the panorama. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22787 != null && field_22787.field_1687 != null) {
            context.method_25296(0, 0, field_22789, field_22790, 0xC0101010, 0xD0101010);
        } else {
            method_57728(context, delta);
        }
    }

    /** renderPanoramaBackground: the stand-in's panorama is a plain dusk gradient. */
    protected void method_57728(class_332 context, float delta) {
        context.method_25296(0, 0, field_22789, field_22790, 0xFF2B3A55, 0xFF14161F);
    }

    /** tick. */
    public void method_25393() {
    }

    /** removed: the screen is being replaced. */
    public void method_25432() {
    }

    /** shouldCloseOnEsc. */
    public boolean method_25422() {
        return true;
    }

    /** shouldPause. */
    public boolean method_25421() {
        return true;
    }

    /** close: back to the game (or no screen). */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** filesDragged: files dropped on the window. */
    public void method_29638(List<Path> paths) {
    }

    /** setFocused(element). */
    public void method_25395(class_364 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    /** setDragging. */
    public void method_25398(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public void method_25365(boolean focused) {
    }

    @Override
    public boolean method_25370() {
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) method_25398(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        method_25398(false);
        if (focused != null && focused.method_25406(mouseX, mouseY, button)) return true;
        for (class_364 child : List.copyOf(children)) {
            if (child != focused && child.method_25405(mouseX, mouseY)) {
                return child.method_25406(mouseX, mouseY, button);
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0
                && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25405(mouseX, mouseY)) {
                return child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
            }
        }
        return false;
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
    }

    /** keyPressed: Escape closes when allowed; other keys go to the focused child. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        // Tab and the arrow keys do not move focus here; Minecraft's screens use them to step
        // between widgets.
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    /**
     * A click from the mouse: asked of the Fabric allow-click listeners first, then handled by the
     * screen. Returns whether the screen took it.
     */
    boolean dispatchClick(double mouseX, double mouseY, int button) {
        if (!ScreenMouseEvents.allowMouseClick(this).invoker().allowMouseClick(this, mouseX, mouseY, button)) {
            return false;
        }
        // Fabric's before-click and after-click listeners are not called here; Fabric runs them
        // around the screen's handling.
        return method_25402(mouseX, mouseY, button);
    }

    /** hasControlDown (Command on macOS). */
    public static boolean method_25441() {
        class_309 k = keyboard();
        if (class_310.field_1703) {
            return k.isDown(GLFW.GLFW_KEY_LEFT_SUPER) || k.isDown(GLFW.GLFW_KEY_RIGHT_SUPER);
        }
        return k.isDown(GLFW.GLFW_KEY_LEFT_CONTROL) || k.isDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    /** hasShiftDown. */
    public static boolean method_25442() {
        class_309 k = keyboard();
        return k.isDown(GLFW.GLFW_KEY_LEFT_SHIFT) || k.isDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    private static class_309 keyboard() {
        return class_310.method_1551().field_1774;
    }

    /** The live view of the children that are widgets. */
    private final class ButtonList extends AbstractList<class_339> {
        private List<class_339> snapshot() {
            List<class_339> out = new ArrayList<>();
            for (class_364 c : children) {
                if (c instanceof class_339 w) out.add(w);
            }
            return out;
        }

        @Override
        public class_339 get(int index) {
            return snapshot().get(index);
        }

        @Override
        public int size() {
            return snapshot().size();
        }

        @Override
        public void add(int index, class_339 element) {
            List<class_339> now = snapshot();
            if (index >= now.size()) {
                method_37063(element);
                return;
            }
            class_339 before = now.get(index);
            children.add(children.indexOf(before), element);
            drawables.add(Math.max(0, drawables.indexOf(before)), element);
        }

        @Override
        public class_339 remove(int index) {
            class_339 w = snapshot().get(index);
            method_37066(w);
            return w;
        }

        @Override
        public class_339 set(int index, class_339 element) {
            class_339 old = snapshot().get(index);
            children.set(children.indexOf(old), element);
            int d = drawables.indexOf(old);
            if (d >= 0) drawables.set(d, element);
            else drawables.add(element);
            if (focused == old) focused = null;
            return old;
        }
    }
}
