// Stand-in for Minecraft 1.21 (host, not served by any registry): the game window (Window).
package net.minecraft;

import java.nio.IntBuffer;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A GLFW window with its OpenGL context (whatever compatibility context the driver gives, at least
 * 3.2 for GLSL 150), the framebuffer size and the GUI scale derived from it.
 */
public final class class_1041 implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger("Window");

    private final long handle;
    private int windowedX;
    private int windowedY;
    private int windowedWidth;
    private int windowedHeight;
    private int width;
    private int height;
    private int framebufferWidth;
    private int framebufferHeight;
    private int scaledWidth;
    private int scaledHeight;
    private double scaleFactor = 1.0;
    private boolean fullscreen;
    private Runnable onResize = () -> { };

    /** Opens the window (1280×720 when a size is not positive) and makes its GL context current on this thread. */
    public class_1041(int width, int height, String title) {
        if (width <= 0 || height <= 0) {
            width = 1280;
            height = 720;
        }
        GLFWErrorCallback.create((code, desc) -> LOG.warn("GLFW error {}: {}", code,
                GLFWErrorCallback.getDescription(desc))).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW init failed");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_TRUE);
        // Here the driver's default context is tried first. The game asks for a 3.2 core,
        // forward-compatible context from the start.
        long h = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (h == 0L) {
            // Some drivers only give a 3.3 core context on request.
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            h = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        }
        if (h == 0L) {
            throw new IllegalStateException("GLFW window not created");
        }
        this.handle = h;
        GLFW.glfwMakeContextCurrent(h);
        GL.createCapabilities();
        // Vsync is always off here. The game sets the swap interval from its vsync option.
        GLFW.glfwSwapInterval(0);
        LOG.info("OpenGL {} ({})", GL11C.glGetString(GL11C.GL_VERSION), GL11C.glGetString(GL11C.GL_RENDERER));
        readSizes();
        GLFW.glfwSetFramebufferSizeCallback(h, (win, w, fh) -> {
            readSizes();
            onResize.run();
        });
        GLFW.glfwSetWindowSizeCallback(h, (win, w, wh) -> {
            this.width = w;
            this.height = wh;
        });
    }

    /** Who to tell when the framebuffer size changes (the client). */
    void setResizeListener(Runnable r) {
        this.onResize = r;
    }

    private void readSizes() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer a = stack.mallocInt(1);
            IntBuffer b = stack.mallocInt(1);
            GLFW.glfwGetWindowSize(handle, a, b);
            width = a.get(0);
            height = b.get(0);
            GLFW.glfwGetFramebufferSize(handle, a, b);
            framebufferWidth = Math.max(1, a.get(0));
            framebufferHeight = Math.max(1, b.get(0));
        }
        method_15997(scaleFactor);
    }

    /** getHandle. */
    public long method_4490() {
        return handle;
    }

    /** getFramebufferWidth. */
    public int method_4489() {
        return framebufferWidth;
    }

    /** getFramebufferHeight. */
    public int method_4506() {
        return framebufferHeight;
    }

    /** getWidth: the window's width in screen coordinates. */
    public int method_4480() {
        return width;
    }

    /** getHeight. */
    public int method_4507() {
        return height;
    }

    /** getScaledWidth: the GUI width. */
    public int method_4486() {
        return scaledWidth;
    }

    /** getScaledHeight. */
    public int method_4502() {
        return scaledHeight;
    }

    /** getScaleFactor: GUI pixels to framebuffer pixels. */
    public double method_4495() {
        return scaleFactor;
    }

    /**
     * calculateScaleFactor: the largest scale up to {@code guiScale} (0 = no limit) that keeps the
     * GUI at least 320×240.
     */
    public int method_4476(int guiScale, boolean forceUnicodeFont) {
        // forceUnicodeFont is ignored here. When it is set, the game raises an odd scale by one to
        // make it even.
        int s = 1;
        while (s != guiScale && s < framebufferWidth && s < framebufferHeight
                && framebufferWidth / (s + 1) >= 320 && framebufferHeight / (s + 1) >= 240) {
            s++;
        }
        return s;
    }

    /** setScaleFactor. */
    public void method_15997(double factor) {
        this.scaleFactor = factor;
        int w = (int) (framebufferWidth / factor);
        this.scaledWidth = framebufferWidth / factor > w ? w + 1 : w;
        int h = (int) (framebufferHeight / factor);
        this.scaledHeight = framebufferHeight / factor > h ? h + 1 : h;
    }

    /** isFullscreen. */
    public boolean method_4498() {
        return fullscreen;
    }

    /** toggleFullscreen: over the primary monitor at its video mode, or back to the windowed place. */
    public void method_4500() {
        long monitor = GLFW.glfwGetPrimaryMonitor();
        GLFWVidMode mode = monitor == 0L ? null : GLFW.glfwGetVideoMode(monitor);
        if (!fullscreen) {
            if (mode == null) {
                LOG.warn("No monitor for fullscreen");
                return;
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer x = stack.mallocInt(1);
                IntBuffer y = stack.mallocInt(1);
                GLFW.glfwGetWindowPos(handle, x, y);
                windowedX = x.get(0);
                windowedY = y.get(0);
            }
            windowedWidth = width;
            windowedHeight = height;
            GLFW.glfwSetWindowMonitor(handle, monitor, 0, 0, mode.width(), mode.height(), mode.refreshRate());
            fullscreen = true;
        } else {
            GLFW.glfwSetWindowMonitor(handle, 0L, windowedX, windowedY, windowedWidth, windowedHeight, -1);
            fullscreen = false;
        }
        readSizes();
        onResize.run();
    }

    /** swapBuffers: shows the frame and handles window events. */
    public void method_15998() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    /** shouldClose. */
    public boolean method_22093() {
        return GLFW.glfwWindowShouldClose(handle);
    }

    @Override
    public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
