// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's Minecraft version helpers.
package com.replaymod.core.versions;

import com.replaymod.replaystudio.lib.viaversion.api.protocol.packet.State;
import com.replaymod.replaystudio.protocol.PacketTypeRegistry;

import net.minecraft.class_310;

/** What differs between the Minecraft versions ReplayMod supports, for 1.21. */
public final class MCVer {
    /** The network protocol version of Minecraft 1.21. */
    private static final int PROTOCOL_VERSION = 767;

    private MCVer() {
    }

    public static PacketTypeRegistry getPacketTypeRegistry(State state) {
        return new PacketTypeRegistry(PROTOCOL_VERSION, state);
    }

    /** Resizes the main framebuffer, which the game renders the world into, to the given size. */
    public static void resizeMainWindow(class_310 mc, int width, int height) {
        mc.method_1522().method_1234(width, height, class_310.field_1703);
    }
}
