// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's folders.
package com.replaymod.core.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * ReplayMod's folders under the game folder: {@code replay_recordings/} for finished replays,
 * with {@code recording/} for recordings in progress and {@code raw/} for the uncut originals of
 * replays that were cut.
 */
public class ReplayFoldersService {
    /** The replay folder, created if missing. */
    public Path getReplayFolder() throws IOException {
        return Files.createDirectories(FabricLoader.getInstance().getGameDir().resolve("replay_recordings"));
    }

    /** Where recordings are written while they run, created if missing. */
    public Path getRecordingFolder() throws IOException {
        return Files.createDirectories(getReplayFolder().resolve("recording"));
    }

    /** Where the uncut originals of cut replays are kept, created if missing. */
    public Path getRawReplayFolder() throws IOException {
        return Files.createDirectories(getReplayFolder().resolve("raw"));
    }

    /** The cache folder of a replay: {@code <replay>.cache} beside it. */
    public Path getCachePathForReplay(Path replay) throws IOException {
        return replay.toAbsolutePath().resolveSibling(replay.getFileName() + ".cache");
    }
}
