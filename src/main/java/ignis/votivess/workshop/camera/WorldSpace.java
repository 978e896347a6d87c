package ignis.votivess.workshop.camera;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;

// The world a curve is collided against — the client's loaded blocks through
// their collision shapes. Without a world every query degrades to "clear", so
// collision is inert until there is something to collide with.
final class WorldSpace implements CameraMath.Space {
    static final WorldSpace INSTANCE = new WorldSpace();

    private WorldSpace() {
    }

    @Override
    public double clear(CameraMath.V3 from, CameraMath.V3 to) {
        class_638 world = class_310.method_1551().field_1687;
        double len = from.dist(to);
        // A zero-length segment, or no world at all, counts as fully clear.
        if (world == null || len < 1e-9) return 1;
        class_243 a = vec(from), b = vec(to);
        // Collider shapes: the fraction of the line from a to b before the
        // first block the camera could not pass.
        class_3965 hit = world.method_17742(new class_3959(a, b,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348,
                class_3726.method_16194()));
        if (hit.method_17783() != class_239.class_240.field_1332) return 1;
        // Clamped to 0..1 so that rounding in the hit position never reports a fraction outside
        // the segment.
        return Math.max(0, Math.min(1, hit.method_17784().method_1022(a) / len));
    }

    @Override
    public boolean solid(CameraMath.V3 p) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return false;
        // The point is floored to its containing block, and the test below is done in that block's
        // local coordinates.
        class_2338 pos = class_2338.method_49637(p.x(), p.y(), p.z());
        class_2680 state = world.method_8320(pos);
        // Collision shape, not outline.
        class_265 shape = state.method_26194(world, pos, class_3726.method_16194());
        if (shape.method_1110()) return false;
        double x = p.x() - pos.method_10263(), y = p.y() - pos.method_10264(), z = p.z() - pos.method_10260();
        // A shape can be made of several boxes, so the point is solid when it lies inside any of
        // them.
        for (class_238 b : shape.method_1090()) if (b.method_1008(x, y, z)) return true;
        return false;
    }

    /**
     * The nearer of the {@link SceneRay} hit and the first collider block on
     * the line ({@link #clear}); {@code NaN} when neither is found.
     */
    @Override
    public double sight(CameraMath.V3 from, CameraMath.V3 dir, double dist) {
        double d = SceneRay.distance(from, dir, dist);
        double mid = clear(from, from.add(dir.mul(dist)));
        // A value below 1 means a collider was hit; converting the fraction to blocks lets it be
        // compared with the ray distance.
        double blk = mid < 1 ? mid * dist : Double.NaN;
        if (Double.isNaN(d)) return blk;
        return Double.isNaN(blk) ? d : Math.min(d, blk);
    }

    static class_243 vec(CameraMath.V3 v) {
        return new class_243(v.x(), v.y(), v.z());
    }

    static CameraMath.V3 v3(class_243 v) {
        return new CameraMath.V3(v.field_1352, v.field_1351, v.field_1350);
    }
}
