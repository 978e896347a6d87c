/*
 * Exposes setters for the camera's private current and previous eye-height fields; Mixin generates
 * both method bodies at runtime.
 */
package ignis.votivess.mixin.camera;

import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Запись приватных полей высоты глаз камеры. */
@Mixin(class_4184.class)
public interface CameraEyeHeightAccessor {
    @Accessor("cameraY")
    void votivess$camera$setCameraY(float y);

    @Accessor("lastCameraY")
    void votivess$camera$setLastCameraY(float y);
}
