package ignis.votivess.ui.widgets;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The standard button: textured plate (or a flat fallback), Fenris label, optional icon and a
 * disabled state.
 */
public final class PlateButton {
    /** Standard button height. */
    public static final int H = 22;
    /** Default label size in UI units. */
    private static final float LABEL_U = 11;

    /**
     * Runs only through press(), so every trigger path checks the enabled flag first.
     */
    private final Runnable onPress;
    private class_2561 label;
    private Icons.Icon icon;
    private int iconColor;
    private int x, y, w;
    private int h = H;
    private float labelU = LABEL_U;
    private int pad = DaldelinTokens.PLATE_PAD;
    private boolean enabled = true;
    private boolean pressed;

    public PlateButton(class_2561 label, Runnable onPress) {
        this.label = label;
        this.onPress = onPress;
    }

    /** Change the label in place. The bounds are not remeasured, so the button keeps its size. */
    public void setLabel(class_2561 label) {
        this.label = label;
    }

    /** Prepend an icon, drawn in the given colour. */
    public void setIcon(Icons.Icon icon, int color) {
        this.icon = icon;
        this.iconColor = color;
    }

    /** The label's font size in UI units. */
    public void setLabelSize(float u) {
        this.labelU = u;
    }

    public float labelSize() {
        return labelU;
    }

    /** Horizontal padding either side of the label. */
    public void setPad(int pad) {
        this.pad = pad;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling drops an armed press, so a later release cannot fire the action.
        if (!enabled) {
            pressed = false;
        }
    }

    public boolean enabled() {
        return enabled;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /** Place at (x, y) using the standard height and measured width. */
    public void place(class_327 font, int x, int y) {
        // Always uses the standard height H, replacing any custom height set through setBounds.
        setBounds(x, y, measureWidth(font), H);
    }

    /** Label width plus the configured padding, at the current label size. */
    public int measureWidth(class_327 font) {
        float scale = DaldelinTokens.serifScale(labelU);
        // The label width is rounded before both pads are added. For example, a 40.4-unit label
        // with pad 18 gives 40 + 36 = 76.
        return Math.round(DaldelinTokens.width(font, label, scale)) + pad * 2;
    }

    public int x() { return x; }

    public int y() { return y; }

    public int width() { return w; }

    public int height() { return h; }

    public boolean hovered(int mouseXu, int mouseYu) {
        return mouseXu >= x && mouseXu < x + w && mouseYu >= y && mouseYu < y + h;
    }

    public void render(class_332 ctx, class_327 font, int mouseXu, int mouseYu) {
        boolean hover = enabled && hovered(mouseXu, mouseYu);
        // The sunk look shows only while the pointer is still over the button. Sliding off while
        // held shows the button raised again.
        boolean down = pressed && hover;
        // A held press drops the whole plate and label by one pixel.
        int top = y + (down ? 1 : 0);
        float bright = down ? 0.9f : 1f;
        float a = enabled ? 1f : 0.5f;

        if (DaldelinTokens.plateTextures()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(bright, bright, bright, a);
            ctx.method_25293(hover ? DaldelinTokens.BUTTON_HOVER : DaldelinTokens.BUTTON,
                    x, top, w, h, 0f, 0f, DaldelinTokens.BUTTON_W, DaldelinTokens.BUTTON_H,
                    DaldelinTokens.BUTTON_W, DaldelinTokens.BUTTON_H);
            // Resets the shader colour straight after the blit; otherwise the brightness and alpha
            // would tint whatever is drawn next.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        } else {
            // Flat fallback: a fill plus four one-pixel edges, all scaled by the same alpha as the
            // textured path.
            ctx.method_25294(x, top, x + w, top + h, DaldelinTokens.alpha(DaldelinTokens.LEATHER, a));
            int edge = DaldelinTokens.alpha(hover ? DaldelinTokens.EDGE_HOVER : DaldelinTokens.LEATHER_EDGE, a);
            ctx.method_25294(x, top, x + w, top + 1, edge);
            ctx.method_25294(x, top + h - 1, x + w, top + h, edge);
            ctx.method_25294(x, top, x + 1, top + h, edge);
            ctx.method_25294(x + w - 1, top, x + w, top + h, edge);
        }

        float scale = DaldelinTokens.serifScale(labelU);
        float tw = DaldelinTokens.width(font, label, scale);
        int color = enabled ? DaldelinTokens.INK_HI : DaldelinTokens.alpha(DaldelinTokens.INK_OFF, 0.5f);
        // The icon and a 4-unit gap are centred together with the label. For example, w 100, tw 40
        // and an 8-wide icon give iw 12. The label starts at x + 36 and the icon at x + 24.
        float iw = icon == null ? 0 : icon.w() + 4;
        float tx = x + (w - tw - iw) / 2f + iw;
        if (icon != null) {
            Icons.draw(ctx, icon, Math.round(tx - iw), top + (h - icon.h()) / 2, iconColor);
        }
        // Centres vertically using the label size in UI units as its height.
        DaldelinTokens.drawShadowed(ctx, font, label, tx, top + (h - labelU) / 2f,
                scale, color, DaldelinTokens.PLATE_SHADOW);
    }

    /**
     * Emit this button and its label for {@link LayoutDump}. The label is placed with the same
     * centre-the-measured-width expression as {@link #render}.
     */
    public void dump(LayoutDump d, String id, String parent, class_327 font) {
        d.add(id, parent, x, y, w, h);
        float scale = DaldelinTokens.serifScale(labelU);
        float tw = DaldelinTokens.width(font, label, scale);
        float iw = icon == null ? 0 : icon.w() + 4;
        // Rounds the float position render draws at, so dumped positions can differ from drawn
        // ones by under a unit.
        int tx = Math.round(x + (w - tw - iw) / 2f + iw);
        d.add(id + ".label", id, tx, Math.round(y + (h - labelU) / 2f), Math.round(tw), Math.round(labelU))
                .text(label.getString(), LayoutDump.Font.FENRIS, labelU);
    }

    /** Press: arms the press feedback only; the action fires on release. */
    public boolean mouseClicked(int mouseXu, int mouseYu) {
        // A press that is disabled or off the button is not consumed.
        if (!enabled || !hovered(mouseXu, mouseYu)) return false;
        pressed = true;
        return true;
    }

    /** Release: fires {@code onPress} when released over the button. */
    public boolean mouseReleased(int mouseXu, int mouseYu) {
        // Only a press this button armed is handled. Releasing off the button disarms it without
        // firing, but the release is still not consumed.
        if (!pressed) return false;
        pressed = false;
        if (enabled && hovered(mouseXu, mouseYu)) {
            press();
            return true;
        }
        return false;
    }

    /** Fire the action directly, for keyboard activation and programmatic clicks. */
    public void press() {
        if (enabled) {
            onPress.run();
        }
    }
}
