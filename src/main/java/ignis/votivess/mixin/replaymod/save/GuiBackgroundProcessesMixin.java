/*
 * Cancels GuiBackgroundProcesses.onGuiInit at its start when the screen is one VssScreen.isOurs
 * accepts or a CaptureBlockerScreen, so ReplayMod's background-process panel is not added to it;
 * every other screen proceeds normally.
 */
package ignis.votivess.mixin.replaymod.save;

import com.replaymod.core.gui.GuiBackgroundProcesses;

import ignis.votivess.DaldelinSS;
import ignis.votivess.render.CaptureBlockerScreen;
import ignis.votivess.ui.VssScreen;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * R8: на наших экранах панель фоновых процессов ReplayMod не ставится.
 */
@Mixin(value = GuiBackgroundProcesses.class, remap = false)
public abstract class GuiBackgroundProcessesMixin {
    @Inject(method = "onGuiInit", at = @At("HEAD"), cancellable = true)
    private void votivess$skipOurScreens(
            class_437 guiScreen, CallbackInfo ci
    ) {
        // If the check throws, the error is logged and the call is not cancelled, so the panel is
        // added as usual.
        try {
            if (VssScreen.isOurs(guiScreen)
                    || guiScreen instanceof CaptureBlockerScreen) {
                ci.cancel();
            }
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R8 (панель ReplayMod)", t);
        }
    }
}
