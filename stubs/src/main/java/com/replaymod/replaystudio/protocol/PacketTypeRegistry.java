// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayStudio's packet type registry.
package com.replaymod.replaystudio.protocol;

import com.replaymod.replaystudio.lib.viaversion.api.protocol.packet.State;

/** The protocol version and starting state a packet stream is read with. */
public final class PacketTypeRegistry {
    private final int protocolVersion;
    private final State state;

    public PacketTypeRegistry(int protocolVersion, State state) {
        this.protocolVersion = protocolVersion;
        this.state = state;
    }
}
