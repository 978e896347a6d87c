// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): its hooks into the client's frame.
package com.replaymod.mixin;

import com.replaymod.core.events.PostRenderCallback;
import com.replaymod.core.events.PreRenderCallback;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Calls {@link PreRenderCallback} before each frame and {@link PostRenderCallback} after it. */
@Mixin(value = class_310.class, remap = false)
public abstract class MinecraftClientMixin {
    @Inject(method = "frameStep", at = @At("HEAD"))
    private void replayModPreRender(CallbackInfo ci) {
        PreRenderCallback.EVENT.invoker().preRender();
    }

    @Inject(method = "frameStep", at = @At("RETURN"))
    private void replayModPostRender(CallbackInfo ci) {
        PostRenderCallback.EVENT.invoker().postRender();
    }
}
