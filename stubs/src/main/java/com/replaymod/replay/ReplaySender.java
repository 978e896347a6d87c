// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): plays a replay's packets into its world.
package com.replaymod.replay;

import com.mojang.authlib.GameProfile;
import com.replaymod.core.ReplayMod;
import com.replaymod.core.versions.MCVer;
import com.replaymod.replaystudio.io.ReplayInputStream;
import com.replaymod.replaystudio.lib.guava.base.Optional;
import com.replaymod.replaystudio.lib.viaversion.api.protocol.packet.State;
import com.replaymod.replaystudio.protocol.Packet;
import com.replaymod.replaystudio.replay.ReplayFile;
import com.replaymod.replaystudio.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The replay's clock and its packets: the clock runs at the replay speed (0 stands still), and
 * every packet up to the clock is applied to the replay world. Jumping back applies the packets
 * again from the start. A server resource pack comes out of the replay into its cache folder and
 * the client adds it from there.
 */
public class ReplaySender {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReplayMod");

    private final ReplayFile replayFile;
    private final int duration;
    private final List<Entry> packets = new ArrayList<>();
    private class_638 world;
    private class_742 player;
    /** Index of the next packet to apply. */
    private int next;
    private double time;
    private double speed = 1;
    private long lastUpdate = System.nanoTime();
    /** The last world state applied and its time. */
    private Packet.WorldState state;
    private int stateTime;

    ReplaySender(ReplayFile replayFile, int duration) throws IOException {
        this.replayFile = replayFile;
        this.duration = duration;
        try (ReplayInputStream in = replayFile.getPacketData(MCVer.getPacketTypeRegistry(State.LOGIN))) {
            while (true) {
                int t = Utils.readInt(in);
                int length = Utils.readInt(in);
                if (t == -1 || length < 0) {
                    break;
                }
                byte[] data = in.readNBytes(length);
                if (data.length < length) {
                    LOGGER.warn("Replay packet stream cut off at {} ms", t);
                    break;
                }
                packets.add(new Entry(t, Packet.decode(data)));
            }
        }
    }

    /** The first world state of the replay, or {@code null} when it has none. */
    Packet.WorldState firstState() {
        for (Entry e : packets) {
            if (e.packet instanceof Packet.WorldState s) {
                return s;
            }
        }
        return null;
    }

    /** Plays into this world from now on. */
    void setWorld(class_638 world) {
        this.world = world;
        this.player = null;
        this.next = 0;
        this.state = null;
    }

    public int currentTimeStamp() {
        return (int) time;
    }

    public double getReplaySpeed() {
        return speed;
    }

    public void setReplaySpeed(double speed) {
        update();
        this.speed = speed;
    }

    /** Moves the clock to the time and applies the packets up to it. */
    void sendPacketsTill(int timestamp) {
        lastUpdate = System.nanoTime();
        if (timestamp < time) {
            next = 0;
        }
        time = Math.max(0, Math.min(duration, timestamp));
        apply();
    }

    /** Runs the clock for the real time passed since the last update and applies the packets. */
    void update() {
        long now = System.nanoTime();
        time = Math.min(duration, time + (now - lastUpdate) / 1e6 * speed);
        lastUpdate = now;
        apply();
    }

    private void apply() {
        if (world == null) {
            return;
        }
        while (next < packets.size() && packets.get(next).time <= time) {
            Entry e = packets.get(next++);
            if (e.packet instanceof Packet.Join join) {
                if (player != null) {
                    world.removeEntity(player);
                }
                player = new RecordedPlayer(world, new GameProfile(join.id(), join.name()));
                world.addEntity(player);
            } else if (e.packet instanceof Packet.WorldState s) {
                state = s;
                stateTime = e.time;
                if (player != null) {
                    player.method_5808(s.x(), s.y(), s.z(), s.yaw(), s.pitch());
                }
            } else if (e.packet instanceof Packet.ResourcePack pack) {
                loadResourcePack(pack);
            } else if (e.packet instanceof Packet.RemoveResourcePack remove) {
                removeResourcePack(remove);
            }
        }
        if (state != null) {
            // The world clock follows the replay: 20 game ticks a second from the last state.
            world.setTimeOfDay(state.timeOfDay() + (long) ((time - stateTime) / 50));
        }
    }

    /**
     * Takes the pack of the request out of the replay as {@code <cache>/<sha1>.zip}; the client adds
     * it on its own thread, as it handles a server's packets, while the replay world is still on.
     */
    private void loadResourcePack(Packet.ResourcePack pack) {
        class_638 target = world;
        try {
            String hash = replayFile.getResourcePackIndex().get(pack.request());
            Optional<InputStream> in = hash == null ? Optional.absent() : replayFile.getResourcePack(hash);
            if (!in.isPresent()) {
                LOGGER.warn("Replay has no resource pack for request {}", pack.request());
                return;
            }
            Path cache = ReplayMod.instance.folders.getCachePathForReplay(replayFile.getFile());
            Path file = cache.resolve(hash + ".zip");
            try (InputStream data = in.get()) {
                if (!Files.exists(file)) {
                    Files.createDirectories(file.getParent());
                    Files.copy(data, file);
                }
            }
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                if (mc.field_1687 == target) {
                    mc.getServerResourcePackProvider().addResourcePack(pack.id(), file);
                }
            });
        } catch (IOException e) {
            LOGGER.error("Resource pack of request {} not loaded", pack.request(), e);
        }
    }

    /** Hands the remove request to the client's connection on its thread, in order with the adds. */
    private void removeResourcePack(Packet.RemoveResourcePack remove) {
        class_638 target = world;
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            if (mc.field_1687 == target) {
                mc.method_1562().onResourcePackRemove(java.util.Optional.ofNullable(remove.id()));
            }
        });
    }

    /** The recording player as the replay shows them. */
    class_1297 getRecordedPlayer() {
        return player;
    }

    private record Entry(int time, Packet packet) {
    }

    /** A player of the recording. */
    private static final class RecordedPlayer extends class_742 {
        RecordedPlayer(class_638 world, GameProfile profile) {
            super(world, profile);
        }
    }
}
