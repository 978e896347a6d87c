package ignis.votivess.mixin.camera;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import ignis.votivess.workshop.camera.CameraHooks;

import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Два хвоста {@code GameRenderer}, оба передаются в {@link CameraHooks}:
 * <ul>
 *   <li>{@code getFov(Camera, float, Z)D} — FOV кадра;</li>
 *   <li>{@code getBasicProjectionMatrix(D)Lorg/joml/Matrix4f;} — матрица проекции.</li>
 * </ul>
 */
@Mixin(value = class_757.class, priority = 1500)
public abstract class CameraFovMixin {
    /**
     * Priority 1500 is above the default 1000, which changes the order relative to other mixins on
     * the same method. Whatever CameraHooks returns becomes the FOV.
     */
    @ModifyReturnValue(method = "getFov(Lnet/minecraft/client/render/Camera;FZ)D", at = @At("RETURN"))
    private double votivess$camera$previewFov(double fov) {
        return CameraHooks.fov(fov);
    }

    /**
     * The returned matrix replaces the vanilla result, so CameraHooks must return a usable matrix.
     */
    @ModifyReturnValue(method = "getBasicProjectionMatrix(D)Lorg/joml/Matrix4f;", at = @At("RETURN"))
    private Matrix4f votivess$camera$captureProjection(Matrix4f m) {
        return CameraHooks.projection(m);
    }
}
