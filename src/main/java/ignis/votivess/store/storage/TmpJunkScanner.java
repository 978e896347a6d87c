package ignis.votivess.store.storage;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** Брошенные рабочие папки ReplayMod {@code *.mcpr.tmp} в корне реплеев и в
 *  {@code recording/}. Чужие (без меток DaldelinSS и без слепков в индексе)
 *  можно удалить; наши остаются спасению; занятые (замок RM, идущая запись,
 *  нарезка) не трогаются. */
public final class TmpJunkScanner {
    private TmpJunkScanner() {}

    private static final String TMP = ".mcpr.tmp";
    /** Метка слепка DaldelinSS в {@code changed/markers.json}. */
    private static final String MARKER = "\"votivess:";
    /** markers.json больше этого не читаем — папка считается нашей. */
    private static final long MARKERS_MAX_BYTES = 512L << 10;
    /** Стартовая чистка трогает только папки, не менявшиеся столько времени. */
    private static final long IDLE_MS = 10 * 60_000L;

    /** Рабочая папка: путь, последнее изменение внутри (мс), объём, наша ли, занята ли. */
    public record Dir(Path dir, long mtime, long bytes, boolean ours, boolean locked) {}

    /** dirs/bytes — чужие свободные папки ({@code clean}); ours — наши; busyDirs — чужие занятые. */
    public record Report(int dirs, long bytes, int oursDirs, long oursBytes, int busyDirs, List<Dir> clean) {}

    /** Итог стартовой чистки: удалено (в пробном режиме — удалилось бы), оставлено, не удалось. */
    public record Sweep(int dirs, long bytes, int kept, List<String> failed) {}

    static Report scan(Path replayRoot, Path gameDir, LiveGuards.Snapshot live) {
        int ours = 0, busy = 0;
        long oursBytes = 0, bytes = 0;
        List<Dir> clean = new ArrayList<>();
        for (Dir d : dirs(replayRoot, gameDir, live, false)) {
            // ours is checked first, so a folder that is both ours and locked counts as ours, not
            // busy.
            if (d.ours()) { ours++; oursBytes += d.bytes(); }
            else if (d.locked()) busy++;
            else { clean.add(d); bytes += d.bytes(); }
        }
        return new Report(clean.size(), bytes, ours, oursBytes, busy, List.copyOf(clean));
    }

    /** Все рабочие папки; {@code foreignOnly} — только чужие свободные. */
    static List<Dir> dirs(Path replayRoot, Path gameDir, LiveGuards.Snapshot live, boolean foreignOnly) {
        List<Dir> out = new ArrayList<>();
        if (replayRoot == null) return out;
        // Only the root and recording/ are scanned; raw/ is not.
        for (Path folder : new Path[]{replayRoot, replayRoot.resolve("recording")}) {
            for (Path p : StorageCleaner.list(folder)) {
                String name = p.getFileName().toString();
                if (!name.endsWith(TMP) || !Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) continue;
                // Example: x.mcpr.tmp gives base x and replay x.mcpr.
                String base = name.substring(0, name.length() - TMP.length());
                Path dir = IndexView.norm(p);
                Path replay = IndexView.norm(p.resolveSibling(base + ".mcpr"));
                // Any live claim on the folder, its replay or its base makes it locked.
                boolean locked = live.locked(dir) || live.locked(replay) || live.current(replay)
                        || live.cutBusy(replay) || base.equals(live.currentBase());
                boolean ours = ours(p, gameDir, base);
                // Skipped before walk, so foreign-only scans never walk trees that are ours or
                // locked.
                if (foreignOnly && (ours || locked)) continue;
                long[] walk = walk(p);
                // walk returns {bytes, mtime}, but Dir takes mtime before bytes.
                out.add(new Dir(dir, walk[1], walk[0], ours, locked));
            }
        }
        return out;
    }

    /** Наша: в markers.json метки DaldelinSS (или он не читается), либо у записи есть слепки в индексе. */
    private static boolean ours(Path dir, Path gameDir, String base) {
        Path markers = dir.resolve("changed").resolve("markers.json");
        try {
            if (Files.isRegularFile(markers)) {
                // The size is checked before reading, so a huge file is never loaded.
                if (Files.size(markers) > MARKERS_MAX_BYTES) return true;
                // Plain substring match on the raw text; the JSON is not parsed.
                if (Files.readString(markers, StandardCharsets.UTF_8).contains(MARKER)) return true;
            }
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS storage: {} не прочитан ({}) — папку не трогаю", markers, e.toString());
            // An unreadable file counts as ours, so the folder is kept.
            return true;
        }
        IndexView.Rec rec = IndexView.read(gameDir, base);
        // No index, or no snapshots in it, means foreign.
        return rec != null && !rec.snaps().isEmpty();
    }

    /** Стартовая чистка: чужие свободные папки, не менявшиеся {@link #IDLE_MS}, кроме {@code skip}. */
    public static Sweep sweepStartup(Path replayRoot, Path gameDir, long nowMs, Set<Path> skip, boolean dry) {
        int dirs = 0, kept = 0;
        long bytes = 0;
        List<String> failed = new ArrayList<>();
        for (Dir d : dirs(replayRoot, gameDir, LiveGuards.take(), true)) {
            // Skipped and recently changed folders count as kept. An unreadable mtime of 0 looks
            // idle.
            if (skip.contains(d.dir()) || nowMs - d.mtime() < IDLE_MS) { kept++; continue; }
            if (dry) {
                DaldelinSS.LOG.info("DaldelinSS storage: удалил бы недосохранённую запись {} ({} байт)", d.dir(), d.bytes());
            } else if (deleteDir(d.dir())) {
                // The marker is dropped only after the whole folder is gone.
                dropNoRecover(d.dir());
            } else {
                failed.add(d.dir().getFileName().toString());
                // Failed folders are not added to dirs or bytes.
                continue;
            }
            // A dry run counts the folder as if deleted.
            dirs++;
            bytes += d.bytes();
        }
        if (dirs > 0 || !failed.isEmpty())
            DaldelinSS.LOG.info("DaldelinSS storage: стартовая чистка{} — папок {} ({} байт), оставлено {}, не удалено {}",
                    dry ? " (пробно)" : "", dirs, bytes, kept, failed);
        return new Sweep(dirs, bytes, kept, List.copyOf(failed));
    }

    /** Удаляет чужие свободные папки. */
    static StorageCleaner.Result clean(Path replayRoot, Path gameDir) {
        int deleted = 0;
        long bytes = 0;
        List<String> failed = new ArrayList<>();
        // Unlike sweepStartup, there is no idle check and no skip set.
        for (Dir d : dirs(replayRoot, gameDir, LiveGuards.take(), true)) {
            if (deleteDir(d.dir())) {
                dropNoRecover(d.dir());
                deleted++;
                bytes += d.bytes();
            } else {
                failed.add(d.dir().getFileName().toString());
            }
        }
        DaldelinSS.LOG.info("DaldelinSS storage: недосохранённые — удалено {} ({} байт), не удалено {}",
                deleted, bytes, failed);
        return new StorageCleaner.Result(deleted, bytes, List.copyOf(failed));
    }

    /** «Очистить…» недосохранённые из настроек. */
    public static void cleanAsync(Consumer<StorageCleaner.Result> onMain) {
        StorageIo.async("хранение: недосохранённые",
                () -> clean(SsPaths.replayFolder(), SsPaths.gameDir()),
                StorageCleaner.FAILED, onMain);
    }

    /** Удаляет дерево без перехода по ссылкам; true — удалено целиком (или его и не было). */
    public static boolean deleteDir(Path dir) {
        // Nothing there counts as success.
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return true;
        boolean[] ok = {true};
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                    delete(f, ok);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path f, IOException e) {
                    ok[0] = false;
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException e) {
                    // Runs after the contents. If one of them failed, this delete fails too and ok
                    // turns false.
                    delete(d, ok);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException | RuntimeException e) {
            ok[0] = false;
        }
        // True only if no step failed and the path is gone.
        return ok[0] && !Files.exists(dir, LinkOption.NOFOLLOW_LINKS);
    }

    private static void delete(Path p, boolean[] ok) {
        try {
            Files.deleteIfExists(p);
        } catch (IOException | RuntimeException e) {
            ok[0] = false;
        }
    }

    /** Маркер ReplayMod «не восстанавливать» рядом с удалённой папкой больше не нужен. */
    private static void dropNoRecover(Path dir) {
        String name = dir.getFileName().toString();
        // x.mcpr.tmp gives x.mcpr.no_recover. dir must end in .mcpr.tmp, and a failure here is
        // ignored.
        delete(dir.resolveSibling(name.substring(0, name.length() - TMP.length()) + ".mcpr.no_recover"),
                new boolean[1]);
    }

    /** {объём, последнее изменение} дерева: по файлам, а без файлов — по самой папке. */
    private static long[] walk(Path root) {
        long[] r = {0, 0};
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                    // Sums the sizes of every visited entry, not only regular files.
                    r[0] += a.size();
                    r[1] = Math.max(r[1], a.lastModifiedTime().toMillis());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path f, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
            // Also taken when every file reports time 0.
            if (r[1] == 0) r[1] = Files.getLastModifiedTime(root).toMillis();
        } catch (IOException | RuntimeException e) {
            // On failure the partial sums are returned.
            DaldelinSS.LOG.debug("DaldelinSS storage: {} прочитана не вся: {}", root, e.toString());
        }
        return r;
    }
}
