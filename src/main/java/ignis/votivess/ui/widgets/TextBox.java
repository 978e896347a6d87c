package ignis.votivess.ui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_156;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Single- or multi-line text input. Multi-line boxes word-wrap with the font's own splitter, so
 * rendering, click hit-testing and the arrow keys all share one row layout; the view scrolls to
 * follow the caret, and a single-line box pans horizontally to keep the caret visible.
 */
public final class TextBox {
    private static final int PAD_X = 3;
    private static final long BLINK_MS = 500L;

    private final boolean multiline; // false = single line, never wraps
    private final int maxRows;
    private final Consumer<String> onChange;

    private String placeholder;
    private String value = "";
    private int caret;
    private boolean focused;
    private boolean enabled = true;
    private int x;
    private int y;
    private int w;
    private int h;
    /** Horizontal offset of the text inside the box. */
    private int textX;

    /**
     * Blink phase runs from this time, so each caret move or edit restarts the caret solid.
     */
    private long focusAt; // blink clock — caret restarts solid on any caret move
    /** Cached wrap grid: [start,end) per screen row, valid while value and width are unchanged. */
    private final List<int[]> rows = new ArrayList<>();
    private String rowsFor;
    private int rowsWidth = -1;
    /** Scroll: first visible row. */
    private int firstRow;

    /** @param multiline false = one line. */
    public TextBox(boolean multiline, int maxRows, String placeholder, Consumer<String> onChange) {
        this.multiline = multiline;
        this.maxRows = maxRows;
        this.placeholder = placeholder;
        this.onChange = onChange;
    }

    public void setPlaceholder(String p) {
        this.placeholder = p;
    }

    public String value() {
        return value;
    }

    /** Programmatic value swap: caret to END, no onChange. */
    public void setValue(String v) {
        String n = v == null ? "" : v;
        // An equal value returns early, keeping the caret where it was.
        if (n.equals(value)) {
            return;
        }
        this.value = n;
        this.caret = n.length();
    }

    public boolean focused() {
        return focused;
    }

    public void setFocused(boolean f) {
        if (f && !enabled) {
            return;
        }
        if (f && !focused) {
            focusAt = class_156.method_658();
        }
        focused = f;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean e) {
        this.enabled = e;
        if (!e) {
            focused = false;
        }
    }

    /** Box height: single-line is fixed at 14; multi-line is 24 for up to two rows, 34 for three,
     *  44 beyond that. Text past the visible rows scrolls inside the box. */
    public int heightFor(class_327 font, int w) {
        if (!multiline) {
            return 14;
        }
        int n = wrap(font, w - PAD_X * 2).size();
        // Wrap width is w - 6, the same as the inner width while textX is 0.
        return n <= 2 ? 24 : n == 3 ? 34 : 44;
    }

    /** The renderer's own word-wrap: one row per emitted line (explicit \n = its own row). */
    private List<int[]> wrap(class_327 font, int width) {
        List<int[]> out = new ArrayList<>();
        if (!multiline) {
            out.add(new int[]{0, value.length()}); // ONE row — width ignored, never wraps
            return out;
        }
        // The renderer's splitter decides the row breaks, so painting, clicks and arrow keys all
        // agree on the same layout.
        font.method_27527().method_27485(value, Math.max(1, width), class_2583.field_24360, true,
                (style, s, e) -> out.add(new int[]{s, e}));
        if (out.isEmpty()) {
            out.add(new int[]{0, 0});
        }
        // The splitter emits no row after a final newline, so an empty row is added for the caret
        // to sit on.
        if (value.endsWith("\n") && out.get(out.size() - 1)[1] < value.length()) {
            out.add(new int[]{value.length(), value.length()}); // trailing blank line
        }
        return out;
    }

    public void place(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int bottom() {
        return y + h;
    }

    public boolean hovered(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public void render(class_332 ctx, class_327 font, int mx, int my) {
        boolean hover = enabled && hovered(mx, my);
        ctx.method_25294(x, y, x + w, y + h, 0xFF1A1611);
        int edge = focused ? 0xFFE8823C : hover ? 0xFF8C5C18 : 0xFF533B2A;
        VssDraw.border(ctx, x, y, w, h, 1, edge);

        int inner = w - PAD_X * 2 - textX;
        clampCaret();
        // The cache is rebuilt every frame here; syncRows is the lazy path for input between
        // frames.
        splitRows(font, inner); // re-wrap every frame
        int visible = multiline ? Math.max(1, (h - 4) / 9) : 1; // single-line: always row 0
        int caretRow = rowOf(caret);
        if (caretRow < firstRow) firstRow = caretRow;                  // caret above the window
        if (caretRow >= firstRow + visible) firstRow = caretRow - visible + 1; // follow caret
        // Keeps the window within the rows, so deleting text never leaves blank rows at the top.
        firstRow = Math.max(0, Math.min(firstRow, Math.max(0, rows.size() - visible)));

        int tx = x + PAD_X + textX;
        int ty = y + (multiline ? 3 : (h - 8) / 2);
        if (value.isEmpty() && !focused && placeholder != null) {
            ctx.method_51433(font, VssDraw.ellipsize(font, placeholder, inner), tx, ty, 0xFF9A8566, false);
        }
        int ink = enabled ? 0xFFE6D4BA : 0xFF9C958B;
        // Single-line: pan to keep the caret in view.
        int shift = 0;
        if (!multiline) {
            int cw = font.method_1727(value.substring(0, caret));
            // Pans only once the caret passes the inner width, keeping 2px of margin on the right.
            shift = Math.max(0, cw - inner + 2);
        }
        // One clip for all rows: text never bleeds past the field walls.
        VssDraw.scissor(ctx, x + 1, y + 1, x + w - 1, y + h - 1);
        for (int i = firstRow; i < Math.min(rows.size(), firstRow + visible); i++) {
            int[] r = rows.get(i);
            String row = value.substring(r[0], r[1]).replace("\n", "");
            ctx.method_51433(font, row, tx - shift, ty + (i - firstRow) * 9, ink, false);
        }
        if (focused && (class_156.method_658() - focusAt) / BLINK_MS % 2 == 0) {        // caret, blinking
            // Caret row is clamped against the row list in case rowOf fell back to the last row.
            int[] r = rows.get(Math.min(caretRow, rows.size() - 1));
            int cx = tx - shift + font.method_1727(value.substring(r[0], Math.max(r[0], Math.min(caret, r[1])))
                    .replace("\n", ""));
            int cy = ty + (caretRow - firstRow) * 9;
            ctx.method_25294(cx, cy - 1, cx + 1, cy + 9, 0xFFFFF6E8);
        }
        VssDraw.noScissor(ctx);
    }

    public void dump(LayoutDump d, String id, String parent, class_327 font) {
        d.add(id, parent, x, y, w, h);
        if (value.isEmpty() && !focused && placeholder != null) {
            int inner = w - PAD_X * 2 - textX;
            String shown = VssDraw.ellipsize(font, placeholder, inner);
            d.vanilla(id + ".ph", id, font, shown, x + PAD_X + textX, y + (multiline ? 3 : (h - 8) / 2))
                    .ellipsized(!shown.equals(placeholder), LayoutDump.ROLE_PLACEHOLDER);
        }
    }

    // --- editing ---

    /** Shift the displayed text right. */
    public void setTextX(int dx) {
        this.textX = dx;
    }

    private void splitRows(class_327 font, int inner) {
        rows.clear();
        rows.addAll(wrap(font, inner));
        rowsFor = value;
        rowsWidth = inner;
    }

    private void syncRows(class_327 font) { // re-wrap only when the cache is stale
        int inner = w - PAD_X * 2 - textX;
        if (rows.isEmpty() || rowsWidth != inner || !value.equals(rowsFor)) {
            splitRows(font, inner);
        }
    }

    private void clampCaret() {
        caret = Math.max(0, Math.min(caret, value.length()));
    }

    /** Row holding index — at a wrap boundary the right side wins (i starts the next row). */
    private int rowOf(int index) {
        for (int i = 0; i < rows.size(); i++) {
            int[] r = rows.get(i);
            // A boundary index belongs to the row that starts there, so the caret at a wrap shows
            // at the next row's start.
            if (index >= r[0] && index <= r[1] && (index != r[1] || i + 1 >= rows.size()
                    || rows.get(i + 1)[0] != index)) {
                return i;
            }
        }
        return Math.max(0, rows.size() - 1);
    }

    /** Last caret index that rowOf maps back to row i (a shared boundary belongs to the next row). */
    private int rowEnd(int i) {
        int[] r = rows.get(i);
        boolean shared = i + 1 < rows.size() && rows.get(i + 1)[0] == r[1];
        return shared && r[1] > r[0] ? r[1] - 1 : r[1];
    }

    /** Click-to-place — wrapped screen rows, so clicking a wrapped piece just works. */
    public void clickAt(class_327 font, int mx, int my) {
        clampCaret(); // the value may have been swapped under the caret
        syncRows(font);
        int ty = y + (multiline ? 3 : (h - 8) / 2);
        int row = multiline ? firstRow + Math.max(0, (my - ty) / 9) : 0;
        row = Math.max(0, Math.min(row, rows.size() - 1));
        int[] r = rows.get(row);
        String s = value.substring(r[0], r[1]);
        // Single-line pan: click x must go through the SAME offset as the caret painter
        // (tx - shift), else a panned line places the caret at the wrong spot.
        int shift = 0;
        if (!multiline) {
            // Same shift formula as render, so a click on a panned line lands where the caret is
            // painted.
            shift = Math.max(0, font.method_1727(value.substring(0, caret)) - (w - PAD_X * 2 - textX) + 2);
        }
        int rel = mx - (x + PAD_X + textX) + shift;
        // The font returns how many chars fit within rel pixels; a click left of the text gives 0.
        int n = font.method_27527().method_27484(s, Math.max(0, rel), class_2583.field_24360);
        caret = Math.min(value.length(), r[0] + n);
        focusAt = class_156.method_658();
    }

    public boolean charTyped(char c) {
        if (!enabled || !focused || c < ' ' || c == 127 || c == '\u00a7') { // no control chars or formatting codes
            return false;
        }
        insert(String.valueOf(c));
        return true;
    }

    public boolean keyPressed(int key, int mods) {
        if (!enabled || !focused) {
            return false;
        }
        clampCaret();
        syncRows(class_310.method_1551().field_1772);
        // On macOS the command key stands in for control for word jumps, word delete and paste.
        boolean ctrl = (mods & (class_310.field_1703
                ? org.lwjgl.glfw.GLFW.GLFW_MOD_SUPER : org.lwjgl.glfw.GLFW.GLFW_MOD_CONTROL)) != 0;
        switch (key) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> {
                caret = ctrl ? wordStart(caret) : Math.max(0, caret - 1);
                blinkReset();
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> {
                // Right moves one char only; there is no word jump to the right.
                caret = Math.min(value.length(), caret + 1);
                blinkReset();
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> {
                caret = multiline && !rows.isEmpty() ? rows.get(rowOf(caret))[0] : 0;
                blinkReset();
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> {
                caret = multiline && !rows.isEmpty() ? rowEnd(rowOf(caret)) : value.length();
                blinkReset();
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP, org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> {
                if (multiline && !rows.isEmpty()) {
                    int r = rowOf(caret);
                    int t = key == org.lwjgl.glfw.GLFW.GLFW_KEY_UP ? r - 1 : r + 1;
                    if (t >= 0 && t < rows.size()) {
                        int col = caret - rows.get(r)[0];
                        int[] tr = rows.get(t);
                        // Keeps the column in characters, not pixels, clamped to the target row's
                        // end.
                        caret = Math.min(rowEnd(t), tr[0] + col);
                    }
                    blinkReset();
                }
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> {
                if (caret > 0) {
                    // Word delete removes back to the previous word start, including the spaces
                    // between.
                    int from = ctrl ? wordStart(caret) : caret - 1;
                    value = value.substring(0, from) + value.substring(caret);
                    caret = from;
                    changed();
                }
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE -> {
                if (caret < value.length()) {
                    value = value.substring(0, caret) + value.substring(caret + 1);
                    changed();
                }
            }
            case org.lwjgl.glfw.GLFW.GLFW_KEY_V -> {
                if (!ctrl) return false;
                String clip = class_310.method_1551().field_1774.method_1460();
                if (clip != null && !clip.isEmpty()) {
                    // Carriage returns and section signs are removed, matching what charTyped
                    // refuses.
                    String t = clip.replace("\r", "").replace("\u00a7", "");
                    if (!multiline) t = t.replace("\n", " "); // single-line: newlines become spaces
                    insert(t);
                }
            }
            default -> { return false; }
        }
        return true;
    }

    /** Enter: multi-line only. */
    public void newline() {
        if (multiline && enabled && focused) {
            insert("\n");
        }
    }

    private void insert(String s) {
        clampCaret(); // the caret may be stale after a value swap
        value = value.substring(0, caret) + s + value.substring(caret);
        caret += s.length();
        changed();
    }

    /** ctrl+← target: previous word start (skips the space run, then the word). */
    private int wordStart(int from) {
        int i = from;
        while (i > 0 && value.charAt(i - 1) == ' ') {
            i--;
        }
        // A newline stops the word scan, so ctrl+← does not cross into the line above.
        while (i > 0 && value.charAt(i - 1) != ' ' && value.charAt(i - 1) != '\n') {
            i--;
        }
        return i;
    }

    private void changed() {
        blinkReset();
        onChange.accept(value);
    }

    private void blinkReset() {
        focusAt = class_156.method_658();
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int w() {
        return w;
    }

    public int h() {
        return h;
    }
}
