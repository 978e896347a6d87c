// Stand-in for Minecraft 1.21 (host, not served by any registry): the screenshot recorder (ScreenshotRecorder).
package net.minecraft;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Saves a framebuffer as a PNG under {@code screenshots/}. */
public final class class_318 {
    private static final Logger LOG = LoggerFactory.getLogger("ScreenshotRecorder");

    private class_318() {
    }

    /**
     * saveScreenshot(gameDirectory, fileName, framebuffer, messageReceiver): a null name picks a
     * date-stamped one; the receiver gets the outcome as a chat message.
     */
    public static void method_22690(File gameDirectory, String fileName, class_276 framebuffer,
            Consumer<class_2561> messageReceiver) {
        File dir = new File(gameDirectory, "screenshots");
        dir.mkdirs();
        // If a file of this name already exists from the same second, this stub overwrites it. The
        // game adds _1, _2 and so on until the name is free.
        String name = fileName != null ? fileName
                : new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png";
        File file = new File(dir, name);
        try (class_1011 image = method_1663(framebuffer)) {
            image.method_4314(file.toPath());
            LOG.info("Saved screenshot as {}", file.getName());
            messageReceiver.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
        } catch (Exception e) {
            LOG.warn("Couldn't save screenshot", e);
            messageReceiver.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
        }
    }

    /** takeScreenshot: the framebuffer's colour as an opaque, top-down image. */
    public static class_1011 method_1663(class_276 framebuffer) {
        int w = framebuffer.field_1482;
        int h = framebuffer.field_1481;
        class_1011 image = new class_1011(w, h, false);
        ByteBuffer px = MemoryUtil.memAlloc(w * h * 4);
        try {
            int prev = GL11C.glGetInteger(GL30C.GL_READ_FRAMEBUFFER_BINDING);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, framebuffer.field_1476);
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 4);
            GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, px);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, prev);
            for (int y = 0; y < h; y++) {
                int row = (h - 1 - y) * w * 4;
                for (int x = 0; x < w; x++) {
                    // GL rows run bottom-up; the image is top-down.
                    image.method_4305(x, y, px.getInt(row + x * 4) | 0xFF000000);
                }
            }
        } finally {
            MemoryUtil.memFree(px);
        }
        return image;
    }
}
