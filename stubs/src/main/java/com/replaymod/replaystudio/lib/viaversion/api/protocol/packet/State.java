// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayStudio's repackaged ViaVersion protocol state.
package com.replaymod.replaystudio.lib.viaversion.api.protocol.packet;

/** The connection state a packet stream starts in. */
public enum State {
    HANDSHAKE, STATUS, LOGIN, CONFIGURATION, PLAY
}
