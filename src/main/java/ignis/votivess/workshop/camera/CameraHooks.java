package ignis.votivess.workshop.camera;

import ignis.votivess.core.Consts;
import ignis.votivess.render.FrameCopy;
import ignis.votivess.render.WorkshopShot;
import ignis.votivess.workshop.Workshop;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Matrix4f;

/**
 * Точки, через которые ванильный рендер спрашивает мастерскую: FOV, проекция,
 * скрытие подписей и собственного тела.
 */
public final class CameraHooks {

    private CameraHooks() {
    }

    /** FOV предпросмотра мастерской. */
    static volatile double previewFov = 70.0;

    /**
     * Off by default; fov() returns the vanilla value until this is set.
     */
    static volatile boolean fovOn;

    /** Показывать ли подписи сущностей, пока мастерская активна. */
    static volatile boolean nameTags;

    /** Сколько раз тело игрока было скрыто у камеры. */
    static long selfHidden;

    public static void onBeforeHud() {
        FrameCopy.onBeforeHud();
    }

    /**
     * Подменяет FOV на FOV предпросмотра, пока мастерская активна и подмена включена.
     * На съёмке тангенс половины угла масштабируется {@link WorkshopShot#fovTanScale()}.
     */
    public static double fov(double original) {
        if (!fovOn || !Workshop.active()) {
            return original;
        }
        double f = previewFov;

        if (Workshop.capturing()) {
            double k = WorkshopShot.fovTanScale();
            // Scales the tangent of the half-angle, not the angle: 70° with k=0.5 gives 2·atan(tan
            // 35°·0.5) ≈ 38.6°.
            f = Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(f) / 2.0) * k));
            WorkshopShot.noteFovExp(f);
        }
        // Recorded after scaling, so during capture it holds the exposure FOV, not previewFov.
        lastFovOut = f;
        return f;
    }

    /** Последний отданный FOV. */
    static volatile double lastFovOut = Double.NaN;

    /** На съёмке проекционную матрицу строит {@link WorkshopShot#captureProjection(Matrix4f)}. */
    public static Matrix4f projection(Matrix4f m) {
        // Both flags are required; capturing alone leaves the vanilla matrix untouched.
        return Workshop.capturing() && Workshop.active() ? WorkshopShot.captureProjection(m) : m;
    }

    /**
     * @return {@code true} — подпись не рисуем.
     */
    public static boolean hideLabel() {
        return !nameTags && Workshop.active();
    }

    /**
     * Скрывает игрока, если его глаза ближе 0,6 блока к камере {@code (cx, cy, cz)}.
     */
    public static boolean hideSelf(class_1297 entity, double cx, double cy, double cz) {
        if (!(entity instanceof class_1657) || !Workshop.active()) {
            return false;
        }
        // Uses the current partial tick so the eye position matches the rendered frame.
        float td = class_310.method_1551().method_60646().method_60637(false);
        class_243 eye = entity.method_5836(td);
        double dx = eye.field_1352 - cx, dy = eye.field_1351 - cy, dz = eye.field_1350 - cz;
        // Comparing squared distance with the squared radius avoids a square root.
        boolean hide = dx * dx + dy * dy + dz * dz < Consts.SELF_HIDE_RADIUS * Consts.SELF_HIDE_RADIUS;
        if (hide) {
            selfHidden++;
        }
        return hide;
    }
}
