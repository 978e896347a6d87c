// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): jGui's container base (repackaged in ReplayMod).
package com.replaymod.lib.de.johni0702.minecraft.gui.container;

import com.replaymod.lib.de.johni0702.minecraft.gui.element.AbstractGuiElement;
import com.replaymod.lib.de.johni0702.minecraft.gui.element.GuiElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_332;

/** Lays its children out in a column with {@link #GAP} pixels between them. */
public abstract class AbstractGuiContainer<T extends AbstractGuiContainer<T>> extends AbstractGuiElement<T>
        implements GuiContainer<T> {
    protected static final int GAP = 3;

    // Copy-on-write: the save thread and the client thread both change the children.
    private final List<GuiElement<?>> children = new CopyOnWriteArrayList<>();

    @Override
    public Map<GuiElement<?>, Integer> getElements() {
        Map<GuiElement<?>, Integer> out = new LinkedHashMap<>();
        for (GuiElement<?> child : children) {
            out.put(child, out.size());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T addElements(GuiElement<?>... elements) {
        for (GuiElement<?> e : elements) {
            if (!children.contains(e)) {
                children.add(e);
            }
        }
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T removeElement(GuiElement<?> element) {
        children.remove(element);
        return (T) this;
    }

    @Override
    public int getWidth() {
        int w = 0;
        for (GuiElement<?> child : children) {
            w = Math.max(w, child.getWidth());
        }
        return w;
    }

    @Override
    public int getHeight() {
        int h = 0;
        for (GuiElement<?> child : children) {
            h += (h == 0 ? 0 : GAP) + child.getHeight();
        }
        return h;
    }

    @Override
    protected void drawAt(class_332 context, int x, int y) {
        for (GuiElement<?> child : children) {
            child.draw(context, x, y);
            y += child.getHeight() + GAP;
        }
    }

    @Override
    public boolean mouseClick(double mouseX, double mouseY) {
        for (GuiElement<?> child : children) {
            if (child.mouseClick(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }
}
