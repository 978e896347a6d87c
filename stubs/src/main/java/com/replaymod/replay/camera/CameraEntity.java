// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's replay camera.
package com.replaymod.replay.camera;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * The player the client is in a replay: a free camera moved by its {@link CameraController},
 * not by the recording.
 */
public class CameraEntity extends class_746 {
    private CameraController cameraController;

    public CameraEntity(class_310 client, class_638 world, GameProfile profile) {
        super(client, world, profile);
    }

    public CameraController getCameraController() {
        return cameraController;
    }

    public void setCameraController(CameraController cameraController) {
        this.cameraController = cameraController;
    }

    /** Puts the camera's feet at the point, keeping where it looks. */
    public void setCameraPosition(double x, double y, double z) {
        method_5808(x, y, z, method_36454(), method_36455());
    }

    /** Turns the camera; the stand-in's camera has no roll, so {@code roll} is not shown. */
    public void setCameraRotation(float yaw, float pitch, float roll) {
        method_36456(yaw);
        method_36457(pitch);
    }

    /** Lets the controller move the camera. */
    public void update(float partialTicksPassed) {
        if (cameraController != null) {
            cameraController.update(partialTicksPassed);
        }
    }
}
