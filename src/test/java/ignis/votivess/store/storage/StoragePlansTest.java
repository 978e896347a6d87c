/*
 * Builds small recording folders, index files and quick-frame trees under a JUnit temp directory
 * and checks three cleanup paths against them: StorageCleaner scans, plans and deletes recordings
 * for a size limit, TmpJunkScanner reports and sweeps tmp folders, and QuickCleaner picks old
 * quick frames. Each test writes index JSON through index() and sized, back-dated files through
 * file(). It then passes a LiveGuards.Snapshot or a skip set that marks some paths as in use. The
 * asserted totals follow directly from those sizes and ages, so changing a byte count or an age
 * changes the expected numbers.
 */
package ignis.votivess.store.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.store.SnapshotIndex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The storage plans: the recordings limit, abandoned tmp folders, quick frames older than 30 days. */
class StoragePlansTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000, used to back-date modification times.
     */
    private static final long DAY = 86_400_000L;
    @TempDir
    Path dir;
    Path root;

    /**
     * Runs before each test, so every test has dir passed to FabricLoader.setup and root set to
     * dir/replay_recordings before it writes anything.
     */
    @BeforeEach
    void gameDir() {
        FabricLoader.setup(dir, new String[0], List.of());
        root = dir.resolve("replay_recordings");
    }

    @Test
    void limitPlanDeletesOldestUnguardedRecordingsUntilUnderTheLimit() throws IOException {
        long now = System.currentTimeMillis();
        String a = "2024_01_01_00_00_00", b = "2024_01_02_00_00_00", k = "2024_01_08_00_00_00";
        // a's only output has cut step CLEANED and b's has APPLIED; the scan below reports a as
        // unguarded and b with guard CUT, and k's keep:true field makes it KEEP.
        index(a, "", "{\"k\":0,\"name\":\"" + a + ".mcpr\",\"cut\":{\"step\":\"CLEANED\"}}");
        index(b, "", "{\"k\":0,\"name\":\"" + b + ".mcpr\",\"cut\":{\"step\":\"APPLIED\"}}");
        index(k, "\"keep\":true", "{\"k\":0,\"name\":\"" + k + ".mcpr\",\"cut\":{\"step\":\"CLEANED\"}}");
        // Every recording is 100 bytes and only the ages differ, so the deletion order below
        // depends on age alone: a is 5 days old, the "_1 (2)" copy 3 days, the raw one 2 days.
        file(root.resolve(a + ".mcpr"), 100, now - 5 * DAY);
        Files.createDirectories(root.resolve(a + ".mcpr.cache"));
        file(root.resolve(b + ".mcpr"), 100, now - 4 * DAY);
        file(root.resolve("2024_01_03_00_00_00_1 (2).mcpr"), 100, now - 3 * DAY);
        file(root.resolve("My trip.mcpr"), 100, now - 6 * DAY);
        file(root.resolve("raw/2024_01_04.mcpr"), 100, now - 2 * DAY);
        file(root.resolve("recording/2024_01_05_00_00_00.mcpr"), 100, now - DAY);
        file(root.resolve("2024_01_06_00_00_00.mcpr"), 100, now - 7 * DAY);
        file(root.resolve(k + ".mcpr"), 100, now - 8 * DAY);
        file(root.resolve("2024_01_07_00_00_00.mcpr.tmp/recording.tmcpr"), 50, now - 9 * DAY);
        // The first Snapshot field holds the locked set, here the 2024_01_06 file, which is
        // reported as LOCKED; the second names the file under recording/, which is reported as
        // CURRENT.
        LiveGuards.Snapshot live = new LiveGuards.Snapshot(Set.of(IndexView.norm(root.resolve("2024_01_06_00_00_00.mcpr"))),
                IndexView.norm(root.resolve("recording/2024_01_05_00_00_00.mcpr")), null, null);

        StorageCleaner.Scan scan = StorageCleaner.scan(root, dir, live);
        Map<String, String> kinds = new TreeMap<>();
        // Maps each scanned item's file name to "kind/guard"; the tmp folder is keyed by its
        // folder name, not by the recording.tmcpr inside it.
        for (StorageCleaner.Item i : scan.items()) kinds.put(i.file().getFileName().toString(), i.kind() + "/" + i.guard());
        assertEquals(Map.of(a + ".mcpr", "ROOT_AUTO/NONE", b + ".mcpr", "ROOT_AUTO/CUT",
                "2024_01_03_00_00_00_1 (2).mcpr", "ROOT_AUTO/NONE", "My trip.mcpr", "RENAMED/NAMED",
                "2024_01_04.mcpr", "RAW/NONE", "2024_01_05_00_00_00.mcpr", "RECORDING/CURRENT",
                "2024_01_06_00_00_00.mcpr", "ROOT_AUTO/LOCKED", k + ".mcpr", "ROOT_AUTO/KEEP",
                "2024_01_07_00_00_00.mcpr.tmp", "TMP/TMP"), kinds);

        // Worked case for a 600-byte limit: counted is 800, the eight 100-byte recordings whether
        // guarded or not, without the 50-byte tmp folder. Only the three NONE items may go, oldest
        // first: a (5 days) brings the total to 700 and the 3-day copy to 600, where the plan
        // stops, so the 2-day raw file stays.
        StorageCleaner.Plan plan = StorageCleaner.plan(scan.items(), 600);
        assertEquals(800, plan.counted());
        assertEquals(List.of(a + ".mcpr", "2024_01_03_00_00_00_1 (2).mcpr"), names(plan.delete()));
        assertEquals(200, plan.deleteBytes());
        assertEquals(7, plan.keep().size());
        // A zero limit takes three items, the number of unguarded ones, while a limit equal to the
        // counted 800 takes none.
        assertEquals(3, StorageCleaner.plan(scan.items(), 0).delete().size());
        assertEquals(List.of(), StorageCleaner.plan(scan.items(), 800).delete());
        // 1.5 × 1024³ = 1 610 612 736, so the argument is in GiB.
        assertEquals(1610612736L, StorageCleaner.limitBytes(1.5));

        // With false as the last argument the files are really removed, as the checks after it
        // show; the result reports two files and 200 bytes with an empty third list, and a's
        // .cache folder goes along with a.
        assertEquals(new StorageCleaner.Result(2, 200, List.of()), StorageCleaner.delete(plan.delete(), scan.owners(), false));
        assertFalse(Files.exists(root.resolve(a + ".mcpr")));
        assertFalse(Files.exists(root.resolve(a + ".mcpr.cache")));
        SnapshotIndex.allBases(); // waits for the index edit
        // The deletion is written back to a's index, where the first output's fullState now reads
        // "deleted".
        assertEquals("deleted", IndexView.read(dir, a).outs().get(0).fullState());
    }

    @Test
    void tmpFoldersWithoutOurMarkersAreJunkAndTheStartupSweepTakesOnlyIdleOnes() throws IOException {
        // old is one hour back, so every fixture except f2 carries an hour-old time.
        long now = System.currentTimeMillis(), old = now - 3_600_000L;
        file(root.resolve("f1.mcpr.tmp/recording.tmcpr"), 40, old);
        file(root.resolve("f1.mcpr.no_recover"), 0, old);
        file(root.resolve("recording/f2.mcpr.tmp/recording.tmcpr"), 10, now);
        file(root.resolve("o1.mcpr.tmp/changed/markers.json"), 0, old);
        // The write replaces the empty file with a marker whose name has the votivess: prefix, and
        // it also sets the file's modification time to the current time.
        Files.writeString(root.resolve("o1.mcpr.tmp/changed/markers.json"), "[{\"name\":\"votivess:abc:1\"}]");
        file(root.resolve("o2.mcpr.tmp/recording.tmcpr"), 5, old);
        index("o2", "", "");
        file(root.resolve("l1.mcpr.tmp/recording.tmcpr"), 7, old);
        file(root.resolve("plain.mcpr.tmp"), 3, old);
        // l1 is in the locked set, so the scan counts it as busy rather than as junk.
        LiveGuards.Snapshot live = new LiveGuards.Snapshot(Set.of(IndexView.norm(root.resolve("l1.mcpr.tmp"))), null, null, null);

        TmpJunkScanner.Report r = TmpJunkScanner.scan(root, dir, live);
        // Worked totals: two junk folders, f1 (40 bytes) and f2 (10 bytes), for 50 bytes; o1 and
        // o2 count as ours through the marker and the index; l1 is busy; plain.mcpr.tmp is a file
        // and counts nowhere.
        assertEquals(List.of(2, 50, 2, 1), List.of(r.dirs(), (int) r.bytes(), r.oursDirs(), r.busyDirs()));
        assertEquals(List.of("f1.mcpr.tmp", "f2.mcpr.tmp"), r.clean().stream().map(d -> d.dir().getFileName().toString()).toList());

        Set<Path> skip = Set.of(IndexView.norm(root.resolve("l1.mcpr.tmp")));
        // With the last argument true the sweep reports one folder of 40 bytes and deletes
        // nothing; f2, written at now, is not among them.
        assertEquals(new TmpJunkScanner.Sweep(1, 40, 2, List.of()), TmpJunkScanner.sweepStartup(root, dir, now, skip, true));
        assertTrue(Files.exists(root.resolve("f1.mcpr.tmp")));
        // The same call with false gives the same counts and removes f1 together with its
        // .no_recover file.
        assertEquals(new TmpJunkScanner.Sweep(1, 40, 2, List.of()), TmpJunkScanner.sweepStartup(root, dir, now, skip, false));
        assertFalse(Files.exists(root.resolve("f1.mcpr.tmp")));
        assertFalse(Files.exists(root.resolve("f1.mcpr.no_recover")));
        for (String kept : new String[]{"recording/f2.mcpr.tmp", "o1.mcpr.tmp", "o2.mcpr.tmp", "l1.mcpr.tmp"})
            assertTrue(Files.exists(root.resolve(kept)), kept);
    }

    @Test
    void quickFramesGoAfterThirtyDaysOnlyWhenTheirPieceIsReady() throws IOException {
        // now is fixed at a local noon, so the ages below are the same whenever the test runs.
        long now = LocalDateTime.of(2024, 6, 15, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long cutoff = now - 30 * DAY;
        Path q = dir.resolve("votivess/quick");
        String r = "2024_04_01_10_00_00";
        // r's index has two pieces: snap 1 sits in an existing verified file, and snap 2 in a
        // piece with no file and verified false.
        index(r, "", "{\"k\":0,\"cut\":{\"pieces\":[{\"file\":\"replay_recordings/votivess/" + r + "/s01.mcpr\","
                + "\"verified\":true,\"snaps\":[{\"n\":1}]},{\"file\":null,\"verified\":false,\"snaps\":[{\"n\":2}]}]}}");
        file(root.resolve("votivess/" + r + "/s01.mcpr"), 1, now);
        index("nr_2024_04_01_11_00_00", "", "");
        file(q.resolve("cur/s01.png"), 1, now - 40 * DAY);
        file(q.resolve("today/s01.png"), 1, now - 3_600_000L);
        // young lies one millisecond inside the 30-day window, while s02 below lies exactly on the
        // cutoff.
        file(q.resolve("young/s01.png"), 1, cutoff + 1);
        file(q.resolve(r + "/s01.png"), 10, now - 40 * DAY);
        file(q.resolve(r + "/s01.depth.png"), 20, now - 40 * DAY);
        file(q.resolve(r + "/s01.json"), 30, now - 40 * DAY);
        file(q.resolve(r + "/s02.png"), 1, cutoff);
        file(q.resolve(r + "/s03.png"), 1, now - 40 * DAY);
        file(q.resolve(r + "/s04.png"), 1, now - 40 * DAY);
        file(q.resolve("nr_2024_04_01_11_00_00/s01.png"), 1, now - 40 * DAY);

        QuickCleaner.Detail d = QuickCleaner.detail(dir, now, 30, "cur");
        // all counts eight frames because r's three s01 files make one frame: cur, today, young,
        // r's s01 to s04 and nr's s01. "cur" is the name passed in as the current folder.
        assertEquals(List.of(8, 1, 1, 1), List.of(d.all().size(), d.current().size(), d.today().size(), d.young().size()));
        assertEquals(List.of(r + "/1"), d.plan().delete().stream().map(f -> f.base() + "/" + f.n()).toList());
        // bytes is 10 + 20 + 30 = 60 from r's s01 group; the other four frames of r and nr, s02
        // included, make up the three kept for no recording and the one kept for no piece.
        assertEquals(List.of(60L, 3L, 1L), List.of(d.plan().bytes(), (long) d.plan().keptNoRecording(), (long) d.plan().keptNoPiece()));

        QuickCleaner.delete(dir, d.plan().delete(), false);
        for (String gone : new String[]{"s01.png", "s01.depth.png", "s01.json"}) assertFalse(Files.exists(q.resolve(r).resolve(gone)));
        assertTrue(Files.exists(q.resolve(r + "/s02.png")));
    }

    /** An index with snaps 1..3 (3 without a marker) and the given recording fields and outputs. */
    private void index(String base, String rec, String outputs) throws IOException {
        // The comma goes in only when rec adds a field, so index("o2", "", "") writes
        // {"recording":{"base":"o2"},...,"outputs":[]} as valid JSON.
        String sep = rec.isEmpty() ? "" : ",";
        Path f = Files.createDirectories(dir.resolve("votivess/index")).resolve(base + ".json");
        Files.writeString(f, "{\"recording\":{\"base\":\"" + base + "\"" + sep + rec + "},\"snaps\":["
                + "{\"n\":1,\"marker\":\"votivess:x:1\"},{\"n\":2,\"marker\":\"votivess:x:2\"},{\"n\":3,\"marker\":null}],"
                + "\"outputs\":[" + outputs + "]}");
    }

    /**
     * Creates the parent folders, writes the given count of zero bytes, then sets the modification
     * time; the time must be set last because the write itself would reset it to now.
     */
    private static void file(Path p, int bytes, long mtime) throws IOException {
        Files.createDirectories(p.getParent());
        Files.write(p, new byte[bytes]);
        Files.setLastModifiedTime(p, FileTime.fromMillis(mtime));
    }

    private static List<String> names(List<StorageCleaner.Item> items) {
        return items.stream().map(i -> i.file().getFileName().toString()).toList();
    }
}
