package daldelin.ss.spike.replay;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Где лежат куски реплея: {@code <gameDir>/votivess/spike/replay/<name>/}.
 * Внутри каталога нарезки — сами {@code .mcpr}-куски и {@code pieces.json}.
 */
public final class ReplayPaths {
    /** Файл-каталог кусков в папке нарезки. */
    public static final String CATALOG = "pieces.json";

    /** Кусок {@code s<первый>[-<последний>].mcpr}, без учёта регистра. */
    public static final Pattern PIECE_NAME =
            Pattern.compile("^s(\\d+)(?:-(\\d+))?\\.mcpr$", Pattern.CASE_INSENSITIVE);

    private ReplayPaths() {}

    /** {@code <gameDir>/votivess/spike/replay/} — корень всех нарезок. */
    public static Path root() {
        return FabricLoader.getInstance().getGameDir().resolve("votivess").resolve("spike").resolve("replay");
    }

    /**
     * Каталог последней нарезки — самый свежий по mtime {@code pieces.json} под {@link #root()}.
     * {@code null}, когда ни одной нарезки нет.
     */
    public static Path lastCutDir() {
        Path root = root();
        // A missing root means no cuts yet; null rather than an exception.
        if (!Files.isDirectory(root)) {
            return null;
        }
        try (Stream<Path> dirs = Files.list(root)) {
            // Only subdirectories containing pieces.json count as cuts; other entries are ignored.
            return dirs.filter(d -> Files.isRegularFile(d.resolve(CATALOG)))
                    .max(Comparator.comparingLong(ReplayPaths::mtime))
                    .orElse(null);
        } catch (IOException e) {
            // A listing failure is treated the same as having no cuts.
            return null;
        }
    }

    /** Куски в каталоге, упорядоченные по номеру первого слепка (а не по алфавиту — s9 < s10). */
    public static List<Path> piecesIn(Path dir) {
        List<Path> out = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) {
            return out;
        }
        try (Stream<Path> files = Files.list(dir)) {
            files.filter(f -> PIECE_NAME.matcher(f.getFileName().toString()).matches())
                    .forEach(out::add);
        } catch (IOException ignored) {
            // On a listing error an empty or partial list is returned unsorted.
            return out;
        }
        // Numeric order of the first snapshot, then file name as tie-break, so s9 comes before s10
        // and equal starts stay deterministic.
        out.sort(Comparator.comparingInt(ReplayPaths::firstSnap)
                .thenComparing(p -> p.getFileName().toString()));
        return out;
    }

    /** Номер первого слепка из имени куска; {@link Integer#MAX_VALUE}, если имя не подходит. */
    public static int firstSnap(Path piece) {
        Matcher m = PIECE_NAME.matcher(piece.getFileName().toString());
        if (!m.matches()) {
            return Integer.MAX_VALUE;
        }
        try {
            // Digits too long for int throw here; such a piece sorts last with MAX_VALUE.
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** Имя файла без расширения. */
    public static String baseName(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot, such as ".mcpr", whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static long mtime(Path p) {
        try {
            return Files.getLastModifiedTime(p.resolve(CATALOG)).toMillis();
        } catch (IOException e) {
            // An unreadable catalog counts as oldest, so it never wins lastCutDir.
            return 0L;
        }
    }
}
