/*
 * Draws the settings screen's text, backing plates and horizontal gradients; each instance holds
 * only a layout scale `k` and a font. All text goes through `draw`, and the width and height
 * helpers multiply font metrics by the same `textScale`, so measured sizes match drawn ones. The
 * static helpers read the scale factor `gs` afresh on every call.
 */
package ignis.votivess.ui.settings;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Кисть экрана настроек: текст, подложки и градиенты. Своего состояния нет, кроме масштаба и шрифта.
 */
final class SettingsPaint {

    static final int LABEL = 0xFF_CF_C5_B8;
    static final int VALUE = 0xFF_E8_E2_D8;
    // Цвет значения с альфой 0xC0.
    static final int UNIT = 0xC0_E8_E2_D8;
    static final int RULE = 0x59_FF_FF_FF;
    static final int SECTION_RULE = 0x2E_FF_FF_FF;
    static final int TRACK = 0x2E_E8_E2_D8;
    static final int DONE_STROKE = 0x8C_E8_82_3C;

    final float k;
    final class_327 font;

    SettingsPaint(float k, class_327 font) {
        this.k = k;
        this.font = font;
    }

    /**
     * Масштаб текста, округлённый до целого числа физических пикселей: глифы ложатся на пиксельную
     * сетку, а текст не уменьшается ниже одного физического пикселя на единицу GUI.
     */
    static float textScale(float scale) {
        double gs = class_310.method_1551().method_22683().method_4495();
        if (gs <= 0) return scale;
        // The small tolerance stops a value just above a whole number, such as 2.0000001, from
        // rounding up to 3.
        long minPhys = (long) Math.ceil(gs - 0.0001d);
        // The result is rounded to whole physical pixels with a floor of `ceil(gs)`. For example,
        // gs=2 and scale=1.3 gives round(2.6)=3, so 3/2=1.5; gs=3 and scale=0.5 gives
        // max(3,2)/3=1.
        return (float) (Math.max(minPhys, Math.round(scale * gs)) / gs);
    }

    /** Координата, прижатая к ближайшему физическому пикселю. */
    static float snap(float v) {
        double gs = class_310.method_1551().method_22683().method_4495();
        return gs <= 0 ? v : (float) (Math.round(v * gs) / gs);
    }

    void colus(class_332 ctx, String s, float x, float y, float scaleK, int color) {
        draw(ctx, DaldelinTokens.colus(s), x, y, textScale(scaleK), color);
    }

    float colusWidth(String s, float scaleK) {
        return font.method_27525(DaldelinTokens.colus(s)) * textScale(scaleK);
    }

    float colusHeight(float scaleK) {
        return font.field_2000 * textScale(scaleK);
    }

    void serif(class_332 ctx, String s, float x, float y, float scaleK, int color) {
        draw(ctx, DaldelinTokens.serif(s), x, y, textScale(scaleK), color);
    }

    float serifWidth(String s, float scaleK) {
        return font.method_27525(DaldelinTokens.serif(s)) * textScale(scaleK);
    }

    private void draw(class_332 ctx, class_2561 text, float x, float y, float sc, int color) {
        // Push and pop must stay paired. Translating before scaling keeps x and y in unscaled
        // units while the glyphs are drawn scaled at the origin.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(snap(x), snap(y), 0);
        ctx.method_51448().method_22905(sc, sc, 1f);
        ctx.method_51439(font, text, 0, 0, color, true);
        ctx.method_51448().method_22909();
    }

    void plate(class_332 ctx, int x, int y, int w, int h, float alpha) {
        // Near-invisible plates are skipped entirely.
        if (alpha <= 0.02f) return;
        if (DaldelinTokens.plateTextures()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            ctx.method_51422(1f, 1f, 1f, alpha * 0.85f);
            ctx.method_25290(DaldelinTokens.BUTTON_HOVER, x, y, 0, 0, w, h, w, h);
            // The color is reset to opaque white so that the reduced alpha does not carry into
            // later draws.
            ctx.method_51422(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        } else {
            ctx.method_25294(x, y, x + w, y + h, DaldelinTokens.alpha(0xFF4A3822, alpha * 0.85f));
        }
    }

    /** Горизонтальный градиент из 8–32 вертикальных полос. */
    static void gradientH(class_332 ctx, int x0, int y0, int x1, int y1, int left, int right) {
        // The band count is the width divided by 4, clamped to 8..32. A 100-pixel width gives 25
        // bands of 4 pixels.
        int steps = Math.min(32, Math.max(8, (x1 - x0) / 4));
        float step = (float) (x1 - x0) / steps;
        for (int i = 0; i < steps; i++) {
            // Dividing by steps-1 makes the first band exactly `left` and the last exactly
            // `right`.
            float t = i / (float) (steps - 1);
            // Band edges are rounded from the same float positions, so neighbouring bands meet
            // without gaps.
            int sx = Math.round(x0 + i * step);
            int ex = Math.round(x0 + (i + 1) * step);
            ctx.method_25294(sx, y0, ex, y1, lerp(left, right, t));
        }
    }

    private static int lerp(int a, int b, float t) {
        // Alpha is taken with `>>>` so its top bit does not sign-extend. Each channel is then
        // interpolated separately; halfway between 0 and 255 gives round(127.5)=128.
        int aa = a >>> 24, ar = a >> 16 & 0xFF, ag = a >> 8 & 0xFF, ab = a & 0xFF;
        int ba = b >>> 24, br = b >> 16 & 0xFF, bg = b >> 8 & 0xFF, bb = b & 0xFF;
        return Math.round(aa + (ba - aa) * t) << 24
                | Math.round(ar + (br - ar) * t) << 16
                | Math.round(ag + (bg - ag) * t) << 8
                | Math.round(ab + (bb - ab) * t);
    }
}
