package ignis.votivess.logs;

import java.time.LocalDate;
import java.util.List;

/**
 * A session is one logger launch.
 *
 * @param sid         the session key.
 * @param day         the day of the session.
 * @param startHms    start time, "HH:mm:ss".
 * @param startWallMs a real point in time of the start, or 0 if unknown.
 * @param formatsHash hash of the format set at the start.
 * @param server      the server address, or null.
 * @param lines       the lines of the session.
 */
public record LogSession(String sid, LocalDate day,
                         String startHms, long startWallMs,
                         String formatsHash, String server,
                         List<LogLine> lines) {
}
