package ignis.votivess.workshop.camera;

import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.frame.FrameCrop;
import ignis.votivess.model.ProjectStore;
import ignis.votivess.render.FrameGeometry;
import ignis.votivess.render.PassDepthGuard;
import ignis.votivess.workshop.Workshop;
import ignis.votivess.workshop.WorkshopSession;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5294;
import net.minecraft.class_638;

/**
 * What a frame point reports about the world, and the projections a grab /
 * hover needs. The unprojector is rebuilt per query from {@link FrameMatrices}
 * and the current frame rect; the only retained state is the sky/fog color.
 */
public final class ScenePick {
    /** What a frame point reports: where it meets the scene, and which way is up. */
    public record Hit(class_243 pos, class_243 normal, boolean surface) {} // surface: a block hit, not the projection plane

    /** Normal reported for plane hits. */
    private static final class_243 UP = new class_243(0, 1, 0);

    /** Sky/fog color at the camera, refreshed by {@link #onAfterTranslucent}. */
    private static final float[] fog = new float[3];
    /**
     * Becomes true on the first capture and false again after reset(); until then the fog color is
     * reported as unknown.
     */
    private static boolean fogSeen;

    private ScenePick() {
    }

    /**
     * The block surface the ray through the frame point meets, else a point on
     * the plane at the own eye height. Null when no ray can be unprojected.
     */
    public static Hit pick(double u, double v) {
        // Rebuilt on every query, so the frame rect always follows the current aspect and capture
        // state.
        PickMath m = math();
        if (m == null) return null;
        double[] r = m.ray(u, v);
        if (r == null) return null;
        // Without a loaded world, block hits are skipped and the ray goes straight to the plane
        // fallback.
        class_638 world = class_310.method_1551().field_1687;
        if (world != null) {
            class_243 from = new class_243(r[0], r[1], r[2]);
            // The block trace stops at RAY_MAX, the same reach the plane hit is limited to.
            class_243 to = from.method_1019(new class_243(r[3], r[4], r[5]).method_1021(PickMath.RAY_MAX));
            class_3965 hit = world.method_17742(new class_3959(from, to,
                    class_3959.class_3960.field_17559, class_3959.class_242.field_1348, class_3726.method_16194()));
            if (hit.method_17783() == class_239.class_240.field_1332) {
                class_2350 side = hit.method_17780();
                class_243 n = new class_243(side.method_10148(), side.method_10164(), side.method_10165());
                // Lifted slightly off the face.
                return new Hit(hit.method_17784().method_1019(n.method_1021(0.02)), n, true);
            }
        }
        // The fallback plane sits at the own eye height, so a miss lands level with the viewer.
        return plane(m.onPlane(r, ownY()));
    }

    /** The point the ray through the frame point meets on the {@code y} plane. */
    public static Hit pickPlane(double u, double v, double y) {
        PickMath m = math();
        if (m == null) return null;
        double[] p = m.onPlane(u, v, y);
        return p == null ? null : plane(p);
    }

    /**
     * Returns frame {u, v}; null before any frame has been captured or when the point is behind
     * the camera.
     */
    public static double[] project(double x, double y, double z) {
        PickMath m = math();
        return m == null ? null : m.project(x, y, z);
    }

    /** The {@code axis} gizmo arrow's tip on screen, or null when it points at the camera. */
    public static double[] axisEnd(double x, double y, double z, int axis) {
        PickMath m = math();
        // 0.16 is the arrow length as a fraction of the camera distance.
        return m == null ? null : m.axisEnd(x, y, z, axis, 0.16);
    }

    /** {@code {uvX, uvY, visible, clearness}} for the sun; hidden outside overworld-style skies. */
    public static float[] sun() {
        class_310 mc = class_310.method_1551();
        class_638 world = mc.field_1687;
        PickMath m = math();
        if (m == null || world == null
                || world.method_28103().method_29992() != class_5294.class_5401.field_25640) {
            // Same hidden layout PickMath.sun uses for a sun behind the camera, with clearness
            // forced to 0.
            return new float[] { 0.5f, 0.5f, 0f, 0f };
        }
        // The sky angle is taken at the current partial tick so it moves smoothly between ticks.
        float angle = world.method_8442(mc.method_60646().method_60637(true));
        // Sun direction from the sky angle.
        return m.sun(-Math.sin(angle),
                Math.cos(angle), 0.0);
    }

    /**
     * The sky/fog color captured at pass depth 0; the fourth component is 1
     * when the color is known (captured, and no Iris shaders), else 0.
     */
    public static float[] fog() {
        // The color is reported as unknown while Iris shaders are active, even when a capture
        // exists.
        boolean known = fogSeen && !PassDepthGuard.irisShaders();
        return new float[] { fog[0], fog[1], fog[2], known ? 1f : 0f };
    }

    /**
     * Captures the shader fog color after translucent rendering, only while the
     * workshop is active, at pass depth 0 and outside shadow passes.
     */
    static void onAfterTranslucent(WorldRenderContext ctx) {
        if (!Workshop.active()) return;
        // Nested passes and shadow passes set their own fog, so only the main pass is sampled.
        if (PassDepthGuard.depth() != 0 || PassDepthGuard.shadowPass()) return;
        float[] color = RenderSystem.getShaderFogColor();
        // The color is copied into the shared array so the returned array is never retained here.
        if (color == null || color.length < 3) return;
        System.arraycopy(color, 0, fog, 0, 3);
        fogSeen = true;
    }

    static void reset() {
        fogSeen = false;
    }

    private static Hit plane(double[] p) {
        return new Hit(new class_243(p[0], p[1], p[2]), UP, false);
    }

    /** The own eye height, else the captured camera's. */
    private static double ownY() {
        double[] eye = CameraRig.ownEye();
        // Assumes FrameMatrices holds a camera, which math() has already checked before the plane
        // fallback reaches here.
        return eye != null ? eye[1] : FrameMatrices.camera().field_1351;
    }

    /** The unprojector for the captured frame, or null before any frame has been captured. */
    static PickMath math() {
        if (!FrameMatrices.valid()) return null;
        int fbW = FrameMatrices.fbW();
        int fbH = FrameMatrices.fbH();
        FrameGeometry.Rect r = frameRect(fbW, fbH);
        class_243 c = FrameMatrices.camera();
        return new PickMath(FrameMatrices.viewProj(), c.field_1352, c.field_1351, c.field_1350,
                fbW, fbH, r.x(), r.y(), r.w(), r.h());
    }

    /**
     * The frame rectangle within {@code fbW}×{@code fbH}: the whole buffer while
     * {@linkplain Workshop#capturing() capturing}, else the rect for the current
     * take's aspect.
     */
    static FrameGeometry.Rect frameRect(int fbW, int fbH) {
        // During capture the whole buffer is the frame, so u,v cover the entire image.
        if (Workshop.capturing()) return new FrameGeometry.Rect(0, 0, fbW, fbH);
        return FrameGeometry.frame(fbW, fbH, FrameCrop.Aspect.of(aspect()));
    }

    /** The current take's aspect, defaulting to 16:9 without a project. */
    private static String aspect() {
        WorkshopSession s = WorkshopSession.current();
        ProjectStore p = s == null ? null : s.project();
        return p == null ? "16:9" : p.state().view().aspect();
    }
}
