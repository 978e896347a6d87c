package ignis.votivess.ui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Sprite sheet atlas (64x64) and helpers that draw the NUMERO icon inside text.
 */
public final class Icons {
    private Icons() {}

    public static final class_2960 ATLAS = class_2960.method_60655("votivess", "textures/gui/icons.png");
    public static final int ATLAS_W = 64;
    public static final int ATLAS_H = 64;

    /** Atlas region. The icon is drawn tinted by the caller. */
    public record Icon(int u, int v, int w, int h) {}

    public static final Icon BACK = new Icon(0, 0, 5, 7); // ◄
    public static final Icon FORWARD = new Icon(6, 0, 5, 7); // ►
    public static final Icon CROSS = new Icon(12, 0, 7, 7); // ×
    public static final Icon CROSS_BIG = new Icon(20, 0, 12, 12); // ×
    public static final Icon UNDO = new Icon(0, 16, 12, 10); // ↩
    public static final Icon REDO = new Icon(13, 16, 12, 10); // ↪
    public static final Icon DIAMOND = new Icon(33, 0, 7, 7); // ◆
    public static final Icon CHECK = new Icon(41, 0, 7, 5); // ✓
    public static final Icon DOWN = new Icon(49, 0, 7, 5); // ▾ (chevron)
    public static final Icon LIST = new Icon(57, 0, 7, 7); // ≡
    public static final Icon PLUS = new Icon(33, 8, 8, 8); // +
    public static final Icon NUMERO = new Icon(42, 8, 9, 7); // №
    public static final Icon LOUPE = new Icon(52, 8, 7, 7); // ⌕ (search)
    public static final Icon GRIP = new Icon(60, 8, 3, 5); // ⋮ (drag handle)
    public static final Icon ALERT = new Icon(26, 16, 3, 7); // !
    public static final Icon GEAR = new Icon(30, 16, 11, 11); // ⚙

    public static final Icon RING_20 = new Icon(0, 32, 20, 20);
    public static final Icon DISC_20 = new Icon(21, 32, 20, 20);
    public static final Icon FOCUS = new Icon(42, 32, 14, 14);
    public static final Icon PLAY = new Icon(57, 32, 6, 7);
    public static final Icon PAUSE = new Icon(57, 40, 6, 7);

    public static final Icon EYE = new Icon(0, 53, 9, 7);
    public static final Icon EYE_OFF = new Icon(10, 53, 9, 7);
    public static final Icon RING_7 = new Icon(20, 53, 7, 7);

    /** Horizontal advance of the NUMERO icon inside text. */
    private static final int NUMERO_ADVANCE = 10;

    /** Spinner dot count. */
    private static final int DOTS = 8;
    /** Spinner rotation period (ms). */
    private static final long SPIN_MS = 800L;
    /** Minimum dot opacity factor in the spinner trail. */
    private static final float DIM = 0.15f;

    /** Icon at (x, y), tinted ARGB (alpha honored; fully transparent draws nothing). */
    public static void draw(class_332 ctx, Icon s, int x, int y, int argb) {
        // A zero alpha byte returns before any render state is touched, so blend and shader color
        // stay as they were.
        if ((argb >>> 24) == 0) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(
                ((argb >> 16) & 0xFF) / 255f,
                ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f,
                (argb >>> 24) / 255f);
        ctx.method_25290(ATLAS, x, y, s.u(), s.v(), s.w(), s.h(), ATLAS_W, ATLAS_H);
        // Shader color and blend are global; resetting them here keeps later draws untinted and
        // opaque.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /** Icon centered in the w×h box at (x, y). */
    public static void drawIn(class_332 ctx, Icon s, int x, int y, int w, int h, int argb) {
        // Integer division rounds odd slack toward zero, so an icon 1 px narrower than the box
        // sits 0 px left and 1 px right.
        draw(ctx, s, x + (w - s.w()) / 2, y + (h - s.h()) / 2, argb);
    }

    /** Advance width of s mixing MC text and NUMERO (U+2116) runs. */
    public static int widthWithNumero(class_327 tr, String s) {
        int w = 0;
        int from = 0;
        // Each № occurrence contributes the text before it plus NUMERO_ADVANCE; a string without
        // one is measured in a single call.
        for (int i = s.indexOf('№'); i >= 0; i = s.indexOf('№', from)) {
            w += tr.method_1727(s.substring(from, i)) + NUMERO_ADVANCE;
            from = i + 1;
        }
        return w + tr.method_1727(s.substring(from));
    }

    /**
     * Draw s (MC text with shadow, U+2116 replaced by the NUMERO icon); argb and alpha apply
     * to the glyphs. The icon's shadow is argb darkened, drawn one pixel down-right.
     * Returns the advance width.
     */
    public static int drawWithNumero(class_332 ctx, class_327 tr, String s, int x, int y, int argb) {
        int cx = x;
        int from = 0;
        // Shadow keeps the alpha byte and quarters each color channel: 0xFFE8823C gives
        // 0xFF3A200F.
        int shadow = (argb & 0xFF000000) | ((argb >> 2) & 0x3F3F3F);
        for (int i = s.indexOf('№'); i >= 0; i = s.indexOf('№', from)) {
            String part = s.substring(from, i);
            ctx.method_25303(tr, part, cx, y, argb);
            cx += tr.method_1727(part);
            // The shadow goes first so the icon itself is drawn over it, matching the one-pixel
            // offset MC uses for text shadows.
            draw(ctx, NUMERO, cx + 1, y + 1, shadow);
            draw(ctx, NUMERO, cx, y, argb);
            // The advance (10) is one pixel wider than the icon (9), leaving a gap before the next
            // run.
            cx += NUMERO_ADVANCE;
            from = i + 1;
        }
        String tail = s.substring(from);
        ctx.method_25303(tr, tail, cx, y, argb);
        // The result is relative to x, so it equals widthWithNumero for the same string and font.
        return cx + tr.method_1727(tail) - x;
    }

    /** Rotating dot ring centered in size×size at (x, y), with a fading trail behind the head. */
    public static void spinner(class_332 ctx, int x, int y, int size, int argb) {
        float cx = x + size / 2f;
        float cy = y + size / 2f;
        // The 1.5 inset keeps the 2×2 dots inside the box: each dot spans one pixel either side of
        // its rounded centre.
        float r = size / 2f - 1.5f;
        // Head runs 0..1 once every SPIN_MS, driven by wall-clock millis, so it needs no per-frame
        // state.
        float head = (class_156.method_658() % SPIN_MS) / (float) SPIN_MS;
        for (int i = 0; i < DOTS; i++) {
            float at = i / (float) DOTS;
            float behind = head - at;
            // Behind wraps into 0..1 so dots just ahead of the head read as almost a full turn
            // behind and are dimmest.
            if (behind < 0f) behind += 1f;
            // Opacity falls linearly from 1 at the head to DIM: with DIM 0.15, a dot half a turn
            // behind gets 0.575.
            float k = DIM + (1f - DIM) * (1f - behind);
            // Subtracting π/2 puts dot 0 at the top of the ring; screen y grows downward, so the
            // ring runs clockwise.
            double angle = at * Math.PI * 2 - Math.PI / 2;
            int dx = Math.round(cx + (float) Math.cos(angle) * r) - 1;
            int dy = Math.round(cy + (float) Math.sin(angle) * r) - 1;
            ctx.method_25294(dx, dy, dx + 2, dy + 2, DaldelinTokens.alpha(argb, k));
        }
    }
}
