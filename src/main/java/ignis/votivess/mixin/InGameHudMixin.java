/*
 * Cancels the whole HUD render call at its head, so none of the HUD is drawn for that call; the
 * flag is read on every call, so the HUD comes back on the first render after it drops.
 */
package ignis.votivess.mixin;

import ignis.votivess.DaldelinSS;
import ignis.votivess.quick.QuickGrab;

import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** HUD не рисуется, пока {@link QuickGrab#hiding} поднят под кадр захвата. */
@Mixin(class_329.class)
public abstract class InGameHudMixin {
    @Inject(method = "render(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/render/RenderTickCounter;)V",
            at = @At("HEAD"), cancellable = true)
    private void votivess$hideHud(CallbackInfo ci) {
        try {
            if (QuickGrab.hiding) {
                ci.cancel();
            }
        } catch (Throwable t) {
            // A failure is logged and the call is left uncancelled, so the HUD is drawn rather
            // than the frame breaking.
            DaldelinSS.LOG.error("DaldelinSS: скрытие HUD", t);
        }
    }
}
