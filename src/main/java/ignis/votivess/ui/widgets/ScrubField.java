package ignis.votivess.ui.widgets;

import ignis.votivess.core.Consts;
import ignis.votivess.ui.DaldelinTokens;

import java.util.Locale;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * One axis cell of a scrub-vector row: a single-letter colour cell on the left, the value to its
 * right. Drag scrubs (1/16 per pixel, shift in half steps every 8 pixels, ctrl 1/100 per pixel);
 * click with no drag opens an inline editor.
 */
public final class ScrubField {

    /** Letter cell colours. */
    public static final int AXIS_X = -2074548;
    public static final int AXIS_Y = -9650102;
    public static final int AXIS_Z = -11760416;

    public static final int H = 14;
    /** Width of the letter cell. */
    public static final int CELL = 12;

    private static final int TEXT_X = CELL + 4;
    /** Text offset from the top of the field. */
    private static final int TEXT_Y = 3;
    private static final int PAD_R = 3;
    private static final int LETTER = -15069690;

    /** Longest typed input. */
    private static final int MAX_CHARS = 12;
    private static final long CARET_MS = 500;

    public interface Listener {
        void begin();

        void change(double value);

        void end();
    }

    private final String axis;
    private final int axisArgb;
    private final Listener listener;
    private int x, y, w = 84;
    private double value;
    private boolean enabled = true;

    private boolean pressed, dragging;
    private int pressX;
    private double startValue;

    private boolean editing;
    private final StringBuilder input = new StringBuilder();
    private long editSince;

    public ScrubField(String axis, int axisArgb, Listener listener) {
        this.axis = axis;
        this.axisArgb = axisArgb;
        this.listener = listener;
    }

    public void place(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
    }

    /**
     * Feed the live value. Ignored while dragging or editing, so an outside update cannot fight the
     * number under the cursor.
     */
    public void setValue(double v) {
        if (dragging || editing) return;
        value = v;
    }

    public double value() {
        return value;
    }

    public void setEnabled(boolean e) {
        enabled = e;
        if (!e) {
            cancelEdit();
            dragging = false;
            pressed = false;
        }
    }

    public boolean hovered(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + H;
    }

    public boolean editing() {
        return editing;
    }

    public boolean dragging() {
        return dragging;
    }

    /** Three decimals, locale-independent. */
    public static String format(double v) {
        return String.format(Locale.ROOT, "%.3f", v);
    }

    public void render(class_332 ctx, class_327 font, int mx, int my) {
        float a = enabled ? 1f : 0.32f;
        boolean hover = enabled && hovered(mx, my);
        int edge = editing ? DaldelinTokens.ACCENT
                : (hover || dragging ? DaldelinTokens.EDGE_HOVER : DaldelinTokens.LEATHER_EDGE);

        ctx.method_25294(x, y, x + w, y + H, DaldelinTokens.alpha(DaldelinTokens.FIELD, a));
        ctx.method_25294(x, y, x + CELL, y + H, DaldelinTokens.alpha(axisArgb, a));
        VssDraw.border(ctx, x, y, w, H, 1, DaldelinTokens.alpha(edge, a));

        int lw = font.method_1727(axis);
        ctx.method_51433(font, axis, x + (CELL - lw + 1) / 2, y + TEXT_Y,
                DaldelinTokens.alpha(LETTER, a), false);

        int room = w - TEXT_X - PAD_R;
        if (editing) {
            String s = input.toString();
            // Keep the caret visible: drop leading characters rather than let it run off the cell.
            while (font.method_1727(s) > room - 2 && s.length() > 1) s = s.substring(1);
            ctx.method_51433(font, s, x + TEXT_X, y + TEXT_Y, DaldelinTokens.FIELD_INK, false);
            // Caret blinks in 500 ms phases counted from editSince. Each key or character resets
            // editSince, keeping the caret lit while typing.
            if (((class_156.method_658() - editSince) / CARET_MS) % 2 == 0) {
                int cx = x + TEXT_X + font.method_1727(s);
                ctx.method_25294(cx, y + TEXT_Y - 1, cx + 1, y + TEXT_Y + 9, DaldelinTokens.INK_HI);
            }
            // While editing, nothing counts as ellipsized, so tip() returns null.
            cut = false;
        } else {
            String full = format(value);
            String shown = VssDraw.ellipsize(font, full, room);
            cut = !shown.equals(full);
            ctx.method_51433(font, shown, x + TEXT_X, y + TEXT_Y,
                    DaldelinTokens.alpha(DaldelinTokens.FIELD_INK, a), false);
        }
    }

    /** Whether the value was ellipsized on the last render. */
    private boolean cut;

    /** Full value on hover when ellipsized, otherwise null. */
    public class_2561 tip(int mx, int my) {
        return cut && hovered(mx, my)
                ? class_2561.method_43470(axis + " " + format(value)) : null;
    }

    public boolean mouseClicked(int mx, int my) {
        if (!enabled || !hovered(mx, my)) return false;
        if (editing) return true;  // a press inside the open editor must not restart a drag
        pressed = true;
        dragging = false;
        pressX = mx;
        startValue = value;
        return true;
    }

    public void mouseDragged(int mx, boolean shift, boolean ctrl) {
        if (!pressed) return;
        int dx = mx - pressX;
        // begin() is sent once per drag, only after the 4-pixel threshold is passed.
        if (!dragging) {
            // A press-and-release with no movement is a click, not an empty gesture.
            if (Math.abs(dx) < 4) return;
            dragging = true;
            listener.begin();
        }
        double next;
        // For dx 20: ctrl adds 0.2, shift adds (20/8)*0.5 = 1.0, and plain adds 1.25. Shift uses
        // integer division, so dx -7 adds nothing.
        if (ctrl) next = startValue + dx * Consts.XYZ_CTRL_PER_U;
        else if (shift) next = startValue + (dx / Consts.XYZ_SHIFT_U) * Consts.XYZ_SHIFT_STEP;
        else next = startValue + dx * Consts.XYZ_PER_U;
        // Unchanged values are not reported, so listeners see only real changes.
        if (next == value) return;
        value = next;
        listener.change(next);
    }

    /** Returns true whenever a press started on this field; a release without a drag opens the editor. */
    public boolean mouseReleased(int mx, int my) {
        if (!pressed) return false;
        pressed = false;
        if (dragging) {
            dragging = false;
            // end() pairs with the begin() sent when the drag started. A plain click sends
            // neither.
            listener.end();
            return true;
        }
        // A release off the field opens no editor but is still consumed.
        if (hovered(mx, my)) startEdit();
        return true;
    }

    /** Wheel step: ±1/16, reported as one begin/change/end sequence. */
    public boolean wheel(int mx, int my, double amount) {
        if (!enabled || editing || dragging || amount == 0 || !hovered(mx, my)) return false;
        listener.begin();
        // Only the wheel's direction is used: any amount moves exactly 1/16.
        value = value + Math.signum(amount) * Consts.XYZ_WHEEL;
        listener.change(value);
        listener.end();
        return true;
    }

    // --- Typed entry ------------------------------------------------------------------------

    private void startEdit() {
        editing = true;
        editSince = class_156.method_658();
        input.setLength(0);
        // Seed with the current value so a quick edit refines rather than retypes.
        input.append(format(value));
    }

    /** Focus left: commits the edit. */
    public void blur() {
        if (editing) commit();
    }

    private void cancelEdit() {
        editing = false;
        input.setLength(0);
    }

    private void commit() {
        // Commas are accepted as decimal points, and surrounding spaces are ignored.
        String s = input.toString().trim().replace(',', '.');
        // Editing closes before parsing, so a failed parse simply leaves the old value.
        cancelEdit();
        double v;
        try {
            v = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return;  // unparseable: revert
        }
        // NaN, infinities and an unchanged value produce no listener calls.
        if (!Double.isFinite(v) || v == value) return;
        listener.begin();
        value = v;
        listener.change(v);
        listener.end();
    }

    public boolean keyPressed(int key, int mods) {
        if (!editing) return false;
        switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> cancelEdit();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> commit();
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (!input.isEmpty()) input.setLength(input.length() - 1);
            }
            default -> { }
        }
        editSince = class_156.method_658();
        // Every key is consumed while the editor is open, including ones it ignores.
        return true;
    }

    public boolean charTyped(char c) {
        if (!editing) return false;
        boolean ok = Character.isDigit(c) || c == '-' || c == '.' || c == ',';
        // Characters outside digits, '-', '.' and ',' are dropped, as is anything past MAX_CHARS,
        // but they are still consumed.
        if (ok && input.length() < MAX_CHARS) input.append(c);
        editSince = class_156.method_658();
        return true;
    }

    /** The cell and its value for {@link LayoutDump}. */
    public void dump(LayoutDump d, String id, String parent, class_327 font) {
        d.add(id, parent, x, y, w, H);
        d.add(id + ".axis", id, x, y, CELL, H);
        String full = format(value);
        String shown = VssDraw.ellipsize(font, full, w - TEXT_X - PAD_R);
        d.vanilla(id + ".value", id, font, shown, x + TEXT_X, y + TEXT_Y)
                .ellipsized(!shown.equals(full), null);
    }
}
