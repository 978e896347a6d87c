package daldelin.ss.spike.replay.session;

import com.replaymod.replay.ReplayHandler;
import com.replaymod.replay.ReplayModReplay;
import com.replaymod.replay.camera.CameraEntity;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;

import daldelin.ss.spike.replay.cut.CutPlanner;

/**
 * Во время холд-вью прячет игроков, стоящих вплотную к камере (ближе {@link #RADIUS}),
 * кроме камеры и самого наблюдателя.
 */
public final class HoldViewHide {

    /** Радиус скрытия вокруг позы камеры, в блоках. */
    private static final double RADIUS = 0.6;

    private HoldViewHide() {}

    /**
     * Checks run cheapest first, and any missing piece (no hold view, handler or pose) keeps the
     * entity visible.
     */
    public static boolean hide(class_1297 entity) {
        if (!(entity instanceof class_1657) || entity instanceof CameraEntity)
            return false;
        if (!ReplaySession.isHoldView()) return false;
        ReplayHandler h = ReplayModReplay.instance.getReplayHandler();
        if (h == null) return false;
        CutPlanner.Pose p = ReplaySession.currentPose();
        if (p == null) return false;
        // The entity the client is viewing through is never hidden, even when it stands inside the
        // radius.
        if (entity == class_310.method_1551().method_1560()) return false; // наблюдатель
        double dx = entity.method_23317() - p.x();
        double dy = entity.method_23318() - p.y();
        double dz = entity.method_23321() - p.z();
        // Squared distances avoid a square root; with RADIUS 0.6 the cutoff is 0.36, so a player
        // 0.5 blocks away on one axis is hidden.
        return dx * dx + dy * dy + dz * dz < RADIUS * RADIUS;
    }
}
