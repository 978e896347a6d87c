/*
 * Exposes GuiSavingReplay's private apply() as votivess$apply(), called by casting a
 * GuiSavingReplay instance to this interface.
 */
package ignis.votivess.mixin.replaymod.save;

import com.replaymod.recording.gui.GuiSavingReplay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Доступ к приватному apply() окна GuiSavingReplay.
 */
@Mixin(value = GuiSavingReplay.class, remap = false)
public interface GuiSavingReplayInvoker {
    @Invoker("apply")
    void votivess$apply();
}
