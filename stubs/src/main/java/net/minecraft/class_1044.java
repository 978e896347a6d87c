// Stand-in for Minecraft 1.21 (host, not served by any registry): a GL texture (AbstractTexture).
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;

/** A texture with a GL name made on first use. */
public abstract class class_1044 implements AutoCloseable {
    /** glId: -1 until made. */
    protected int field_5204 = -1;
    /** bilinear. */
    protected boolean field_5205;

    /** getGlId: makes the GL texture on first call. */
    public int method_4624() {
        RenderSystem.assertOnRenderThread();
        if (field_5204 == -1) {
            field_5204 = TextureUtil.generateTextureId();
        }
        return field_5204;
    }

    /** clearGlId: deletes the GL texture. */
    public void method_4528() {
        // This deletes at once here. When called off the render thread, the game defers the
        // deletion to that thread.
        if (field_5204 != -1) {
            GlStateManager._deleteTexture(field_5204);
            field_5204 = -1;
        }
    }

    /** load: fills the texture from its resource. */
    public abstract void method_4625(class_3300 manager) throws IOException;

    @Override
    public void close() {
    }
}
