// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's camera controller.
package com.replaymod.replay.camera;

/** Moves the replay camera; asked once a frame. */
public interface CameraController {
    /** @param partialTicksPassed game ticks passed since the last update, with fractions */
    void update(float partialTicksPassed);

    void increaseSpeed();

    void decreaseSpeed();
}
