package ignis.votivess.ui.gallery;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.ui.Icons;
import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * A quiet text/glyph button: Colus hair-spaced label (9 u) with an optional inline glyph
 * (gap 4), placed by its left edge. Hover brightens the text, fades in a ghost plate over
 * ~140 ms (plate texture, flat-fill fallback) and hides the resting underline. Press drops 1px.
 */
public final class TextButton {

    private static final float LABEL_U = 9f;
    private static final int GAP = 4;
    private static final int PLATE_OUT = 8;  // ghost plate overshoot either side of the label
    private static final int PLATE_H = 20;   // the ghost plate's height
    private static final int PLATE_UP = 6;   // the plate's shoulders lift above the text baseline
    private static final long HOVER_FADE_MS = 140; // ghost plate: linear fade-in time
    private static final float HOVER_ALPHA = 0.85f;
    private static final int UNDERLINE_DY = 10; // resting underline under the 9 u label
    private final class_2561 label;
    private final Icons.Icon icon;
    private final Runnable onPress;
    private int x;
    private int y;
    private int w;
    private boolean enabled = true;
    private boolean pressed;
    private long hoverSince = -1L; // ghost-plate dwell clock; -1 = not hovering

    public TextButton(String label, Icons.Icon icon, Runnable onPress) {
        // Hair-spacing happens before measuring, so measure() includes the added spaces.
        this.label = DaldelinTokens.colus(DaldelinTokens.spaced(label));
        this.icon = icon;
        this.onPress = onPress;
    }

    public int measure(class_327 font) {
        int tw = Math.round(DaldelinTokens.width(font, label, DaldelinTokens.colusScale(LABEL_U)));
        return icon == null ? tw : tw + icon.w() + GAP;
    }

    public void place(class_327 font, int x, int y) {
        this.x = x;
        this.y = y;
        this.w = measure(font);
    }

    public int x() {
        return x;
    }

    public int width() {
        return w;
    }

    public int[] rect() {
        // The rect spans 4px either side of the label, though the drawn ghost plate overshoots by
        // 8px (PLATE_OUT).
        return new int[]{x - 4, y - PLATE_UP, w + 8, PLATE_H};
    }

    /** Disabled buttons stay visible at 32% opacity and never press. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) pressed = false;
    }

    public boolean hovered(int mx, int my) {
        // Must stay in step with rect(): same 4px side margin and the plate height starting
        // PLATE_UP above y.
        return mx >= x - 4 && mx < x + w + 4
                && my >= y - PLATE_UP && my < y - PLATE_UP + PLATE_H;
    }

    /**
     * Paint the button, with its icon + label at ({@code x}, {@code y}).
     *
     * @param ctx the draw context
     * @param font the font
     * @param mx the mouse x
     * @param my the mouse y
     */
    public void render(class_332 ctx, class_327 font, int mx, int my) {
        boolean hover = enabled && hovered(mx, my);
        long now = class_156.method_658();
        // The dwell clock starts on the first hovered frame and resets when the hover ends, so
        // every re-entry fades in again.
        if (hover && hoverSince < 0) hoverSince = now;
        if (!hover) hoverSince = -1;
        int ty = y + (pressed && hover ? 1 : 0);
        // Ghost plate: overshooting the label and fading in over ~140 ms; flat fill when
        // plate textures are off.
        if (hover) {
            // Linear ramp capped at 1: 70 ms into the hover gives 0.85 × 0.5 ≈ 0.43 alpha.
            float a = HOVER_ALPHA * Math.min(1f, (now - hoverSince) / (float) HOVER_FADE_MS);
            int px = x - PLATE_OUT, py = ty - PLATE_UP, pw = w + PLATE_OUT * 2;
            if (DaldelinTokens.plateTextures()) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderColor(1f, 1f, 1f, a);
                // Source region is the whole 429×81 texture, stretched onto the plate rect.
                ctx.method_25293(DaldelinTokens.BUTTON_HOVER, px, py, pw, PLATE_H,
                        0f, 0f, DaldelinTokens.BUTTON_W, DaldelinTokens.BUTTON_H,
                        DaldelinTokens.BUTTON_W, DaldelinTokens.BUTTON_H);
                // Shader colour is global render state; it is reset so later draws are not tinted
                // by the fade alpha.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                RenderSystem.disableBlend();
            } else {
                ctx.method_25294(px, py, px + pw, py + PLATE_H, DaldelinTokens.alpha(0xFF4A3822, a));
            }
        }
        float alpha = enabled ? 1f : 0.32f;
        int textColor = DaldelinTokens.alpha(hover ? 0xFFFFF6E8 : 0xFFCFC5B8, alpha);
        int tx = x;
        if (icon != null) {
            // The icon sits 1px below the label top and shares its colour and press offset.
            Icons.draw(ctx, icon, x, ty + 1, textColor);
            tx += icon.w() + GAP;
        }
        DaldelinTokens.draw(ctx, font, label, tx, ty, DaldelinTokens.colusScale(LABEL_U),
                textColor);
        // Resting underline hairline, hidden while hovered as the ghost plate takes over.
        if (!hover) {
            // The underline uses the resting y, not ty, though it only shows while not hovered,
            // when ty equals y anyway.
            ctx.method_25294(x, y + UNDERLINE_DY, x + w, y + UNDERLINE_DY + 1,
                    DaldelinTokens.alpha(0x47E8E2D8, alpha));
        }
    }

    /**
     * Press start.
     *
     * @param mx the mouse x
     * @param my the mouse y
     * @return true when the press landed on this button
     */
    public boolean mouseClicked(int mx, int my) {
        if (enabled && hovered(mx, my)) { pressed = true; return true; }
        return false;
    }

    /**
     * Press end: fires the action on release-over.
     *
     * @param mx the mouse x
     * @param my the mouse y
     * @return true when the release fired the action
     */
    public boolean mouseReleased(int mx, int my) {
        if (!pressed) return false;
        pressed = false;
        if (enabled && hovered(mx, my)) { press(); return true; }
        return false;
    }

    /** Press through the real component. */
    public void press() {
        if (enabled) onPress.run();
    }
}
