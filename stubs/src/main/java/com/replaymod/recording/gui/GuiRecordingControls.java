// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): the recording controls on the pause menu.
package com.replaymod.recording.gui;

import com.replaymod.editor.gui.MarkerProcessor;
import com.replaymod.recording.packet.PacketListener;

import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Pause/resume and stop/start of the running recording, as buttons in the pause menu's top-left
 * corner. A paused recording records nothing and its clock stands still; a stopped one keeps
 * recording, but the stretch up to the next start is cut out when it is saved.
 */
public class GuiRecordingControls {
    private final PacketListener packetListener;
    private boolean paused;
    private boolean stopped;

    /** @param autoStart whether recording starts at once; otherwise it starts stopped */
    public GuiRecordingControls(PacketListener packetListener, boolean autoStart) {
        this.packetListener = packetListener;
        if (!autoStart) {
            stopped = true;
            packetListener.addMarker(MarkerProcessor.MARKER_NAME_START_CUT, 0);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Adds the two buttons to the pause menu. */
    public void addButtons(class_437 pauseMenu) {
        Screens.getButtons(pauseMenu).add(class_4185.method_46430(pauseLabel(), b -> {
            paused = !paused;
            packetListener.setPaused(paused);
            b.method_25355(pauseLabel());
        }).method_46434(5, 5, 120, 20).method_46431());
        Screens.getButtons(pauseMenu).add(class_4185.method_46430(stopLabel(), b -> {
            stopped = !stopped;
            packetListener.addMarker(stopped
                    ? MarkerProcessor.MARKER_NAME_START_CUT : MarkerProcessor.MARKER_NAME_END_CUT);
            b.method_25355(stopLabel());
        }).method_46434(5, 30, 120, 20).method_46431());
    }

    private class_2561 pauseLabel() {
        return class_2561.method_43470(paused ? "Resume Recording" : "Pause Recording");
    }

    private class_2561 stopLabel() {
        return class_2561.method_43470(stopped ? "Start Recording" : "Stop Recording");
    }
}
