// Stand-in for Fabric API 0.100 for Minecraft 1.21 (host, not served by any registry): a packet sender.
package net.fabricmc.fabric.api.networking.v1;

/** Sends packets on a connection; the stand-in connection has no custom payloads, so nothing is declared. */
public interface PacketSender {
}
