package ignis.votivess.render;

import ignis.votivess.frame.FrameCrop;

/**
 * Геометрия кадра шота: центрированный crop 16:9 из фреймбуфера и вписанный в
 * него кадр заданной формы. Без GL — чистая геометрия.
 */
public final class FrameGeometry {

    private FrameGeometry() {}

    public record Rect(int x, int y, int w, int h) {
        @Override
        public String toString() {
            return w + "×" + h + (x == 0 && y == 0 ? "" : "+" + x + "+" + y);
        }
    }

    /** Наибольший прямоугольник 16:9 по центру фреймбуфера. */
    public static Rect crop169(int fbW, int fbH) {
        // Every frame is laid out inside this 16:9 area first, not inside the raw framebuffer.
        return fit(fbW, fbH, FrameCrop.Aspect.R16_9);
    }

    /** Наибольший прямоугольник формы {@code a}, вписанный по центру в {@code (outerW, outerH)}. */
    public static Rect fit(int outerW, int outerH, FrameCrop.Aspect a) {
        FrameCrop.Rect r = FrameCrop.rect(outerW, outerH, a, 0.5, 0.5);
        return new Rect(r.x(), r.y(), r.w(), r.h());
    }

    /** Отношение высоты кадра шота к высоте фреймбуфера. */
    public static double fovTanScale(int fbW, int fbH, FrameCrop.Aspect a) {
        // Scale of the vertical view tangent: e.g. 1920×1200 crops to 1920×1080, and a 16:9 frame
        // gives 1080/1200 = 0.9.
        return (double) frame(fbW, fbH, a).h() / fbH;
    }

    /** Кадр формы {@code a}, вписанный в crop 16:9, в координатах фреймбуфера. */
    public static Rect frame(int fbW, int fbH, FrameCrop.Aspect a) {
        Rect c = crop169(fbW, fbH);
        Rect g = fit(c.w(), c.h(), a);
        // fit() returns offsets relative to the crop, so the crop origin is added to get
        // framebuffer coordinates.
        return new Rect(c.x() + g.x(), c.y() + g.y(), g.w(), g.h());
    }
}
