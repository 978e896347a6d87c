/*
 * Reports each newly built replay-saving screen to SaveTracker. The hook sits at the constructor's
 * TAIL, so the instance is fully initialised when it is handed over.
 */
package ignis.votivess.mixin.replaymod;

import com.replaymod.core.ReplayMod;
import com.replaymod.recording.gui.GuiSavingReplay;

import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.SaveTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** R2 — созданный экран сохранения реплея передаётся в {@link SaveTracker#onSavingGui}. */
@Mixin(value = GuiSavingReplay.class, remap = false)
public abstract class GuiSavingReplayMixin {
    @Inject(method = "<init>(Lcom/replaymod/core/ReplayMod;)V", at = @At("TAIL"))
    private void votivess$created(ReplayMod core, CallbackInfo ci) {
        try {
            // The cast through Object is the usual Mixin way to reach the target instance, because
            // this class is not a GuiSavingReplay at compile time.
            SaveTracker.onSavingGui((GuiSavingReplay) (Object) this);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS: R2 (GuiSavingReplay)", t);
        }
    }
}
