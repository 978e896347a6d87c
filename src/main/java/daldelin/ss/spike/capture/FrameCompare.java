package daldelin.ss.spike.capture;

import java.util.Locale;

/**
 * Сравнение кадра вьюфайндера с захватом: MAE и PSNR без сдвига, а также
 * лучший по MAE сдвиг в пределах [-SHIFT, SHIFT] по обеим осям.
 */
final class FrameCompare {

    private FrameCompare() {
    }

    /** Радиус поиска сдвига в пикселях; MARGIN — отступ от краёв кадра. */
    static final int SHIFT = 3;
    private static final int MARGIN = 5;

    /** MAE + PSNR без сдвига и лучший сдвиг по шкале [-SHIFT, SHIFT]. */
    record Match(double mae0, double psnr0, int bestDx, int bestDy, double maeBest, int w, int h) {
        /** Кадры совпадают: лучший сдвиг нулевой или выигрывает по MAE меньше 0.25. */
        boolean aligned() {
            // A nonzero best shift still counts as aligned when it beats the unshifted MAE by less
            // than 0.25 levels.
            return (bestDx == 0 && bestDy == 0) || (mae0 - maeBest) < 0.25;
        }

        String describe() {
            return String.format(Locale.ROOT,
                    "%s · MAE %.2f, PSNR %.1f дБ · лучший сдвиг (%d, %d) MAE %.2f · %d×%d",
                    aligned() ? "совпадает" : "СДВИГ", mae0, psnr0, bestDx, bestDy, maeBest, w, h);
        }
    }

    /** Блочное усреднение RGBA до tw×th (результат top-down, альфа 255). */
    static byte[] downscale(byte[] rgba, int w, int h, boolean bottomUp, int tw, int th) {
        // Each target pixel averages a source block; the max(+1) keeps every block non-empty when
        // upscaling, so n is never zero.
        byte[] out = new byte[tw * th * 4];
        for (int ty = 0; ty < th; ty++) {
            int sy0 = (int) ((long) ty * h / th);
            int sy1 = Math.max(sy0 + 1, (int) ((long) (ty + 1) * h / th));
            for (int tx = 0; tx < tw; tx++) {
                int sx0 = (int) ((long) tx * w / tw);
                int sx1 = Math.max(sx0 + 1, (int) ((long) (tx + 1) * w / tw));
                long r = 0, g = 0, b = 0;
                int n = 0;
                for (int sy = sy0; sy < sy1; sy++) {
                    // For bottom-up sources rows are read mirrored so the output is always
                    // top-down.
                    int row = (bottomUp ? h - 1 - sy : sy) * w;
                    for (int sx = sx0; sx < sx1; sx++) {
                        int s = (row + sx) * 4;
                        r += rgba[s] & 0xff;
                        g += rgba[s + 1] & 0xff;
                        b += rgba[s + 2] & 0xff;
                        n++;
                    }
                }
                int d = (ty * tw + tx) * 4;
                // Adding n/2 rounds to nearest: sum 5 over n 2 gives 3, not 2.
                out[d] = (byte) ((r + n / 2) / n);
                out[d + 1] = (byte) ((g + n / 2) / n);
                out[d + 2] = (byte) ((b + n / 2) / n);
                out[d + 3] = (byte) 0xff;
            }
        }
        return out;
    }

    /**
     * Оба буфера — top-down RGBA одного размера w×h. Выборка идёт через пиксель
     * по обеим осям, только по каналам RGB.
     */
    static Match compare(byte[] capture, byte[] preview, int w, int h) {
        double mae0 = Double.NaN, mse0 = Double.NaN;
        double best = Double.MAX_VALUE;
        int bestDx = 0, bestDy = 0;
        for (int dy = -SHIFT; dy <= SHIFT; dy++) {
            for (int dx = -SHIFT; dx <= SHIFT; dx++) {
                long abs = 0, sq = 0, n = 0;
                for (int y = MARGIN; y < h - MARGIN; y += 2) {
                    int rowA = y * w;
                    int rowB = (y + dy) * w;
                    for (int x = MARGIN; x < w - MARGIN; x += 2) {
                        int a = (rowA + x) * 4;
                        int b = (rowB + x + dx) * 4;
                        for (int ch = 0; ch < 3; ch++) {
                            int d = (capture[a + ch] & 0xff) - (preview[b + ch] & 0xff);
                            abs += Math.abs(d);
                            sq += (long) d * d;
                        }
                        n += 3;
                    }
                }
                // Frames no larger than 2*MARGIN give no samples; mae0 then stays NaN and maeBest
                // becomes NaN.
                if (n == 0) continue;
                double mae = (double) abs / n;
                if (dx == 0 && dy == 0) {
                    mae0 = mae;
                    mse0 = (double) sq / n;
                }
                // The epsilon keeps ties on the first shift found instead of drifting on rounding
                // noise.
                if (mae < best - 1e-9) {
                    best = mae;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        // Identical frames give MSE 0 and infinite PSNR; MSE 65.025 gives 30 dB.
        double psnr = mse0 > 0 ? 10 * Math.log10(255.0 * 255 / mse0) : Double.POSITIVE_INFINITY;
        return new Match(mae0, psnr, bestDx, bestDy, best == Double.MAX_VALUE ? Double.NaN : best, w, h);
    }
}
