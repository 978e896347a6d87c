package ignis.votivess.workshop.camera;

import org.joml.Matrix4f;
import org.joml.Vector4f;

// Pure WORLD-space projection/unprojection. Holds no client or ReplayMod state,
// so it is constructible from any view-projection matrix + camera position.
// ScenePick builds one per query from the captured FrameMatrices and the frame
// rect, then geometry comes from project()/onPlane().
final class PickMath {
    /**
     * Upper bound on a plane hit's ray parameter; with a unit direction it is a distance in
     * blocks, and pick() casts the block ray this far too.
     */
    static final double RAY_MAX = 64; // blocks
    static final double MISS_BLOCKS = 8; // horizon fallback for off-plane rays
    static final double AXIS_FACING_DEG = 6; // an axis pointed at the camera has a degenerate screen projection

    private final Matrix4f viewProj;
    private final Matrix4f inverse;
    private final double camX, camY, camZ;
    private final int fbW, fbH;
    private final double fx, fy, fw, fh;

    PickMath(Matrix4f viewProj, double camX, double camY, double camZ,
             int fbW, int fbH, int fx, int fy, int fw, int fh) {
        // Both matrices are built fresh from the argument, so later changes to the caller's matrix
        // do not reach this instance.
        this.viewProj = new Matrix4f(viewProj);
        this.inverse = new Matrix4f(viewProj).invert();
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
        // Sizes are clamped to at least 1 so the divisions in ray() and toFrame() never divide by
        // zero.
        this.fbW = Math.max(1, fbW);
        this.fbH = Math.max(1, fbH);
        this.fx = fx;
        this.fy = fy;
        this.fw = Math.max(1, fw);
        this.fh = Math.max(1, fh);
    }

    /** World point -> {frameU, frameV}; null when behind the camera. */
    double[] project(double x, double y, double z) {
        // Project from the camera-relative delta, not the absolute point, to
        // keep float32 precision at world scale.
        Vector4f c = new Vector4f((float) (x - camX), (float) (y - camY), (float) (z - camZ), 1f).mul(viewProj);
        // A non-positive w means the point is at or behind the eye, so a perspective divide would
        // mirror it onto the screen.
        if (c.w <= 1.0e-6f) return null; // behind the camera
        return toFrame(c.x / c.w, c.y / c.w);
    }

    /**
     * World ray through frame point {frameU, frameV}:
     * {ox,oy,oz, dx,dy,dz} with a unit direction, or null when the matrix does
     * not unproject to a usable ray. Points outside the frame are not rejected.
     */
    double[] ray(double u, double v) {
        // Frame coordinates are fractions of the frame rect: u=0.5 in a rect at fx=160 with
        // fw=1600 gives px=960.
        double px = fx + u * fw;
        double py = fy + v * fh;
        // Pixel -> NDC (clip y is up, window y is down).
        float nx = (float) (px / fbW * 2 - 1);
        float ny = (float) (1 - py / fbH * 2);
        // NDC z of -1 and 1 are the near and far planes, so the two points span the whole visible
        // depth along this pixel.
        Vector4f near = new Vector4f(nx, ny, -1, 1).mul(inverse);
        Vector4f far = new Vector4f(nx, ny, 1, 1).mul(inverse);
        // A degenerate matrix unprojects to w ≈ 0; treat the ray as rejected.
        if (Math.abs(near.w) < 1.0e-9f || Math.abs(far.w) < 1.0e-9f) return null;
        double ax = near.x / near.w, ay = near.y / near.w, az = near.z / near.w;
        double dx = far.x / far.w - ax, dy = far.y / far.w - ay, dz = far.z / far.w - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Written as a negated comparison so a NaN length is rejected along with a zero one.
        if (!(len > 1.0e-12)) return null;
        // The origin is unprojected relative to the camera, so the camera position is added back
        // to give world space.
        return new double[] { camX + ax, camY + ay, camZ + az, dx / len, dy / len, dz / len };
    }

    /**
     * Ray → horizontal plane at {@code y}; on a miss (parallel, too far, or the
     * point lies behind the ray origin) the point {@link #MISS_BLOCKS} out along
     * the ray's horizontal direction. Null only when no ray can be unprojected.
     */
    double[] onPlane(double u, double v, double y) {
        double[] r = ray(u, v);
        return r == null ? null : onPlane(r, y);
    }

    /** {@link #onPlane(double, double, double)} against a ray already unprojected once. */
    static double[] onPlane(double[] r, double y) {
        // r[4] is the direction's y; near zero the ray runs parallel to the plane and t would blow
        // up.
        if (Math.abs(r[4]) > 1.0e-9) {
            double t = (y - r[1]) / r[4];
            // t>0 keeps only points in front of the origin; because the direction is unit length,
            // t is also the distance.
            if (t > 0 && t <= RAY_MAX) return new double[] { r[0] + r[3] * t, y, r[2] + r[5] * t };
        }
        // Parallel, beyond RAY_MAX, or pointing away: the horizontal direction
        // at MISS_BLOCKS.
        double h = Math.hypot(r[3], r[5]);
        if (h < 1.0e-9) return new double[] { r[0], y, r[2] }; // vertical ray: no horizontal direction to take
        // Worked example: a horizontal direction of (3,4) has h=5, giving an offset of (4.8, 6.4)
        // at 8 blocks.
        return new double[] { r[0] + r[3] / h * MISS_BLOCKS, y, r[2] + r[5] / h * MISS_BLOCKS };
    }

    /**
     * World point → {frameU, frameV} of a gizmo axis {@code len} × camera distance
     * out along {@code axis} (0 = x, 1 = y, 2 = z), or null when that axis points
     * at the camera within {@link #AXIS_FACING_DEG} — its tip projects onto its
     * own root there.
     */
    double[] axisEnd(double x, double y, double z, int axis, double len) {
        double vx = x - camX, vy = y - camY, vz = z - camZ;
        double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (!(dist > 1.0e-9) || axis < 0 || axis > 2) return null;
        // This is the absolute cosine between the view line and the axis; about 0.9945 at 6°, so
        // nearer than that the axis counts as facing the camera.
        double along = Math.abs((axis == 0 ? vx : axis == 1 ? vy : vz) / dist);
        if (along > Math.cos(Math.toRadians(AXIS_FACING_DEG))) return null;
        // The length scales with distance so the arrow keeps a roughly constant size on screen;
        // len 0.16 at 10 blocks gives 1.6 blocks.
        double l = dist * len;
        return project(x + (axis == 0 ? l : 0), y + (axis == 1 ? l : 0), z + (axis == 2 ? l : 0));
    }

    /** {@code {uvX, uvY, visible, clearness}} for a sun direction. */
    float[] sun(double sx, double sy, double sz) {
        // Clearness is the sun's height, 0 below the horizon.
        float up = (float) Math.max(0.0, sy);
        // w=0 treats the sun as a direction, so only rotation applies and camera translation is
        // ignored.
        Vector4f c = new Vector4f((float) sx, (float) sy, (float) sz, 0f).mul(viewProj);
        // A sun behind the camera reports the frame centre and is not visible, but it keeps its
        // clearness.
        if (c.w <= 1.0e-6f) return new float[] { 0.5f, 0.5f, 0f, up };
        double[] uv = toFrame(c.x / c.w, c.y / c.w);
        boolean inside = up > 0 && uv[0] >= 0 && uv[0] <= 1 && uv[1] >= 0 && uv[1] <= 1;
        return new float[] { (float) uv[0], (float) uv[1], inside ? 1f : 0f, up };
    }

    /** NDC → frame {frameU, frameV}. */
    private double[] toFrame(double nx, double ny) {
        double px = (nx * 0.5 + 0.5) * fbW;
        // Window y grows downward, hence 0.5 minus; the result is relative to the frame rect and
        // can fall outside 0..1.
        double py = (0.5 - ny * 0.5) * fbH;
        return new double[] { (px - fx) / fw, (py - fy) / fh };
    }
}
