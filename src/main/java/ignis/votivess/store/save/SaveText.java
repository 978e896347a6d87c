package ignis.votivess.store.save;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Тексты о записи для интерфейса.
 */
public final class SaveText {
    private SaveText() {
    }

    // Формат имени записи.
    private static final DateTimeFormatter FILE = DateTimeFormatter.ofPattern("yyyy_MM_dd_HH_mm_ss");
    /** Дата и время: {@code 09.07 · 18:11}. */
    private static final DateTimeFormatter HUMAN = DateTimeFormatter.ofPattern("dd.MM · HH:mm");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    /** Имя записи в формате {@link #FILE} → {@link #HUMAN}; не разобралось — имя как есть, пусто — «запись». */
    public static String title(String base) {
        if (base == null || base.isBlank()) {
            // Blank or null names show a fixed placeholder instead of an empty title.
            return "запись";
        }
        try {
            // For example 2024_07_09_18_11_00 turns into 09.07 · 18:11.
            return HUMAN.format(LocalDateTime.parse(base, FILE));
        } catch (DateTimeParseException e) {
            return base;
        }
    }

    /** День {@code 09.07} по времени {@code wall}. */
    public static String day(long wall) {
        // Uses the system zone, so the same wall time can show another day on another machine.
        return DAY.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()));
    }

    /** Время {@code 18:11} по {@code wall}. */
    public static String time(long wall) {
        return TIME.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault()));
    }

    /** Размер в мегабайтах {@code 378 МБ} / {@code 166,4 МБ}. */
    public static String size(long bytes) {
        // 1024-based megabytes: 174483046 bytes is about 166.4, shown as 166,4 МБ; 10 and above
        // are rounded to whole numbers.
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 10) {
            return Math.round(mb) + " МБ";
        }
        // Russian locale gives a decimal comma.
        return String.format(Locale.of("ru"), "%.1f МБ", mb);
    }

    /** Снимки словом {@code 30 слепков}, {@code 21 слепок}, {@code 22 слепка}. */
    public static String snapshots(int n) {
        String word;
        // Numbers ending in 11 to 14 always take the plural form: 111 слепков, not слепок. A
        // negative n leaves negative remainders and falls through to слепков.
        int tail = n % 100;
        if (tail >= 11 && tail <= 14) {
            word = "слепков";
        } else {
            word = switch (n % 10) {
                case 1 -> "слепок";
                case 2, 3, 4 -> "слепка";
                default -> "слепков";
            };
        }
        return n + " " + word;
    }
}
