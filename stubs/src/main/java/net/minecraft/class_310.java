// Stand-in for Minecraft 1.21 (host, not served by any registry): the client (MinecraftClient).
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.resource.server.ServerResourcePackLoader;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The game client: window, options, input, textures, sounds, the screen on show and, while
 * connected, the world, the player and the connection. The launcher drives it: construct, run
 * the mods' client entrypoints, {@link #start()}, then call {@link #tickStep()} 20 times a second
 * and {@link #frameStep()} as often as it draws, while {@link #isRunning()}; then {@link #method_1490()}.
 */
public class class_310 implements Executor {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    private static volatile class_310 instance;

    /** IS_SYSTEM_MAC. */
    public static final boolean field_1703 = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    /** runDirectory: the game directory. */
    public final File field_1697;
    /** options. */
    public final class_315 field_1690;
    /** keyboard. */
    public final class_309 field_1774;
    /** mouse. */
    public final class_312 field_1729;
    /** textRenderer. */
    public final class_327 field_1772;
    /** gameRenderer. */
    public final class_757 field_1773;
    /** worldRenderer. */
    public final class_761 field_1769;
    /** inGameHud. */
    public final class_329 field_1705;
    /** currentScreen: null in game or before the first screen. */
    public class_437 field_1755;
    /** world: null when not connected. */
    public class_638 field_1687;
    /** player. */
    public class_746 field_1724;

    private final Thread thread;
    private final class_1041 window;
    private final class_276 framebuffer;
    private final class_3300 resourceManager = new class_3300() {
    };
    private final class_1060 textureManager;
    private final class_1144 soundManager = new class_1144();
    private final class_374 toastManager;
    private final ServerResourcePackLoader serverResourcePackLoader;
    private final class_320 session;
    private final class_9779 renderTickCounter = new class_9779(class_156.method_658());
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_634 networkHandler;
    private class_1297 cameraEntity;
    private volatile boolean running = true;
    private int fpsCounter;
    private int currentFps;
    private long fpsSince = class_156.method_658();

    /**
     * Opens the window (width × height) with its GL context on the calling thread, which becomes
     * the client and render thread, and reads the options from {@code gameDir}.
     */
    public class_310(File gameDir, int width, int height, class_320 session) {
        instance = this;
        this.thread = Thread.currentThread();
        this.field_1697 = gameDir;
        this.session = session;
        this.serverResourcePackLoader = new ServerResourcePackLoader(gameDir.toPath().resolve("downloads"));
        gameDir.mkdirs();
        RenderSystem.initRenderThread();
        this.window = new class_1041(width, height, "Minecraft* 1.21");
        this.field_1772 = new class_327();
        this.field_1774 = new class_309(this);
        this.field_1729 = new class_312(this);
        this.field_1690 = new class_315(this, gameDir);
        this.textureManager = new class_1060(resourceManager);
        this.toastManager = new class_374(this);
        this.framebuffer = new class_6367(window.method_4489(), window.method_4506(), true, false);
        this.framebuffer.method_1236(0f, 0f, 0f, 0f);
        method_15993();
        window.setResizeListener(this::method_15993);
        this.field_1705 = new class_329(this);
        this.field_1769 = new class_761(this);
        this.field_1773 = new class_757(this);
        field_1774.method_1472(window.method_4490());
        field_1729.method_1607(window.method_4490());
        if (field_1690.savedFullscreen()) {
            field_1690.method_42447().method_41748(true);
        }
    }

    /** getInstance. */
    public static class_310 method_1551() {
        return instance;
    }

    /**
     * After the mods' client entrypoints: loads the mods' core shaders, reports the client as
     * started, and opens the title screen.
     */
    public void start() {
        try {
            // This stub fires the callback once at start. Fabric fires it each time the core
            // shaders load, so again on every resource reload.
            CoreShaderRegistrationCallback.EVENT.invoker().registerShaders((id, format, callback) -> {
                try {
                    callback.accept(new class_5944(id, format));
                } catch (IOException | RuntimeException e) {
                    LOG.error("Failed to load shader {}", id, e);
                }
            });
        } catch (IOException e) {
            LOG.error("Failed to load the mods' shaders", e);
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(this);
        method_1507(new class_442());
    }

    /** Whether the game loop should go on (false after {@link #method_1592()}). */
    public boolean isRunning() {
        return running;
    }

    /**
     * One game tick: the Fabric tick events around the screen's tick (or, in game, the chat keys)
     * and the game renderer's tick.
     */
    public void tickStep() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (field_1755 != null) {
            class_437 s = field_1755;
            s.method_25393();
            ScreenEvents.afterTick(s).invoker().afterTick(s);
        } else if (field_1687 != null) {
            while (field_1690.keyChat.method_1436()) {
                method_1541("");
            }
            while (field_1690.keyCommand.method_1436()) {
                method_1541("/");
            }
        }
        if (field_1687 != null) {
            field_1773.method_3182();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * One frame: the queued tasks and render calls, the game renderer (world, HUD, screen) into the
     * main framebuffer with the GUI projection set, the toasts, then the framebuffer to the window.
     */
    public void frameStep() {
        if (window.method_22093()) {
            method_1592();
        }
        RenderSystem.replayQueue();
        runTasks();
        renderTickCounter.beginRenderTick(class_156.method_658());
        framebuffer.method_1230(false);
        framebuffer.method_1235(true);
        setGuiProjection();
        field_1773.method_3192(renderTickCounter, true);
        setGuiProjection();
        try (class_9799 alloc = new class_9799(256)) {
            toastManager.method_1996(new class_332(this, class_4597.method_22991(alloc)));
        }
        // The frame's texts are complete: they become what the commands run after this frame read.
        class_332.beginFrame();
        framebuffer.method_1240();
        GL11C.glViewport(0, 0, window.method_4489(), window.method_4506());
        framebuffer.method_1237(window.method_4489(), window.method_4506());
        window.method_15998();
        fpsCounter++;
        long now = class_156.method_658();
        if (now - fpsSince >= 1000L) {
            currentFps = fpsCounter;
            fpsCounter = 0;
            fpsSince = now;
        }
    }

    /** The GUI's orthographic projection in scaled pixels, as the HUD and screens draw with it. */
    public void setGuiProjection() {
        Matrix4f ortho = new Matrix4f().setOrtho(0f, (float) (window.method_4489() / window.method_4495()),
                (float) (window.method_4506() / window.method_4495()), 0f, 1000f, 21000f);
        RenderSystem.setProjectionMatrix(ortho, class_8251.field_43361);
        RenderSystem.getModelViewStack().identity().translation(0f, 0f, -11000f);
        RenderSystem.applyModelViewMatrix();
    }

    private void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            try {
                r.run();
            } catch (Throwable t) {
                LOG.error("Error executing task on Client", t);
            }
        }
    }

    /** isOnThread. */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task on the client thread at the next frame. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** send: runs the task now on the client thread, else queues it for the next frame. */
    public CompletableFuture<Void> method_18858(Runnable task) {
        if (method_18854()) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(task, this);
    }

    /** setScreen: the old screen is removed, the new one built at the GUI size; no world means the title. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        // When null is set while in a world, this stub just closes the screen. The game instead
        // opens the death screen if the player is dead.
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            // When a screen opens, the game also releases every pressed key binding and frees the
            // cursor, and it locks the cursor again when the screen closes. This stub does
            // neither.
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** openChatScreen: the chat with its input holding the text. */
    private void method_1541(String text) {
        method_1507(new class_408(text));
    }

    /** getServerResourcePackProvider: the loader of the server's resource packs (yarn name, as the loader's). */
    public ServerResourcePackLoader getServerResourcePackProvider() {
        return serverResourcePackLoader;
    }

    /** Puts a joined server's connection, world and player on the client (the connect screen calls it). */
    public void joinWorld(class_634 handler, class_638 world, class_746 player) {
        this.networkHandler = handler;
        this.field_1687 = world;
        this.field_1724 = player;
        this.cameraEntity = player;
    }

    /** disconnect: leaves the server and opens the title screen. */
    public void method_18099() {
        method_56134(new class_442());
    }

    /**
     * disconnect(screen): when connected, fires the Fabric DISCONNECT event; drops the world and the
     * server's resource packs, then shows the screen.
     */
    public void method_56134(class_437 screen) {
        class_634 handler = networkHandler;
        if (handler != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
        }
        networkHandler = null;
        field_1687 = null;
        field_1724 = null;
        cameraEntity = null;
        serverResourcePackLoader.clear();
        method_1507(screen);
    }

    /** scheduleStop: ends the game loop. */
    public void method_1592() {
        running = false;
    }

    /** stop: the stopping event, then leave the server, then close. */
    public void method_1490() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        this.method_18099();
        this.close();
    }

    /** close: frees the textures and closes the window. */
    public void close() {
        running = false;
        try {
            textureManager.close();
            framebuffer.method_1238();
        } catch (Throwable t) {
            LOG.warn("Error while closing", t);
        }
        window.close();
    }

    /** onResolutionChanged: new GUI scale, framebuffer size and screen layout. */
    public void method_15993() {
        // The Unicode-font flag is always false here. The game passes whether the Unicode font is
        // forced, which rounds an odd GUI scale up to the next even one.
        int scale = window.method_4476(field_1690 == null ? 0 : field_1690.guiScale().method_41753(), false);
        window.method_15997(scale);
        if (field_1755 != null) {
            field_1755.method_25410(this, window.method_4486(), window.method_4502());
        }
        if (framebuffer != null) {
            framebuffer.method_1234(window.method_4489(), window.method_4506(), false);
        }
    }

    /** getWindow. */
    public class_1041 method_22683() {
        return window;
    }

    /** getFramebuffer: the main framebuffer. */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** getTextureManager. */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** getSoundManager. */
    public class_1144 method_1483() {
        return soundManager;
    }

    /** getToastManager. */
    public class_374 method_1566() {
        return toastManager;
    }

    /** getSession. */
    public class_320 method_1548() {
        return session;
    }

    /** getNetworkHandler: null when not connected. */
    public class_634 method_1562() {
        return networkHandler;
    }

    /** getCurrentServerEntry. */
    public class_642 method_1558() {
        return networkHandler == null ? null : networkHandler.getServerInfo();
    }

    /** isInSingleplayer: the stand-in has no integrated server. */
    public boolean method_1542() {
        return false;
    }

    /** getCameraEntity. */
    public class_1297 method_1560() {
        return cameraEntity;
    }

    /** setCameraEntity. */
    public void method_1504(class_1297 entity) {
        this.cameraEntity = entity;
    }

    /** getOverlay: none in the stand-in. */
    public class_4071 method_18506() {
        return null;
    }

    /** getCurrentFps. */
    public int method_47599() {
        return currentFps;
    }

    /** getRenderTickCounter. */
    public class_9779 method_60646() {
        return renderTickCounter;
    }
}
