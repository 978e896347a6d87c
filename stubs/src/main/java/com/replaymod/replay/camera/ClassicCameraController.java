// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's default camera controller.
package com.replaymod.replay.camera;

import com.replaymod.replay.ReplayHandler;
import com.replaymod.replay.ReplayModReplay;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Flies the camera with W/A/S/D, Space (up) and Left Shift (down), in the direction it looks,
 * while no screen is open and camera movements are not suppressed.
 */
public class ClassicCameraController implements CameraController {
    private static final double MIN_SPEED = 1;
    private static final double MAX_SPEED = 100;

    private final CameraEntity camera;
    /** Blocks per second. */
    private double speed = 10;

    public ClassicCameraController(CameraEntity camera) {
        this.camera = camera;
    }

    @Override
    public void update(float partialTicksPassed) {
        class_310 mc = class_310.method_1551();
        ReplayHandler handler = ReplayModReplay.instance.getReplayHandler();
        if (mc.field_1755 != null || handler == null || handler.shouldSuppressCameraMovements()) {
            return;
        }
        long window = mc.method_22683().method_4490();
        double forward = key(window, GLFW.GLFW_KEY_W) - key(window, GLFW.GLFW_KEY_S);
        double left = key(window, GLFW.GLFW_KEY_A) - key(window, GLFW.GLFW_KEY_D);
        double up = key(window, GLFW.GLFW_KEY_SPACE) - key(window, GLFW.GLFW_KEY_LEFT_SHIFT);
        if (forward == 0 && left == 0 && up == 0) {
            return;
        }
        double step = speed * partialTicksPassed / 20;
        double yaw = Math.toRadians(camera.method_36454());
        double pitch = Math.toRadians(camera.method_36455());
        // Yaw 0 looks along +Z, yaw 90 along -X; pitch 90 looks down.
        double lookX = -Math.sin(yaw) * Math.cos(pitch);
        double lookY = -Math.sin(pitch);
        double lookZ = Math.cos(yaw) * Math.cos(pitch);
        double leftX = Math.cos(yaw);
        double leftZ = Math.sin(yaw);
        camera.setCameraPosition(
                camera.method_23317() + step * (forward * lookX + left * leftX),
                camera.method_23318() + step * (forward * lookY + up),
                camera.method_23321() + step * (forward * lookZ + left * leftZ));
    }

    @Override
    public void increaseSpeed() {
        speed = Math.min(MAX_SPEED, speed * 1.5);
    }

    @Override
    public void decreaseSpeed() {
        speed = Math.max(MIN_SPEED, speed / 1.5);
    }

    private static int key(long window, int key) {
        return GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS ? 1 : 0;
    }
}
