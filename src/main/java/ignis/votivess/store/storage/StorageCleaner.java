package ignis.votivess.store.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.FullState;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsSettings;
import ignis.votivess.core.SsThreads;
import ignis.votivess.store.SnapshotIndex;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Лимит полных записей: скан папки реплеев, план удаления самых старых
 *  записей сверх лимита и само удаление. Вырезанные слепки, записи в работе,
 *  под замком, с недорезанными слепками и с именем от игрока не удаляются. */
public final class StorageCleaner {
    private StorageCleaner() {}

    /** Подпапки ReplayMod в папке реплеев. */
    private static final String RAW_DIR = "raw", RECORDING_DIR = "recording";
    private static final String MCPR = ".mcpr", TMP = ".mcpr.tmp";
    /** Имя записи по умолчанию: {@code yyyy_MM_dd_HH_mm_ss}, с {@code _k} выхода и {@code " (i)"}. */
    private static final Pattern AUTO_NAME =
            Pattern.compile("^\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}(_\\d+)?( \\(\\d+\\))?\\.mcpr$");

    /** Вид файла: запись в корне с именем по умолчанию или с именем от игрока, сырая,
     *  в папке записи, рабочая папка {@code .mcpr.tmp}. */
    public enum Kind { ROOT_AUTO, RENAMED, RAW, RECORDING, TMP }

    /** Почему файл не удаляется; {@code NONE} — удалять можно. */
    public enum Guard { NONE, CURRENT, LOCKED, CUT, KEEP, NAMED, TMP }

    /** Файл записи: вид, нормализованный путь, размер, дата изменения (мс) и защита. */
    public record Item(Kind kind, Path file, long bytes, long date, Guard guard) {}

    /** Выход из индекса, которому принадлежит файл; {@code full} — сам файл полной записи. */
    record Owner(String base, int k, boolean full, Guard guard) {}

    record Scan(List<Item> items, Map<Path, Owner> owners) {}

    /** counted — объём записей под лимитом; delete — что удалить, от старых к новым. */
    public record Plan(long counted, List<Item> delete, long deleteBytes, List<Item> keep) {}

    public record Result(int deleted, long bytes, List<String> failed) {}

    /** Ответ колбэку, когда фоновая работа упала. */
    static final Result FAILED = new Result(0, 0, List.of("ошибка, подробности в логе"));

    /** Итог последней автоочистки, пока его не забрала галерея. */
    private static final AtomicReference<Result> NOTICE = new AtomicReference<>();

    /** Скан с живыми путями на этот момент. */
    public static List<Item> scan(Path replayRoot, Path gameDir) {
        // Live guards are taken now; the owners map is dropped.
        return scan(replayRoot, gameDir, LiveGuards.take()).items();
    }

    /** Записи в корне папки реплеев, в {@code raw/} и {@code recording/}, и их владельцы по индексам. */
    static Scan scan(Path replayRoot, Path gameDir, LiveGuards.Snapshot live) {
        Map<Path, Owner> owners = owners(replayRoot, gameDir, live);
        List<Item> items = new ArrayList<>();
        if (replayRoot != null) {
            for (Path p : list(replayRoot))
                add(items, p, AUTO_NAME.matcher(p.getFileName().toString()).matches()
                        ? Kind.ROOT_AUTO : Kind.RENAMED, owners, live);
            for (Path p : list(replayRoot.resolve(RAW_DIR))) add(items, p, Kind.RAW, owners, live);
            for (Path p : list(replayRoot.resolve(RECORDING_DIR))) add(items, p, Kind.RECORDING, owners, live);
        }
        return new Scan(List.copyOf(items), Map.copyOf(owners));
    }

    private static void add(List<Item> items, Path p, Kind kind, Map<Path, Owner> owners,
                            LiveGuards.Snapshot live) {
        String name = p.getFileName().toString();
        // Normalized like the owner keys, so owners.get finds the file.
        Path n = IndexView.norm(p);
        // With NOFOLLOW_LINKS a symbolic link is neither a directory nor a regular file here, so
        // it is skipped.
        if (name.endsWith(TMP) && Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            // Work folders always carry Guard.TMP and are left out of the plan's total.
            items.add(new Item(Kind.TMP, n, treeSize(p), date(p), Guard.TMP));
        } else if (name.endsWith(MCPR) && Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
            items.add(new Item(kind, n, size(p), date(p), guard(n, kind, owners.get(n), live)));
        }
    }

    private static Guard guard(Path file, Kind kind, Owner owner, LiveGuards.Snapshot live) {
        // Precedence: current, locked, cut, the owner's guard, then NAMED for renamed files. Here
        // && binds before ||.
        if (live.current(file) || owner != null && owner.base().equals(live.currentBase())) return Guard.CURRENT;
        if (live.locked(file)) return Guard.LOCKED;
        if (live.cutBusy(file)) return Guard.CUT;
        if (owner != null && owner.guard() != Guard.NONE) return owner.guard();
        return kind == Kind.RENAMED ? Guard.NAMED : Guard.NONE;
    }

    /** Пути выходов из индексов: итоговый, по имени в корне, исходный и сырой. */
    private static Map<Path, Owner> owners(Path replayRoot, Path gameDir, LiveGuards.Snapshot live) {
        Map<Path, Owner> owners = new HashMap<>();
        for (IndexView.Rec rec : IndexView.readAll(gameDir)) {
            for (IndexView.Out out : rec.outs()) {
                // Snapshots still to be cut need the full recording; a kept record is never deleted.
                Guard g = rec.keep() ? Guard.KEEP
                        : !"CLEANED".equals(out.step()) || out.deferred() > 0
                          || rec.base().equals(live.cuttingBase()) ? Guard.CUT : Guard.NONE;
                Owner full = new Owner(rec.base(), out.k(), true, g);
                // The final, root-name and original paths mark the full file. The raw path is
                // owned with full false, so deleting it marks nothing in the index.
                put(owners, IndexView.resolve(gameDir, out.finalPath()), full);
                if (replayRoot != null && out.name() != null)
                    put(owners, IndexView.norm(replayRoot.resolve(out.name())), full);
                put(owners, IndexView.resolve(gameDir, out.orig()), full);
                put(owners, IndexView.resolve(gameDir, out.raw()), new Owner(rec.base(), out.k(), false, g));
            }
        }
        return owners;
    }

    private static void put(Map<Path, Owner> owners, Path p, Owner o) {
        // The first owner wins when two outputs resolve to one path. Null paths are skipped, which
        // Map.copyOf requires.
        if (p != null) owners.putIfAbsent(p, o);
    }

    /** План: самые старые незащищённые записи, пока объём не уложится в лимит. */
    public static Plan plan(List<Item> items, long limitBytes) {
        long counted = 0;
        List<Item> free = new ArrayList<>();
        for (Item i : items) {
            if (i.kind() == Kind.TMP) continue;
            // Guarded items count toward the total too. If they alone exceed the limit, every free
            // item is deleted and the total stays over.
            counted += i.bytes();
            if (i.guard() == Guard.NONE) free.add(i);
        }
        // Oldest first; an unreadable date is 0 and sorts to the front.
        free.sort(Comparator.comparingLong(Item::date));
        List<Item> delete = new ArrayList<>();
        long bytes = 0;
        for (Item i : free) {
            // Example: 12 GiB counted, limit 10 GiB, free items of 1.5 and 1 GiB. Both go, leaving
            // 9.5.
            if (counted - bytes <= limitBytes) break;
            delete.add(i);
            bytes += i.bytes();
        }
        List<Item> keep = new ArrayList<>(items);
        // keep holds everything not deleted, work folders and guarded items included.
        keep.removeAll(delete);
        return new Plan(counted, List.copyOf(delete), bytes, List.copyOf(keep));
    }

    /** Удаляет записи (с их кэшем ReplayMod) и помечает выходы индекса {@code deleted};
     *  {@code dry} — только лог «удалил бы». */
    static Result delete(List<Item> items, Map<Path, Owner> owners, boolean dry) {
        int deleted = 0;
        long bytes = 0;
        List<String> failed = new ArrayList<>();
        Map<String, Set<Integer>> marks = new HashMap<>();
        for (Item i : items) {
            if (dry) {
                DaldelinSS.LOG.info("DaldelinSS storage: удалил бы {} ({} байт)", i.file(), i.bytes());
                deleted++; bytes += i.bytes();
                continue;
            }
            try {
                // Counted only if the file was there. The cache folder and the index mark follow
                // either way.
                if (Files.deleteIfExists(i.file())) { deleted++; bytes += i.bytes(); }
                // Cache folder: x.mcpr gives x.mcpr.cache. The result of deleteDir is not checked.
                TmpJunkScanner.deleteDir(i.file().resolveSibling(i.file().getFileName() + ".cache"));
                Owner o = owners.get(i.file());
                if (o != null && o.full()) marks.computeIfAbsent(o.base(), b -> new HashSet<>()).add(o.k());
            } catch (IOException e) {
                failed.add(i.file().getFileName() + ": " + e.getClass().getSimpleName());
                DaldelinSS.LOG.warn("DaldelinSS storage: запись {} не удалена: {}", i.file(), e.toString());
            }
        }
        // One index edit per base, after all files are done.
        marks.forEach(StorageCleaner::markDeleted);
        if (!items.isEmpty())
            DaldelinSS.LOG.info("DaldelinSS storage: удалено записей {} ({} байт), не удалено {}",
                    deleted, bytes, failed);
        return new Result(deleted, bytes, List.copyOf(failed));
    }

    /** {@code outputs[k].fullState = deleted} для выходов {@code ks} записи. */
    static void markDeleted(String base, Set<Integer> ks) {
        SnapshotIndex.editOutputsAsync(base, outputs -> {
            boolean changed = false;
            for (JsonElement el : outputs) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                JsonElement k = o.get("k");
                if (k != null && k.isJsonPrimitive() && k.getAsJsonPrimitive().isNumber()
                        && ks.contains(k.getAsInt())) {
                    o.addProperty("fullState", FullState.DELETED);
                    changed = true;
                }
            }
            // false when no output with a matching numeric k was found.
            return changed;
        });
    }

    /** Удаление по лимиту из настроек; при выключенном лимите ничего не удаляется. */
    static Result runLimit() throws IOException {
        SsSettings s = SsSettings.get();
        // With the limit disabled there is no scan and nothing is deleted.
        if (!s.limitEnabled()) return new Result(0, 0, List.of());
        Scan scan = scan(SsPaths.replayFolder(), SsPaths.gameDir(), LiveGuards.take());
        return delete(plan(scan.items(), limitBytes(s.limitGb())).delete(), scan.owners(), false);
    }

    /** «Удалить сейчас» из настроек. */
    public static void runNowAsync(Consumer<Result> onMain) {
        StorageIo.async("хранение: удаление по лимиту", StorageCleaner::runLimit, FAILED, onMain);
    }

    /** Автоочистка по лимиту в фоне; удалённое ждёт галерею в {@link #takeNotice}. */
    static void runAuto(String when) {
        SsThreads.run(SsThreads.io(), "хранение: автоочистка, " + when, () -> {
            try {
                Result r = runLimit();
                // Only runs that deleted something leave a notice; a newer one replaces an unread
                // one.
                if (r.deleted() > 0) NOTICE.set(r);
            } catch (IOException e) {
                DaldelinSS.LOG.warn("DaldelinSS storage: автоочистка ({}) не прошла: {}", when, e.toString());
            }
        });
    }

    /** Итог автоочистки один раз; null — ничего не удалялось. */
    public static Result takeNotice() {
        // getAndSet hands each notice out once.
        return NOTICE.getAndSet(null);
    }

    /** Гигабайты (по 1024³) → байты. */
    static long limitBytes(double gb) {
        // Example: 1.5 gives 1,610,612,736 bytes.
        return Math.round(gb * 1024 * 1024 * 1024);
    }

    // ── файлы ──

    /** Содержимое папки; нет папки или ошибка — пусто. */
    static List<Path> list(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorted so scans list files in a stable order.
            return s.sorted().toList();
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS storage: {} не прочитана: {}", dir, e.toString());
            return List.of();
        }
    }

    /** Объём дерева; нечитаемое не считается. */
    static long treeSize(Path root) {
        if (root == null || !Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return 0;
        long[] sum = {0};
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                    if (a.isRegularFile()) sum[0] += a.size();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path f, IOException e) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.debug("DaldelinSS storage: {} посчитана не вся: {}", root, e.toString());
        }
        return sum[0];
    }

    /** Размер файла; нет файла или ошибка — 0. */
    static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private static long date(Path p) {
        try {
            return Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException | RuntimeException e) {
            // Returns 0 on failure, which makes the file look oldest in plan.
            return 0;
        }
    }
}
