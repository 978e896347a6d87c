package ignis.votivess.quick.importer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Когда сделан скрин — по имени файла, а если оно не подходит, по mtime.
 */
public final class ImportTime {
    private ImportTime() {
    }

    /** Стандартный скриншот: дата, время. */
    private static final Pattern VANILLA = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})_(\\d{2})\\.(\\d{2})\\.(\\d{2})(?:[._].*)?$");

    /**
     * Осторожный разбор для имён, где время стоит не в начале: год 20xx, по краям штампа
     * не должно быть цифр.
     */
    private static final Pattern LOOSE = Pattern.compile(
            "(?<!\\d)(20\\d{2})[-_.]?(\\d{2})[-_.]?(\\d{2})[ _T.-]?"
                    + "(\\d{2})[-_.:]?(\\d{2})[-_.:]?(\\d{2})(?!\\d)");

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Нижняя граница правдоподобного времени. */
    private static final long MIN_WALL = 1_262_304_000_000L; // 2010-01-01, UTC

    /**
     * Время скрина: из имени, иначе — {@code lastModified}; если и оно неправдоподобно или
     * недоступно — {@code now}.
     */
    public static long wall(Path file, long now) {
        String name = file.getFileName() == null ? "" : file.getFileName().toString();
        // The name is read in the system zone, because the stamp in it carries no offset.
        Long t = fromName(name, ZoneId.systemDefault(), now);
        if (t != null) return t;
        try {
            long m = Files.getLastModifiedTime(file).toMillis();
            // A modification time before 2010 or more than a day in the future is treated as
            // unknown, and the result falls back to now.
            if (!plausible(m, now)) return now;
            return m;
        } catch (IOException | RuntimeException e) {
            return now;
        }
    }

    /**
     * Из имени — если оно даёт правдоподобную дату, иначе null.
     */
    public static Long fromName(String name, ZoneId zone, long now) {
        Matcher m = VANILLA.matcher(name);
        Long hit = m.matches() ? fromMatcher(m, zone, now) : null;
        if (hit != null) return hit;
        m = LOOSE.matcher(name);
        // A match that is invalid or implausible doesn't end the search; the next occurrence in
        // the name is tried.
        while (m.find()) {
            hit = fromMatcher(m, zone, now);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Группы 1–6: год, месяц, день, час, минута, секунда. */
    private static Long fromMatcher(Matcher m, ZoneId zone, long now) {
        try {
            LocalDateTime t = LocalDateTime.of(
                    Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)),
                    Integer.parseInt(m.group(6)));
            long wall = t.atZone(zone).toInstant().toEpochMilli();
            // Null here lets the caller move on to the next match or to the file time.
            return plausible(wall, now) ? Long.valueOf(wall) : null;
        } catch (RuntimeException e) {
            // DateTimeException (неверная дата) и NumberFormatException — одинаково «не время».
            return null;
        }
    }

    /** Не раньше {@link #MIN_WALL} и не позже суток после {@code now}. */
    private static boolean plausible(long wall, long now) {
        // The one-day margin in the future allows for clock skew and time zone differences.
        return wall >= MIN_WALL && wall <= now + DAY_MS;
    }
}
