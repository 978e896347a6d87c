package ignis.votivess.logs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Day index over one logs folder: structured {@code *.jsonl} sessions and plain
 * {@code YYYY-MM-DD*.txt} logs.
 *
 * <p>jsonl: one JSON object a line. An object without {@code text} is a session header
 * ({@code sid, startHms, startWallMs, formatsHash, server}); an object with {@code text} is a log
 * line ({@code sid?, n?, wallMs, hms, text, legacy, ch, guessed, meta}). A line without a sid belongs
 * to the last header, or to the session named by the file. txt: one message a line, led by
 * {@code [HH:mm:ss]} or {@code HH:mm:ss}; its channel is guessed with {@link LineGuess#channels}.</p>
 *
 * <p>Files are cached by size and modification time; a file that only grew is read from where its
 * last complete line ended. A day's list keeps its identity until one of its files changes.</p>
 */
final class LogFiles {
    private static final Pattern TXT_NAME = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}).*\\.txt$");
    /**
     * A jsonl name may start with a compact or a dashed date, or with no date at all.
     */
    private static final Pattern JSONL_NAME = Pattern.compile("^(\\d{8}|\\d{4}-\\d{2}-\\d{2}).*\\.jsonl$");
    /**
     * A date, then a space or "T", may come before the time inside the brackets. Only the time is
     * kept.
     */
    private static final Pattern TIME_BRACKET = Pattern.compile(
            "^\\[(?:\\d{4}-\\d{2}-\\d{2}[ T])?(\\d{1,2}):(\\d{2}):(\\d{2})\\] ?");
    private static final Pattern TIME_PLAIN = Pattern.compile("^(\\d{1,2}):(\\d{2}):(\\d{2}) ");
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter SID_DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    /** A clock that falls back by more than this is taken as the next day. */
    private static final int ROLLOVER_SECS = 12 * 3600;

    private final Path dir;
    private final Consumer<String> warn;
    private final Map<Path, Source> sources = new HashMap<>();
    private final Map<LocalDate, DayList> cache = new HashMap<>();
    private final Set<String> warned = new HashSet<>();
    /** Change counter over all files: every re-read takes the next value. */
    private long gen;

    LogFiles(Path dir, Consumer<String> warn) {
        this.dir = dir;
        this.warn = warn;
    }

    Path dir() {
        return dir;
    }

    /**
     * Sessions with lines of that day, the sessions ordered by their first line. Blocking; the same
     * list instance comes back while none of the day's files changed.
     */
    synchronized List<LogSession> day(LocalDate d) {
        // Maps each used file to its gen. An equal map means no file was re-read, added or dropped
        // since the list was built.
        Map<Path, Long> sig = new HashMap<>();
        List<Source> used = new ArrayList<>();
        for (Path p : list()) {
            LocalDate named = nameDay(p);
            // A file dated the day before may run past midnight; an undated jsonl may hold any day.
            if (named != null ? !named.equals(d) && !named.equals(d.minusDays(1)) : isTxt(p)) continue;
            Source s = refresh(p);
            if (s == null) continue;
            used.add(s);
            sig.put(p, s.gen);
        }
        DayList was = cache.get(d);
        // The same instance comes back, so callers can detect "no change" by identity.
        if (was != null && was.sig.equals(sig)) return was.list;
        // A session whose first line has no time (wallMs 0) sorts to the front.
        List<LogSession> out = new ArrayList<>();
        for (Source s : used) {
            for (Sess ss : s.sessions.values()) {
                List<LogLine> lines = new ArrayList<>();
                // days runs parallel to lines, one day per line. The day may be null.
                for (int i = 0; i < ss.lines.size(); i++) if (d.equals(ss.days.get(i))) lines.add(ss.lines.get(i));
                if (lines.isEmpty()) continue;
                out.add(new LogSession(ss.sid, ss.day, ss.startHms, ss.startWallMs, ss.formatsHash, ss.server,
                        List.copyOf(lines)));
            }
        }
        // Stable sort: sessions that start in the same millisecond keep the file order.
        out.sort(Comparator.comparingLong(s -> s.lines().get(0).wallMs()));
        List<LogSession> list = List.copyOf(out);
        cache.put(d, new DayList(sig, list));
        return list;
    }

    /** Days that have log lines, in order. Reads every log file of the folder. */
    synchronized List<LocalDate> days() {
        Set<LocalDate> out = new TreeSet<>();
        for (Path p : list()) {
            Source s = refresh(p);
            if (s == null) continue;
            // A null day marks a line placed neither by wall time nor by clock.
            for (Sess ss : s.sessions.values()) for (LocalDate d : ss.days) if (d != null) out.add(d);
        }
        return List.copyOf(out);
    }

    /** Log files of the folder; sources of files that are gone are dropped. */
    private List<Path> list() {
        if (!Files.isDirectory(dir)) {
            sources.clear();
            return List.of();
        }
        List<Path> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            for (Path p : s.toList()) {
                String n = p.getFileName().toString();
                // Any jsonl name is accepted; a txt name must start with a date.
                if ((n.endsWith(".jsonl") || TXT_NAME.matcher(n).matches()) && Files.isRegularFile(p)) out.add(p);
            }
        } catch (IOException e) {
            warnOnce("папка " + dir + " не читается: " + e);
            return List.of();
        }
        // Name order fixes the session order before sorting and the order of ties.
        out.sort(null);
        // Sources of deleted files are dropped, so a re-created file is read from the start.
        sources.keySet().retainAll(new HashSet<>(out));
        return out;
    }

    private static boolean isTxt(Path p) {
        return p.getFileName().toString().endsWith(".txt");
    }

    /** Date at the start of the file name, or null. */
    private static LocalDate nameDay(Path p) {
        String n = p.getFileName().toString();
        Matcher m = (isTxt(p) ? TXT_NAME : JSONL_NAME).matcher(n);
        if (!m.matches()) return null;
        String s = m.group(1);
        try {
            // Eight characters mean the compact date form.
            return s.length() == 8 ? LocalDate.parse(s, SID_DAY) : LocalDate.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Brings the cached file up to date; null when it cannot be read. */
    private Source refresh(Path p) {
        Source s = sources.get(p);
        try {
            long size = Files.size(p);
            long mtime = Files.getLastModifiedTime(p).toMillis();
            // An unchanged size and modification time count as an unchanged file.
            if (s != null && s.size == size && s.mtime == mtime) return s;
            // Only a file that grew after a complete last line is read from where it stopped.
            boolean append = s != null && !s.partial && size > s.size;
            if (!append) {
                s = new Source(p, isTxt(p), nameDay(p), mtime);
            }
            // Appended reads start at offset, the byte after the last complete line.
            byte[] data = read(p, append ? s.offset : 0);
            s.size = size;
            s.mtime = mtime;
            // gen advances even when no new lines were parsed, so day() rebuilds its list.
            s.gen = ++gen;
            int bad = s.feed(data);
            // Only lines read in this pass are counted. This warning is not deduplicated.
            if (bad > 0) warn.accept(p.getFileName() + ": не разобрано строк: " + bad);
            sources.put(p, s);
            return s;
        } catch (IOException | RuntimeException e) {
            warnOnce(p.getFileName() + " не прочитан: " + e);
            // Dropping the source makes the next call start from scratch.
            sources.remove(p);
            return null;
        }
    }

    private static byte[] read(Path p, long from) throws IOException {
        try (FileChannel ch = FileChannel.open(p, StandardOpenOption.READ)) {
            // The size comes from the open channel and may differ from Files.size. Above 2 GiB,
            // toIntExact throws, and refresh skips the file.
            ByteBuffer buf = ByteBuffer.allocate(Math.toIntExact(Math.max(0, ch.size() - from)));
            long at = from;
            while (buf.hasRemaining()) {
                int r = ch.read(buf, at);
                // The loop stops early if the file shrank while it was being read. position is
                // then the count of bytes actually read.
                if (r < 0) break;
                at += r;
            }
            byte[] out = new byte[buf.position()];
            buf.flip().get(out);
            return out;
        }
    }

    private void warnOnce(String msg) {
        // Each distinct message is reported once per LogFiles instance.
        if (warned.add(msg)) warn.accept(msg);
    }

    private static long wallOf(LocalDate d, String hms) {
        // The time is interpreted in the system zone.
        return d.atTime(LocalTime.parse(hms)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static LocalDate dayOfWall(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** "H:mm:ss" from the groups of a time match, as "HH:mm:ss"; null when out of range. */
    private static String hms(Matcher m) {
        int h = Integer.parseInt(m.group(1)), mi = Integer.parseInt(m.group(2)), s = Integer.parseInt(m.group(3));
        // The regex allows two-digit hours up to 99. An out-of-range time gives null, and the line
        // is treated as having no time.
        if (h > 23 || mi > 59 || s > 59) return null;
        // For example, "7:05:09" gives "07:05:09".
        return String.format("%02d:%02d:%02d", h, mi, s);
    }

    private static String stripCodes(String s) {
        if (s.indexOf('\u00A7') < 0) return s;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            // Drops § together with the character after it. A trailing § is dropped alone.
            if (s.charAt(i) == '\u00A7') i++;
            else b.append(s.charAt(i));
        }
        return b.toString();
    }

    private record DayList(Map<Path, Long> sig, List<LogSession> list) {}

    /** One session as read so far, with the day of each of its lines. */
    private static final class Sess {
        final String sid;
        LocalDate day;
        String startHms;
        long startWallMs;
        String formatsHash;
        String server;
        final List<LogLine> lines = new ArrayList<>();
        final List<LocalDate> days = new ArrayList<>();
        /** Day and clock of the last line placed by its time alone, for midnight rollover. */
        LocalDate clockDay;
        int clockSecs = -1;

        Sess(String sid, LocalDate day) {
            this.sid = sid;
            this.day = day;
        }

        /** Day of a line known only by its "HH:mm:ss": a clock that jumps back starts the next day. */
        LocalDate place(String hms) {
            // The first call seeds the clock day from the session day. If the session has no day,
            // every line gets null.
            if (clockDay == null) clockDay = day;
            if (hms == null || clockDay == null) return clockDay;
            int secs = LocalTime.parse(hms).toSecondOfDay();
            if (clockSecs >= 0 && secs + ROLLOVER_SECS < clockSecs) clockDay = clockDay.plusDays(1);
            clockSecs = secs;
            return clockDay;
        }
    }

    /** Parsed content of one file. */
    private static final class Source {
        final String name;
        final boolean txt;
        /** Day from the file name, or from its modification time. */
        final LocalDate fileDay;
        long size = -1;
        long mtime;
        long gen;
        /** Byte offset after the last complete line. */
        long offset;
        /** The last read ended in a line without a line break: the next change re-reads the file. */
        boolean partial;
        final Map<String, Sess> sessions = new LinkedHashMap<>();
        /** jsonl: the session of the last header. */
        Sess current;
        /** txt: raw rows, turned into lines after each read so channels see their neighbours. */
        final List<String[]> rows = new ArrayList<>();
        int lineNo;
        String lastHms;

        Source(Path p, boolean txt, LocalDate named, long mtime) {
            this.name = p.getFileName().toString();
            this.txt = txt;
            this.fileDay = named != null ? named : dayOfWall(mtime);
        }

        /** Reads the lines of {@code data}; returns the count of lines that could not be parsed. */
        int feed(byte[] data) {
            int bad = 0;
            int start = 0;
            // Only the last unfinished line of this pass sets the flag.
            partial = false;
            while (start < data.length) {
                int nl = start;
                while (nl < data.length && data[nl] != '\n') nl++;
                boolean complete = nl < data.length;
                int end = nl;
                // CRLF endings lose the '\r'.
                if (end > start && data[end - 1] == '\r') end--;
                String line = new String(data, start, end - start, StandardCharsets.UTF_8);
                // A BOM is stripped only at the very start of the file.
                if (offset == 0 && start == 0 && line.startsWith("\uFEFF")) line = line.substring(1);
                if (complete) {
                    offset += nl + 1 - start;
                } else {
                    partial = true;
                }
                // An unfinished jsonl line may still be being written: it is not counted as broken.
                if (!(txt ? txtRow(line) : jsonlRow(line)) && complete) bad++;
                start = nl + 1;
            }
            // The txt session is rebuilt after every read, including appended reads.
            if (txt) txtLines();
            return bad;
        }

        private boolean jsonlRow(String line) {
            // Blank lines are accepted and ignored.
            if (line.isBlank()) return true;
            JsonObject o;
            try {
                JsonElement e = JsonParser.parseString(line);
                if (!e.isJsonObject()) return false;
                o = e.getAsJsonObject();
            } catch (RuntimeException e) {
                return false;
            }
            String sid = str(o, "sid");
            String text = str(o, "text");
            if (text == null) {
                // A header without a sid cannot be placed and counts as broken.
                if (sid == null) return false;
                Sess s = session(sid);
                s.startHms = str(o, "startHms");
                s.startWallMs = (long) num(o, "startWallMs", 0);
                // The header's wall time overrides the day taken from the sid or the file.
                if (s.startWallMs > 0) s.day = dayOfWall(s.startWallMs);
                s.formatsHash = str(o, "formatsHash");
                s.server = str(o, "server");
                current = s;
                return true;
            }
            // The line's own sid comes first, then the last header, then the file name without its
            // extension as the sid.
            Sess s = sid != null ? session(sid) : current != null ? current : session(stem());
            // A missing n becomes the line's 0-based position in its session.
            int n = (int) num(o, "n", s.lines.size());
            long wall = (long) num(o, "wallMs", 0);
            String hms = str(o, "hms");
            if (hms != null && !validHms(hms)) hms = null;
            // Without a valid hms, the time is derived from wallMs in the system zone.
            if (hms == null && wall > 0) hms = HMS.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()));
            LocalDate day;
            if (wall > 0) {
                day = dayOfWall(wall);
            } else {
                // Without wall time, the day comes from the clock rollover, and wallMs is rebuilt
                // from that day and the time.
                day = s.place(hms);
                if (day != null && hms != null) wall = wallOf(day, hms);
            }
            String legacy = str(o, "legacy");
            JsonElement meta = o.get("meta");
            s.lines.add(new LogLine(LogRef.jsonl(s.sid, n), s.sid, n, wall, hms, text,
                    legacy != null ? legacy : text, str(o, "ch"), bool(o, "guessed"),
                    meta != null && meta.isJsonObject() ? meta.getAsJsonObject() : null));
            s.days.add(day);
            // If the header gave no start time, the first line's time is used.
            if (s.startHms == null) s.startHms = hms;
            return true;
        }

        /** Session by sid; its day comes from the sid's "YYYYMMDD-" start, else from the file. */
        private Sess session(String sid) {
            return sessions.computeIfAbsent(sid, k -> {
                LocalDate d = null;
                // Only a "YYYYMMDD-" prefix is read. An invalid date falls back to the file day.
                if (k.length() >= 9 && k.charAt(8) == '-') {
                    try {
                        d = LocalDate.parse(k.substring(0, 8), SID_DAY);
                    } catch (RuntimeException ignored) {
                    }
                }
                return new Sess(k, d != null ? d : fileDay);
            });
        }

        private String stem() {
            int dot = name.lastIndexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        }

        /** Keeps a txt row: line number, time as shown, whether the time was taken from above, text. */
        private boolean txtRow(String line) {
            lineNo++;
            Matcher m = TIME_BRACKET.matcher(line);
            if (!m.find()) {
                m = TIME_PLAIN.matcher(line);
                if (!m.find()) m = null;
            }
            String hms = m != null ? hms(m) : null;
            // A match with an out-of-range time keeps the whole line as the body, and the row
            // takes its time from the row above.
            String body = m != null && hms != null ? line.substring(m.end()) : line;
            // lineNo has already advanced, so row numbers still match the file's line numbers
            // after blank lines.
            if (body.isBlank()) return true;
            boolean guessed = hms == null;
            // Before the first timed row this is null.
            if (hms == null) hms = lastHms;
            lastHms = hms;
            // The fields are line number, time, "1" if the time came from above, and the raw text.
            rows.add(new String[] {String.valueOf(lineNo), hms, guessed ? "1" : "", body});
            return true;
        }

        /** Rebuilds the txt session from all rows, so a new row may re-guess the channel of its neighbour. */
        private void txtLines() {
            // One session per txt file, with its sid derived from the file name.
            String sid = "txt:" + name;
            Sess s = new Sess(sid, fileDay);
            List<String> texts = new ArrayList<>(rows.size());
            List<String> hmss = new ArrayList<>(rows.size());
            for (String[] r : rows) {
                texts.add(stripCodes(r[3]));
                hmss.add(r[1]);
            }
            // Channels are guessed on text with codes stripped, in row order, together with the
            // times.
            String[] ch = LineGuess.channels(texts, hmss);
            for (int i = 0; i < rows.size(); i++) {
                String[] r = rows.get(i);
                int n = Integer.parseInt(r[0]);
                LocalDate day = s.place(r[1]);
                // fileDay is never null, so day is set. A row with no time gets wallMs 0.
                long wall = r[1] != null ? wallOf(day, r[1]) : 0;
                s.lines.add(new LogLine(LogRef.txt(name, n), sid, n, wall, r[1], texts.get(i), r[3], ch[i],
                        !r[2].isEmpty(), null));
                s.days.add(day);
            }
            s.startHms = rows.isEmpty() ? null : rows.get(0)[1];
            // The rebuilt session replaces everything parsed before.
            sessions.clear();
            sessions.put(sid, s);
        }
    }

    private static boolean validHms(String hms) {
        // Exactly eight characters are required, so "07:05" is rejected even though LocalTime
        // accepts it.
        if (hms.length() != 8) return false;
        try {
            LocalTime.parse(hms);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static double num(JsonObject o, String key, double def) {
        JsonElement e = o.get(key);
        // Numeric strings do not count as numbers here and give the default.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : def;
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Only a JSON boolean true gives true.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }
}
