// Stand-in for Minecraft 1.21 (host, not served by any registry): the play connection's handler (ClientPlayNetworkHandler).
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.net.URL;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client side of a play connection to the stand-in server. The server echoes chat back to the
 * player's chat and knows no commands of its own; Fabric's client commands are run before a command
 * goes to the server.
 */
public class class_634 {
    private static final Logger LOG = LoggerFactory.getLogger("ClientPlayNetworkHandler");

    private final class_310 client;
    private final class_2535 connection;
    private final class_642 serverInfo;
    private final GameProfile profile;

    public class_634(class_310 client, class_2535 connection, class_642 serverInfo, GameProfile profile) {
        this.client = client;
        this.connection = connection;
        this.serverInfo = serverInfo;
        this.profile = profile;
    }

    /** getConnection. */
    public class_2535 method_48296() {
        return connection;
    }

    /** The entry of the server this connection goes to. */
    public class_642 getServerInfo() {
        return serverInfo;
    }

    /** onResourcePackSend: the server asks for its resource pack; the client's loader downloads and loads it. */
    public void onResourcePackSend(UUID id, URL url, String hash) {
        LOG.info("Server resource pack {} at {}", id, url);
        client.getServerResourcePackProvider().addResourcePack(id, url, hash);
    }

    /** onResourcePackRemove: the server asks to drop its pack {@code id}, or every pack when there is none. */
    public void onResourcePackRemove(Optional<UUID> id) {
        LOG.info("Server resource pack removed: {}", id.map(UUID::toString).orElse("all"));
        id.ifPresentOrElse(client.getServerResourcePackProvider()::remove, client.getServerResourcePackProvider()::removeAll);
    }

    /** sendChatMessage: the server says it back to everyone, the sender included. */
    public void method_45729(String message) {
        if (!connection.method_10758()) {
            return;
        }
        LOG.info("[CHAT] <{}> {}", profile.getName(), message);
        // Echoed locally here; Minecraft sends chat to the server and shows only what comes back.
        client.field_1705.method_1743().method_1812(class_2561.method_43470("<" + profile.getName() + "> " + message));
    }

    /** sendChatCommand (without the leading slash): a client command runs here, the rest the server refuses. */
    public void method_45730(String command) {
        if (ClientCommandManager.executeCommand(command) || !connection.method_10758()) {
            return;
        }
        LOG.info("Command sent to the server: /{}", command);
        // Here the reply is always unknown command; Minecraft sends the command to the server.
        client.field_1705.method_1743().method_1812(class_2561.method_48322("command.unknown.command", "Unknown or incomplete command"));
    }
}
