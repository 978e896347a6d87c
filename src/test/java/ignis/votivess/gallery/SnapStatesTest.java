/*
 * Builds snapshot indexes on disk under a temporary game folder and checks what SnapCatalog and
 * SnapDelete make of them. Each index holds a recording, numbered snaps and one output whose cut
 * lists pieces. A card's state depends on the cut step, on whether a snap's piece is verified and
 * on whether its file exists. Because the index keeps what it read for the whole run, each test
 * uses its own bases.
 */
package ignis.votivess.gallery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.store.SnapshotIndex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The card states the gallery shows from the index and the cut journal, and what deleting a snapshot takes. */
class SnapStatesTest {
    /**
     * Bases share one fixed-width digit layout, so their text order is their time order; scanAll
     * returns them newest first.
     */
    private static final String A = "2024_07_01_10_00_00", B = "2024_07_02_10_00_00", C = "2024_07_03_10_00_00";
    /** Other bases for the delete test: the index keeps what it read in memory for the whole run. */
    private static final String D = "2024_07_04_10_00_00", E = "2024_07_05_10_00_00";
    @TempDir
    Path dir;

    /**
     * Points the loader's game folder at this test's temporary folder, where index, file and the
     * code under test all resolve their paths.
     */
    @BeforeEach
    void gameDir() {
        FabricLoader.setup(dir, new String[0], List.of());
    }

    @Test
    void statesFollowPiecesOnDiskAndTheCutStep() throws IOException {
        // Base A: pieces s01 (snap 1) and s02 (snaps 2 and 3) are verified and present on disk.
        // s04 is verified but its file is never written, s05 is unverified, and snap 6 belongs to
        // no piece.
        index(A, "\"step\":\"CLEANED\",\"pieces\":[" + piece(A, "s01", true, 1) + "," + piece(A, "s02", true, 2, 3)
                + "," + piece(A, "s04", true, 4) + "," + piece(A, "s05", false, 5) + "]", 1, 2, 3, 4, 5, 6);
        file("replay_recordings/votivess/" + A + "/s01.mcpr");
        file("replay_recordings/votivess/" + A + "/s02.mcpr");
        index(B, "\"step\":\"FAILED\",\"error\":\"места нет\",\"pieces\":[]", 1);
        index(C, "\"step\":\"PLANNED\",\"pieces\":[]", 1);

        Map<Integer, String> a = new TreeMap<>();
        for (SnapCatalog.Entry e : SnapCatalog.scan(A).rec().snaps()) a.put(e.n(), e.state().name());
        // Snaps 4 and 5 are both PIECE_MISSING, one with an absent file and one unverified. Snap
        // 6, which has no marker and no piece, is NO_RECORDING.
        assertEquals(Map.of(1, "READY", 2, "READY", 3, "READY", 4, "PIECE_MISSING", 5, "PIECE_MISSING", 6, "NO_RECORDING"), a);
        SnapCatalog.Entry b = SnapCatalog.scanOne(B, 1);
        // A FAILED cut shows as NOT_CUT with the stored error text, and a PLANNED cut shows as
        // CUTTING.
        assertEquals(List.of("NOT_CUT", "места нет"), List.of(b.state().name(), b.error()));
        assertEquals(SnapCatalog.State.CUTTING, SnapCatalog.scanOne(C, 1).state());
        assertEquals(List.of(C, B, A), SnapCatalog.scanAll().stream().map(SnapCatalog.Rec::base).toList());
    }

    @Test
    void deleteTakesAnOwnPieceKeepsASharedOneAndWaitsForTheCut() throws IOException {
        // Piece s01 belongs to snap 1 alone, while piece s02 is shared by snaps 2 and 3.
        index(D, "\"step\":\"CLEANED\",\"pieces\":[" + piece(D, "s01", true, 1) + "," + piece(D, "s02", true, 2, 3) + "]", 1, 2, 3);
        index(E, "\"step\":\"PLANNED\",\"pieces\":[]", 1);
        Path own = file("replay_recordings/votivess/" + D + "/s01.mcpr");
        Path shared = file("replay_recordings/votivess/" + D + "/s02.mcpr");
        Path quick = file("votivess/quick/" + D + "/s01.png");

        // Deleting snap 1 removes both its own piece and its quick image.
        assertEquals(SnapDelete.Result.DELETED, SnapDelete.delete(D, 1));
        assertFalse(Files.exists(own) || Files.exists(quick));
        // Snap 2 shares its piece with snap 3, so only its index entry goes and the file stays;
        // the catalog then lists just snap 3.
        assertEquals(SnapDelete.Result.MARK_ONLY, SnapDelete.delete(D, 2));
        assertTrue(Files.exists(shared));
        assertEquals(List.of(3), SnapCatalog.scan(D).rec().snaps().stream().map(SnapCatalog.Entry::n).toList());
        // While E's cut is only PLANNED, delete refuses and the index keeps its one snap.
        assertEquals(SnapDelete.Result.REFUSED, SnapDelete.delete(E, 1));
        assertEquals(1, SnapshotIndex.readIndex(E).getAsJsonArray("snaps").size());
    }

    /** An index whose snaps carry markers (the last of several has none) and one output with the given cut. */
    private void index(String base, String cut, int... ns) throws IOException {
        StringBuilder snaps = new StringBuilder();
        for (int n : ns) {
            // With several snaps, the last gets a null marker, while a single snap always gets
            // one. The marker embeds the sid and the snap number, so snap 2 gets votivess:ab12:2.
            // The wall time is n * 1000.
            String marker = ns.length > 1 && n == ns[ns.length - 1] ? "null" : "\"votivess:ab12:" + n + "\"";
            snaps.append(snaps.length() == 0 ? "" : ",").append("{\"n\":").append(n).append(",\"marker\":").append(marker)
                    .append(",\"wall\":").append(n * 1000).append("}");
        }
        Path f = Files.createDirectories(dir.resolve("votivess/index")).resolve(base + ".json");
        // The recording state is always CUTTING; only the cut object differs between calls.
        Files.writeString(f, "{\"v\":1,\"recording\":{\"base\":\"" + base + "\",\"sid\":\"ab12\",\"state\":\"CUTTING\"},"
                + "\"snaps\":[" + snaps + "],\"outputs\":[{\"k\":0,\"cut\":{" + cut + "}}]}");
    }

    private static String piece(String base, String id, boolean verified, int... ns) {
        StringBuilder snaps = new StringBuilder();
        // Every piece snap sits at offset 100. The piece's file path follows the same folder
        // layout that file() writes to.
        for (int n : ns) snaps.append(snaps.length() == 0 ? "" : ",").append("{\"n\":").append(n).append(",\"at\":100}");
        return "{\"id\":\"" + id + "\",\"file\":\"replay_recordings/votivess/" + base + "/" + id + ".mcpr\",\"verified\":"
                + verified + ",\"snaps\":[" + snaps + "]}";
    }

    private Path file(String rel) throws IOException {
        Path p = dir.resolve(rel);
        Files.createDirectories(p.getParent());
        return Files.write(p, new byte[10]);
    }
}
