// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): the "Saving replay" process and its name dialog.
package com.replaymod.recording.gui;

import com.replaymod.core.ReplayMod;
import com.replaymod.lib.de.johni0702.minecraft.gui.container.GuiPanel;
import com.replaymod.lib.de.johni0702.minecraft.gui.element.GuiButton;
import com.replaymod.lib.de.johni0702.minecraft.gui.element.GuiElement;
import com.replaymod.lib.de.johni0702.minecraft.gui.element.GuiLabel;
import com.replaymod.lib.de.johni0702.minecraft.gui.element.GuiTextField;
import com.replaymod.lib.de.johni0702.minecraft.gui.element.advanced.GuiProgressBar;
import com.replaymod.lib.org.apache.commons.lang3.tuple.Pair;
import com.replaymod.recording.Setting;
import com.replaymod.replaystudio.replay.ReplayMetaData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A recording being saved, shown in the background processes panel: first a progress bar, then
 * (with the rename dialog on) one name field per saved replay and a button that applies the
 * names. Applying moves each replay from the recording folder into the replay folder under its
 * name; an empty name deletes it.
 */
public class GuiSavingReplay {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReplayMod");
    private static final String MCPR = ".mcpr";

    private final ReplayMod core;
    private final GuiPanel panel = new GuiPanel();
    private final GuiProgressBar progressBar = new GuiProgressBar();
    private final List<GuiTextField> nameFields = new ArrayList<>();
    private List<Pair<Path, ReplayMetaData>> outputPaths = List.of();

    public GuiSavingReplay(ReplayMod core) {
        this.core = core;
        panel.addElements(new GuiLabel("Saving replay..."), progressBar);
    }

    /** Shows this process in the background processes panel. */
    public void open() {
        core.getBackgroundProcesses().addProcess(panel);
    }

    /** Takes this process off the panel. */
    public void close() {
        core.getBackgroundProcesses().removeProcess(panel);
    }

    public GuiProgressBar getProgressBar() {
        return progressBar;
    }

    /** The replays are saved: asks for their names, or applies their own with the dialog off. */
    public void presentRenameDialog(List<Pair<Path, ReplayMetaData>> outputPaths) {
        this.outputPaths = outputPaths;
        if (!core.getSettingsRegistry().get(Setting.RENAME_DIALOG)) {
            apply();
            return;
        }
        for (GuiElement<?> e : panel.getElements().keySet()) {
            panel.removeElement(e);
        }
        panel.addElements(new GuiLabel(outputPaths.size() == 1 ? "Name of the replay:" : "Names of the replays:"));
        for (Pair<Path, ReplayMetaData> output : outputPaths) {
            GuiTextField field = new GuiTextField().setText(baseName(output.getLeft()));
            nameFields.add(field);
            panel.addElements(field);
        }
        panel.addElements(new GuiButton("Save", this::apply));
    }

    private void apply() {
        for (int i = 0; i < outputPaths.size(); i++) {
            Path path = outputPaths.get(i).getLeft();
            String name = i < nameFields.size() ? nameFields.get(i).getText().trim() : baseName(path);
            applyOutput(path, name);
        }
        close();
    }

    /** Moves a replay into the replay folder as {@code <name>.mcpr}; an empty name deletes it. */
    private void applyOutput(Path path, String name) {
        try {
            if (name.isEmpty()) {
                Files.delete(path);
                LOGGER.info("Replay {} deleted (no name given)", path);
                return;
            }
            Path folder = core.folders.getReplayFolder();
            Path target = folder.resolve(name + MCPR);
            for (int i = 1; Files.exists(target); i++) {
                target = folder.resolve(name + " (" + i + ")" + MCPR);
            }
            Files.move(path, target);
            LOGGER.info("Replay {} saved as {}", path, target);
        } catch (IOException e) {
            LOGGER.error("Replay {} not moved to the replay folder as {}", path, name, e);
        }
    }

    private static String baseName(Path path) {
        String name = path.getFileName().toString();
        return name.endsWith(MCPR) ? name.substring(0, name.length() - MCPR.length()) : name;
    }
}
