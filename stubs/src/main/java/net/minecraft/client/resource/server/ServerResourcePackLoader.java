// Stand-in for Minecraft 1.21 (host, not served by any registry): the server resource pack loader
// (ServerResourcePackLoader). Its intermediary name is not known here for certain, so the stand-in
// carries the yarn name.
package net.minecraft.client.resource.server;

import java.net.URL;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The resource packs the server asked for, by pack id: announced by URL and hash, or taken from a
 * file. The client clears them when it leaves the server.
 */
public class ServerResourcePackLoader {
    /** Pack id → where the pack comes from (the URL with its hash, or the file). */
    private final Map<UUID, String> packs = new LinkedHashMap<>();

    /** Adds the pack at the URL; {@code hash} is the sha1 the server announced, or null. */
    public void addResourcePack(UUID id, URL url, String hash) {
        packs.put(id, hash == null ? url.toString() : url + " sha1=" + hash);
    }

    /** Adds the pack from a file. */
    public void addResourcePack(UUID id, Path path) {
        packs.put(id, path.toString());
    }

    /** Removes one pack, as the server asks. */
    public void remove(UUID id) {
        packs.remove(id);
    }

    /** Removes every pack, as the server asks. */
    public void removeAll() {
        packs.clear();
    }

    /** Drops every server pack, as leaving the server does. */
    public void clear() {
        packs.clear();
    }
}
