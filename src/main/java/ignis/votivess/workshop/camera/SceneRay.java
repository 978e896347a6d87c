package ignis.votivess.workshop.camera;

import com.replaymod.replay.camera.CameraEntity;

import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3726;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_638;

/**
 * Ray-casting through the frame: a vanilla block ray plus the living entities
 * in front of the first block hit, nearest hit first. Block hits report the
 * face they landed on ({@link Hit#lifted} uses it).
 *
 * <p>Client-only: it traces the client's loaded world.
 */
public final class SceneRay {
    private SceneRay() {
    }

    /** What the first thing between the origin and {@code max} blocks is. */
    public record Hit(class_243 pos, double dist, class_2350 side, class_1297 entity) {
        /** {@code pos} lifted off its face, or stepped back along {@code dir} when there is no face. */
        public class_243 lifted(class_243 dir) {
            // The 0.02 matches the face offset in ScenePick.pick.
            return side != null ? pos.method_1031(side.method_10148() * 0.02, side.method_10164() * 0.02,
                    side.method_10165() * 0.02)
                    : pos.method_1020(dir.method_1021(0.02));
        }
    }

    /** The first thing between {@code from} and {@code from + dir·max}, else null. */
    public static Hit cast(class_243 from, class_243 dir, double max) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return null;
        class_243 to = from.method_1019(dir.method_1021(max));
        Hit best = null;

        class_3965 hit = world.method_17742(new class_3959(from, to,
                class_3959.class_3960.field_17559, class_3959.class_242.field_1348, class_3726.method_16194()));
        if (hit.method_17783() == class_239.class_240.field_1332) {
            best = new Hit(hit.method_17784(), hit.method_17784().method_1022(from), hit.method_17780(), null);
            // Shortening the segment means an entity only wins when it is in front of the block
            // surface.
            to = hit.method_17784(); // entities past the block are behind it
        }

        // The query box is grown by a block so that entities whose boxes only reach the segment
        // are still tested.
        class_238 area = new class_238(from, to).method_1014(1.0);
        for (class_1297 e : world.method_8333(null, area, SceneRay::seen)) {
            // Skip entities whose eye sits at the ray origin.
            if (e.method_5836(1f).method_1022(from) < 0.6) continue;
            // The box is grown by the entity's margin to match how the game hit-tests it.
            class_238 box = e.method_5829().method_1014(e.method_5871());
            if (box.method_1006(from)) continue; // origin already inside the box
            Optional<class_243> p = box.method_992(from, to);
            if (p.isEmpty()) continue;
            double d = p.get().method_1022(from);
            // Distances are all measured from the same origin, so the nearest of block and
            // entities is returned.
            if (best == null || d < best.dist()) best = new Hit(p.get(), d, null, e);
        }
        return best;
    }

    /** {@link #cast} for a window pixel; null when no ray is available there. */
    public static Hit atWindow(double px, double py, double max) {
        class_243[] ray = FrameMatrices.ray(px, py);
        return ray == null ? null : cast(ray[0], ray[1], max);
    }

    /** {@link #cast} for a frame point in {@code u}×{@code v} of the viewfinder. */
    public static Hit atViewfinder(double u, double v, double max) {
        double[] window = FrameMatrices.viewfinderToWindow(u, v);
        // Viewfinder coordinates are mapped to window pixels first so the same ray path is used as
        // for window input.
        return atWindow(window[0], window[1], max);
    }

    /** Distance to the first hit from {@code from} along {@code dir}, {@code NaN} when nothing lies that way. */
    static double distance(CameraMath.V3 from, CameraMath.V3 dir, double max) {
        Hit h = cast(new class_243(from.x(), from.y(), from.z()), new class_243(dir.x(), dir.y(), dir.z()), max);
        return h == null ? Double.NaN : h.dist();
    }

    /** Living, not an armor stand, not the replay camera, not a spectator, alive. */
    private static boolean seen(class_1297 e) {
        return e instanceof class_1309
                && !(e instanceof class_1531)
                && !(e instanceof CameraEntity)
                && !e.method_7325()
                && e.method_5805();
    }
}
