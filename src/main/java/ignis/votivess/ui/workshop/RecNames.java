/*
 * Pulls a start date and an hh:mm start time out of recording base names laid out as
 * year_month_day_hour_minute, after dropping an optional "nr_" prefix. Malformed or null names
 * yield null.
 */
package ignis.votivess.ui.workshop;

import java.time.LocalDate;

final class RecNames {

    private RecNames() {}

    static LocalDate startDate(String base) {
        String s = strip(base);
        if (s.length() < 10 || s.charAt(4) != '_' || s.charAt(7) != '_') return null;
        try {
            return LocalDate.of(Integer.parseInt(s.substring(0, 4)),
                    Integer.parseInt(s.substring(5, 7)),
                    Integer.parseInt(s.substring(8, 10)));
        } catch (RuntimeException bad) {
            return null;
        }
    }

    static String startTime(String base) {
        String s = strip(base);
        if (s.length() < 16 || s.charAt(10) != '_' || s.charAt(13) != '_') return null;
        return s.substring(11, 13) + ":" + s.substring(14, 16);
    }

    private static String strip(String base) {
        return base == null ? "" : base.startsWith("nr_") ? base.substring(3) : base;
    }
}
