/*
 * Registers an autopilot command named clip that dispatches on its first word. copy and copylast
 * start PngClipboard's asynchronous copy with a callback that discards the outcome. last formats
 * the record PngClipboard keeps of the latest copy, which is the only place that outcome shows up.
 * Wrong usage throws IllegalArgumentException carrying a usage string.
 */
package ignis.votivess.frame;

import java.nio.file.Path;
import java.util.Locale;

import daldelin.ss.spike.SpikeAutopilot;

/** Команда автопилота {@code clip}: копирование PNG в буфер обмена и отчёт о последней копии. */
final class ClipStand {

    private ClipStand() {}

    static void install() {
        SpikeAutopilot.register("clip", ClipStand::clip);
    }

    private static String clip(String raw) {
        // The split only picks the verb and counts arguments; blank input yields one empty token
        // and falls through to the default usage error.
        String[] p = raw.trim().split("\\s+");
        String verb = p.length == 0 ? "" : p[0].toLowerCase(Locale.ROOT);
        return switch (verb) {
            case "copy" -> {
                if (p.length < 2) {
                    throw new IllegalArgumentException("clip copy <png>");
                }
                // The path is cut from the trimmed text after the four letters of copy rather than
                // taken from p[1], so a path containing spaces survives intact.
                PngClipboard.copyAsync(Path.of(raw.trim().substring(4).trim()), ok -> {});
                yield "copy scheduled; итог — clip last";
            }
            case "copylast" -> {
                if (p.length < 4) {
                    throw new IllegalArgumentException("clip copylast <base> <n> <wall>");
                }
                // parseInt and parseLong throw NumberFormatException when n or wall is not
                // numeric.
                PngClipboard.copyLastAsync(p[1], Integer.parseInt(p[2]),
                        Long.parseLong(p[3]), ok -> {});
                yield "copylast scheduled; итог — clip last";
            }
            case "last" -> {
                // Read once into a local, so every field printed below comes from the same record
                // even if last is replaced meanwhile.
                PngClipboard.Last l = PngClipboard.last;
                yield l == null ? "no copy yet"
                        : String.format(Locale.ROOT,
                                "target=%s file=%s size=%dx%d via=%s dib=%d png=%d main=%.3f ms tries=%d total=%.0f ms ok=%s%s",
                                PngClipboard.target(), l.file(), l.w(), l.h(), l.via(),
                                l.dibBytes(), l.pngBytes(), l.mainMs(), l.tries(),
                                l.totalMs(), l.ok(), l.why() == null ? "" : " why=" + l.why());
            }
            default -> throw new IllegalArgumentException(
                    "clip last | copy <png> | copylast <base> <n> <wall>");
        };
    }
}
