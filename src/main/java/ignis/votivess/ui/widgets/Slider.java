/*
 * Slider maps an integer value in [min, max] to a pixel position on a horizontal track and back.
 * place must run before render or input, since every position comes from the stored x, y and w.
 * mouseClicked starts a drag and runs onBegin, mouseDragged turns the pointer x into a snapped
 * value, and mouseReleased ends the drag and runs onEnd. While dragging is set, setValue is
 * ignored, so an outside value cannot pull the handle away from the pointer.
 */
package ignis.votivess.ui.widgets;

import ignis.votivess.ui.DaldelinTokens;

import java.util.function.IntConsumer;

import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Linear slider: label on the left, track with a handle in the middle, "NN%" readout on the right.
 * Dragging snaps to the step (or to the nearest stop, when stops are set) and reports each change.
 */
public final class Slider {
    public static final int H = 12;
    private static final int LABEL_W = 56;
    private static final int VALUE_W = 32;
    private static final int GAP = 4;
    private static final int TRACK = 0x33E8E2D8;

    private final String label;
    private final int min;
    private final int max;
    private final int step;
    /** Track ticks; ticks also listed in accentTicks are drawn in the accent colour. */
    private int[] ticks;
    private int[] accentTicks;
    /** Optional snap stops; when set, dragging snaps to the one nearest the pointer. */
    private int[] stops;
    private final Runnable onBegin;
    private final IntConsumer onChange;
    private final Runnable onEnd;

    private int x;
    private int y;
    private int w;
    private int value;
    private boolean enabled = true;
    /**
     * Set by mouseClicked and cleared by mouseReleased or setEnabled(false).
     */
    private boolean dragging;

    public Slider(String label, int min, int max, int step, int[] ticks, int[] accentTicks,
            Runnable onBegin, IntConsumer onChange, Runnable onEnd) {
        this.label = label;
        this.min = min;
        this.max = max;
        this.step = step;
        this.ticks = ticks;
        this.accentTicks = accentTicks;
        this.onBegin = onBegin;
        this.onChange = onChange;
        this.onEnd = onEnd;
    }

    public void place(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
    }

    public int top() {
        return y;
    }

    /** Live mirror — handle follows the value while not dragging. */
    public void setValue(int v) {
        if (!dragging) {
            this.value = v;
        }
    }

    public int value() {
        return value;
    }

    /** Swap the snap stops and the ticks/accent to match. */
    public void setStops(int[] stops, int accent, int[] ticks, int[] accentTicks) {
        this.stops = stops;
        if (stops != null) {
            // With stops set, the ticks are the stops themselves and only the given accent value
            // is highlighted.
            this.ticks = stops;
            this.accentTicks = new int[]{accent};
        } else {
            this.ticks = ticks;
            this.accentTicks = accentTicks;
        }
    }

    public void setEnabled(boolean e) {
        this.enabled = e;
        if (!e) {
            // Ends any active drag, so later mouseDragged calls do nothing; onEnd is not run from
            // here.
            dragging = false;
        }
    }

    public boolean dragging() {
        return dragging;
    }

    private int trackX() {
        return x + LABEL_W + GAP;
    }

    private int trackW() {
        // Track width is w less the label, the readout and both gaps; for w = 200 that is 200 - 56
        // - 32 - 8 = 104. The floor of 1 keeps the divisions in drag from dividing by zero.
        return Math.max(1, w - LABEL_W - VALUE_W - GAP * 2);
    }

    private int handleX(int v) {
        // Places v by its fraction of the range; with min 0, max 100 and track width 104, v = 50
        // lands 52px from trackX().
        return trackX() + Math.round((float) (v - min) / (max - min) * trackW());
    }

    /** Handle-centre {x,y} for guide lines. */
    public int[] pointOf(int v) {
        // Clamping keeps guide points on the track even for out-of-range values.
        return new int[]{handleX(Math.max(min, Math.min(max, v))), y + 6};
    }

    public boolean hovered(int mx, int my) {
        // Adds 3px of slack beyond each track end so a handle at min or max is still easy to grab.
        return mx >= trackX() - 3 && mx < trackX() + trackW() + 3 && my >= y && my < y + H;
    }

    public boolean trackHovered(int mx, int my) {
        return hovered(mx, my);
    }

    public void render(class_332 ctx, class_327 font, int mx, int my) {
        float a = enabled ? 1f : 0.32f;
        ctx.method_25303(font, label, x, y + 2, DaldelinTokens.alpha(0xFFCFC5B8, a));

        int tx = trackX();
        int tw = trackW();
        int cy = y + 6;
        ctx.method_25294(tx, cy, tx + tw, cy + 1, DaldelinTokens.alpha(TRACK, a));

        // 1px snap ticks; accent ones mark accent stops.
        if (ticks != null) {
            for (int t : ticks) {
                boolean acc = false;
                if (accentTicks != null) {
                    for (int at : accentTicks) {
                        acc |= at == t;
                    }
                }
                int hx = handleX(t);
                ctx.method_25294(hx, cy + 2, hx + 1, cy + 4,
                        DaldelinTokens.alpha(acc ? 0xFFE8823C : 0x4DE8E2D8, a));
            }
        }

        int hx = handleX(value);
        // Filled portion: per-pixel gradient across the value; the rest stays flat TRACK.
        int fw = hx - tx;
        for (int i = 0; i < fw; i++) {
            // k runs from 0 to 1 across the fill; a 1px fill uses k = 1 to avoid dividing by zero.
            float k = fw <= 1 ? 1f : (float) i / (fw - 1);
            ctx.method_25294(tx + i, cy, tx + i + 1, cy + 1,
                    DaldelinTokens.alpha(lerp(0xFFA34E1A, 0xFFE8823C, k), a));
        }
        boolean hover = enabled && hovered(mx, my);
        int hc = dragging ? 0xFFFFF6E8 : hover ? 0xFFFFC489 : 0xFFE8823C;
        // The handle spans hx-1 to hx+2, so it is centred on the value's pixel.
        ctx.method_25294(hx - 1, y + 1, hx + 2, y + 11, DaldelinTokens.alpha(hc, a)); // 3×10 handle

        String v = value + "%";
        // The readout is right-aligned by subtracting the text width from the right edge; it shows
        // the raw value, not a share of the range.
        ctx.method_25303(font, v, x + w - font.method_1727(v), y + 2,
                DaldelinTokens.alpha(0xFFE8823C, a));
    }

    public void dump(LayoutDump d, String id, String parent, class_327 font) {
        // Records the same label and readout positions that render draws.
        d.add(id, parent, x, y, w, H);
        d.vanilla(id + ".label", id, font, label, x, y + 2);
        String v = value + "%";
        d.vanilla(id + ".value", id, font, v, x + w - font.method_1727(v), y + 2);
    }

    /** Nearest snap stop to a raw value. */
    private int nearestStop(float at) {
        // Needs at least one stop; on a tie the earlier stop wins because the test is strict.
        int best = stops[0];
        for (int s : stops) {
            if (Math.abs(s - at) < Math.abs(best - at)) {
                best = s;
            }
        }
        return best;
    }

    /** Per-channel blend of two opaque colours; the result is opaque. */
    private static int lerp(int c0, int c1, float k) {
        // For k = 0.5 the red channel goes from 0xA3 (163) toward 0xE8 (232): 163 + 69 × 0.5 =
        // 197.5, which rounds to 198.
        int r = Math.round((c0 >> 16 & 0xff) + ((c1 >> 16 & 0xff) - (c0 >> 16 & 0xff)) * k);
        int g = Math.round((c0 >> 8 & 0xff) + ((c1 >> 8 & 0xff) - (c0 >> 8 & 0xff)) * k);
        int b = Math.round((c0 & 0xff) + ((c1 & 0xff) - (c0 & 0xff)) * k);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    // --- input ---

    public boolean mouseClicked(int mx, int my) {
        if (!enabled || !hovered(mx, my)) {
            return false;
        }
        // The value at the click point is applied at once, after onBegin has run.
        dragging = true;
        onBegin.run();
        drag(mx);
        return true;
    }

    public void mouseDragged(int mx) {
        if (dragging) {
            drag(mx);
        }
    }

    public boolean mouseReleased() {
        if (!dragging) {
            return false;
        }
        dragging = false;
        onEnd.run();
        return true;
    }

    private void drag(int mx) {
        float k = (float) (mx - trackX()) / trackW();
        // With min 0, max 100, step 5 and track width 104, a pointer 37px in gives k ≈ 0.356, then
        // 7.1 steps, which rounds to 7, so v = 35.
        int v = min + Math.round(Math.max(0f, Math.min(1f, k)) * (max - min) / step) * step;
        // Rounding to a step can pass max when the range is not a multiple of the step: max 98
        // with step 5 gives 100 at k = 1, clamped back to 98.
        v = Math.max(min, Math.min(max, v));
        if (stops != null) {
            // Stops replace step snapping and use the unsnapped pointer value.
            v = nearestStop(min + Math.max(0f, Math.min(1f, k)) * (max - min));
        }
        // onChange fires only on a real change, so drag events within one snap do not repeat it.
        if (v != value) {
            value = v;
            onChange.accept(v);
        }
    }
}
