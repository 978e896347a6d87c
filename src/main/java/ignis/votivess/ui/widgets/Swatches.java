package ignis.votivess.ui.widgets;

import ignis.votivess.core.Consts;
import ignis.votivess.ui.DaldelinTokens;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_332;

/**
 * A row of fixed colour chips. Pressing and releasing on the same chip selects it and reports its
 * hex; the selected chip gets an accent edge and a dark outer ring.
 */
public final class Swatches {
    /** Swatch side length. */
    public static final int SIZE = 14;
    /** Swatch pitch. */
    public static final int STEP = 18;
    private static final int EDGE = 0x80000000;
    /**
     * Fully opaque black, drawn 2px outside the chip.
     */
    private static final int OUTER = 0xFF000000; // dark ring around the selected chip

    private final List<String> colors;
    private final Consumer<String> onPick;
    private int x;
    private int y;
    private String selected;
    private int pressed = -1;
    private boolean enabled = true;

    public Swatches(Consumer<String> onPick) {
        this(Consts.FX_SWATCHES, onPick);
    }

    /** Chips for a custom colour list. */
    public Swatches(List<String> colors, Consumer<String> onPick) {
        // The list is copied, so later edits to the caller's list do not move chips.
        this.colors = List.copyOf(colors);
        this.onPick = onPick;
    }

    public void place(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int width() {
        // The last chip adds only its SIZE, not the full STEP: 3 chips give 2*18+14 = 50.
        return colors.isEmpty() ? 0 : (colors.size() - 1) * STEP + SIZE;
    }

    public void setSelected(String hex) {
        this.selected = hex;
    }

    public void setEnabled(boolean e) {
        this.enabled = e;
        if (!e) {
            pressed = -1;
        }
    }

    /** Swatch index at the pointer, or -1. */
    public int at(int mx, int my) {
        if (my < y || my >= y + SIZE) {
            return -1;
        }
        for (int i = 0; i < colors.size(); i++) {
            int sx = x + i * STEP;
            if (mx >= sx && mx < sx + SIZE) {
                return i;
            }
        }
        return -1;
    }

    /** Centre {x,y} of a chip. */
    public int[] center(int i) {
        return new int[]{x + i * STEP + SIZE / 2, y + SIZE / 2};
    }

    public void render(class_332 ctx, int mx, int my) {
        float a = enabled ? 1f : 0.32f;
        for (int i = 0; i < colors.size(); i++) {
            int sx = x + i * STEP;
            // Chip match ignores case; a null selection compares against "" and so matches no
            // chip.
            boolean sel = colors.get(i).equalsIgnoreCase(selected == null ? "" : selected);
            if (sel) { // dark ring slightly larger than the selected chip
                // Drawn before the chip, as a STEP-sized square starting 2px up and left.
                VssDraw.border(ctx, sx - 2, y - 2, STEP, STEP, 1, alpha(OUTER, a));
            }
            ctx.method_25294(sx, y, sx + SIZE, y + SIZE, alpha(argb(colors.get(i)), a));
            boolean hover = enabled && at(mx, my) == i;
            int edge = sel ? 0xFFE8823C : hover ? 0xFFFFF6E8 : EDGE;
            VssDraw.border(ctx, sx, y, SIZE, SIZE, 1, alpha(edge, a));
        }
    }

    public boolean mouseClicked(int mx, int my) {
        if (!enabled) {
            return false;
        }
        int i = at(mx, my);
        if (i < 0) {
            return false;
        }
        pressed = i;
        return true;
    }

    public boolean mouseReleased(int mx, int my) {
        int i = pressed;
        // The press is cleared on every release, so a release never selects twice and a drag off
        // the chip cancels.
        pressed = -1;
        // Press and release must hit the same chip; disabling between the two cancels the pick.
        if (i < 0 || !enabled || at(mx, my) != i) {
            return false;
        }
        selected = colors.get(i);
        onPick.accept(colors.get(i));
        return true;
    }

    public void dump(LayoutDump d, String id, String parent) {
        d.add(id, parent, x, y, width(), SIZE);
        for (int i = 0; i < colors.size(); i++) {
            d.add(id + "." + i, id, x + i * STEP, y, SIZE, SIZE);
        }
    }

    /** #RRGGBB (any case) → opaque ARGB; grey when unparsable. */
    public static int argb(String hex) {
        try {
            // Only one leading '#' is removed; the rest must be hexadecimal.
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            // Any parse failure, including null input or a value too large for an int, falls back
            // to grey.
            return 0xFF000000 | Integer.parseInt(h.toUpperCase(Locale.ROOT), 16);
        } catch (RuntimeException e) {
            return 0xFF808080;
        }
    }

    private static int alpha(int argb, float a) {
        return DaldelinTokens.alpha(argb, a);
    }
}
