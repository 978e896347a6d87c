// Stand-in for ReplayMod 1.21-2.6.23 (host, not served by any registry): ReplayMod's replay files service.
package com.replaymod.core.files;

import com.replaymod.core.ReplayMod;
import com.replaymod.core.versions.MCVer;
import com.replaymod.replaystudio.io.ReplayInputStream;
import com.replaymod.replaystudio.lib.viaversion.api.protocol.packet.State;
import com.replaymod.replaystudio.replay.ReplayFile;
import com.replaymod.replaystudio.replay.ReplayMetaData;
import com.replaymod.replaystudio.util.Utils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens replay files, one user at a time per path, and at start looks after recordings a
 * previous run left unfinished.
 */
public class ReplayFilesService {
    private static final Logger LOGGER = LoggerFactory.getLogger("ReplayMod");
    private static final String TMP_SUFFIX = ".mcpr.tmp";
    private static final String NO_RECOVER_SUFFIX = ".mcpr.no_recover";

    private final ReplayFoldersService folders;
    /** Absolute, normalized paths of the replays open right now. */
    private final Set<Path> lockedPaths = ConcurrentHashMap.newKeySet();

    public ReplayFilesService(ReplayFoldersService folders) {
        this.folders = folders;
    }

    /**
     * Opens a replay for reading and writing; it need not exist yet.
     *
     * @throws FileLockedException when the replay is open already
     */
    public ReplayFile open(Path path) throws IOException {
        Path key = path.toAbsolutePath().normalize();
        if (!lockedPaths.add(key)) {
            throw new FileLockedException(path);
        }
        return new ReplayFile(path, () -> lockedPaths.remove(key));
    }

    /**
     * Moves what is left in the recording folder into the replay folder, then restores every
     * unfinished recording ({@code <name>.mcpr.tmp} folder) there that was not refused
     * ({@code <name>.mcpr.no_recover}).
     */
    public void initialScan(ReplayMod core) {
        Path replayFolder;
        Path recordingFolder;
        try {
            replayFolder = folders.getReplayFolder();
            recordingFolder = folders.getRecordingFolder();
        } catch (IOException e) {
            LOGGER.error("Replay folders not available, initial scan skipped", e);
            return;
        }
        for (Path leftover : list(recordingFolder)) {
            try {
                Files.move(leftover, replayFolder.resolve(leftover.getFileName().toString()));
            } catch (IOException e) {
                LOGGER.warn("Leftover {} not moved to the replay folder: {}", leftover, e.toString());
            }
        }
        for (Path p : list(replayFolder)) {
            String name = p.getFileName().toString();
            if (!name.endsWith(TMP_SUFFIX) || !Files.isDirectory(p)) {
                continue;
            }
            String base = name.substring(0, name.length() - TMP_SUFFIX.length());
            if (base.isEmpty() || Files.exists(p.resolveSibling(base + NO_RECOVER_SUFFIX))) {
                continue;
            }
            restore(p.resolveSibling(base + ".mcpr"));
        }
    }

    /** Saves an unfinished recording; a duration of 0 is taken from its last whole packet. */
    private void restore(Path replay) {
        LOGGER.info("Restoring unfinished recording {}", replay);
        try (ReplayFile file = open(replay)) {
            ReplayMetaData meta = file.getMetaData();
            if (meta != null && meta.getDuration() == 0) {
                meta.setDuration(lastPacketTime(file));
                file.writeMetaData(meta);
            }
            file.save();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Unfinished recording {} not restored", replay, e);
        }
    }

    private static int lastPacketTime(ReplayFile file) throws IOException {
        int last = 0;
        try (ReplayInputStream in = file.getPacketData(MCVer.getPacketTypeRegistry(State.LOGIN))) {
            while (true) {
                int time = Utils.readInt(in);
                int length = Utils.readInt(in);
                if (time == -1 || length < 0) {
                    break;
                }
                in.skipNBytes(length);
                last = time;
            }
        } catch (IOException e) {
            // A cut-off packet ends the stream; the packets before it count.
        }
        return last;
    }

    private static List<Path> list(Path folder) {
        List<Path> out = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
            entries.forEach(out::add);
        } catch (IOException e) {
            LOGGER.warn("Folder {} not listed: {}", folder, e.toString());
        }
        return out;
    }

    /** The replay is open already. */
    public static class FileLockedException extends IOException {
        public FileLockedException(Path path) {
            super("Replay file is already open: " + path);
        }
    }
}
