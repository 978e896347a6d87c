/*
 * A camera controller that, on every update, moves the replay camera to the pose given by the
 * supplier. It sets the camera's position and yaw and pitch, and keeps roll at zero. The speed
 * controls do nothing.
 */
package daldelin.ss.spike.replay.session;

import com.replaymod.replay.camera.CameraController;
import com.replaymod.replay.camera.CameraEntity;

import java.util.function.Supplier;

import daldelin.ss.spike.replay.cut.CutPlanner;

/**
 * Держит камеру записи в позе, которую отдаёт поставщик; скорость не меняется.
 */
public final class HoldViewController implements CameraController {

    private final CameraEntity camera;
    /**
     * Read again on every update. It may return null, and then the camera stays where it is.
     */
    private final Supplier<CutPlanner.Pose> pose;

    public HoldViewController(CameraEntity camera, Supplier<CutPlanner.Pose> pose) {
        this.camera = camera;
        this.pose = pose;
    }

    public CameraEntity camera() {
        return camera;
    }

    @Override
    public void update(float partialTicksPassed) {
        CutPlanner.Pose p = pose.get();
        if (p == null) return; // позы ещё нет — камера остаётся на месте
        camera.setCameraPosition(p.x(), p.y(), p.z());
        // Roll is always zero, so any roll the camera had is replaced.
        camera.setCameraRotation(p.yaw(), p.pitch(), 0f);
    }

    @Override
    public void increaseSpeed() {}

    @Override
    public void decreaseSpeed() {}
}
