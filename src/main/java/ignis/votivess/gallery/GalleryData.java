/*
 * Builds an immutable snapshot of the gallery from disk: the scanned catalog records, the byte
 * size of each record's full outputs, PNG counts per snapshot, the most recently updated editor
 * project that can be continued, and the first record waiting for a name. load gathers the records
 * and journal data in one pass over SnapCatalog.scanDetailed, then walks the screenshots and
 * projects folders against that finished list. loadAsync runs load through GalleryIo and
 * substitutes EMPTY when it fails. The instance lookups search the stored collections linearly,
 * and key builds the map key used by pngs.
 */
package ignis.votivess.gallery;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.FullState;
import ignis.votivess.core.SsPaths;
import ignis.votivess.quick.QuickFrameStore;
import ignis.votivess.store.cut.CutJournal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * recs keeps scan order; fullBytes is keyed by base and holds only positive sums; pngs is keyed by
 * key(base, n); cont is null when nothing can be continued.
 */
public record GalleryData(List<SnapCatalog.Rec> recs,
                          Map<String, Long> fullBytes,
                          Map<String, Integer> pngs,
                          GalleryData.Continue cont,
                          /** base записи, ждущей имени (pending-name) — иначе null. */
                          String pendingName) {

    /**
     * Identifies the project to reopen by record base and snapshot number, carrying the wall time
     * of the matching catalog entry.
     */
    public record Continue(String base, int n, long wall) {
    }

    /**
     * Returned in place of a failed load, so every lookup on it yields null or 0.
     */
    public static final GalleryData EMPTY = new GalleryData(List.of(), Map.of(), Map.of(), null, null);

    /**
     * Group 1 is the stem that pngCounts counts by; the optional _digits suffix lets numbered
     * copies such as <stem>_2.png count toward the same stem as <stem>.png.
     */
    private static final Pattern PNG =
            Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}_\\d{2}\\.\\d{2}\\.\\d{2}_s\\d{2,})(_\\d+)?\\.png$");
    /**
     * Produces the date-time part of a stem in the same shape the PNG pattern expects; Locale.ROOT
     * keeps the output independent of the user's locale.
     */
    private static final DateTimeFormatter PNG_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss", Locale.ROOT);

    /**
     * For example, base "abc" and n 3 give "abc/3".
     */
    public static String key(String base, int n) {
        return base + "/" + n;
    }

    public int pngCount(String base, int n) {
        // A snapshot with no matching PNG has no map entry and reports 0.
        Integer c = pngs.get(key(base, n));
        return c == null ? 0 : c;
    }

    public SnapCatalog.Rec rec(String base) {
        // Returns the first record whose base matches, or null.
        for (SnapCatalog.Rec r : recs) if (r.base().equals(base)) return r;
        return null;
    }

    public SnapCatalog.Entry entry(String base, int n) {
        // Null when either the record or a snapshot with that n is absent.
        SnapCatalog.Rec r = rec(base);
        if (r == null) return null;
        for (SnapCatalog.Entry e : r.snaps()) if (e.n() == n) return e;
        return null;
    }

    /** Готовые снимки с wall > sinceWall. */
    public static int newSince(List<SnapCatalog.Rec> recs, long sinceWall) {
        int count = 0;
        for (SnapCatalog.Rec r : recs)
            for (SnapCatalog.Entry e : r.snaps())
                if (e.state() == SnapCatalog.State.READY && e.wall() > sinceWall) count++;
        return count;
    }

    /** Полное чтение — ТОЛЬКО вне render-thread. */
    public static GalleryData load() {
        List<SnapCatalog.Scanned> scanned = SnapCatalog.scanDetailed();
        List<SnapCatalog.Rec> recs = new ArrayList<>();
        Map<String, Long> fullBytes = new HashMap<>();
        String pendingName = null;
        for (SnapCatalog.Scanned s : scanned) {
            recs.add(s.rec());
            // A record without a journal is still listed but adds nothing to fullBytes or
            // pendingName.
            if (s.journal() == null) continue;
            long bytes = fullBytes(s.journal());
            if (bytes > 0L) fullBytes.put(s.rec().base(), bytes);
            // Only the first record in scan order with a pending output is kept.
            if (pendingName == null && waitsForName(s.journal())) pendingName = s.rec().base();
        }
        // pngCounts and findContinue run after the loop because both need the complete record
        // list.
        return new GalleryData(Collections.unmodifiableList(recs),
                Collections.unmodifiableMap(fullBytes),
                Collections.unmodifiableMap(pngCounts(recs)),
                findContinue(recs),
                pendingName);
    }

    /** Фоновая загрузка → onMain(результат) на render-thread. */
    public static void loadAsync(Consumer<GalleryData> onMain) {
        // A null result from a failed load becomes EMPTY, so onMain never receives null.
        GalleryIo.async("галерея", GalleryData::load,
                d -> onMain.accept(d == null ? EMPTY : d));
    }

    /** Вес полных: первый существующий файл каждого выхода journal-а, кроме deleted/missing. */
    private static long fullBytes(CutJournal.Rec journal) {
        long sum = 0L;
        for (CutJournal.Out out : journal.outs()) {
            if (FullState.DELETED.equals(out.fullState()) || FullState.MISSING.equals(out.fullState())) continue;
            for (Path p : candidates(out)) {
                // The break counts each output once, from the first existing candidate; null
                // candidates are skipped, and an output with no existing file adds nothing.
                if (p != null && Files.isRegularFile(p)) {
                    sum += size(p);
                    break;
                }
            }
        }
        return sum;
    }

    /** Возможные места файла выхода, по порядку предпочтения. */
    private static List<Path> candidates(CutJournal.Out out) {
        List<Path> list = new ArrayList<>();
        list.add(SnapCatalog.resolve(out.finalPath()));
        if (out.name() != null) {
            // A failure to obtain the replay folder only drops this candidate.
            try {
                list.add(SsPaths.replayFolder().resolve(out.name()));
            } catch (IOException | RuntimeException ignored) {
            }
        }
        list.add(SnapCatalog.resolve(out.orig()));
        return list;
    }

    private static boolean waitsForName(CutJournal.Rec journal) {
        for (CutJournal.Out out : journal.outs())
            if (FullState.PENDING_NAME.equals(out.fullState())) return true;
        return false;
    }

    /** Число vanilla-PNG на снимок. */
    private static Map<String, Integer> pngCounts(List<SnapCatalog.Rec> recs) {
        Map<String, Integer> byStem = new HashMap<>();
        Path dir = SsPaths.screenshotsDir();
        // Without a screenshots directory every snapshot reports 0 PNGs.
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path f : files.toList()) {
                    Matcher m = PNG.matcher(f.getFileName().toString());
                    if (m.matches()) byStem.merge(m.group(1), 1, Integer::sum);
                }
            } catch (IOException e) {
                DaldelinSS.LOG.warn("DaldelinSS gallery: {} не прочитана: {}", dir, e.toString());
            }
        }
        Map<String, Integer> out = new HashMap<>();
        // Skips walking all entries when no file matched the pattern.
        if (byStem.isEmpty()) return out;
        for (SnapCatalog.Rec r : recs)
            for (SnapCatalog.Entry e : r.snaps()) {
                // Each entry's stem is rebuilt from its wall time and n, so a file matches an
                // entry only when both agree.
                Integer c = byStem.get(stem(e.wall(), e.n()));
                if (c != null) out.put(key(e.base(), e.n()), c);
            }
        return out;
    }

    static String stem(long wall, int n) {
        // The wall time is formatted in the system default zone, so the computed stem depends on
        // the machine's time zone.
        return PNG_TIME.format(Instant.ofEpochMilli(wall).atZone(ZoneId.systemDefault())) + "_" + QuickFrameStore.nn(n);
    }

    /**
     * «Продолжить в редакторе» — последний по updated проект, чей снимок есть
     * в каталоге и READY.
     */
    private static Continue findContinue(List<SnapCatalog.Rec> recs) {
        Path dir = SsPaths.projectsDir();
        // Without a projects directory there is nothing to continue.
        if (!Files.isDirectory(dir)) return null;
        // A set of catalog bases lets projects for unknown snapshots be skipped without a list
        // search.
        Set<String> known = new HashSet<>();
        for (SnapCatalog.Rec r : recs) known.add(r.base());
        Continue best = null;
        long bestUpdated = Long.MIN_VALUE;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.toList()) {
                String name = f.getFileName().toString();
                if (!name.endsWith(".json")) continue;
                JsonObject o = readJson(f);
                if (o == null) continue;
                String base = SnapCatalog.str(o, "base");
                JsonObject view = SnapCatalog.obj(o, "view");
                // The -1.0 default for n is rejected by the check below, so a project without a
                // usable view n is ignored.
                int n = (int) SnapCatalog.num(view, "n", -1.0);
                long updated = (long) SnapCatalog.num(o, "updated", 0.0);
                // Only a strictly newer updated value can replace the current best; with projects
                // at 5 and 9 the one at 9 wins whatever the listing order, and on a tie the first
                // listed stays.
                if (base == null || n < 0 || !known.contains(base) || updated <= bestUpdated) continue;
                SnapCatalog.Entry e = entryOf(recs, base, n);
                // A project whose snapshot is not READY does not raise bestUpdated, so an older
                // READY project can still win.
                if (e == null || e.state() != SnapCatalog.State.READY) continue;
                best = new Continue(base, n, e.wall());
                bestUpdated = updated;
            }
        } catch (IOException e) {
            // A listing failure is logged, and the best found so far is returned.
            DaldelinSS.LOG.warn("DaldelinSS gallery: {} не прочитана: {}", dir, e.toString());
        }
        return best;
    }

    /**
     * Same lookup as entry, but over a list argument because no instance exists yet during load.
     */
    private static SnapCatalog.Entry entryOf(List<SnapCatalog.Rec> recs, String base, int n) {
        for (SnapCatalog.Rec r : recs) {
            if (!r.base().equals(base)) continue;
            for (SnapCatalog.Entry e : r.snaps()) if (e.n() == n) return e;
        }
        return null;
    }

    private static JsonObject readJson(Path f) {
        try {
            JsonElement el = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
            // A non-object top level, like any read or parse failure, yields null and the caller
            // skips the file.
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static long size(Path p) {
        try {
            return Files.size(p);
        } catch (IOException e) {
            // An unreadable size counts as 0, so that file adds nothing to the total.
            return 0L;
        }
    }
}
