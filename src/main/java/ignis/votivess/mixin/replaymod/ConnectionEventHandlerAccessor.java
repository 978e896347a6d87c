/*
 * Reads the private guiControls recording controls of Replay Mod's connection handler; remap =
 * false because that class lies outside the game's mapped names.
 */
package ignis.votivess.mixin.replaymod;

import com.replaymod.recording.gui.GuiRecordingControls;
import com.replaymod.recording.handler.ConnectionEventHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Доступ к {@code guiControls} {@code ConnectionEventHandler}. */
@Mixin(value = ConnectionEventHandler.class, remap = false)
public interface ConnectionEventHandlerAccessor {
    @Accessor("guiControls")
    GuiRecordingControls votivess$getGuiControls();
}
