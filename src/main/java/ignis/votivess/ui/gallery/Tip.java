package ignis.votivess.ui.gallery;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * The hover tooltip: after a 500ms dwell over the same {@code text}, a small dark panel with
 * the wrapped plain-text label draws below-right of the cursor, flipped to stay inside the
 * field. {@link #begin} resets per-frame; callers invoke {@link #hover} every frame the target
 * is hovered.
 */
public final class Tip {

    private static final long DELAY_MS = 500;
    private static final int PAD_X = 4;
    private static final int PAD_Y = 3;
    private static final int WRAP = 220;
    /** Draw depth; below the modal's layer. */
    private static final float Z = 400f;

    private String text;
    private String shown;
    private long since;
    private int[] lastRect;

    /** The last drawn panel rect (x, y, w, h), or null while waiting/idle. */
    public int[] lastRect() {
        return lastRect;
    }

    /** The text currently drawn in the panel, or null while waiting/idle. */
    public String shownText() {
        return lastRect == null ? null : shown;
    }

    /** Reset at each frame's hit testing. A changed {@code hover} text restarts the dwell. */
    public void begin() {
        // Only the hover text resets each frame; shown and since survive, so a steady hover keeps
        // its dwell timing.
        text = null;
    }

    /**
     * Register the text under the cursor this frame.
     *
     * @param text the tooltip text
     */
    public void hover(String text) {
        this.text = text;
    }

    public void render(class_332 ctx, class_327 font, int mx, int my, int fieldW, int fieldH) {
        long now = class_156.method_658();
        // Any change in text, including to null, restarts the 500 ms dwell.
        if (!Objects.equals(text, shown)) {
            shown = text;
            since = now;
        }
        // Cleared before the early returns, so lastRect is null on every frame the panel isn't
        // drawn.
        lastRect = null;
        if (shown == null || now - since < DELAY_MS) return;

        List<class_5481> lines = font.method_1728(class_2561.method_43470(shown), WRAP);
        if (lines.isEmpty()) return;
        int tw = 0;
        for (class_5481 l : lines) tw = Math.max(tw, font.method_30880(l));
        int w = tw + PAD_X * 2;
        // Lines are 9px apart; the trailing -1 drops the space under the last line, so 2 lines
        // give 23px.
        int h = lines.size() * 9 + PAD_Y * 2 - 1;
        int x = mx + 10;
        int y = my + 12;
        // Flips to the left of the cursor on overflow, clamped to a 4px margin; a panel wider than
        // the field may still overflow right.
        if (x + w > fieldW - 4) x = Math.max(4, mx - 6 - w);
        if (y + h > fieldH - 4) y = Math.max(4, my - 6 - h);
        lastRect = new int[]{x, y, w, h};

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0f, 0f, Z);
        ctx.method_25294(x, y, x + w, y + h, 0xF0201510);
        GalleryDraw.border(ctx, x, y, w, h, 0xFF533B2A); // tooltip hairline
        int ly = y + PAD_Y;
        for (class_5481 l : lines) {
            ctx.method_35720(font, l, x + PAD_X, ly, 0xFFE6D4BA);
            ly += 9;
        }
        ctx.method_51448().method_22909();
    }
}
