// Stand-in for Minecraft 1.21 (host, not served by any registry): connecting to a server (ConnectScreen).
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connecting to a server. The stand-in server answers at once: a remote play connection, a flat
 * overworld at morning time with clear weather, and the local player standing at the spawn; when
 * the game folder holds {@code standin-server/resources.zip}, the server sends it as its resource pack,
 * after asking the client to drop any packs an earlier server left, as a server behind a proxy does.
 */
public final class class_412 {
    private static final Logger LOG = LoggerFactory.getLogger("ConnectScreen");
    /** Where the stand-in server spawns the player. */
    private static final class_2338 SPAWN = new class_2338(0, class_1937.GROUND_Y, 0);
    private static final long MORNING = 1000L;

    private class_412() {
    }

    /**
     * connect(parent, client, address, info, quickPlay, cookieStorage): joins the server, puts its
     * world, player and handler on the client, fires the Fabric INIT and JOIN events and closes the
     * screen. The parent screen is where a failed connect would return to; this server does not fail.
     */
    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info,
                                    boolean quickPlay, Object cookieStorage) {
        LOG.info("Connecting to {}", address);
        class_320 session = client.method_1548();
        String name = session.method_1676();
        UUID id = session.method_44717() != null ? session.method_44717()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, name);

        class_634 handler = new class_634(client, new class_2535(address), info, profile);
        class_638 world = new class_638(handler, class_1937.field_25179, SPAWN, MORNING);
        class_746 player = new class_746(client, world, profile);
        player.method_5808(SPAWN.method_10263() + 0.5, SPAWN.method_10264(), SPAWN.method_10260() + 0.5, 0.0f, 0.0f);
        world.addEntity(player);

        client.joinWorld(handler, world, player);
        ClientPlayConnectionEvents.INIT.invoker().onPlayInit(handler, client);
        // Fabric passes the connection's packet sender as the second argument; this stub passes
        // null.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, client);
        sendResourcePack(client, handler);
        // The game shows at once; Minecraft shows the connect screen, then the world-loading
        // screen, while it joins.
        client.method_1507(null);
    }

    /** The server's resource pack, if it has one: its id, URL and sha1 go to the client. */
    private static void sendResourcePack(class_310 client, class_634 handler) {
        Path pack = client.field_1697.toPath().resolve("standin-server/resources.zip");
        if (!Files.isRegularFile(pack)) {
            return;
        }
        try {
            String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(pack)));
            URL url = pack.toUri().toURL();
            handler.onResourcePackRemove(Optional.empty());
            handler.onResourcePackSend(UUID.nameUUIDFromBytes(url.toString().getBytes(StandardCharsets.UTF_8)), url, sha1);
        } catch (IOException | NoSuchAlgorithmException e) {
            LOG.warn("Resource pack {} not sent", pack, e);
        }
    }
}
