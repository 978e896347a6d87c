// Stand-in for Minecraft 1.21 (host, not served by any registry): the server resource pack loader
// (ServerResourcePackLoader). Its intermediary name is not known here for certain, so the stand-in
// carries the yarn name.
package net.minecraft.client.resource.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The resource packs the server asked for, by pack id: announced by URL and hash (downloaded into
 * {@code downloads/<sha1>.zip} and loaded from there), or taken from a file. The client clears
 * them when it leaves the server.
 */
public class ServerResourcePackLoader {
    private static final Logger LOG = LoggerFactory.getLogger("ServerResourcePackLoader");

    private final Path downloadsDirectory;
    /** Pack id → the file the pack is loaded from. */
    private final Map<UUID, Path> packs = new LinkedHashMap<>();

    public ServerResourcePackLoader(Path downloadsDirectory) {
        this.downloadsDirectory = downloadsDirectory;
    }

    /** Downloads the pack at the URL into {@code downloads/<hash>.zip} and loads it; {@code hash} is the sha1 the server announced. */
    public void addResourcePack(UUID id, URL url, String hash) {
        Path file = downloadsDirectory.resolve(hash + ".zip");
        try (InputStream in = url.openStream()) {
            Files.createDirectories(downloadsDirectory);
            // This stub blocks while downloading and never checks the file against hash, unlike
            // Minecraft, which rejects a mismatch.
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.warn("Server resource pack {} not downloaded from {}", id, url, e);
            return;
        }
        load(id, file);
    }

    /** Adds the pack from a file. */
    public void addResourcePack(UUID id, Path path) {
        load(id, path);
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

    private void load(UUID id, Path file) {
        // The pack is only recorded, whereas Minecraft reloads resources to apply it.
        packs.put(id, file);
        LOG.info("Loaded server resource pack {} from {}", id, file);
    }
}
