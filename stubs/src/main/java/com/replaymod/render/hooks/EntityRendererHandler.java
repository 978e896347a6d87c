// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): its handle on the game renderer while rendering.
package com.replaymod.render.hooks;

import com.replaymod.render.RenderSettings;
import com.replaymod.render.capturer.RenderInfo;

import net.minecraft.class_310;
import net.minecraft.class_757;
import net.minecraft.class_9779;

/**
 * Renders frames of the world for a render job. While it is open, the game renderer knows it as
 * its handler ({@link IEntityRenderer}); {@link #close} takes it off again.
 */
public class EntityRendererHandler {
    private final RenderSettings settings;
    private final RenderInfo renderInfo;
    private final class_757 gameRenderer;

    public EntityRendererHandler(RenderSettings settings, RenderInfo renderInfo) {
        this.settings = settings;
        this.renderInfo = renderInfo;
        this.gameRenderer = class_310.method_1551().field_1773;
        ((IEntityRenderer) gameRenderer).replayModRender_setHandler(this);
    }

    /**
     * Renders a full frame of the game (the world, then what the game renderer draws over it) into
     * the bound framebuffer at the partial tick.
     *
     * @param finishTimeNano when the frame is due; the stand-in world has nothing to load in time
     */
    public void renderWorld(float partialTicks, long finishTimeNano) {
        class_9779 tickCounter = new class_9779(0);
        tickCounter.beginRenderTick(Math.round(partialTicks * 50));
        gameRenderer.method_3192(tickCounter, true);
    }

    public void close() {
        IEntityRenderer renderer = (IEntityRenderer) gameRenderer;
        if (renderer.replayModRender_getHandler() == this) {
            renderer.replayModRender_setHandler(null);
        }
    }

    /** What ReplayMod adds to the game renderer: the handler of the render running now. */
    public interface IEntityRenderer {
        void replayModRender_setHandler(EntityRendererHandler handler);

        EntityRendererHandler replayModRender_getHandler();
    }
}
