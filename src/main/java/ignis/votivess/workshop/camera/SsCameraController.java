package ignis.votivess.workshop.camera;

import com.replaymod.replay.camera.CameraController;
import com.replaymod.replay.camera.CameraEntity;

/**
 * A ReplayMod {@link CameraController} that re-applies the rig's frame to the
 * camera entity on every update.
 */
public final class SsCameraController implements CameraController {
    private final CameraEntity camera;

    SsCameraController(CameraEntity camera) {
        this.camera = camera;
    }

    CameraEntity camera() {
        return camera;
    }

    @Override
    public void update(float partialTicksPassed) {
        // This runs on every update, so any movement ReplayMod applies is replaced by the rig's
        // frame.
        CameraRig.applyFrame(camera);
    }

    @Override
    public void increaseSpeed() {
        // The camera follows the rig; there is no flight speed to adjust.
    }

    @Override
    public void decreaseSpeed() {
        // The camera follows the rig; there is no flight speed to adjust.
    }
}
