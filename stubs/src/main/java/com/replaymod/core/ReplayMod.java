// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): the mod's main class.
package com.replaymod.core;

import com.replaymod.core.files.ReplayFilesService;
import com.replaymod.core.files.ReplayFoldersService;
import com.replaymod.core.gui.GuiBackgroundProcesses;
import com.replaymod.recording.ReplayModRecording;
import com.replaymod.replay.ReplayModReplay;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** ReplayMod: its folders, files, settings, key bindings, background processes and task queue. */
public class ReplayMod {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReplayMod");

    public static ReplayMod instance;

    public final ReplayFoldersService folders = new ReplayFoldersService();
    public final ReplayFilesService files = new ReplayFilesService(folders);

    private final SettingsRegistry settingsRegistry =
            new SettingsRegistry(FabricLoader.getInstance().getConfigDir().resolve("replaymod.json"));
    private final KeyBindingRegistry keyBindingRegistry = new KeyBindingRegistry();
    private final GuiBackgroundProcesses backgroundProcesses = new GuiBackgroundProcesses();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private ReplayMod() {
    }

    /**
     * Starts ReplayMod as the loader starts a mod: sets {@link #instance}, starts the recording
     * and replay modules and scans the replay folder.
     */
    public static void init() {
        ReplayMod core = new ReplayMod();
        instance = core;
        core.backgroundProcesses.register();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            core.keyBindingRegistry.handleKeyBindings();
            core.runTasks();
        });
        ReplayModRecording.init(core);
        ReplayModReplay.init(core);
        core.files.initialScan(core);
    }

    /** Runs the task on the client thread at the end of the next tick. */
    public void runLater(Runnable task) {
        tasks.add(task);
    }

    public SettingsRegistry getSettingsRegistry() {
        return settingsRegistry;
    }

    public KeyBindingRegistry getKeyBindingRegistry() {
        return keyBindingRegistry;
    }

    public GuiBackgroundProcesses getBackgroundProcesses() {
        return backgroundProcesses;
    }

    /** Runs the tasks queued so far; tasks they queue wait for the next tick. */
    private void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.error("ReplayMod task failed", t);
            }
        }
    }
}
