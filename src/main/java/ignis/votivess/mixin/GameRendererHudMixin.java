package ignis.votivess.mixin;

import ignis.votivess.DaldelinSS;
import ignis.votivess.quick.QuickGrab;
import ignis.votivess.workshop.camera.CameraHooks;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * V2 — точка «перед HUD»: кадр мира уже нарисован, HUD ещё нет. Отдаётся быстрому захвату
 * ({@link QuickGrab}) и мастерской ({@link CameraHooks}: видоискатель и съёмка).
 */
@Mixin(class_757.class)
public abstract class GameRendererHudMixin {
    /**
     * Right before InGameHud.render, so whatever is read here holds the world without the HUD.
     */
    @Inject(method = "render(Lnet/minecraft/client/render/RenderTickCounter;Z)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/hud/InGameHud;render(Lnet/minecraft/client/gui/DrawContext;Lnet/minecraft/client/render/RenderTickCounter;)V"))
    private void votivess$beforeHud(CallbackInfo ci) {
        try {
            // The quick grab runs before the workshop. Both see the finished world frame with no
            // HUD on it yet, since this point sits right before the HUD render call.
            QuickGrab.onBeforeHud();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: V2 (перед HUD, быстрый кадр)", t);
        }
        // A separate try, so a failing quick grab does not take the workshop's frame with it.
        try {
            // Runs even when the quick grab above threw.
            CameraHooks.onBeforeHud();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: V2 (перед HUD, мастерская)", t);
        }
    }
}
