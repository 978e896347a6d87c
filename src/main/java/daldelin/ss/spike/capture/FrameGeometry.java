package daldelin.ss.spike.capture;

/**
 * Чистая геометрия кадра захвата (без OpenGL).
 */
public final class FrameGeometry {

    private FrameGeometry() {
    }

    /** Прямоугольник x/y/w/h в пикселях. */
    public record Rect(int x, int y, int w, int h) {
        public String toString() {
            return w + "×" + h + (x == 0 && y == 0 ? "" : "+" + x + "+" + y);
        }
    }

    /** Центрированный кроп источника к 16:9. */
    public static Rect crop169(int fbW, int fbH) {
        return fit(fbW, fbH, 16, 9);
    }

    /** Центрированный вписанный прямоугольник формата {@code f}. */
    public static Rect fit(int outerW, int outerH, ViewFormat f) {
        return fit(outerW, outerH, f.num, f.den);
    }

    private static Rect fit(int outerW, int outerH, int num, int den) {
        int w, h;
        // Compares aspect ratios by cross-multiplying in long to avoid division and int overflow.
        if ((long) outerW * den >= (long) outerH * num) {
            // внешний шире целевого: режем по ширине
            h = outerH;
            w = (int) Math.round((double) outerH * num / den);
            if (w > outerW) w = outerW;
        } else {
            w = outerW;
            h = (int) Math.round((double) outerW * den / num);
            if (h > outerH) h = outerH;
        }
        // Never returns an empty rectangle, even for a zero-size outer area.
        w = Math.max(1, w);
        h = Math.max(1, h);
        return new Rect((outerW - w) / 2, (outerH - h) / 2, w, h);
    }

    /**
     * Отношение высоты формата {@code f}, вписанного в 16:9-кроп буфера, к
     * высоте всего буфера.
     */
    public static double fovTanScale(int fbW, int fbH, ViewFormat f) {
        Rect c = crop169(fbW, fbH);
        Rect inC = fit(c.w(), c.h(), f); // вложенный fit: формат внутри кропа
        return (double) inC.h() / fbH;
    }
}
