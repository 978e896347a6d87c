// Stand-in for Minecraft 1.21 (host, not served by any registry): a texture backed by a native image (NativeImageBackedTexture).
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

/** A texture that owns its image and uploads it when made. */
public class class_1043 extends class_1044 {
    private class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
        // This uploads at once here. When the texture is built off the render thread, the game
        // defers the upload to that thread.
        TextureUtil.prepareImage(method_4624(), image.method_4307(), image.method_4323());
        method_4524();
    }

    /** upload: sends the image to the GL texture again. */
    public void method_4524() {
        if (image != null) {
            GlStateManager._bindTexture(method_4624());
            image.method_22619(0, 0, 0, 0, 0, image.method_4307(), image.method_4323(), false, false, false, false);
        }
    }

    @Override
    public void method_4625(class_3300 manager) {
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
        method_4528();
    }
}
