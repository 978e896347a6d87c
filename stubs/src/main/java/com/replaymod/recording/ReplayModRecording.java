// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): the recording module.
package com.replaymod.recording;

import com.replaymod.core.ReplayMod;
import com.replaymod.recording.handler.ConnectionEventHandler;
import com.replaymod.recording.packet.PacketListener;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_433;

import org.lwjgl.glfw.GLFW;

/** Records server connections: see {@link ConnectionEventHandler}. */
public class ReplayModRecording {
    public static ReplayModRecording instance;

    private final ConnectionEventHandler connectionEventHandler;

    private ReplayModRecording(ReplayMod core) {
        this.connectionEventHandler = new ConnectionEventHandler(core);
    }

    /** Starts the module: hooks the connection, the ticks, the pause menu and the marker key. */
    public static void init(ReplayMod core) {
        ReplayModRecording module = new ReplayModRecording(core);
        instance = module;
        ConnectionEventHandler handler = module.connectionEventHandler;
        ClientPlayConnectionEvents.JOIN.register((networkHandler, sender, client) ->
                handler.onConnectedToServerEvent(client));
        ClientPlayConnectionEvents.DISCONNECT.register((networkHandler, client) ->
                handler.onDisconnectedFromServerEvent());
        ClientTickEvents.END_CLIENT_TICK.register(handler::recordWorld);
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof class_433) {
                handler.onPauseMenuInit(screen);
            }
        });
        core.getKeyBindingRegistry().registerKeyBinding("replaymod.input.marker", GLFW.GLFW_KEY_M, () -> {
            PacketListener listener = handler.getPacketListener();
            if (listener != null) {
                listener.addMarker(null);
            }
        });
    }

    public ConnectionEventHandler getConnectionEventHandler() {
        return connectionEventHandler;
    }
}
