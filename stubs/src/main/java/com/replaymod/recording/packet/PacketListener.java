// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): the recording of one server connection.
package com.replaymod.recording.packet;

import com.replaymod.core.ReplayMod;
import com.replaymod.editor.gui.MarkerProcessor;
import com.replaymod.lib.org.apache.commons.lang3.tuple.Pair;
import com.replaymod.recording.gui.GuiSavingReplay;
import com.replaymod.replaystudio.data.Marker;
import com.replaymod.replaystudio.io.ReplayOutputStream;
import com.replaymod.replaystudio.protocol.Packet;
import com.replaymod.replaystudio.replay.ReplayFile;
import com.replaymod.replaystudio.replay.ReplayMetaData;
import com.replaymod.replaystudio.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records one connection into {@code <recording folder>/<name>.mcpr}: packets with their time
 * since the start (paused time left out) go to the replay's packet stream, markers to its
 * {@code markers.json}, both through {@link #saveService} so the client thread never waits on the
 * disk. While recording, the data lies in {@code <name>.mcpr.tmp/}; when the connection ends,
 * {@link #channelInactive} saves the replay.
 */
public class PacketListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReplayMod");

    private final ReplayMod core;
    private final Path outputPath;
    private final ReplayFile replayFile;
    private final ReplayMetaData metaData;
    private final ExecutorService saveService =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "replaymod-packet-writer"));
    private final ReplayOutputStream packetOutputStream;
    private final Set<Marker> markers = new LinkedHashSet<>();
    /** Request number → sha1 of each resource pack recorded; kept by {@link #saveService}. */
    private final Map<Integer, String> resourcePackIndex = new HashMap<>();
    private int resourcePackRequests;
    private final long startTime;
    private long timePassedWhilePaused;
    /** When the current pause began; -1 when not paused. */
    private long pausedSince = -1;
    /** Time of the last packet written to the stream. */
    private volatile int lastSentPacket;

    public PacketListener(ReplayMod core, Path outputPath, ReplayFile replayFile, ReplayMetaData metaData)
            throws IOException {
        this.core = core;
        this.outputPath = outputPath;
        this.replayFile = replayFile;
        this.metaData = metaData;
        this.startTime = System.currentTimeMillis();
        metaData.setDate(startTime);
        replayFile.writeMetaData(metaData);
        this.packetOutputStream = replayFile.writePacketData();
    }

    /** Records a packet at the current recording time; nothing is recorded while paused. */
    public void save(Packet packet) {
        if (pausedSince >= 0) {
            return;
        }
        int time = now();
        byte[] data = packet.encode();
        saveService.submit(() -> {
            try {
                Utils.writeInt(packetOutputStream, time);
                Utils.writeInt(packetOutputStream, data.length);
                packetOutputStream.write(data);
                lastSentPacket = time;
            } catch (IOException e) {
                LOGGER.error("Packet not written to {}", outputPath, e);
            }
        });
    }

    /**
     * The server sent its resource pack: the request goes to the packets, the pack itself (read
     * from its URL) into the replay as {@code resourcepack/<sha1>.zip} with the index entry.
     */
    public void recordResourcePack(UUID id, URL url) {
        int request = resourcePackRequests++;
        save(new Packet.ResourcePack(id, request));
        saveService.submit(() -> {
            try (InputStream in = url.openStream()) {
                byte[] pack = in.readAllBytes();
                String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(pack));
                try (OutputStream out = replayFile.writeResourcePack(hash)) {
                    out.write(pack);
                }
                resourcePackIndex.put(request, hash);
                replayFile.writeResourcePackIndex(resourcePackIndex);
            } catch (IOException | NoSuchAlgorithmException e) {
                LOGGER.error("Resource pack {} not recorded to {}", url, outputPath, e);
            }
        });
    }

    /** Stops or resumes the recording clock. */
    public void setPaused(boolean paused) {
        long wall = System.currentTimeMillis();
        if (paused && pausedSince < 0) {
            pausedSince = wall;
        } else if (!paused && pausedSince >= 0) {
            timePassedWhilePaused += wall - pausedSince;
            pausedSince = -1;
        }
    }

    /** Time of the last recorded packet, in milliseconds since the start. */
    public int getCurrentDuration() {
        return lastSentPacket;
    }

    /** Adds a marker at the current recording time, where the player stands. */
    public void addMarker(String name) {
        addMarker(name, now());
    }

    /** Adds a marker at the given recording time, where the player stands. */
    public void addMarker(String name, int timestamp) {
        Marker marker = new Marker();
        marker.setName(name);
        marker.setTime(timestamp);
        class_1297 player = class_310.method_1551().field_1724;
        if (player != null) {
            marker.setX(player.method_23317());
            marker.setY(player.method_23318());
            marker.setZ(player.method_23321());
            marker.setYaw(player.method_36454());
            marker.setPitch(player.method_36455());
        }
        saveService.submit(() -> {
            try {
                markers.add(marker);
                replayFile.writeMarkers(markers);
            } catch (IOException e) {
                LOGGER.error("Marker {} not written to {}", name, outputPath, e);
            }
        });
    }

    /** The connection ended: saves the replay on its own thread. */
    public void channelInactive() {
        // ReplayMod calls this as a Netty channel handler when the connection closes; this stub is
        // no channel handler.
        GuiSavingReplay guiSavingReplay = new GuiSavingReplay(core);
        Thread saveThread = new Thread(() -> save(guiSavingReplay), "replaymod-recording-save");
        saveThread.start();
    }

    /**
     * Finishes the replay file, then cuts out the stretches the recording was stopped for and
     * asks for the name of each resulting replay.
     */
    private void save(GuiSavingReplay guiSavingReplay) {
        guiSavingReplay.open();
        try {
            saveService.shutdown();
            saveService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            packetOutputStream.close();
            metaData.setDuration(lastSentPacket);
            replayFile.writeMetaData(metaData);
            guiSavingReplay.getProgressBar().setProgress(0.2f);
            replayFile.save();
            replayFile.close();
            guiSavingReplay.getProgressBar().setProgress(0.6f);
            List<Pair<Path, ReplayMetaData>> outputPaths = MarkerProcessor.apply(outputPath,
                    p -> guiSavingReplay.getProgressBar().setProgress(0.6f + 0.4f * p));
            guiSavingReplay.getProgressBar().setProgress(1f);
            LOGGER.info("Recording {} saved", outputPath);
            core.runLater(() -> guiSavingReplay.presentRenameDialog(outputPaths));
        } catch (Throwable t) {
            LOGGER.error("Recording {} not saved", outputPath, t);
            core.runLater(guiSavingReplay::close);
        }
    }

    /** Milliseconds since the start, paused time left out. */
    private int now() {
        long wall = pausedSince >= 0 ? pausedSince : System.currentTimeMillis();
        return (int) (wall - startTime - timePassedWhilePaused);
    }
}
