package ignis.votivess.store.rescue;

import com.replaymod.core.ReplayMod;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Файловая часть спасения: пути, перенос дерева по файлам, подсчёт размера
 * и удаление.
 */
public final class RescueFiles {

    /** Метка мусорной копии {@code <src>.vss-junk-<ms>}. */
    public static final String JUNK = ".vss-junk-";

    /**
     * Маркер незавершённого переноса в целевой папке: файл с абсолютным путём
     * источника. Пока он лежит в папке, перенос не закончен.
     */
    static final String MOVING = ".vss-moving";

    private static final String CHANGED = "changed";
    private static final String MARKERS = "markers.json";
    private static final String RECORDING = "recording.tmcpr";

    /**
     * Файл записи занят другим процессом — перенос по файлам отменён до начала.
     */
    static final class Busy extends IOException {
        Busy(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private RescueFiles() {
    }

    /**
     * Путь из индекса относительно папки игры; {@code null} для пустого или
     * неразборного.
     */
    static Path resolve(String stored) {
        if (stored == null || stored.isBlank()) return null;
        try {
            // An absolute stored path replaces the game directory on resolve, so entries written
            // by store outside the game folder come back unchanged.
            return SsPaths.gameDir().resolve(stored).normalize();
        } catch (RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: путь «{}» из индекса не разобран", stored, e);
            return null;
        }
    }

    /**
     * Внутри папки игры пишем относительным путём, наружу — абсолютным.
     */
    static String store(Path p) {
        if (p == null) return null;
        Path abs = p.toAbsolutePath().normalize();
        Path game = SsPaths.gameDir().toAbsolutePath().normalize();
        try {
            if (abs.startsWith(game)) {
                // Separators are stored as '/' so the index reads the same on every platform.
                return game.relativize(abs).toString().replace('\\', '/');
            }
        } catch (RuntimeException ignored) {
        }
        return abs.toString().replace('\\', '/');
    }

    /**
     * Перенос файла без замены существующей цели; родительские каталоги
     * создаются.
     */
    static void move(Path from, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.move(from, to);
    }

    /**
     * Переносит дерево переименованием целиком, а если цель уже есть или
     * переименовать каталог не вышло — по файлам.
     */
    static void moveDir(Path from, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // Renaming onto an existing path would fail, so a present target always goes straight to
        // the per-file merge.
        if (!Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.move(from, to);
                return;
            } catch (FileSystemException e) {
                // A failed rename of a plain file is rethrown; only directories fall back to
                // moving by files.
                if (!Files.isDirectory(from, LinkOption.NOFOLLOW_LINKS)) throw e;
                DaldelinSS.LOG.info("DaldelinSS rescue: {} не переименовать ({}) — переношу по файлам",
                        from.getFileName(), e.getClass().getSimpleName());
            }
        }
        moveTreeByFiles(from, to);
    }

    /**
     * Переносит дерево по файлам. Первым и отдельно переносится
     * changed/recording.tmcpr: если он занят, маркер и созданный пустой скелет
     * цели убираются и бросается {@link Busy}. changed/markers.json переносится
     * последним. На время переноса в цели лежит маркер {@link #MOVING}.
     */
    static void moveTreeByFiles(Path from, Path to) throws IOException {
        // The source is resolved once through links, so every later containment check compares
        // real paths against the same root and a symlinked directory leading outside the tree
        // aborts the move.
        Path root = from.toRealPath();
        // Only a target that did not exist before this call is treated as our own skeleton and may
        // be removed when the recording file turns out to be busy.
        boolean created = !Files.exists(to, LinkOption.NOFOLLOW_LINKS);
        Files.createDirectories(to);
        Path marker = to.resolve(MOVING);
        // An existing marker means an earlier interrupted move into the same target; it is neither
        // rewritten nor deleted on the busy path, so the record of that unfinished move survives.
        boolean markerNew = !Files.exists(marker, LinkOption.NOFOLLOW_LINKS);
        if (markerNew) Files.writeString(marker, from.toAbsolutePath().normalize().toString(),
                StandardCharsets.UTF_8);
        Path held = from.resolve(CHANGED).resolve(RECORDING);
        int moved = 0;
        // The recording file goes first: if another process holds it, the move stops before any
        // other file has left the source, so the source stays whole.
        if (Files.isRegularFile(held, LinkOption.NOFOLLOW_LINKS)) {
            if (!held.toRealPath().startsWith(root)) {
                throw new IOException(held + " ведёт из дерева " + from);
            }
            Path dst = to.resolve(CHANGED).resolve(RECORDING);
            try {
                Files.createDirectories(dst.getParent());
                // REPLACE_EXISTING lets a rerun after an interrupted move overwrite a partial copy
                // already in the target.
                Files.move(held, dst, StandardCopyOption.REPLACE_EXISTING);
                moved++;
            } catch (FileSystemException e) {
                if (markerNew) Files.deleteIfExists(marker);
                if (created) dropEmptyTree(to);
                throw new Busy(from.getFileName() + ": changed/" + RECORDING
                        + " занят (" + e.getClass().getSimpleName()
                        + ") — запись пишет или сохраняет другой процесс", e);
            }
        }
        List<Path> dirs = new ArrayList<>();
        List<Path> files = new ArrayList<>();
        List<Path> last = new ArrayList<>();
        // Files.walk lists parents before children, so dirs is ordered top-down; creation relies
        // on that order and dropEmptyDirs walks it backwards.
        try (Stream<Path> walk = Files.walk(from)) {
            // The recording file has already been moved, so the walk no longer sees it and it is
            // not moved twice.
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                    // каталог, ведущий за пределы исходного дерева, не переносим
                    if (!p.toRealPath().startsWith(root)) {
                        throw new IOException(p + " ведёт из дерева " + from);
                    }
                    dirs.add(p);
                } else if (isMarkers(from.relativize(p))) {
                    last.add(p); // markers.json — последним
                } else {
                    files.add(p);
                }
            }
        }
        for (Path d : dirs) {
            Files.createDirectories(to.resolve(from.relativize(d).toString()));
        }
        // markers.json is moved after every other file, so its presence in the target implies the
        // rest of the tree is already there.
        files.addAll(last);
        for (Path f : files) {
            Files.move(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        // deleteIfExists on a non-empty directory throws, which is only logged, so source
        // directories that still hold something are kept.
        dropEmptyDirs(dirs); // опустевшие исходные каталоги
        // The marker is removed only after all files were moved; any exception above leaves it in
        // place for movingFrom to detect.
        Files.deleteIfExists(marker); // перенос завершён
        DaldelinSS.LOG.info("DaldelinSS rescue: {} перенесён по файлам ({} шт.)",
                from.getFileName(), files.size() + moved);
    }

    private static boolean isMarkers(Path rel) {
        return rel.getNameCount() == 2
                && rel.getName(0).toString().equals(CHANGED)
                && rel.getName(1).toString().equals(MARKERS);
    }

    /**
     * Источник прерванного переноса ({@link #moveTreeByFiles}) по маркеру в
     * {@code dir}; {@code dir}, если маркер пуст или не читается; {@code null}
     * без маркера.
     */
    static Path movingFrom(Path dir) {
        Path marker = dir.resolve(MOVING);
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) return null;
        try {
            String s = Files.readString(marker, StandardCharsets.UTF_8).trim();
            // An empty marker still signals an unfinished move; the directory itself is returned
            // because the source is unknown.
            return s.isEmpty() ? dir : Path.of(s);
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: метка переноса {} не прочитана ({})", marker, e.toString());
            return dir; // маркер есть — это всё равно перенос
        }
    }

    static boolean moving(Path dir) {
        return dir != null && Files.exists(dir.resolve(MOVING), LinkOption.NOFOLLOW_LINKS);
    }

    static void finishMove(Path dir) throws IOException {
        Files.deleteIfExists(dir.resolve(MOVING));
    }

    /**
     * Есть ли в дереве хоть один не-каталог.
     */
    static boolean hasFiles(Path dir) {
        if (dir == null || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return false;
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.anyMatch(p -> !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS));
        } catch (IOException | RuntimeException e) {
            // Reporting "non-empty" on failure keeps callers from treating an unreadable tree as
            // disposable.
            return true; // обойти не вышло — считаем непустым
        }
    }

    /**
     * Удаляет пустые каталоги дерева, начиная с самых глубоких.
     */
    static void dropEmptyTree(Path dir) {
        if (dir == null || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) return;
        List<Path> dirs = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)).forEach(dirs::add);
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: скелет {} не обойдён ({})", dir, e.toString());
            return;
        }
        dropEmptyDirs(dirs);
    }

    private static void dropEmptyDirs(List<Path> dirs) {
        for (int i = dirs.size() - 1; i >= 0; i--) { // с глубины: потомок раньше предка
            try {
                Files.deleteIfExists(dirs.get(i));
            } catch (IOException e) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: каталог {} не удалён ({})", dirs.get(i), e.toString());
            }
        }
    }

    /**
     * Отодвигает путь в сторону под мусорное имя, освобождая его. Если
     * переименовать не вышло, каталог переносится туда по файлам, а файл
     * удаляется.
     *
     * <p>{@code true}, если пути больше нет, в том числе если его и не было.
     */
    public static boolean junk(Path path) {
        if (path == null || !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true;
        // Example: "rec" at 1700000000000 ms becomes "rec.vss-junk-1700000000000"; the timestamp
        // keeps repeated junk copies apart.
        Path aside = path.resolveSibling(path.getFileName() + JUNK + System.currentTimeMillis());
        try {
            Files.move(path, aside);
            return true;
        } catch (IOException e) {
            DaldelinSS.LOG.debug("DaldelinSS rescue: {} не отодвинуть ({})", path, e.toString());
        }
        try {
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                // A directory that cannot be renamed is drained file by file into the junk path,
                // so the original name is freed even when a whole-directory rename is refused.
                moveTreeByFiles(path, aside);
            } else {
                Files.deleteIfExists(path);
            }
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} не отодвинут и не удалён ({}) — остаётся на месте",
                    path, e.toString());
        }
        // The result reflects whether the original name is free, not which branch succeeded.
        return !Files.exists(path, LinkOption.NOFOLLOW_LINKS);
    }

    public static boolean isJunk(String name) {
        // Any name containing the label counts, wherever it appears in the name.
        return name.contains(JUNK);
    }

    /**
     * Мусорные копии, лежащие прямо в {@code dir}.
     */
    static List<Path> junkIn(Path dir) {
        List<Path> found = new ArrayList<>();
        if (!Files.isDirectory(dir)) return found;
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir)) {
            for (Path p : paths) {
                if (isJunk(p.getFileName().toString())) found.add(p);
            }
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} не прочитан", dir, e);
        }
        return found;
    }

    static void deleteTree(Path path) {
        if (path == null || !Files.exists(path)) return;
        if (Files.isRegularFile(path)) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException e) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: {} не удалён", path, e);
            }
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // с глубины: содержимое раньше своей папки
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: дерево {} не удалено", path, e);
        }
    }

    /**
     * Удаляет кэш ReplayMod для записи. Путь берётся у самого ReplayMod; любые
     * сбои лишь пишутся в журнал.
     */
    static void deleteCache(Path replay) {
        if (replay == null) return;
        try {
            // LinkageError is caught as well, so a missing or incompatible ReplayMod only produces
            // a log line.
            deleteTree(ReplayMod.instance.folders.getCachePathForReplay(replay));
        } catch (IOException | RuntimeException | LinkageError e) {
            DaldelinSS.LOG.debug("DaldelinSS rescue: кэш {} не удалён: {}", replay, e.toString());
        }
    }

    static long size(Path path) {
        if (path == null || !Files.exists(path)) return 0L;
        if (Files.isRegularFile(path)) {
            try {
                return Files.size(path);
            } catch (IOException e) {
                return 0L;
            }
        }
        try (Stream<Path> walk = Files.walk(path)) {
            return walk.filter(Files::isRegularFile).mapToLong(p -> {
                // Unreadable files count as zero, so the total is a lower bound.
                try { return Files.size(p); } catch (IOException e) { return 0L; }
            }).sum();
        } catch (IOException e) {
            return 0L;
        }
    }

    /**
     * Свободное имя «base + ext» в {@code dir}; если занято — с номером « (i)».
     */
    static Path freeName(Path dir, String base, String ext) {
        Path candidate = dir.resolve(base + ext);
        int i = 1;
        // Example: if "clip.mcpr" and "clip (1).mcpr" exist, the result is "clip (2).mcpr". The
        // check and the later creation are separate steps.
        while (Files.exists(candidate)) {
            candidate = dir.resolve(base + " (" + i + ")" + ext);
            i++;
        }
        return candidate;
    }
}
