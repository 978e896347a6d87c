// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): its hooks on the server's resource packs.
package com.replaymod.mixin;

import com.replaymod.recording.ReplayModRecording;
import com.replaymod.recording.packet.PacketListener;
import com.replaymod.replaystudio.protocol.Packet;

import java.net.URL;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records the resource packs the server sends and removes while a recording runs. */
@Mixin(value = class_634.class, remap = false)
public abstract class ClientPlayNetworkHandlerMixin {
    @Inject(method = "onResourcePackSend", at = @At("HEAD"))
    private void replayModRecording_recordResourcePack(UUID id, URL url, String hash, CallbackInfo ci) {
        PacketListener listener = replayModRecording_listener();
        if (listener != null) {
            listener.recordResourcePack(id, url);
        }
    }

    @Inject(method = "onResourcePackRemove", at = @At("HEAD"))
    private void replayModRecording_recordResourcePackRemove(Optional<UUID> id, CallbackInfo ci) {
        PacketListener listener = replayModRecording_listener();
        if (listener != null) {
            listener.save(new Packet.RemoveResourcePack(id.orElse(null)));
        }
    }

    /** The running recording's packet listener, or null when nothing records. */
    private static PacketListener replayModRecording_listener() {
        ReplayModRecording recording = ReplayModRecording.instance;
        return recording == null ? null : recording.getConnectionEventHandler().getPacketListener();
    }
}
