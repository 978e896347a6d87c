package ignis.votivess.workshop.camera;

import ignis.votivess.render.FrameCopy;
import ignis.votivess.render.FrameGeometry;
import ignis.votivess.workshop.Workshop;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Матрицы текущего кадра: viewProj и её обратная, плюс позиция камеры.
 * Два преобразования:
 *  - мир → окно: {@link #project(class_243)};
 *  - окно → мир: {@link #ray(double, double)}.
 * <p>
 * Захват — раз за кадр, {@link #capturedFrame} отсекает повторы.
 */
public final class FrameMatrices {

    private FrameMatrices() {
    }

    private static final Matrix4f viewProj = new Matrix4f();
    private static final Matrix4f inverse = new Matrix4f();
    private static class_243 camera = class_243.field_1353;
    private static int fbW = 1, fbH = 1;
    private static boolean valid;
    private static long capturedFrame = Long.MIN_VALUE;

    /** Захват матриц из живого кадра. */
    static void onStart(WorldRenderContext ctx) {
        if (!Workshop.active()) {
            // Вне станка матрицы не читаются.
            valid = false;
            return;
        }
        long f = FrameCopy.frames();
        // Several render callbacks can fire in one frame, but only the first one captures.
        if (f == capturedFrame) return;
        capturedFrame = f;
        // viewProj = projection · position; координаты относительно камеры.
        ctx.projectionMatrix().mul(ctx.positionMatrix(), viewProj);
        viewProj.invert(inverse);
        camera = ctx.camera().method_19326();
        var mc = class_310.method_1551();
        // The clamp to 1 keeps the divisions in ray() from dividing by zero on a minimized window.
        fbW = Math.max(1, mc.method_22683().method_4489());
        fbH = Math.max(1, mc.method_22683().method_4506());
        valid = true;
    }

    /** Есть ли захваченный кадр с действительными матрицами. */
    public static boolean valid() {
        return valid;
    }

    public static class_243 camera() {
        return camera;
    }

    static Matrix4f viewProj() {
        // A copy is returned so callers cannot change the shared matrix.
        return new Matrix4f(viewProj);
    }

    static int fbW() {
        return fbW;
    }

    static int fbH() {
        return fbH;
    }

    /** Мировая точка → пикселы окна {@code {x, y, ndcZ}} относительно кадра
     *  (x вправо, y вниз). Точка за камерой — {@code null}. */
    public static double[] project(class_243 p) {
        if (!valid) return null;
        var clip = new Vector4f((float) (p.field_1352 - camera.field_1352),
                (float) (p.field_1351 - camera.field_1351),
                (float) (p.field_1350 - camera.field_1350), 1f).mul(viewProj);
        // w ≤ 0 means the point is at or behind the eye plane, where dividing would flip it.
        if (clip.w <= 1e-6f) return null;
        double nx = clip.x / clip.w, ny = clip.y / clip.w;
        // NDC −1…1 maps to pixels: for example nx=0 gives fbW/2, and ny=1 gives y=0 at the top.
        return new double[]{(nx * 0.5 + 0.5) * fbW, (0.5 - ny * 0.5) * fbH, clip.z / clip.w};
    }

    /** Пиксел окна → луч {@code {origin, dir}} с единичным направлением, или
     *  {@code null}. */
    public static class_243[] ray(double px, double py) {
        if (!valid) return null;
        float nx = (float) (px / fbW * 2.0 - 1.0);
        float ny = (float) (1.0 - py / fbH * 2.0);
        // NDC z of −1 and 1 are the near and far planes; unprojecting both gives two points on the
        // pixel's ray.
        var near = new Vector4f(nx, ny, -1f, 1f).mul(inverse);
        var far = new Vector4f(nx, ny, 1f, 1f).mul(inverse);
        if (Math.abs(near.w) < 1e-9f || Math.abs(far.w) < 1e-9f) return null;
        var n = new class_243(near.x / near.w, near.y / near.w, near.z / near.w);
        var f = new class_243(far.x / far.w, far.y / far.w, far.z / far.w);
        var dir = f.method_1020(n).method_1029();
        // The inverse works in camera-relative space, so the origin is shifted back into world
        // coordinates.
        return new class_243[]{camera.method_1019(n), dir};
    }

    /** Доли кадра 16:9 (u, v ∈ [0;1]) → пикселы окна, через
     *  {@link FrameGeometry#crop169}. */
    public static double[] viewfinderToWindow(double u, double v) {
        var c = FrameGeometry.crop169(fbW, fbH);
        return new double[]{c.x() + u * c.w(), c.y() + v * c.h()};
    }

    /** Обратный переход: пиксел окна → доли кадра {@code {u, v}}. Точка
     *  вне кадра даёт u,v за пределами [0;1]. */
    public static double[] windowToViewfinder(double px, double py) {
        var c = FrameGeometry.crop169(fbW, fbH);
        // A degenerate crop with w or h equal to 0 would give infinite or NaN values.
        return new double[]{(px - c.x()) / c.w(), (py - c.y()) / c.h()};
    }

    /** Сброс захваченного кадра. */
    static void reset() {
        valid = false;
        capturedFrame = Long.MIN_VALUE;
    }
}
