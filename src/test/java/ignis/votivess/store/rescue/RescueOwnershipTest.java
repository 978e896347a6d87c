/*
 * Decides which temp recording folders belong to this mod's rescue and which are left to the
 * replay mod's own startup move and restore. tmp() builds <base>.mcpr.tmp with an optional
 * changed/markers.json, and index() writes a minimal index with a given recording state for bases
 * without markers. TmpReplayDir.of reads a folder and answers oursForSure, using the index head
 * when one is passed. moveForInitialScan receives a callback that logs and performs the move, so
 * the moved list shows which names it lets through.
 */
package ignis.votivess.store.rescue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which ReplayMod temp recordings are ours to rescue (our markers, unreadable markers, an abandoned
 * index) and which are left to ReplayMod's own move and restore.
 */
class RescueOwnershipTest {
    @TempDir
    Path dir;
    Path rec;

    @BeforeEach
    void gameDir() throws IOException {
        FabricLoader.setup(dir, new String[0], List.of());
        // Temp recordings live in replay_recordings/recording, and each test starts with that
        // folder empty.
        rec = Files.createDirectories(dir.resolve("replay_recordings/recording"));
    }

    @Test
    void ourFoldersAndTheirPairsStayForTheRescueOthersGoToReplayMod() throws IOException {
        // The sid comes from the first of our markers, ab12, even though a second marker carries
        // another sid.
        Path marked = tmp("marked", "[{\"name\":\"votivess:ab12:1\"},{\"name\":\"votivess:zz99:2\"}]");
        Path foreign = tmp("foreign", "[{\"name\":\"Start\"}]");
        // 600<<10 is 614400 spaces, enough to make the markers doubtful, and a doubtful folder
        // still counts as ours.
        Path huge = tmp("huge", "[" + " ".repeat(600 << 10) + "]");
        // These two folders have no markers, so ownership comes from their index state: RECORDING
        // is ours, RESCUED is not.
        Path recording = tmp("2024_06_01_10_00_00", null);
        Path rescued = tmp("2024_06_02_10_00_00", null);
        index("2024_06_01_10_00_00", "RECORDING");
        index("2024_06_02_10_00_00", "RESCUED");

        TmpReplayDir t = TmpReplayDir.of(marked);
        assertEquals(List.of("marked", "ab12"), List.of(t.base(), t.sidFromMarkers()));
        assertEquals(rec.resolve("marked.mcpr"), t.replay());
        assertTrue(t.oursForSure(null));
        assertFalse(TmpReplayDir.of(foreign).oursForSure(null));
        assertTrue(TmpReplayDir.of(huge).markersDoubtful() && TmpReplayDir.of(huge).oursForSure(null));
        assertTrue(TmpReplayDir.of(recording).oursForSure(RescueIndex.headDirect("2024_06_01_10_00_00")));
        assertFalse(TmpReplayDir.of(rescued).oursForSure(RescueIndex.headDirect("2024_06_02_10_00_00")));
        // A folder with an empty base and one with a suffix after .mcpr.tmp are not treated as
        // temp recordings.
        assertNull(TmpReplayDir.of(rec.resolve(".mcpr.tmp")));
        assertNull(TmpReplayDir.of(rec.resolve("x.mcpr.tmp.vss-junk-1")));

        List<Path> moved = new ArrayList<>();
        for (String name : new String[]{"marked.mcpr.tmp", "marked.mcpr", "marked.mcpr.no_recover", "foreign.mcpr.tmp",
                "2024_06_01_10_00_00.mcpr.tmp", "2024_06_02_10_00_00.mcpr.tmp", "lone.mcpr"}) {
            Path from = rec.resolve(name);
            // The .mcpr.tmp names already exist as folders; only the missing plain files are
            // created, empty.
            if (!Files.exists(from)) Files.createFile(from);
            Path to = dir.resolve("replay_recordings").resolve(name);
            // The call must return the target both when it moves the entry and when it holds it
            // back, so callers cannot tell the two apart by the result.
            assertEquals(to, StartupRescue.moveForInitialScan(from, to, () -> {
                moved.add(from.getFileName());
                return to;
            }));
        }
        // Only the foreign folder, the RESCUED folder and the unrelated lone.mcpr reach the move.
        // The marked folder's .tmp, .mcpr and .no_recover stay, as does the RECORDING folder.
        assertEquals(List.of(Path.of("foreign.mcpr.tmp"), Path.of("2024_06_02_10_00_00.mcpr.tmp"), Path.of("lone.mcpr")), moved);
        assertFalse(StartupRescue.restoreAllowed(marked));
        assertTrue(StartupRescue.restoreAllowed(foreign));
    }

    /** A ReplayMod temp recording folder, with {@code changed/markers.json} when given. */
    private Path tmp(String base, String markers) throws IOException {
        Path d = Files.createDirectories(rec.resolve(base + ".mcpr.tmp/changed"));
        if (markers != null) Files.writeString(d.resolve("markers.json"), markers);
        // Returns the .mcpr.tmp folder itself, the parent of changed.
        return d.getParent();
    }

    private void index(String base, String state) throws IOException {
        Path f = Files.createDirectories(dir.resolve("votivess/index")).resolve(base + ".json");
        Files.writeString(f, "{\"recording\":{\"base\":\"" + base + "\",\"sid\":\"cd34\",\"state\":\"" + state + "\"}}");
    }
}
