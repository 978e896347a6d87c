package ignis.votivess.frame;

import ignis.votivess.model.ProjectState;

/**
 * Кадрирование под выбранную пропорцию.
 *
 * <p>Центр рамки хранится нормированным (0..1), сам прямоугольник
 * собирается заново при каждом вызове.
 */
public final class FrameCrop {

    private FrameCrop() {
    }

    public enum Aspect {

        R16_9("16:9", 16, 9, 640),
        R4_3("4:3", 4, 3, 480),
        R5_4("5:4", 5, 4, 450),
        R1_1("1:1", 1, 1, 360),
        R4_5("4:5", 4, 5, 288);

        public final String id;

        public final int w;

        public final int h;

        public final int fontWidth;

        Aspect(String id, int w, int h, int fontWidth) {
            this.id = id;
            this.w = w;
            this.h = h;
            this.fontWidth = fontWidth;
        }

        /** Пропорция по id; неизвестный или {@code null} id даёт {@link #R16_9}. */
        public static Aspect of(String id) {
            if (id != null) {
                for (Aspect a : values()) {
                    if (a.id.equals(id)) {
                        return a;
                    }
                }
            }
            return R16_9;
        }

        /** Ближайшая к {@code w:h} пропорция из {@link #values()}. */
        public static Aspect nearest(int w, int h) {
            double r = (double) w / Math.max(1, h);
            Aspect best = R16_9;
            double bestD = Double.MAX_VALUE;
            for (Aspect a : values()) {
			// A ratio of 0 (w=0) gives log 0 = -infinity and an infinite distance for every
			// aspect, so the answer stays R16_9.
			final double d = Math.abs(Math.log(r * a.h / a.w)); // в логарифмах: 2:1 и 1:2 одинаково далеки от 1:1
                if (d < bestD) {
                    bestD = d;
                    best = a;
                }
            }
            return best;
        }
    }

    /** Прямоугольник в пикселях кадра. */
    public record Rect(int x, int y, int w, int h) {
    }

    /**
     * Самый большой прямоугольник пропорции {@code a}, влезающий в кадр,
     * сдвинутый так, чтобы не выйти за края. {@code cx}/{@code cy} — центр
     * в долях кадра (0..1); 0.5 — по центру.
     */
    public static Rect rect(int capW, int capH, Aspect a, double cx, double cy) {
        int w;
        int h;
        // Compares capW/capH with a.w/a.h by cross-multiplying in long, with no division and no
        // rounding.
        if ((long) capW * a.h >= (long) capH * a.w) {
			h = capH;                                     // кадр шире пропорции —
            double exact = (double) capH * a.w / a.h;    //  режем по бокам
            // If the gap to the full width is under a pixel, the whole width is kept, so rounding
            // never leaves a one-pixel strip uncropped.
            w = (capW - exact) < 1 ? capW : (int) Math.round(exact);
        } else {
            w = capW;
            double exact = (double) capW * a.h / a.w;   // кадр выше — режем сверху и снизу
            h = (capH - exact) < 1 ? capH : (int) Math.round(exact);
        }
        // Keeps the crop between 1 pixel and the frame size, so the clamp ranges below are never
        // negative.
        w = Math.max(1, Math.min(w, capW));
        h = Math.max(1, Math.min(h, capH));
        // The centre is placed first and then shifted inside the frame; cx=0 pins the crop to the
        // left edge instead of spilling past it.
        int x = clamp((int) Math.round(cx * capW - w / 2.0), 0, capW - w);
        int y = clamp((int) Math.round(cy * capH - h / 2.0), 0, capH - h);
        return new Rect(x, y, w, h);
    }

    /** {@link #rect(int, int, Aspect, double, double)} по id и центру из модели. */
    public static Rect rect(int capW, int capH, String aspect, ProjectState.Vec2 center) {
        return rect(capW, capH, Aspect.of(aspect),
                center == null ? 0.5 : center.x(), center == null ? 0.5 : center.y());
    }

    /** Центр прямоугольника — в долях кадра; {@code [cx, cy]}. */
    public static double[] center(Rect r, int capW, int capH) {
        // This is the inverse of rect for an uncropped centre; after clamping, the centre it
        // returns can differ from the one passed in.
        return new double[]{(r.x + r.w / 2.0) / capW, (r.y + r.h / 2.0) / capH};
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : Math.min(v, hi);
    }
}
