package ignis.votivess.render;

import java.util.Locale;
import java.util.function.IntSupplier;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Снимки камеры для журнала снимка: позиция, поворот, последняя проекция мира и
 * номер кадра Iris ({@code SystemTimeUniforms.COUNTER}), если Iris доступен.
 */
final class ShotProbe {

    private ShotProbe() {
    }

    /** Состояние камеры в момент снимка; {@code proj} может быть null, {@code counter} равен -1 без Iris. */
    record Cam(class_243 pos, float yaw, float pitch, Quaternionf rot, Matrix4f proj, int counter) {

        /** Расхождение с другим снимком камеры: позиция, углы, поворот, проекция и фаза по модулю восьми. */
        String delta(Cam o) {
            if (o == null) {
                return "нет";
            }
            // Relative rotation from this camera to o; its angle is 2·atan2(|xyz|, |w|). Taking
            // abs(w) picks the shorter of the two equivalent quaternions, so the result stays
            // within 0..180°.
            var d = new Quaternionf(rot).conjugate().mul(o.rot);
            double v = Math.sqrt((double) d.x * d.x + (double) d.y * d.y + (double) d.z * d.z);
            double angle = Math.toDegrees(2 * Math.atan2(v, Math.abs(d.w)));
            float projDiff = 0;
            if (proj != null && o.proj != null) {
                for (int c = 0; c < 4; c++) {
                    for (int r = 0; r < 4; r++) {
                        // The projection difference is the largest absolute difference of any
                        // single element; it stays 0 when either matrix is missing.
                        projDiff = Math.max(projDiff, Math.abs(proj.get(c, r) - o.proj.get(c, r)));
                    }
                }
            }
            // The phase matches when the frame numbers differ by a multiple of eight (TAA_PERIOD),
            // e.g. 100→116. floorMod keeps a negative difference correct.
            String phase = counter >= 0 && o.counter >= 0
                    ? Math.floorMod(o.counter - counter, ShotRules.TAA_PERIOD) == 0 ? "совпала" : "НЕ совпала" : "?";
            return String.format(Locale.ROOT,
                    "Δпоз %.4f · Δyaw %.3f° Δpitch %.3f° · поворот %.3f° · проекция %.1e · кадр Iris %d→%d (фаза TAA %s)",
                    pos.method_1022(o.pos), o.yaw - yaw, o.pitch - pitch, angle, projDiff,
                    counter, o.counter, phase);
        }
    }

    /**
     * Shared static state, written only from the render thread while the veil or capture is
     * active.
     */
    private static final Matrix4f lastProjection = new Matrix4f();
    private static boolean haveProjection;
    private static boolean irisResolved;
    private static IntSupplier irisCounter;

    /** Запоминает проекцию мира, пока снимок в состоянии вуали или захвата. */
    static void onWorldStart(WorldRenderContext ctx) {
        var s = WorkshopShot.state();
        if (s != WorkshopShot.State.VEIL && s != WorkshopShot.State.CAPTURING) {
            return;
        }
        // The matrix is copied into a buffer that stays; now() hands out its own copy, so later
        // frames do not change a Cam already stored.
        lastProjection.set(ctx.projectionMatrix());
        haveProjection = true;
    }

    /** Позиция, камера, проекция и номер кадра Iris — в момент вызова. */
    static Cam now() {
        // The camera's position, yaw, pitch and rotation are read at the moment of the call, but
        // the projection is from the last world frame that was recorded.
        var c = class_310.method_1551().field_1773.method_19418();
        return new Cam(c.method_19326(), c.method_19330(), c.method_19329(),
                new Quaternionf(c.method_23767()),
                haveProjection ? new Matrix4f(lastProjection) : null,
                irisCounter());
    }

    /** {@code SystemTimeUniforms.COUNTER} Iris, найденный рефлексией один раз; без него — {@code -1}. */
    static int irisCounter() {
        // The lookup runs only once, even when it fails, so a missing Iris costs one reflective
        // lookup, not one per frame.
        if (!irisResolved) {
            irisResolved = true;
            try {
                // Passing false loads the class without initializing it at lookup time.
                var c = Class.forName("net.irisshaders.iris.uniforms.SystemTimeUniforms",
                        false, ShotProbe.class.getClassLoader());
                var counter = c.getField("COUNTER").get(null);
                if (counter instanceof IntSupplier s) {
                    irisCounter = s;
                }
            } catch (Throwable ignored) {
                // Без Iris — счётчик недоступен.
            }
        }
        try {
            return irisCounter == null ? -1 : irisCounter.getAsInt();
        } catch (Throwable t) {
            // If the supplier throws once, it is dropped for good; from then on the result is
            // always -1.
            irisCounter = null;
            return -1;
        }
    }
}
