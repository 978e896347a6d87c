/*
 * Builds a logs folder holding one JSONL session and two dated TXT logs, then reads it through
 * LogFiles. day returns every session of one date, ordered by first line, and caches that list. It
 * hands back the same instance until a file of that day is appended to, rewritten or deleted.
 * Warnings go to the warned list, which the tests read to see that only a complete broken line is
 * reported.
 */
package ignis.votivess.logs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The day index over the logs folder: both formats, and a new list only after a change. */
class LogFilesTest {
    @TempDir
    Path dir;

    private static final LocalDate D = LocalDate.of(2024, 5, 1);
    private static final String SID = "20240501-120000";
    private final List<String> warned = new ArrayList<>();

    /**
     * Epoch milliseconds for a time of day on D in the system zone, plus ms. This matches how TXT
     * line times are read back.
     */
    private static long wall(String hms, int ms) {
        return D.atTime(java.time.LocalTime.parse(hms)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + ms;
    }

    /**
     * One JSONL line of the session, numbered n, stamped 250 ms into the given second, always in
     * channel me and without legacy text.
     */
    private static String line(int n, String hms, String text) {
        return "{\"sid\":\"" + SID + "\",\"n\":" + n + ",\"wallMs\":" + wall(hms, 250) + ",\"hms\":\"" + hms
            + "\",\"text\":\"" + text + "\",\"ch\":\"me\"}\n";
    }

    private LogFiles files() throws Exception {
        // The first JSONL line is the session header with start time, formats hash and server. The
        // next line carries both plain and legacy text, plus a meta object.
        Files.writeString(dir.resolve(SID + ".jsonl"), "{\"sid\":\"" + SID + "\",\"startHms\":\"12:00:00\",\"startWallMs\":"
            + wall("12:00:00", 0) + ",\"formatsHash\":\"ab\",\"server\":\"play.example\"}\n"
            + "{\"sid\":\"" + SID + "\",\"n\":0,\"wallMs\":" + wall("12:00:05", 250) + ",\"hms\":\"12:00:05\","
            + "\"text\":\"Вася: привет\",\"legacy\":\"§fВася: привет\",\"ch\":\"rp-chat\",\"meta\":{\"var\":\"x\"}}\n"
            + line(1, "12:00:09", "Вася кивает"));
        // The first TXT name begins with D's date, so its lines join that day. The second file
        // belongs to another day and should appear only in days().
        Files.writeString(dir.resolve("2024-05-01 chat.txt"), "[11:59:00] Петя: ку\n[11:59:02] Петя машет рукой\n");
        Files.writeString(dir.resolve("2024-04-20.txt"), "[10:00:00] старое\n");
        return new LogFiles(dir, warned::add);
    }

    @Test
    void readsJsonlSessionsAndTxtLogsOfOneDay() throws Exception {
        LogFiles f = files();
        List<LogSession> day = f.day(D);
        assertEquals(2, day.size(), day.toString());

        LogSession txt = day.get(0); // its first line is the earlier one
        // TXT refs are the file name plus a 1-based line number; JSONL refs are the sid plus the n
        // field.
        assertEquals(List.of("txt:2024-05-01 chat.txt#1", "txt:2024-05-01 chat.txt#2"),
            txt.lines().stream().map(l -> l.ref().value()).toList());
        LogLine t = txt.lines().get(0);
        assertEquals("Петя: ку", t.text());
        assertEquals(wall("11:59:00", 0), t.wallMs());
        assertNull(t.meta());
        assertTrue(t.ch() != null && txt.lines().get(1).ch() != null, "txt channels are guessed");

        LogSession js = day.get(1);
        assertEquals(SID, js.sid());
        assertEquals("play.example", js.server());
        assertEquals("ab", js.formatsHash());
        assertEquals("12:00:00", js.startHms());
        LogLine a = js.lines().get(0), b = js.lines().get(1);
        assertEquals(SID + "#0", a.ref().value());
        assertEquals("§fВася: привет", a.legacy());
        assertEquals("x", a.meta().get("var").getAsString());
        assertEquals(wall("12:00:05", 250), a.wallMs());
        assertEquals("Вася кивает", b.legacy(), "legacy falls back to the text");
        // days() lists the dates found, in ascending order.
        assertEquals(List.of(LocalDate.of(2024, 4, 20), D), f.days());
        assertTrue(warned.isEmpty(), warned.toString());
    }

    @Test
    void theSameListComesBackUntilOneOfTheDaysFilesChanges() throws Exception {
        LogFiles f = files();
        Path js = dir.resolve(SID + ".jsonl");
        List<LogSession> first = f.day(D);
        // A repeated call with nothing changed returns the very same list instance.
        assertSame(first, f.day(D));
        Files.writeString(dir.resolve("2024-04-20.txt"), "[10:00:01] другой день\n", StandardOpenOption.APPEND);
        assertSame(first, f.day(D), "a file of another day does not count");

        // Appending to the session file rebuilds the list, and the new list is cached in turn.
        Files.writeString(js, line(2, "12:00:20", "Вася садится"), StandardOpenOption.APPEND);
        List<LogSession> grown = f.day(D);
        assertNotSame(first, grown);
        assertEquals(3, grown.get(1).lines().size());
        assertSame(grown, f.day(D));

        String next = line(3, "12:00:30", "Вася встаёт");
        Files.writeString(js, next.substring(0, 20), StandardOpenOption.APPEND); // still being written
        // A line without its newline stays unread until it is completed, so the count stays at 3.
        assertEquals(3, f.day(D).get(1).lines().size());
        // Once the line ends it is read, and the malformed line after it is skipped with exactly
        // one warning.
        Files.writeString(js, next.substring(20) + "{broken\n", StandardOpenOption.APPEND);
        assertEquals(List.of(SID + "#0", SID + "#1", SID + "#2", SID + "#3"),
            f.day(D).get(1).lines().stream().map(l -> l.ref().value()).toList());
        assertEquals(1, warned.size(), "only the broken complete line is reported: " + warned);

        // Rewriting the TXT file replaces its lines instead of adding to the old ones. Deleting it
        // then drops its session from the day.
        Files.writeString(dir.resolve("2024-05-01 chat.txt"), "[11:59:30] Петя: ушёл\n");
        List<LogSession> rewritten = f.day(D);
        assertEquals(List.of("Петя: ушёл"), rewritten.get(0).lines().stream().map(LogLine::text).toList());
        Files.delete(dir.resolve("2024-05-01 chat.txt"));
        assertEquals(List.of(SID), f.day(D).stream().map(LogSession::sid).toList());
    }
}
