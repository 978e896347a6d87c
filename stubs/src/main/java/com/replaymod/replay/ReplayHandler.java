// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): an open replay.
package com.replaymod.replay;

import com.mojang.authlib.GameProfile;
import com.replaymod.replay.camera.CameraEntity;
import com.replaymod.replay.events.ReplayClosedCallback;
import com.replaymod.replay.events.ReplayClosingCallback;
import com.replaymod.replay.gui.overlay.GuiReplayOverlay;
import com.replaymod.replaystudio.data.Marker;
import com.replaymod.replaystudio.lib.guava.base.Optional;
import com.replaymod.replaystudio.protocol.Packet;
import com.replaymod.replaystudio.replay.ReplayFile;
import com.replaymod.replaystudio.replay.ReplayMetaData;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_639;

/**
 * A replay being watched: its world on the client (the recording player in it, the client itself
 * as the free {@link CameraEntity}), the {@link ReplaySender} that plays the recording into it,
 * and the overlay. {@link #endReplay} leaves the world and closes the file.
 */
public class ReplayHandler {
    private final ReplayFile replayFile;
    private final int duration;
    private final Set<Marker> markers;
    private final ReplaySender replaySender;
    private final GuiReplayOverlay overlay;
    private CameraEntity cameraEntity;
    private boolean suppressCameraMovements;

    ReplayHandler(ReplayFile replayFile) throws IOException {
        this.replayFile = replayFile;
        ReplayMetaData metaData = replayFile.getMetaData();
        if (metaData == null) {
            throw new IOException("Replay has no metaData.json");
        }
        this.duration = metaData.getDuration();
        Optional<Set<Marker>> fileMarkers = replayFile.getMarkers();
        this.markers = fileMarkers.isPresent() ? fileMarkers.get() : new LinkedHashSet<>();
        this.replaySender = new ReplaySender(replayFile, duration);
        this.overlay = new GuiReplayOverlay(this);
    }

    /** Puts the replay's world on the client at the replay's start. */
    void setup() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null) {
            mc.method_18099();
        }
        Packet.WorldState first = replaySender.firstState();
        GameProfile profile = new GameProfile(UUID.randomUUID(), mc.method_1548().method_1676());
        class_634 networkHandler = new class_634(mc, new class_2535(class_639.method_2950("replay")), null, profile);
        class_2338 spawn = first == null ? new class_2338(0, 64, 0)
                : new class_2338((int) Math.floor(first.x()), (int) Math.floor(first.y()), (int) Math.floor(first.z()));
        long timeOfDay = first == null ? 0 : first.timeOfDay();
        class_638 world = new class_638(networkHandler, class_1937.field_25179, spawn, timeOfDay);
        cameraEntity = new CameraEntity(mc, world, profile);
        if (first != null) {
            cameraEntity.method_5808(first.x(), first.y(), first.z(), first.yaw(), first.pitch());
        }
        cameraEntity.setCameraController(ReplayModReplay.instance.createCameraController(cameraEntity));
        world.addEntity(cameraEntity);
        replaySender.setWorld(world);
        mc.joinWorld(networkHandler, world, cameraEntity);
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(networkHandler, mc);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(networkHandler, null, mc);
        mc.method_1507(null);
        replaySender.sendPacketsTill(0);
    }

    public ReplaySender getReplaySender() {
        return replaySender;
    }

    public GuiReplayOverlay getOverlay() {
        return overlay;
    }

    public CameraEntity getCameraEntity() {
        return cameraEntity;
    }

    /** Length of the replay in milliseconds. */
    public int getReplayDuration() {
        return duration;
    }

    public boolean shouldSuppressCameraMovements() {
        return suppressCameraMovements;
    }

    /** While set, the default camera controller does not move the camera. */
    public void setSuppressCameraMovements(boolean suppressCameraMovements) {
        this.suppressCameraMovements = suppressCameraMovements;
    }

    /** Looks through the replay camera. */
    public void spectateCamera() {
        if (cameraEntity != null) {
            class_310.method_1551().method_1504(cameraEntity);
        }
    }

    /**
     * Moves the replay to the time.
     *
     * @param retainCameraPosition whether the camera stays put; otherwise it goes to where the
     *                             recording player stands then
     */
    public void doJump(int targetTime, boolean retainCameraPosition) {
        replaySender.sendPacketsTill(targetTime);
        class_1297 player = replaySender.getRecordedPlayer();
        if (!retainCameraPosition && player != null && cameraEntity != null) {
            cameraEntity.method_5808(player.method_23317(), player.method_23318(), player.method_23321(),
                    player.method_36454(), player.method_36455());
        }
    }

    /** Leaves the replay's world and closes the replay file. */
    public void endReplay() throws IOException {
        ReplayClosingCallback.EVENT.invoker().replayClosing(this);
        try {
            class_310.method_1551().method_18099();
        } finally {
            ReplayModReplay.instance.replayEnded(this);
            try {
                replayFile.close();
            } finally {
                ReplayClosedCallback.EVENT.invoker().replayClosed(this);
            }
        }
    }

    /** Runs the replay clock and the camera for this frame. */
    void frame(float partialTicksPassed) {
        replaySender.update();
        if (cameraEntity != null) {
            cameraEntity.update(partialTicksPassed);
        }
    }
}
