/*
 * Drives SnapshotIndex and IndexJson against a temp game directory that FabricLoader.setup points
 * at before each test. The tests cover the recording state chain, the rewrite of an existing index
 * file and the startup repair of broken or pending files. Edits run on an index thread, so read()
 * first calls SnapshotIndex.allBases() to wait for queued work and only then parses
 * votivess/index/<base>.json. A recording's session is opened with begin() and closed with end(),
 * and the state rules checked differ between the recording in the current session and one left
 * from an earlier session.
 */
package ignis.votivess.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The index of a recording: the one-way state chain up to CUT, the JSON round trip, startup repair. */
class IndexStateTest {
    @TempDir
    Path dir;

    @BeforeEach
    void gameDir() {
        // Each test gets a fresh temp directory, so file() paths resolve inside it and no index
        // leaks between tests.
        FabricLoader.setup(dir, new String[0], List.of());
    }

    @Test
    void stateMovesOnlyForwardUpToCutAndFailedIsOpenBothWays() throws IOException {
        String a = "2024_05_01_10_00_00";
        SnapshotIndex.begin(new Object(), a, 1L, "play.example", "Пример");
        SnapshotIndex.setRecordingState(a, "SAVING");
        // Setting a state before any snapshot must not create the file; the file first appears
        // with addSnapshot.
        assertFalse(Files.exists(file(a)), "no index file before the first snapshot");
        SnapshotIndex.addSnapshot(snap(1));
        // Each pair holds the requested state and the state read back. RECORDING after SAVING and
        // SAVING after RESCUED are refused, as is SAVED once CUTTING. FAILED is accepted even
        // after CUT, and from FAILED both SAVING and CUT are taken again.
        String[][] steps = {
                {"RECORDING", "SAVING"}, {"SAVED", "SAVED"}, {"RESCUED", "RESCUED"}, {"SAVING", "RESCUED"},
                {"CUTTING", "CUTTING"}, {"SAVED", "CUTTING"}, {"CUT", "CUT"}, {"FAILED", "FAILED"},
                {"SAVING", "SAVING"}, {"CUT", "CUT"}};
        for (String[] s : steps) {
            SnapshotIndex.setRecordingState(a, s[0]);
            assertEquals(s[1], state(a), "after " + s[0]);
        }
        SnapshotIndex.end();

        // Another session takes over: the old recording's state is now checked against its file.
        String b = "nr_2024_05_01_11_00_00";
        // This session has a null owner and a base with the nr_ prefix; from here on recording a
        // is no longer the session's own.
        SnapshotIndex.begin(null, b, 2L, null, null);
        // For a recording outside the session, SAVED is refused and CUT stays, while FAILED and a
        // later CUTTING are both written.
        SnapshotIndex.setRecordingState(a, "SAVED");
        assertEquals("CUT", state(a));
        SnapshotIndex.setRecordingState(a, "FAILED");
        assertEquals("FAILED", state(a));
        SnapshotIndex.setRecordingState(a, "CUTTING");
        assertEquals("CUTTING", state(a));

        SnapshotIndex.addSnapshot(snap(1));
        SnapshotIndex.setRecordingState(b, "SAVED");
        // Even with a snapshot in its index, b keeps the state NONE after SAVED is requested.
        assertEquals("NONE", state(b), "a pseudo recording has no state");
        SnapshotIndex.end();
    }

    @Test
    void rewriteKeepsUnknownKeysSidAndNumberingOfTheExistingIndex() throws IOException {
        String x = "2024_05_02_10_00_00";
        // The existing file has a sid, snapshot 3 with a pending quick frame, and keys such as
        // keep, server, outputs and gallery that the rewrite must carry through.
        write(x, "{\"v\":1,\"recording\":{\"base\":\"" + x + "\",\"sid\":\"abcdef01\",\"state\":\"SAVED\","
                + "\"startWall\":5,\"keep\":true,\"server\":{\"addr\":\"old.addr\",\"name\":\"Old\"}},"
                + "\"snaps\":[{\"n\":3,\"marker\":\"votivess:abcdef01:3\",\"wall\":7,\"quick\":{\"state\":\"PENDING\"}}],"
                + "\"outputs\":[{\"k\":0,\"name\":\"" + x + ".mcpr\"}],\"gallery\":{\"hidden\":[3]}}");
        SnapshotIndex.begin(new Object(), x, 100L, null, null);
        assertEquals("abcdef01", SnapshotIndex.sessionSid());
        // The sid comes from the file, and numbering continues one past the highest existing n, so
        // 3 gives 4.
        assertEquals(4, SnapshotIndex.nextSnapNumber());
        SnapshotIndex.addSnapshot(new SnapshotIndex.Snap(4, null, 1234, 99L, "minecraft:overworld", "log1",
                new SnapshotIndex.Cam(1.23456, 64, -2.0004, 90f, 10f, 70f, "FIRST"), "votivess/thumbs/abcdef01-4.jpg"));
        // The final reason argument is given for a SAVED frame but does not appear in the written
        // quick object.
        SnapshotIndex.updateQuick(x, 4, SnapshotIndex.QuickState.SAVED, 1920, 1080, 5000L, true, "ignored");
        // A FAILED update keeps only the reason, so the zero sizes and the false flag are not
        // written.
        SnapshotIndex.updateQuick(x, 3, SnapshotIndex.QuickState.FAILED, 0, 0, 0L, false, "gpu");
        SnapshotIndex.end();

        JsonObject doc = read(x);
        assertEquals("{\"hidden\":[3]}", doc.get("gallery").toString());
        assertEquals("[{\"k\":0,\"name\":\"" + x + ".mcpr\"}]", doc.get("outputs").toString());
        JsonObject rec = doc.getAsJsonObject("recording");
        assertEquals("abcdef01", rec.get("sid").getAsString());
        assertTrue(rec.get("keep").getAsBoolean());
        assertEquals("{\"addr\":\"old.addr\",\"name\":\"Old\"}", rec.get("server").toString());
        JsonObject s3 = doc.getAsJsonArray("snaps").get(0).getAsJsonObject();
        JsonObject s4 = doc.getAsJsonArray("snaps").get(1).getAsJsonObject();
        assertEquals("{\"state\":\"FAILED\",\"why\":\"gpu\"}", s3.get("quick").toString());
        // A null marker is written as an explicit JSON null rather than left out.
        assertTrue(s4.get("marker").isJsonNull());
        assertEquals(1234, s4.get("t").getAsInt());
        // Camera coordinates are stored to three decimals: 1.23456 becomes 1.235 and -2.0004
        // becomes -2.0.
        assertEquals(1.235, s4.getAsJsonObject("cam").get("x").getAsDouble());
        assertEquals(-2.0, s4.getAsJsonObject("cam").get("z").getAsDouble());
        assertEquals("{\"state\":\"SAVED\",\"w\":1920,\"h\":1080,\"bytes\":5000,\"depth\":true}",
                s4.get("quick").toString());
    }

    @Test
    void brokenIndexIsSetAsideAndStartupClosesPendingFrames() throws IOException {
        String y = "2024_05_03_10_00_00";
        // An unparsable index is set aside as <base>.json.broken with its text unchanged, and a
        // fresh index holding just the new snapshot takes its place.
        write(y, "{broken");
        SnapshotIndex.begin(new Object(), y, 1L, null, null);
        SnapshotIndex.addSnapshot(snap(1));
        SnapshotIndex.end();
        assertEquals("{broken", Files.readString(file(y).resolveSibling(y + ".json.broken")));
        assertEquals(1, read(y).getAsJsonArray("snaps").size());

        String z = "2024_05_04_10_00_00";
        write(z, "{\"recording\":{\"sid\":\"00000001\"},\"snaps\":["
                + "{\"n\":1,\"quick\":{\"state\":\"PENDING\"}},{\"n\":2,\"quick\":{\"state\":\"PENDING\"}},"
                + "{\"n\":3,\"quick\":{\"state\":\"FAILED\",\"why\":\"gpu\"}}]}");
        // A leftover .json.tmp beside the index must be removed by cleanTmpAndScan.
        Files.writeString(file(z).resolveSibling(z + ".json.tmp"), "{");
        Path quick = Files.createDirectories(dir.resolve("votivess/quick/" + z));
        // Snapshot 1 has quick files of 10 and 20 bytes on disk, while snapshot 2 has none.
        Files.write(quick.resolve("s01.json"), new byte[10]);
        Files.write(quick.resolve("s01.png"), new byte[20]);
        assertTrue(IndexJson.cleanTmpAndScan());
        assertFalse(Files.exists(file(z).resolveSibling(z + ".json.tmp")));
        // repairPending settles each PENDING frame from its files. Snapshot 1 becomes SAVED with
        // bytes 10+20=30 and depth false, snapshot 2 becomes FAILED with why exit, and snapshot 3
        // keeps its existing failure.
        IndexJson.repairPending();
        var snaps = read(z).getAsJsonArray("snaps");
        assertEquals("{\"state\":\"SAVED\",\"bytes\":30,\"depth\":false}", snaps.get(0).getAsJsonObject().get("quick").toString());
        assertEquals("{\"state\":\"FAILED\",\"why\":\"exit\"}", snaps.get(1).getAsJsonObject().get("quick").toString());
        assertEquals("{\"state\":\"FAILED\",\"why\":\"gpu\"}", snaps.get(2).getAsJsonObject().get("quick").toString());
    }

    private static SnapshotIndex.Snap snap(int n) {
        // A fixed marker pattern with time 1000·n and no log, camera or thumbnail is enough for
        // the state tests.
        return new SnapshotIndex.Snap(n, "votivess:x:" + n, 1000 * n, 10L, "minecraft:overworld", null, null, null);
    }

    private Path file(String base) {
        return dir.resolve("votivess/index/" + base + ".json");
    }

    private void write(String base, String json) throws IOException {
        Files.createDirectories(file(base).getParent());
        Files.writeString(file(base), json);
    }

    /** The file as written, once the index thread has done the queued work. */
    private JsonObject read(String base) throws IOException {
        // Called only to wait for the index thread's queue; its result is not used.
        SnapshotIndex.allBases();
        return JsonParser.parseString(Files.readString(file(base))).getAsJsonObject();
    }

    private String state(String base) throws IOException {
        return read(base).getAsJsonObject("recording").get("state").getAsString();
    }
}
