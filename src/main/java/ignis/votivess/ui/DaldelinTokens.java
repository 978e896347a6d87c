package ignis.votivess.ui;

import ignis.votivess.compat.menu.MenuProbe;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5250;

/**
 * UI tokens shared by the daldelin screens: palette, the colus/serif text helpers and the
 * shared button plate.
 */
public final class DaldelinTokens {
    private DaldelinTokens() {}

    // --- palette ARGB ---
    public static final int BG = 0xFF0A0705;
    public static final int PANEL = 0xF20E0A08;
    public static final int BAR = 0xEB0E0A08;
    public static final int SCRIM = 0x9E080503;
    public static final int VEIL = 0xE00A0705;
    public static final int ACCENT = 0xFFE8823C;
    public static final int ACCENT_HI = 0xFFFFC489;
    public static final int ACCENT_DK = 0xFFA34E1A;
    public static final int INK = 0xFFE8E2D8;
    public static final int INK2 = 0xFFCFC5B8;
    public static final int INK_HI = 0xFFFFF6E8;
    public static final int INK_OFF = 0xFF9C958B;
    public static final int HAIR = 0x29E8E2D8;
    public static final int HAIR2 = 0x4DE8E2D8;
    public static final int LEATHER = 0xF0201510;
    public static final int LEATHER_EDGE = 0xFF533B2A;
    public static final int GOLD = 0xFFD4AA70;
    public static final int DIM = 0xFF9E8C6E;
    public static final int FIELD = 0xFF1A1611;
    public static final int FIELD_INK = 0xFFE6D4BA;
    public static final int FIELD_PH = 0xFF9A8566;
    public static final int ROW_HOVER = 0xFF4A3822;
    public static final int ROW_PRESS = 0xFF5C4222;
    public static final int EDGE_HOVER = 0xFF8C5C18;
    public static final int DANGER = 0xFFC85050;
    public static final int DANGER_HI = 0xFFE07070;
    public static final int DANGER_BG = 0xFF3A1A17;
    public static final int TOAST_ERR = 0xE81E1812;
    public static final int GUIDE = 0xB3E8823C;
    public static final int FLASH = 0x59FFFFFF;
    public static final int PLATE_SHADOW = 0xA6000000;
    public static final int UNDERLINE = 0x47E8E2D8;

    // --- geometry (logical units) ---
    public static final int LINE = 9;
    public static final int LINE_STEP = 10;

    // --- fonts: nominal glyph sizes used to turn a target size u into a scale ---
    private static final float COLUS_BASE = 9f;
    private static final float SERIF_BASE = 10f;

    /**
     * These styles name fonts supplied by the votivemenu mod; they are applied only when MenuProbe
     * reports it loaded.
     */
    private static final class_2583 COLUS = class_2583.field_24360.method_27704(class_2960.method_60655("votivemenu", "colus"));
    private static final class_2583 SERIF = class_2583.field_24360.method_27704(class_2960.method_60655("votivemenu", "serif"));

    /** Text in the votivemenu colus font when that mod is loaded, plain text otherwise. */
    public static class_2561 colus(String s) {
        class_5250 t = class_2561.method_43470(s);
        return MenuProbe.loaded() ? t.method_10862(COLUS) : t;
    }

    /** Text in the votivemenu serif font when that mod is loaded, plain text otherwise. */
    public static class_2561 serif(String s) {
        class_5250 t = class_2561.method_43470(s);
        return MenuProbe.loaded() ? t.method_10862(SERIF) : t;
    }

    /** Scale that draws colus text at target size u. */
    public static float colusScale(float u) {
        return u / COLUS_BASE;
    }

    /** Scale that draws serif text at target size u (vanilla base when the serif font is absent). */
    public static float serifScale(float u) {
        // Without the serif font, plain text is drawn instead, so the vanilla 9 base keeps the
        // requested size: u 18 gives scale 2, not 1.8.
        return u / (MenuProbe.loaded() ? SERIF_BASE : COLUS_BASE);
    }

    /** Inserts a space between every two characters. */
    public static String spaced(String s) {
        // Capacity 2n covers the 2n-1 output chars; an empty string returns empty.
        StringBuilder sb = new StringBuilder(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) sb.append(' ');
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    // --- shared button plate ---
    public static final class_2960 BUTTON = class_2960.method_60655("votivemenu", "textures/gui/button.png");
    public static final class_2960 BUTTON_HOVER = class_2960.method_60655("votivemenu", "textures/gui/button_hover.png");
    public static final int BUTTON_W = 429;
    public static final int BUTTON_H = 81;

    public static final int PLATE_PAD = 18;

    /** Plate drawn from textures when votivemenu is loaded. */
    public static boolean plateTextures() {
        return MenuProbe.loaded();
    }

    // --- scaled text helpers ---

    public static float width(class_327 tr, class_2561 text, float scale) {
        return tr.method_27525(text) * scale;
    }

    /** Scaled text (with shadow) at (x, y); at scale 1 it is drawn at the rounded position. */
    public static void draw(class_332 ctx, class_327 tr, class_2561 text, float x, float y, float scale, int color) {
        // Scale 1 skips the matrix push and draws at integer pixels, so unscaled text stays crisp.
        if (scale == 1f) {
            ctx.method_27535(tr, text, Math.round(x), Math.round(y), color);
            return;
        }
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0f);
        ctx.method_51448().method_22905(scale, scale, 1f);
        ctx.method_27535(tr, text, 0, 0, color);
        ctx.method_51448().method_22909();
    }

    /** Scaled text with a custom shadow color, both in the same matrix. */
    public static void drawShadowed(
            class_332 ctx, class_327 tr, class_2561 text, float x, float y, float scale, int color, int shadow) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0f);
        ctx.method_51448().method_22905(scale, scale, 1f);
        // Shadow is drawn first at (1, 1) in scaled space, so its offset grows with scale, and the
        // text covers it.
        ctx.method_51439(tr, text, 1, 1, shadow, false);
        ctx.method_51439(tr, text, 0, 0, color, false);
        ctx.method_51448().method_22909();
    }

    /** ARGB with its alpha multiplied by factor (clamped to 0..1). */
    public static int alpha(int argb, float factor) {
        // Only the alpha byte changes; a factor of 0 or below gives fully transparent, 1 or above
        // keeps the original alpha.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, factor)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Scaled text centered at cx. */
    public static void drawCentered(
            class_332 ctx, class_327 tr, class_2561 text, float cx, float y, float scale, int color) {
        draw(ctx, tr, text, cx - width(tr, text, scale) / 2f, y, scale, color);
    }

    /** Width of text drawn by drawTracked (letter spacing em, relative to u). */
    public static float trackedWidth(class_327 tr, String s, float u, float em) {
        float scale = colusScale(u);
        float w = 0f;
        for (int i = 0; i < s.length(); i++) {
            // Spacing is em times u between glyphs only, never after the last one; this must match
            // drawTracked's advance.
            if (i > 0) w += em * u;
            w += tr.method_27525(colus(String.valueOf(s.charAt(i)))) * scale;
        }
        return w;
    }

    /**
     * Per-character letter tracking in the colus font: each glyph is drawn scaled on its own,
     * its x snapped to the screen pixel grid, followed by em * u of spacing.
     */
    public static void drawTracked(
            class_332 ctx, class_327 tr, String s, float x, float y, float u, float em, int color) {
        float scale = colusScale(u);
        // Guarded to at least 1 so the grid snap never divides by zero.
        int pxPerUnit = Math.max(1, VssLayout.scale());
        float cx = x;
        for (int i = 0; i < s.length(); i++) {
            class_2561 t = colus(String.valueOf(s.charAt(i)));
            ctx.method_51448().method_22903();
            // x is snapped to whole screen pixels (1/U of a logical unit) so glyphs do not blur;
            // cx keeps the unrounded value so error does not build up.
            ctx.method_51448().method_46416(Math.round(cx * pxPerUnit) / (float) pxPerUnit, y, 0f);
            ctx.method_51448().method_22905(scale, scale, 1f);
            ctx.method_27535(tr, t, 0, 0, color);
            ctx.method_51448().method_22909();
            cx += tr.method_27525(t) * scale + em * u;
        }
    }

    /** Tracked text centered at cx. */
    public static void drawTrackedCentered(
            class_332 ctx, class_327 tr, String s, float cx, float y, float u, float em, int color) {
        // Width is measured with the same per-character rule, so centring matches the drawn text.
        drawTracked(ctx, tr, s, cx - trackedWidth(tr, s, u, em) / 2f, y, u, em, color);
    }
}
