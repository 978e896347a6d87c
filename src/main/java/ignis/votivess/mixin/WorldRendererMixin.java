/*
 * Cancels two world-renderer draws at their start: any entity for which CameraHooks.hideSelf
 * answers true, given the camera position the renderer passes in, and the targeted-block outline
 * while QuickGrab.hiding is set. Both hooks log failures and then let the draw go ahead.
 */
package ignis.votivess.mixin;

import ignis.votivess.DaldelinSS;
import ignis.votivess.quick.QuickGrab;
import ignis.votivess.workshop.camera.CameraHooks;

import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Скрытия в рендере мира: собственное тело игрока у камеры мастерской
 * ({@link CameraHooks#hideSelf}) и рамка блока под прицелом на кадр захвата ({@link QuickGrab#hiding}).
 */
@Mixin(class_761.class)
public abstract class WorldRendererMixin {
    /**
     * Per entity, with the camera position the world renderer draws from.
     */
    @Inject(method = "renderEntity(Lnet/minecraft/entity/Entity;DDDFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;)V",
            at = @At("HEAD"), cancellable = true)
    private void votivess$hideSelf(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta,
                                   class_4587 matrices, class_4597 vertexConsumers, CallbackInfo ci) {
        try {
            // Runs for every entity draw, so whatever hideSelf does is paid once per entity per
            // frame.
            if (CameraHooks.hideSelf(entity, cameraX, cameraY, cameraZ)) {
                ci.cancel();
            }
        } catch (Throwable t) {
            // On a throw the entity is drawn, so a failure shows the body rather than hiding it.
            DaldelinSS.LOG.error("DaldelinSS: скрытие тела у камеры", t);
        }
    }

    @Inject(method = "drawBlockOutline(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumer;Lnet/minecraft/entity/Entity;DDDLnet/minecraft/util/math/BlockPos;Lnet/minecraft/block/BlockState;)V",
            at = @At("HEAD"), cancellable = true)
    private void votivess$hideOutline(CallbackInfo ci) {
        try {
            // Same flag the HUD and label hooks read, so outline, HUD and labels vanish on the
            // same frames.
            if (QuickGrab.hiding) {
                ci.cancel();
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: скрытие рамки блока", t);
        }
    }
}
