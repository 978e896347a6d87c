// Stand-in for Minecraft 1.21 (host, not served by any registry): Blaze3D TextureUtil.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;

/** Texture names and storage. */
public final class TextureUtil {
    private TextureUtil() {
    }

    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    /** prepareImage: binds the texture and gives it empty RGBA8 storage of the size, one level. */
    public static void prepareImage(int id, int width, int height) {
        GlStateManager._bindTexture(id);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MIN_LOD, 0);
        GlStateManager._texParameter(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LOD, 0);
        GlStateManager._texImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, width, height, 0,
                GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, null);
    }
}
