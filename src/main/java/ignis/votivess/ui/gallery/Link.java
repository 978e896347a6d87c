/*
 * A text label that acts as a button, with an underline drawn beneath it. place sets its position
 * and measured width and must come before hover tests and drawing. A press is armed by
 * mouseClicked and fires the action in mouseReleased only if the cursor is still over the label.
 */
package ignis.votivess.ui.gallery;

import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Quiet link-button: a label with a 1px underline under the text. Hover brightens the text;
 * {@code danger} switches to the red palette. Used bare for footer actions and as the
 * confirm modal's cancel.
 */
public final class Link {

    /**
     * Height of the hit box and rect; render draws the underline at textY+9, which stays inside
     * it.
     */
    public static final int H = 11;
    private static final int DANGER_UNDERLINE = 0x80C85050;

    private final class_2561 label;
    private final Runnable onPress;
    private int x;
    private int y;
    private int w;
    /**
     * Set by mouseClicked and cleared by mouseReleased; while set and hovered, the text draws 1px
     * lower.
     */
    private boolean pressed;
    private boolean danger;
    private boolean enabled = true;

    public Link(String label, Runnable onPress) {
        this.label = class_2561.method_43470(label);
        this.onPress = onPress;
    }

    public Link danger(boolean danger) {
        this.danger = danger;
        return this;
    }

    /** Disabled links draw at 32% opacity and never press. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // Dropping the armed press means a release after re-enabling cannot fire from a stale
            // click.
            pressed = false;
        }
    }

    public boolean enabled() {
        return enabled;
    }

    public int measure(class_327 font) {
        return font.method_27525(label);
    }

    public void place(class_327 font, int x, int y) {
        this.x = x;
        this.y = y;
        // Width is the measured label, so the hit box, rect and underline all span exactly the
        // text.
        this.w = measure(font);
    }

    public int[] rect() {
        return new int[]{x, y, w, H};
    }

    public boolean hovered(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + H;
    }

    public void render(class_332 ctx, class_327 font, int mx, int my) {
        boolean hover = enabled && hovered(mx, my);
        // For example, with y=50 while pressed and hovered, the text draws at 51 and the underline
        // fills 60 to 61.
        int textY = y + (pressed && hover ? 1 : 0);
        int textColor = danger
                ? (hover ? 0xFFE07070 : 0xFFC85050)
                : (hover ? 0xFFFFF6E8 : 0xFFCFC5B8);
        float a = enabled ? 1f : 0.32f;
        ctx.method_27535(font, label, x, textY, DaldelinTokens.alpha(textColor, a));
        // 1px underline just below the text
        ctx.method_25294(x, textY + 9, x + w, textY + 10,
                DaldelinTokens.alpha(danger ? DANGER_UNDERLINE : 0x47E8E2D8, a));
    }

    public boolean mouseClicked(int mx, int my) {
        if (enabled && hovered(mx, my)) { pressed = true; return true; }
        return false;
    }

    public boolean mouseReleased(int mx, int my) {
        // A release with no press armed on this link is ignored, so a drag that starts elsewhere
        // never fires it.
        if (!pressed) return false;
        pressed = false;
        if (enabled && hovered(mx, my)) { press(); return true; }
        return false;
    }

    public void press() {
        // The enabled check here also covers direct calls such as Modal.pressCancel and ENTER or
        // ESC handling.
        if (enabled) onPress.run();
    }
}
