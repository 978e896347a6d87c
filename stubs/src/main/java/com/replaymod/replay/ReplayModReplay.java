// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): the replay module.
package com.replaymod.replay;

import com.replaymod.core.ReplayMod;
import com.replaymod.core.events.PreRenderCallback;
import com.replaymod.lib.de.johni0702.minecraft.gui.utils.EventRegistration;
import com.replaymod.replay.camera.CameraController;
import com.replaymod.replay.camera.CameraEntity;
import com.replaymod.replay.camera.ClassicCameraController;
import com.replaymod.replay.events.ReplayOpenedCallback;
import com.replaymod.replaystudio.replay.ReplayFile;

import java.io.File;
import java.io.IOException;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

/** Opens replays: one at a time, see {@link ReplayHandler}. */
public class ReplayModReplay {
    public static ReplayModReplay instance;

    private final ReplayMod core;
    private ReplayHandler replayHandler;
    private long lastFrame = System.nanoTime();

    private ReplayModReplay(ReplayMod core) {
        this.core = core;
    }

    /** Starts the module: the replay runs every frame and after every tick. */
    public static void init(ReplayMod core) {
        ReplayModReplay module = new ReplayModReplay(core);
        instance = module;
        EventRegistration.register(PreRenderCallback.EVENT, module::onPreRender);
        // The game's tick moves the world clock on; the replay puts it back where the replay is.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (module.replayHandler != null) {
                module.replayHandler.getReplaySender().update();
            }
        });
        HudRenderCallback.EVENT.register((context, tickCounter) -> {
            if (module.replayHandler != null) {
                module.replayHandler.getOverlay().draw(context);
            }
        });
    }

    public ReplayHandler getReplayHandler() {
        return replayHandler;
    }

    public ReplayHandler startReplay(File file) throws IOException {
        ReplayFile replayFile = core.files.open(file.toPath());
        try {
            return startReplay(replayFile, true, true);
        } catch (IOException | RuntimeException e) {
            if (replayHandler == null) {
                replayFile.close();
            }
            throw e;
        }
    }

    /**
     * Opens the replay into the client: ends an open one first, then puts the replay's world on
     * the client and calls {@link ReplayOpenedCallback}. The handler owns the file from here.
     *
     * @param checkModCompat whether to check the mods the replay was recorded with; the stand-in
     *                       server's recordings need none
     * @param asyncMode      whether to load in the background; this stand-in loads at once
     */
    public ReplayHandler startReplay(ReplayFile replayFile, boolean checkModCompat, boolean asyncMode)
            throws IOException {
        if (replayHandler != null) {
            replayHandler.endReplay();
        }
        ReplayHandler handler = new ReplayHandler(replayFile);
        replayHandler = handler;
        try {
            handler.setup();
        } catch (RuntimeException e) {
            replayHandler = null;
            throw e;
        }
        ReplayOpenedCallback.EVENT.invoker().replayOpened(handler);
        return handler;
    }

    /** The default controller of a replay camera. */
    public CameraController createCameraController(CameraEntity entity) {
        return new ClassicCameraController(entity);
    }

    void replayEnded(ReplayHandler handler) {
        if (replayHandler == handler) {
            replayHandler = null;
        }
    }

    private void onPreRender() {
        long now = System.nanoTime();
        float ticks = (now - lastFrame) / 50_000_000f;
        lastFrame = now;
        if (replayHandler != null) {
            replayHandler.frame(ticks);
        }
    }
}
