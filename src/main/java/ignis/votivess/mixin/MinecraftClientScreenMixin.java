package ignis.votivess.mixin;

import ignis.votivess.DaldelinSS;
import ignis.votivess.workshop.TransitionController;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** setScreen сначала проходит через вратаря экранов мастерской ({@link TransitionController}). */
@Mixin(class_310.class)
public abstract class MinecraftClientScreenMixin {
    /**
     * At HEAD, while currentScreen still holds the old screen; if the controller throws, the screen
     * is set as usual.
     */
    @Inject(method = "setScreen(Lnet/minecraft/client/gui/screen/Screen;)V", at = @At("HEAD"), cancellable = true)
    private void votivess$setScreen(class_437 screen, CallbackInfo ci) {
        try {
            // True means the controller has taken over this screen change, so vanilla setScreen is
            // skipped. The cast through Object is the usual way a mixin reaches its target
            // instance.
            if (TransitionController.onSetScreen((class_310) (Object) this, screen)) {
                ci.cancel();
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: setScreen", t);
        }
    }
}
