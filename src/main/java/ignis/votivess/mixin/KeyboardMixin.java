/*
 * Intercepts each key event at the start of the keyboard handler's key callback, but only for
 * events from the game's own window. A press of the screenshot key binding goes first to
 * EditorScreens, and if the editor accepts it the event is cancelled before the game sees it.
 * Every other event is forwarded raw to SnapshotKey.
 */
package ignis.votivess.mixin;

import ignis.votivess.DaldelinSS;
import ignis.votivess.capture.SnapshotKey;
import ignis.votivess.ui.edit.EditorScreens;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * V1 — перехват клавиатуры: клавиша скриншота отдаётся {@link EditorScreens} (и гасится, если он её
 * принял), остальные нажатия передаются в {@link SnapshotKey}.
 */
@Mixin(class_309.class)
public abstract class KeyboardMixin {
    @Inject(
            method = "onKey(JIIII)V",
            at = @At("HEAD"),
            cancellable = true)
    private void votivess$onKey(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        try {
            class_310 mc = class_310.method_1551();
            if (window != mc.method_22683().method_4490()) {
                return;
            }
            // Action 1 is a GLFW press, so repeats and releases of the screenshot key fall through
            // to SnapshotKey.
            if (action == 1
                    && mc.field_1690.field_1835.method_1417(key, scancode)
                    && EditorScreens.onScreenshotKey()) {
                ci.cancel();
                return;
            }
            SnapshotKey.onRawKey(key, scancode, action, modifiers);
        } catch (Throwable t) {
            // Any Throwable is logged here rather than propagated into the game's input handling.
            DaldelinSS.LOG.error("DaldelinSS: V1 (Keyboard.onKey)", t);
        }
    }
}
