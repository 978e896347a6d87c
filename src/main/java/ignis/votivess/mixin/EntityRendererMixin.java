/*
 * Cancels the entity renderer's label call at its start while QuickGrab.hiding is set or
 * CameraHooks.hideLabel answers true; any exception is logged and the label is then drawn as
 * usual.
 */
package ignis.votivess.mixin;

import ignis.votivess.DaldelinSS;
import ignis.votivess.quick.QuickGrab;
import ignis.votivess.workshop.camera.CameraHooks;

import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Подписи сущностей не рисуются на кадре захвата и в мастерской ({@link CameraHooks#hideLabel}). */
@Mixin(class_897.class)
public abstract class EntityRendererMixin {
    @Inject(method = "renderLabelIfPresent(Lnet/minecraft/entity/Entity;Lnet/minecraft/text/Text;Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;IF)V",
            at = @At("HEAD"), cancellable = true)
    private void votivess$hideLabel(CallbackInfo ci) {
        try {
            // Short-circuit order: once hiding is set, hideLabel is not called at all, so its
            // failures can only surface while hiding is down.
            if (QuickGrab.hiding || CameraHooks.hideLabel()) {
                ci.cancel();
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: скрытие подписи", t);
        }
    }
}
