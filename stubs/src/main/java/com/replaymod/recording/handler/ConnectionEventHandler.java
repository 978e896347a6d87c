// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): starts and ends recordings with the server connection.
package com.replaymod.recording.handler;

import com.replaymod.core.ReplayMod;
import com.replaymod.core.SettingsRegistry;
import com.replaymod.recording.ServerInfoExt;
import com.replaymod.recording.Setting;
import com.replaymod.recording.gui.GuiRecordingControls;
import com.replaymod.recording.packet.PacketListener;
import com.replaymod.replay.ReplayModReplay;
import com.replaymod.replaystudio.protocol.Packet;
import com.replaymod.replaystudio.replay.ReplayFile;
import com.replaymod.replaystudio.replay.ReplayMetaData;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_642;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On joining a server with recording on, starts a {@link PacketListener} that records the world
 * each tick; on leaving, ends it, which saves the replay.
 */
public class ConnectionEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReplayMod");
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");

    private final ReplayMod core;
    private PacketListener packetListener;
    private GuiRecordingControls guiControls;

    public ConnectionEventHandler(ReplayMod core) {
        this.core = core;
    }

    /** Joined a server: starts recording unless recording is off or this is a replay. */
    public void onConnectedToServerEvent(class_310 mc) {
        if (packetListener != null
                || ReplayModReplay.instance != null && ReplayModReplay.instance.getReplayHandler() != null) {
            return;
        }
        SettingsRegistry settings = core.getSettingsRegistry();
        if (!settings.get(Setting.RECORD_SERVER)) {
            LOGGER.info("Recording on servers is off, not recording");
            return;
        }
        class_642 serverInfo = mc.method_1558();
        Boolean serverAuto = serverInfo == null ? null : ServerInfoExt.from(serverInfo).getAutoRecording();
        boolean autoStart = serverAuto != null ? serverAuto : settings.get(Setting.AUTO_START_RECORDING);
        try {
            Path outputPath = core.folders.getRecordingFolder().resolve(LocalDateTime.now().format(NAME) + ".mcpr");
            ReplayFile replayFile = core.files.open(outputPath);
            ReplayMetaData metaData = new ReplayMetaData();
            metaData.setSingleplayer(false);
            metaData.setServerName(serverInfo == null ? null : serverInfo.field_3761);
            // These two values are fixed in the stub; ReplayMod takes them from the running game
            // and mod.
            metaData.setMcVersion("1.21");
            metaData.setGenerator("ReplayMod v1.21-2.6.23");
            PacketListener listener = new PacketListener(core, outputPath, replayFile, metaData);
            if (mc.field_1724 != null) {
                listener.save(new Packet.Join(mc.field_1724.method_5667(), mc.field_1724.method_7334().getName()));
            }
            packetListener = listener;
            guiControls = new GuiRecordingControls(listener, autoStart);
            recordWorld(mc);
            LOGGER.info("Recording to {}{}", outputPath, autoStart ? "" : " (stopped until started)");
        } catch (IOException e) {
            LOGGER.error("Recording not started", e);
        }
    }

    /** Left the server: ends the recording, which saves it. */
    public void onDisconnectedFromServerEvent() {
        PacketListener listener = packetListener;
        if (listener == null) {
            return;
        }
        packetListener = null;
        guiControls = null;
        listener.channelInactive();
    }

    /** Records the world as it is this tick. */
    public void recordWorld(class_310 mc) {
        PacketListener listener = packetListener;
        class_1297 player = mc.field_1724;
        if (listener == null || mc.field_1687 == null || player == null) {
            return;
        }
        // ReplayMod records the packets the server sends; this stub instead writes one snapshot of
        // time of day, player position and look per call, so only these reach the replay.
        listener.save(new Packet.WorldState(mc.field_1687.method_8532(), player.method_23317(), player.method_23318(),
                player.method_23321(), player.method_36454(), player.method_36455()));
    }

    /** Puts the recording controls on the pause menu while recording. */
    public void onPauseMenuInit(class_437 pauseMenu) {
        if (guiControls != null) {
            guiControls.addButtons(pauseMenu);
        }
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }
}
