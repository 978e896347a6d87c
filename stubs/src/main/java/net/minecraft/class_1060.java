// Stand-in for Minecraft 1.21 (host, not served by any registry): the texture manager (TextureManager).
package net.minecraft;

import com.mojang.blaze3d.platform.TextureUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Textures by id. An id that was never registered is loaded from {@code assets/<ns>/<path>} on the
 * classpath; a missing file gives a magenta and black checkerboard.
 */
public class class_1060 implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger("TextureManager");

    private final Map<class_2960, class_1044> textures = new HashMap<>();
    private final class_3300 resourceManager;

    public class_1060(class_3300 resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** registerTexture: loads the texture and puts it under the id, closing one it replaces. */
    public void method_4616(class_2960 id, class_1044 texture) {
        // Here a texture whose load throws IOException is still stored. The game stores its
        // missing texture in its place.
        try {
            texture.method_4625(resourceManager);
        } catch (IOException e) {
            LOG.warn("Failed to load texture {}: {}", id, e.toString());
        }
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
            old.method_4528();
        }
    }

    /** getTexture: the registered texture, loading a resource texture on first use. */
    public class_1044 method_4619(class_2960 id) {
        class_1044 t = textures.get(id);
        if (t == null) {
            t = new ResourceTexture(id);
            method_4616(id, t);
        }
        return t;
    }

    /** destroyTexture: closes and forgets the texture. */
    public void method_4615(class_2960 id) {
        class_1044 t = textures.remove(id);
        if (t != null) {
            t.close();
            t.method_4528();
        }
    }

    @Override
    public void close() {
        for (class_1044 t : textures.values()) {
            t.close();
            t.method_4528();
        }
        textures.clear();
    }

    /** A PNG from the classpath. */
    private static final class ResourceTexture extends class_1044 {
        private final class_2960 id;

        ResourceTexture(class_2960 id) {
            this.id = id;
        }

        @Override
        public void method_4625(class_3300 manager) throws IOException {
            class_1011 image = read();
            TextureUtil.prepareImage(method_4624(), image.method_4307(), image.method_4323());
            // This is always clamped here. The game clamps only when the texture's metadata asks
            // for it.
            image.method_22619(0, 0, 0, 0, 0, image.method_4307(), image.method_4323(), false, true, false, true);
        }

        private class_1011 read() {
            // Here the file is read from the classpath and the manager is ignored. The game reads
            // it through the resource manager, so resource packs can replace the file.
            String path = "assets/" + id.method_12836() + "/" + id.method_12832();
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = class_1060.class.getClassLoader();
            try (InputStream in = cl.getResourceAsStream(path)) {
                if (in != null) {
                    byte[] bytes = in.readAllBytes();
                    ByteBuffer buf = MemoryUtil.memAlloc(bytes.length);
                    try {
                        buf.put(bytes).flip();
                        return class_1011.method_4303(class_1011.class_1012.field_4997, buf);
                    } finally {
                        MemoryUtil.memFree(buf);
                    }
                }
                LOG.warn("Missing texture {}", id);
            } catch (IOException e) {
                LOG.warn("Bad texture {}: {}", id, e.toString());
            }
            class_1011 missing = new class_1011(16, 16, false);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    missing.method_4305(x, y, ((x < 8) ^ (y < 8)) ? 0xFFF800F8 : 0xFF000000);
                }
            }
            return missing;
        }
    }
}
