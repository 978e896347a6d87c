/*
 * Compares a captured frame with a preview frame using only static, stateless helpers. resample
 * and downscale build one area-weight table per axis (Axis) and produce top-down RGBA. compare
 * scores integer shifts within SHIFT on a half-density grid, picks the lowest MAE, and then
 * refines each axis to a fraction of a pixel with full-density fullMae samples passed to vertex.
 * ssim and hfStd are separate luma metrics on equally sized top-down buffers.
 */
package ignis.votivess.render;

import java.util.Arrays;
import java.util.Locale;

/**
 * Сравнение кадра-захвата с кадром-предпросмотром: MAE/PSNR, поиск целого и
 * дробного сдвига, SSIM и высокочастотная энергия.
 */
final class FrameCompare {

    /** Наибольший целый сдвиг, который перебираем (пикселей). */
    static final int SHIFT = 3;
    /**
     * The border skipped by compare must exceed SHIFT so that y+dy and x+dx stay inside the frame;
     * fullMae uses MARGIN+1, which covers shifts up to SHIFT+1.
     */
    private static final int MARGIN = 5;

    private FrameCompare() {}

    /** Итог сравнения кадров. */
    record Match(double mae0, double psnr0, int bestDx, int bestDy, double maeBest,
                 double subDx, double subDy, int w, int h) {

        /** Сдвига нет или он почти ничего не даёт по MAE. */
        boolean aligned() {
            // A nonzero shift still counts as aligned when it gains under 0.25 MAE, e.g. mae0 2.0
            // against maeBest 1.9.
            return (bestDx == 0 && bestDy == 0) || mae0 - maeBest < 0.25;
        }

        String describe() {
            return String.format(java.util.Locale.ROOT,
                    "%s · MAE %.2f, PSNR %.1f дБ · лучший сдвиг (%d, %d) MAE %.2f · дробный (%+.2f, %+.2f) px · %d×%d",
                    aligned() ? "совпадает" : "СДВИГ", mae0, psnr0, bestDx, bestDy, maeBest,
                    subDx, subDy, w, h);
        }
    }

    /** Уменьшает весь кадр RGBA до {@code tw×th} усреднением по площади. */
    static byte[] downscale(byte[] rgba, int w, int h, boolean bottomUp, int tw, int th) {
        return resample(rgba, w, h, bottomUp, 0, 0, w, h, tw, th);
    }

    /**
     * Как {@link #downscale}, но берёт только прямоугольник
     * {@code (x0, y0)–(x0+sw, y0+sh)} исходника. Выход — RGBA сверху вниз, alpha 255.
     */
    static byte[] resample(byte[] rgba, int w, int h, boolean bottomUp,
                           double x0, double y0, double sw, double sh, int tw, int th) {
        // The x table is built once and reused for every source row; only the y table changes with
        // the output row.
        Axis ax = new Axis(w, x0, sw, tw);
        Axis ay = new Axis(h, y0, sh, th);
        // Накопитель одной выходной строки (RGB).
        double[] row = new double[tw * 3];
        byte[] out = new byte[tw * th * 4];
        for (int ty = 0; ty < th; ty++) {
            java.util.Arrays.fill(row, 0);
            // start[ty] through start[ty+1] is the range of table entries for the source rows that
            // cover output row ty.
            for (int k = ay.start[ty]; k < ay.start[ty + 1]; k++) {
                int sy = ay.index[k];
                double wy = ay.weight[k];
                // bottomUp: строка 0 исходника — нижняя.
                int srow = (bottomUp ? h - 1 - sy : sy) * w;
                for (int tx = 0; tx < tw; tx++) {
                    double r = 0, g = 0, b = 0;
                    for (int j = ax.start[tx]; j < ax.start[tx + 1]; j++) {
                        int s = (srow + ax.index[j]) * 4;
                        double wx = ax.weight[j];
                        r += (rgba[s] & 0xFF) * wx;
                        g += (rgba[s + 1] & 0xFF) * wx;
                        b += (rgba[s + 2] & 0xFF) * wx;
                    }
                    // The weight is the product of the x and y weights; each axis's weights sum to
                    // 1 per output pixel, so the sum is an area average.
                    row[tx * 3] += r * wy;
                    row[tx * 3 + 1] += g * wy;
                    row[tx * 3 + 2] += b * wy;
                }
            }
            for (int tx = 0; tx < tw; tx++) {
                int d = (ty * tw + tx) * 4;
                // Rounding can still land just outside 0..255 through floating error, so the value
                // is clamped before the byte cast.
                out[d] = (byte) clamp(Math.round(row[tx * 3]));
                out[d + 1] = (byte) clamp(Math.round(row[tx * 3 + 1]));
                out[d + 2] = (byte) clamp(Math.round(row[tx * 3 + 2]));
                out[d + 3] = (byte) 0xFF;
            }
        }
        return out;
    }

    /** Веса по одной оси: доля площади исходного пикселя в выходном. */
    private static final class Axis {
        final int[] start;
        final int[] index;
        final double[] weight;

        Axis(int n, double from, double span, int tn) {
            // s is source pixels per output pixel; for n=span=1920 and tn=480, s=4 and output t=1
            // covers [4,8) with four weights of 0.25.
            double s = span / tn;
            start = new int[tn + 1];
            // ширина выходного пикселя в исходных плюс запас на края
            int cap = tn * ((int) Math.ceil(s) + 3);
            int[] idx = new int[cap];
            double[] wt = new double[cap];
            int k = 0;
            for (int t = 0; t < tn; t++) {
                start[t] = k;
                double a = from + t * s, b = from + (t + 1) * s;
                int i0 = (int) Math.floor(a), i1 = (int) Math.ceil(b);
                for (int i = i0; i < i1; i++) {
                    // Partial cover example: s=1.5, t=1 gives [1.5,3), so pixel 1 gets 0.5/1.5=1/3
                    // and pixel 2 gets 1/1.5=2/3.
                    double cover = Math.min(b, i + 1) - Math.max(a, i);
                    // Floating error at exact integer edges can yield near-zero slivers; these are
                    // dropped, not stored.
                    if (cover <= 1e-12) continue;
                    // Indices outside the image, from a rectangle reaching past an edge, reuse the
                    // nearest edge pixel.
                    idx[k] = Math.max(0, Math.min(n - 1, i));
                    wt[k] = cover / s;
                    k++;
                }
            }
            start[tn] = k;
            // Trims the arrays to the entries actually written.
            index = java.util.Arrays.copyOf(idx, k);
            weight = java.util.Arrays.copyOf(wt, k);
        }
    }

    /** Ограничивает значение диапазоном 0..255. */
    private static long clamp(long v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    /**
     * Сравнивает два кадра w×h (RGBA) при целых сдвигах до {@link #SHIFT};
     * лучший выбирается по MAE, дробная часть — по параболе.
     */
    static Match compare(byte[] capture, byte[] preview, int w, int h) {
        // Indexed [dy+SHIFT][dx+SHIFT]; after the loop only the centre cell is read.
        double[][] mae = new double[SHIFT * 2 + 1][SHIFT * 2 + 1];
        double mse0 = Double.NaN;
        double best = Double.MAX_VALUE;
        int bestDx = 0, bestDy = 0;

        for (int dy = -SHIFT; dy <= SHIFT; dy++) {
            for (int dx = -SHIFT; dx <= SHIFT; dx++) {
                long abs = 0, sq = 0, n = 0;
                // Прореживаем вдвое по обеим осям.
                for (int y = MARGIN; y < h - MARGIN; y += 2) {
                    // Capture pixel (x, y) is compared with preview pixel (x+dx, y+dy).
                    int rowA = y * w, rowB = (y + dy) * w;
                    for (int x = MARGIN; x < w - MARGIN; x += 2) {
                        int a = (rowA + x) * 4;
                        int b = (rowB + x + dx) * 4;
                        for (int ch = 0; ch < 3; ch++) { // alpha не сравниваем
                            int diff = (capture[a + ch] & 0xFF) - (preview[b + ch] & 0xFF);
                            abs += Math.abs(diff);
                            sq += diff * diff;
                        }
                        n += 3;
                    }
                }
                // n stays 0 when a side is at most 2·MARGIN; that shift gets NaN and cannot become
                // best.
                double m = n == 0 ? Double.NaN : (double) abs / n;
                mae[dy + SHIFT][dx + SHIFT] = m;
                if (n == 0) continue;
                if (dx == 0 && dy == 0) mse0 = (double) sq / n;
                // Ties keep the shift found earlier in scan order, which starts at (−SHIFT,
                // −SHIFT).
                if (m < best - 1e-9) {
                    best = m;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }

        // mae0 comes from the sparse grid, while c0 below is full-density.
        double mae0 = mae[SHIFT][SHIFT];
        // Дробную часть уточняем параболой по полной (без прореживания) метрике вокруг лучшего сдвига.
        double c0 = fullMae(capture, preview, w, h, bestDx, bestDy);
        double subDx = bestDx + vertex(
                fullMae(capture, preview, w, h, bestDx - 1, bestDy), c0,
                fullMae(capture, preview, w, h, bestDx + 1, bestDy));
        double subDy = bestDy + vertex(
                fullMae(capture, preview, w, h, bestDx, bestDy - 1), c0,
                fullMae(capture, preview, w, h, bestDx, bestDy + 1));

        // PSNR uses the sparse unshifted MSE; zero MSE, or NaN when no samples exist, both give
        // positive infinity.
        double psnr = mse0 > 0 ? 10 * Math.log10(255.0 * 255.0 / mse0) : Double.POSITIVE_INFINITY;
        // best keeps its start value only when no shift had samples, and is then reported as NaN.
        return new Match(mae0, psnr, bestDx, bestDy,
                best == Double.MAX_VALUE ? Double.NaN : best, subDx, subDy, w, h);
    }

    /** MAE без прореживания при данном смещении. */
    private static double fullMae(byte[] capture, byte[] preview, int w, int h, int dx, int dy) {
        // Beyond SHIFT+1 the margin of 6 would no longer keep reads in range; NaN makes vertex
        // return 0.
        if (Math.abs(dx) > SHIFT + 1 || Math.abs(dy) > SHIFT + 1) return Double.NaN;
        int m = MARGIN + 1;
        long abs = 0, n = 0;
        for (int y = m; y < h - m; y++) {
            int rowA = y * w, rowB = (y + dy) * w;
            for (int x = m; x < w - m; x++) {
                int a = (rowA + x) * 4, b = (rowB + x + dx) * 4;
                for (int ch = 0; ch < 3; ch++) abs += Math.abs((capture[a + ch] & 0xFF) - (preview[b + ch] & 0xFF));
                n += 3;
            }
        }
        return n == 0 ? Double.NaN : (double) abs / n;
    }

    /** Средний SSIM по окнам 8×8 на яркости. */
    static double ssim(byte[] a, byte[] b, int w, int h) {
        // Standard SSIM stabilizers with K1=0.01, K2=0.03 and L=255.
        double c1 = (0.01 * 255) * (0.01 * 255), c2 = (0.03 * 255) * (0.03 * 255);
        double sum = 0;
        int n = 0;
        // Only whole 8×8 blocks count; right and bottom strips narrower than 8 are ignored.
        for (int y0 = 0; y0 + 8 <= h; y0 += 8) {
            for (int x0 = 0; x0 + 8 <= w; x0 += 8) {
                double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
                for (int y = y0; y < y0 + 8; y++) {
                    for (int x = x0; x < x0 + 8; x++) {
                        int i = (y * w + x) * 4;
                        double la = luma(a, i), lb = luma(b, i);
                        sa += la;
                        sb += lb;
                        saa += la * la;
                        sbb += lb * lb;
                        sab += la * lb;
                    }
                }
                double k = 64;
                // Means, population variances and covariance over the 64 pixels of the block.
                double ma = sa / k, mb = sb / k, va = saa / k - ma * ma, vb = sbb / k - mb * mb, cov = sab / k - ma * mb;
                sum += ((2 * ma * mb + c1) * (2 * cov + c2)) / ((ma * ma + mb * mb + c1) * (va + vb + c2));
                n++;
            }
        }
        // NaN when the image is smaller than 8 in either dimension.
        return n == 0 ? Double.NaN : sum / n;
    }

    /** Высокочастотная энергия: std(яркость − среднее 3×3) по внутренним пикселям. */
    static double hfStd(byte[] img, int w, int h) {
        double s = 0, ss = 0;
        long n = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                double around = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    // The 3×3 mean includes the centre pixel itself.
                    for (int dx = -1; dx <= 1; dx++) around += luma(img, ((y + dy) * w + x + dx) * 4);
                }
                double d = luma(img, (y * w + x) * 4) - around / 9.0;
                s += d;
                ss += d * d;
                n++;
            }
        }
        if (n == 0) return 0;
        double m = s / n;
        // Clamping at 0 absorbs tiny negative variance from rounding.
        return Math.sqrt(Math.max(0, ss / n - m * m));
    }

    private static double luma(byte[] rgba, int i) {
        // Rec. 709 luma weights; alpha is ignored.
        return 0.2126 * (rgba[i] & 0xFF) + 0.7152 * (rgba[i + 1] & 0xFF) + 0.0722 * (rgba[i + 2] & 0xFF);
    }

    /** Вершина параболы по трём пробам; b — в середине, a и c по краям. */
    static double vertex(double a, double b, double c) {
        if (Double.isNaN(a) || Double.isNaN(c)) return 0;
        // The slope is taken from the steeper side: a=3, b=1, c=2 gives den=4 and (3−2)/4=+0.25,
        // toward the lower neighbour c.
        double den = 2 * (Math.max(a, c) - b);
        // A centre no lower than the higher neighbour gives no fractional offset.
        if (den <= 1e-12) return 0; // плоское дно
        // The clamp keeps the refined value within half a pixel of the integer best.
        return Math.max(-0.5, Math.min(0.5, (a - c) / den));
    }
}
