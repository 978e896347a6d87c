/*
 * Drives the settings' storage section through GameRun from end to end. Before start it writes a
 * config with the limit off at 0.5 GB, two sparse 400 MiB recordings 10 and 9 days old, a junk
 * temp folder with its no_recover file, and a cut recording with a verified piece and quick frames
 * 40 days old. In the game it opens the storage tab, sets the limit to apply on the next server
 * leave and runs the two cleanups, waiting for each log line. It then joins and leaves a server to
 * trigger the limit. Afterwards only the older recording, the junk and the old frames are gone,
 * while the newer recording and the piece remain.
 */
package ignis.votivess.store.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ignis.votivess.GameRun;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 10: in the settings' storage section the limit over old recordings is planned and applied on
 * leaving a server, and the unsaved temp folders and the quick frames older than 30 days are cleaned.
 */
class StorageJobTest {
    /**
     * One day in milliseconds, used to backdate file times.
     */
    private static final long DAY = 86_400_000L;
    private static final String CUT = "2024_04_01_10_00_00";
    @TempDir
    Path dir;

    @Test
    void limitOnLeavingAndCleaningTempFoldersAndOldQuickFrames() throws Exception {
        long now = System.currentTimeMillis();
        Path root = dir.resolve("replay_recordings");
        Files.createDirectories(dir.resolve("config"));
        // Together the two 400 MiB recordings are over 0.5 GB, but either one alone is under it,
        // so the limit should remove just the older one.
        Files.writeString(dir.resolve("config/votivess.json"), "{\"settings\":{\"limitEnabled\":false,\"limitGb\":0.5}}");
        Path older = recording(root.resolve("2024_01_01_10_00_00.mcpr"), now - 10 * DAY);
        Path newer = recording(root.resolve("2024_01_02_10_00_00.mcpr"), now - 9 * DAY);
        // The junk temp folder holds a 1000-byte file and has a no_recover file beside it; the
        // cleanup must remove both.
        Path junk = Files.createDirectories(root.resolve("junk.mcpr.tmp"));
        Files.write(junk.resolve("recording.tmcpr"), new byte[1000]);
        Files.createFile(root.resolve("junk.mcpr.no_recover"));
        // A cut recording whose snapshot has its piece ready and a quick frame 40 days old.
        Files.createDirectories(dir.resolve("votivess/index"));
        // The index marks the recording CUT with fullState kept, and its cut at step CLEANED with
        // a verified piece holding snapshot 1.
        Files.writeString(dir.resolve("votivess/index/" + CUT + ".json"), "{\"v\":1,\"recording\":{\"base\":\"" + CUT
                + "\",\"sid\":\"0a0b0c0d\",\"state\":\"CUT\"},\"snaps\":[{\"n\":1,\"marker\":\"votivess:0a0b0c0d:1\"}],"
                + "\"outputs\":[{\"k\":0,\"name\":\"" + CUT + ".mcpr\",\"fullState\":\"kept\",\"cut\":{\"step\":\"CLEANED\","
                + "\"pieces\":[{\"file\":\"replay_recordings/votivess/" + CUT + "/s01.mcpr\",\"verified\":true,\"snaps\":[{\"n\":1}]}]}}]}");
        Path piece = root.resolve("votivess/" + CUT + "/s01.mcpr");
        Files.createDirectories(piece.getParent());
        Files.write(piece, new byte[100]);
        Path quick = Files.createDirectories(dir.resolve("votivess/quick/" + CUT));
        for (String f : new String[]{"s01.png", "s01.json"}) {
            Files.write(quick.resolve(f), new byte[3000]);
            // Both quick files are backdated 40 days, past the 30-day age of the cleanup.
            Files.setLastModifiedTime(quick.resolve(f), FileTime.fromMillis(now - 40 * DAY));
        }

        try (GameRun g = GameRun.start(dir)) {
            g.ask("modmenu");
            press(g, "ХРАНЕНИЕ");
            press(g, "ПОЛНЫЕ ЗАПИСИ");
            String modal = screen(g);
            assertTrue(modal.contains("text \"Записи уже больше лимита\""), modal);
            Matcher m = Pattern.compile("text \"При следующем выходе с сервера\" at (\\d+) (\\d+)").matcher(modal);
            assertTrue(m.find());
            // The click goes 8 right and 4 down from the label's position so it lands on the
            // option.
            g.ask("click " + (Integer.parseInt(m.group(1)) + 8) + " " + (Integer.parseInt(m.group(2)) + 4));
            assertTrue(screen(g).contains("text \"ПО ЛИМИТУ\""));
            // Choosing this option only schedules the limit, so the older recording still exists.
            assertTrue(Files.exists(older));

            press(g, "НЕДОСОХРАНЁННЫЕ");
            // ENTER follows the row press, and the awaited log line gives the count removed.
            g.ask("key ENTER");
            g.awaitLog(l -> l.contains("недосохранённые — удалено 1"), 30);
            press(g, "БЫСТРЫЕ КАДРЫ");
            g.ask("key ENTER");
            g.awaitLog(l -> l.contains("старые быстрые кадры — удалено 1"), 30);

            // Closing the menu, then joining and leaving a server, is what triggers the scheduled
            // limit.
            g.ask("key ESCAPE");
            g.ask("join");
            g.ask("leave");
            g.awaitLog(l -> l.contains("DaldelinSS storage: удалено записей 1"), 30);
            g.quit();
        }
        assertFalse(Files.exists(older));
        assertTrue(Files.exists(newer));
        assertFalse(Files.exists(junk) || Files.exists(root.resolve("junk.mcpr.no_recover")));
        assertFalse(Files.exists(quick.resolve("s01.png")) || Files.exists(quick.resolve("s01.json")));
        // The piece of the cut recording must survive both the limit and the cleanups.
        assertTrue(Files.exists(piece));
    }

    /** A 400 MiB recording (sparse), last changed at {@code mtime}. */
    private static Path recording(Path p, long mtime) throws Exception {
        Files.createDirectories(p.getParent());
        try (RandomAccessFile f = new RandomAccessFile(p.toFile(), "rw")) {
            // 400<<20 is 419430400 bytes; setLength extends the file without writing data, so the
            // file is sparse.
            f.setLength(400L << 20);
        }
        Files.setLastModifiedTime(p, FileTime.fromMillis(mtime));
        return p;
    }

    /** Clicks the right end of the row or tab labelled {@code label}. */
    private static void press(GameRun g, String label) throws Exception {
        Matcher m = Pattern.compile("button \"" + Pattern.quote(label) + "\" at (\\d+) (\\d+) size (\\d+) (\\d+)")
                .matcher(screen(g));
        assertTrue(m.find(), label);
        // Clicks 4 px inside the right edge at the vertical middle: a button at 100 50 size 200 20
        // is clicked at 296 60.
        g.ask("click " + (Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) - 4) + " "
                + (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2));
    }

    /** The screen after a frame has been drawn, so its texts are current. */
    private static String screen(GameRun g) throws Exception {
        // Waits for a frame to be drawn before reading the screen, so its texts are current.
        g.ask("wait 5");
        return g.ask("screen");
    }
}
