// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): its addition to the game renderer.
package com.replaymod.mixin;

import com.replaymod.render.hooks.EntityRendererHandler;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Lets the game renderer hold the handler of the render running now. */
@Mixin(value = class_757.class, remap = false)
public abstract class GameRendererMixin implements EntityRendererHandler.IEntityRenderer {
    @Unique
    private EntityRendererHandler replayModRender_handler;

    @Override
    public void replayModRender_setHandler(EntityRendererHandler handler) {
        this.replayModRender_handler = handler;
    }

    @Override
    public EntityRendererHandler replayModRender_getHandler() {
        return replayModRender_handler;
    }
}
