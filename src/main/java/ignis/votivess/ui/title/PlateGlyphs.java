/*
 * Shared drawing helpers for plates, each stateless and built only from filled rectangles. border
 * draws a one-pixel frame, spinner animates eight dots around a circle from the millisecond clock,
 * and cross draws a 7×7 glyph from a bit mask, which crossIn centres in a square.
 */
package ignis.votivess.ui.title;

import ignis.votivess.ui.DaldelinTokens;

import net.minecraft.class_156;
import net.minecraft.class_332;

/**
 * Общая графика плашек: рамка, спиннер и крест.
 * Крест — битовая маска 7×7.
 */
final class PlateGlyphs {

    private PlateGlyphs() {}

    /**
     * One byte per row, where bit 6 is column 0 and bit 0 is column 6, matching the shift in
     * cross.
     */
    private static final byte[] CROSS_ROWS = {
            0b1000001,
            0b0100010,
            0b0010100,
            0b0001000,
            0b0010100,
            0b0100010,
            0b1000001,
    };

    /** Рамка толщиной в пиксель по периметру. */
    static void border(class_332 ctx, int x, int y, int w, int h, int color) {
        ctx.method_25294(x, y, x + w, y + 1, color);
        // Top and bottom rows span the full width, and the side columns below skip those corner
        // pixels.
        ctx.method_25294(x, y + h - 1, x + w, y + h, color);
        ctx.method_25294(x, y + 1, x + 1, y + h - 1, color);
        ctx.method_25294(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    private static final int DOTS = 8;
    /**
     * Time for the bright head to go once around the circle.
     */
    private static final long SPIN_MS = 800L;
    /**
     * Lowest brightness, held by the dot just ahead of the head.
     */
    private static final float DIM = 0.15f;

    /** Точки по кругу с хвостом, обегающим по часовой. */
    static void spinner(class_332 ctx, int x, int y, int size, int color, float alpha) {
        float cx = x + size / 2f;
        float cy = y + size / 2f;
        // The 1.5 inset keeps the 2×2 dots inside the size box.
        float radius = size / 2f - 1.5f;
        long phase = class_156.method_658() % SPIN_MS;
        // Head position as a fraction of a turn, from 0 up to just under 1.
        float head = phase / (float) SPIN_MS;
        for (int i = 0; i < DOTS; i++) {
            float at = i / (float) DOTS;
            // How far the head has moved past this dot, wrapped into 0..1; head 0.1 and dot 0.25
            // give -0.15 + 1 = 0.85, so fade = 0.15 + 0.85 × 0.15 = 0.2775.
            float behind = head - at;
            if (behind < 0f) behind += 1f;
            float fade = DIM + (1f - DIM) * (1f - behind);
            double angle = at * Math.PI * 2 - Math.PI / 2; // нулевая — сверху
            // Minus one centres the 2×2 dot on the computed point.
            int dx = Math.round(cx + (float) Math.cos(angle) * radius) - 1;
            int dy = Math.round(cy + (float) Math.sin(angle) * radius) - 1;
            ctx.method_25294(dx, dy, dx + 2, dy + 2, DaldelinTokens.alpha(color, fade * alpha));
        }
    }

    private static final int CROSS = 7;

    /** Крест 7×7 с top-left (x, y). */
    static void cross(class_332 ctx, int x, int y, int color, float alpha) {
        int cell = DaldelinTokens.alpha(color, alpha);
        for (int row = 0; row < CROSS; row++) {
            int bits = CROSS_ROWS[row];
            for (int col = 0; col < CROSS; col++) {
                // Tests the bit for this column, counting from the high end of the 7-bit row.
                if ((bits & (1 << (CROSS - 1 - col))) != 0) {
                    ctx.method_25294(x + col, y + row, x + col + 1, y + row + 1, cell);
                }
            }
        }
    }

    /** Крест по центру квадрата size×size с top-left (x, y). */
    static void crossIn(class_332 ctx, int x, int y, int size, int color, float alpha) {
        // Integer centring: for size 11, (11 - 7) / 2 = 2 pixels in from each edge.
        cross(ctx, x + (size - CROSS) / 2, y + (size - CROSS) / 2, color, alpha);
    }
}
