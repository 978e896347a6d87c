/*
 * Console probe verbs that drive the storage cleaners against fixture folders and report each
 * result as one line. stor, tmpjunk and qclean tokenize their arguments, check the target folder,
 * scan and plan, and delete only when the token yes is given. After a delete they rescan and
 * report what is left. The three IO verbs run through onIo, which keeps one pending future per
 * exact command text in JOBS and returns null on each poll until that future finishes. rmlock
 * works only on the in-memory stand locks, and fixture.json can pin the clock and a session base
 * for a fixture.
 */
package ignis.votivess.store.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ignis.votivess.core.Consts;
import ignis.votivess.core.SizeText;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsSettings;
import ignis.votivess.core.SsThreads;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import daldelin.ss.spike.SpikeAutopilot;

/**
 * {@code /ssprobe stor|tmpjunk|qclean|rmlock} stand verbs.
 *
 * <p>Fixture paths are absolute paths under the scratchpad storage root; the
 * fixture's {@code now} ({@code fixture.json}) keeps staleness deterministic.
 * The real game folder is allowed only for {@code stor … real}, and a real
 * {@code run} with the limit enabled is refused.
 *
 * <p>Each verb replies one console line. IO verbs run on {@link SsThreads#io()}
 * via an {@link SpikeAutopilot#registerWait} future: {@code null} is returned
 * while the job runs, then the reply (or the exception) once it completes.
 * {@code rmlock} only touches the in-memory {@link LiveGuards} lock set, so it
 * stays synchronous.
 */
final class StorageStand {
    /**
     * The path segment a fixture or lock path must contain. It is lowercase with a slash on each
     * side, and callers lowercase paths and turn backslashes into slashes first, so it only
     * matches whole directory names.
     */
    private static final String STORAGE = "/votivess/scratchpad/storage/";
    /**
     * The wait passed to registerWait for each IO verb: 120000 ms, which is two minutes.
     */
    private static final long WAIT_MS = 120000L;

    private StorageStand() {}

    /** Jobs keyed by the full command, so one verb with different args gets separate slots. */
    private static final Map<String, CompletableFuture<String>> JOBS = new ConcurrentHashMap<>();
    /**
     * Formats in the system default zone, so one epoch millisecond value can print as different
     * days on machines set to different zones.
     */
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault());
    private static final long NOTICE_MIN_BYTES = 104857600L; // 100 MiB: smaller sweeps get no notice

    /**
     * The three IO verbs go through onIo with the wait limit. rmlock is registered directly and
     * answers on the calling thread.
     */
    static void register() {
        SpikeAutopilot.registerWait("stor",    onIo("stor",    StorageStand::stor), WAIT_MS);
        SpikeAutopilot.registerWait("tmpjunk", onIo("tmpjunk", StorageStand::tmpjunk), WAIT_MS);
        SpikeAutopilot.registerWait("qclean",  onIo("qclean",  StorageStand::qclean), WAIT_MS);
        SpikeAutopilot.register("rmlock", StorageStand::rmlock);
    }

    /** Background dispatch: first call starts {@code verb <args>} on {@link SsThreads#io()},
        returns {@code null} until it completes, then returns the reply or rethrows the failure. */
    private static SpikeAutopilot.Probe onIo(String verb, Function<String, String> work) {
        return args -> {
            // The slot key is the verb plus the args string as received, untrimmed. For example,
            // "stor" with "plan /a" gives "stor plan /a", while "plan  /a" with two spaces gets a
            // separate slot.
            String key = verb + " " + args;
            // computeIfAbsent starts the background job only when no future exists for this key,
            // so repeated polls while the job runs reuse the same future and do not start more IO.
            CompletableFuture<String> f = JOBS.computeIfAbsent(key, k -> {
                CompletableFuture<String> nf = new CompletableFuture<>();
                SsThreads.run(SsThreads.io(), "стенд " + key, () -> {
                    // Any Throwable from the work is stored in the future, so the background
                    // thread never throws past this point and the next poll sees the failure.
                    try { nf.complete(work.apply(args)); } catch (Throwable t) { nf.completeExceptionally(t); }
                });
                return nf;
            });
            // Polls before completion return null and leave the entry in JOBS.
            if (!f.isDone()) return null; // still running — asked again later
            // The entry is removed before join, so a finished or failed job does not stay cached:
            // the next identical command starts a fresh run.
            JOBS.remove(key);
            try {
                return f.join();
            } catch (CompletionException e) {
                Throwable c = e.getCause();
                // A RuntimeException cause, such as the verbs' IllegalArgumentException, is
                // rethrown unwrapped so the caller sees its own message. Any other cause stays
                // wrapped in the CompletionException.
                if (c instanceof RuntimeException r) throw r;
                throw e;
            }
        };
    }

    // ------------------------------------------------------------------
    // stor plan|run <dir|real> [yes] [gb=N|off]
    // ------------------------------------------------------------------

    private static String stor(String raw) {
        // Tokens are split on runs of whitespace. p[0] is the sub-verb, p[1] is the folder or
        // real, and any later tokens are options.
        String[] p = raw.trim().split("\\s+");
        if (p.length < 2) throw new IllegalArgumentException("stor plan|run <dir|real> [yes] [gb=N|off]");
        String verb = p[0].toLowerCase(Locale.ROOT);
        boolean yes = has(p, "yes");

        // gb=N overrides the configured limit for this call; "off" bypasses it entirely.
        Double override = null;
        boolean off = false;
        // Every token is checked, the sub-verb and folder included. gb=1,5 becomes 1.5 because the
        // comma is replaced, and a value that does not parse throws NumberFormatException.
        for (String a : p) {
            if (a.equalsIgnoreCase("off")) off = true;
            else if (a.toLowerCase(Locale.ROOT).startsWith("gb=")) override = Double.parseDouble(a.substring(3).replace(',', '.'));
        }
        SsSettings s = SsSettings.get();
        // off wins over everything. For example, gb=2 with the limit disabled in settings gives
        // enabled true and gb 2.0, while gb=2 off gives enabled false but still plans against 2.0.
        boolean enabled = !off && (override != null || s.limitEnabled());
        double gb = override != null ? override : s.limitGb();

        boolean real = p[1].equalsIgnoreCase("real");
        // real goes through standGame and the replay folder from SsPaths. Any other value must
        // pass fixture, and its replays are taken from replay_recordings inside it.
        Path game = real ? standGame() : fixture(p[1]);
        Path replay = real ? replayFolder() : game.resolve("replay_recordings");

        // LiveGuards.take() is called again for each scan here and below, so each scan works with
        // a separate snapshot.
        StorageCleaner.Scan scan = StorageCleaner.scan(replay, game, LiveGuards.take());
        StorageCleaner.Plan plan = StorageCleaner.plan(scan.items(), StorageCleaner.limitBytes(gb));

        String head = "root=" + (real ? "real" : game.getFileName())
                + " items=" + scan.items().size()
                + " counted=" + mb(plan.counted()) + " (" + SizeText.bytes(plan.counted()) + ")"
                + " limit=" + SizeText.gb(gb) + (enabled ? " on" : " off")
                + " delete=" + plan.delete().size()
                + " (" + mb(plan.deleteBytes()) + ", " + SizeText.bytes(plan.deleteBytes()) + ")";
        String modal = "modal=«" + StorageText.limitModal(plan.counted(), gb,
                plan.delete().size(), plan.deleteBytes()) + "»";

        return switch (verb) {
            case "plan" -> head + "; " + modal + "; " + listing(replay, plan);
            case "run" -> {
                // The checks run in this order: without yes, run only repeats the plan. With the
                // limit off it reports zero deleted and deletes nothing. The real folder throws,
                // so delete is reached only for a fixture with the limit on.
                if (!yes) yield head + "; " + modal + "; нужно yes; " + listing(replay, plan);
                if (!enabled) yield head + "; лимит выключен — удалено 0";
                if (real) // the real folder is never deleted from while the limit is on
                    throw new IllegalStateException("real: удаление на папке стенда только при выключенном лимите");
                StorageCleaner.Result r = StorageCleaner.delete(plan.delete(), scan.owners(), false);
                // fresh scan = what's left after the delete
                StorageCleaner.Scan after = StorageCleaner.scan(replay, game, LiveGuards.take());
                // The plan is rebuilt with the same gb, so next is the count that would still go
                // if run were repeated now.
                StorageCleaner.Plan left = StorageCleaner.plan(after.items(), StorageCleaner.limitBytes(gb));
                yield head + "; deleted=" + r.deleted() + " (" + mb(r.bytes()) + ")"
                        + " failed=" + r.failed()
                        + "; after: items=" + after.items().size()
                        + " counted=" + mb(left.counted())
                        + " next=" + left.delete().size()
                        + "; notice=«" + StorageText.autoDeleted(r) + "»";
            }
            default -> throw new IllegalArgumentException("stor plan|run <dir|real> [yes] [gb=N|off]");
        };
    }

    /** Delete/keep listing — names and facts only. */
    private static String listing(Path replay, StorageCleaner.Plan plan) {
        // Each entry ends with a comma. DELETE entries show the path relative to the replay
        // folder, the rounded size and the day. KEEP entries show the kind and the guard.
        StringBuilder sb = new StringBuilder("DELETE:");
        for (StorageCleaner.Item i : plan.delete())
            sb.append(' ').append(rel(replay, i.file())).append(' ').append(mb(i.bytes()))
              .append(' ').append(DAY.format(Instant.ofEpochMilli(i.date()))).append(',');
        sb.append(" KEEP:");
        for (StorageCleaner.Item i : plan.keep())
            sb.append(' ').append(rel(replay, i.file())).append(' ').append(i.kind())
              .append(' ').append(i.guard()).append(',');
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // tmpjunk scan|sweep|clean <dir> [yes]
    // ------------------------------------------------------------------

    private static String tmpjunk(String raw) {
        String[] p = raw.trim().split("\\s+");
        if (p.length < 2) throw new IllegalArgumentException("tmpjunk scan|sweep|clean <dir> [yes]");
        Path game = fixture(p[1]);
        Path replay = game.resolve("replay_recordings");
        // Idle times below are measured against the fixture clock, so a fixed now in fixture.json
        // gives the same answer on every run.
        long now = fixtureNow(game);
        TmpJunkScanner.Report r = TmpJunkScanner.scan(replay, game, LiveGuards.take());
        String head = "foreign=" + r.dirs() + " (" + SizeText.bytes(r.bytes()) + ")"
                + " ours=" + r.oursDirs() + " (" + SizeText.bytes(r.oursBytes()) + ")"
                + " busy=" + r.busyDirs();

        return switch (p[0].toLowerCase(Locale.ROOT)) {
            case "scan" -> {
                StringBuilder sb = new StringBuilder(head).append(';');
                // The listing comes from TmpJunkScanner.dirs, and the report's clean list is
                // searched for each entry's path to mark it CLEAN or keep.
                for (TmpJunkScanner.Dir d : TmpJunkScanner.dirs(replay, game, LiveGuards.take(), false)) {
                    boolean del = r.clean().stream().anyMatch(o -> o.dir().equals(d.dir()));
                    // Minutes are whole and truncated. For example, 150000 ms since the last
                    // change prints idle=2m.
                    sb.append(' ').append(rel(replay, d.dir()))
                      .append(" idle=").append((now - d.mtime()) / 60_000).append("m ")
                      .append(mb(d.bytes()))
                      .append(d.ours() ? " ours" : "").append(d.locked() ? " locked" : "")
                      .append(del ? " → CLEAN" : " → keep")
                      .append(',');
                }
                yield sb.toString();
            }
            case "sweep" -> {
                boolean yes = has(p, "yes");
                // no live keys on the stand
                TmpJunkScanner.Sweep sw = TmpJunkScanner.sweepStartup(replay, game, now, Set.of(), !yes);
                // The freed-space notice text is added only when the swept bytes reach
                // NOTICE_MIN_BYTES. At 99 MiB the reply has no notice part.
                String text = sw.bytes() >= NOTICE_MIN_BYTES
                        ? " notice=«" + StorageText.freedNotice(sw.bytes()) + "»" : "";
                yield head + "; sweep" + (yes ? "" : " (без yes — только лог «удалил бы»)")
                        + ": deleted=" + sw.dirs() + " (" + SizeText.bytes(sw.bytes()) + ")"
                        + " kept=" + sw.kept() + " failed=" + sw.failed() + text;
            }
            case "clean" -> {
                String modal = "modal=«" + StorageText.tmpModal(r.dirs(), r.bytes()) + "»";
                if (!has(p, "yes")) yield head + "; " + modal + "; нужно yes";
                // clean needs no clock or live set here. The rescan afterwards reports how many
                // foreign and own folders remain.
                StorageCleaner.Result res = TmpJunkScanner.clean(replay, game);
                TmpJunkScanner.Report after = TmpJunkScanner.scan(replay, game, LiveGuards.take());
                yield head + "; " + modal + "; deleted=" + res.deleted() + " (" + SizeText.bytes(res.bytes()) + ")"
                        + " failed=" + res.failed()
                        + "; after: foreign=" + after.dirs() + " ours=" + after.oursDirs();
            }
            default -> throw new IllegalArgumentException("tmpjunk scan|sweep|clean <dir> [yes]");
        };
    }

    // ------------------------------------------------------------------
    // qclean plan|run <root> [yes]
    // ------------------------------------------------------------------

    private static String qclean(String raw) {
        String[] p = raw.trim().split("\\s+");
        if (p.length < 2) throw new IllegalArgumentException("qclean plan|run <root> [yes]");
        Path game = fixture(p[1]);
        long now = fixtureNow(game);
        // This is null when fixture.json is missing, unreadable or has no sessionBase key.
        String current = fixtureString(game, "sessionBase"); // the fixture's "current" session stand-in
        // the fixture pins 30 days so the result needs no settings read
        QuickCleaner.Detail d = QuickCleaner.detail(game, now, Consts.QUICK_KEEP_DAYS, current);
        QuickCleaner.Plan plan = d.plan();
        String head = "frames=" + d.all().size() + " delete=" + plan.delete().size()
                + " (" + SizeText.bytes(plan.bytes()) + ")"
                + " kept: noRecording=" + plan.keptNoRecording()
                + " noPiece=" + plan.keptNoPiece()
                + " young=" + d.young().size() + " today=" + d.today().size() + " current=" + d.current().size()
                + "; modal=«" + StorageText.quickModal(plan.delete().size(), plan.bytes()) + "»";

        return switch (p[0].toLowerCase(Locale.ROOT)) {
            case "plan" -> {
                StringBuilder sb = new StringBuilder(head).append("; DELETE:");
                for (QuickCleaner.Frame f : plan.delete())
                    sb.append(' ').append(f.base()).append('/').append(QuickCleaner.nn(f.n())).append(',');
                yield sb.toString();
            }
            case "run" -> {
                if (!has(p, "yes")) yield head + "; нужно yes";
                StorageCleaner.Result r = QuickCleaner.delete(game, plan.delete(), false);
                // The detail is recomputed with the same now and session, so next shows what a
                // repeated run would still delete.
                QuickCleaner.Detail after = QuickCleaner.detail(game, now, Consts.QUICK_KEEP_DAYS, current);
                yield head + "; deleted=" + r.deleted() + " (" + SizeText.bytes(r.bytes()) + ")"
                        + " failed=" + r.failed()
                        + "; after: frames=" + after.all().size() + " next=" + after.plan().delete().size();
            }
            default -> throw new IllegalArgumentException("qclean plan|run <root> [yes]");
        };
    }

    // ------------------------------------------------------------------
    // rmlock <path>|off|list — in-memory only
    // ------------------------------------------------------------------

    private static String rmlock(String raw) {
        String a = raw.trim();
        // An empty argument or list only reports the current stand locks and changes nothing.
        if (a.isEmpty() || a.equalsIgnoreCase("list"))
            return "locked by stand: " + LiveGuards.standLocks();
        if (a.equalsIgnoreCase("off")) return "unlocked " + LiveGuards.standUnlockAll();
        // Unlike fixture, the path is not required to exist or to be a directory. It is
        // normalized, but links are not resolved.
        Path p = Path.of(a).toAbsolutePath().normalize();
        String s = p.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
        // Only our own scratchpad may be locked — a typo must not mutate real player state.
        if (!s.contains(STORAGE))
            throw new IllegalArgumentException("rmlock — только пути фикстур scratchpad/storage");
        // A false result is reported as an IllegalStateException, so the reply carries that
        // message instead of a locked line.
        if (!LiveGuards.standLock(p))
            throw new IllegalStateException("ReplayFilesService.lockedPaths недоступен");
        return "locked " + p.getFileName() + " (всего от стенда: " + LiveGuards.standLocks().size() + ")";
    }

    // ------------------------------------------------------------------
    // scope
    // ------------------------------------------------------------------

    /** Validate {@code arg} as a fixture path: it must be an existing directory whose
        real path lies strictly below {@code DaldelinSS/scratchpad/storage} and contains
        neither {@code daldelin_remapped} nor {@code votivenew}. Returns the real path. */
    static Path fixture(String arg) {
        Path p;
        try {
            p = Path.of(arg).toAbsolutePath().normalize();
            if (!Files.isDirectory(p))
                throw new IllegalArgumentException("нет папки " + arg);
            // Check the canonical form, not just the typed string (links, short names).
            p = p.toRealPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("путь " + arg + ": " + e);
        }
        // A slash is appended before matching, so the storage folder itself is rejected and only
        // something strictly below it passes. For example, ".../votivess/scratchpad/storage"
        // becomes a string whose length equals at plus STORAGE.length(), while ".../storage/a/" is
        // longer and passes.
        String s = p.toString().replace('\\', '/').toLowerCase(Locale.ROOT) + "/";
        int at = s.indexOf(STORAGE);
        if (at < 0 || s.length() <= at + STORAGE.length()
                || s.contains("daldelin_remapped") || s.contains("votivenew"))
            throw new IllegalArgumentException(
                    "путь вне DaldelinSS/scratchpad/storage — отказ (MODULES-STAGE7 §4)");
        return p;
    }

    /** The real game folder — only for {@code stor … real}. Confined to the stand
        instance {@code versions/DaldelinSS-Test} so "real" can't be aimed anywhere else. */
    private static Path standGame() {
        try {
            // The real game folder is resolved and must end in the segment versions/votivess-test
            // after lowercasing, so any other install is refused.
            Path g = SsPaths.gameDir().toRealPath();
            String s = g.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
            if (!s.endsWith("/versions/votivess-test"))
                throw new IllegalArgumentException("real — только на стенде versions/DaldelinSS-Test, а здесь " + g.getFileName());
            return g;
        } catch (IOException e) {
            throw new IllegalStateException("gameDir: " + e);
        }
    }

    private static Path replayFolder() {
        try {
            // An IOException becomes an IllegalStateException, which onIo rethrows unwrapped.
            return SsPaths.replayFolder();
        } catch (IOException e) {
            throw new IllegalStateException("папка реплеев: " + e);
        }
    }

    // ------------------------------------------------------------------
    // fixture.json
    // ------------------------------------------------------------------

    private static long fixtureNow(Path game) {
        JsonObject o = fixtureJson(game);
        JsonElement el = o == null ? null : o.get("now");
        // A missing or non-primitive now falls back to the wall clock, and then results depend on
        // when the command runs.
        return el != null && el.isJsonPrimitive() ? el.getAsLong() : System.currentTimeMillis();
    }

    /** A string value from {@code fixture.json}, or {@code null} if absent. */
    private static String fixtureString(Path game, String key) {
        JsonObject o = fixtureJson(game);
        JsonElement el = o == null ? null : o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : null;
    }

    private static JsonObject fixtureJson(Path game) {
        Path f = game.resolve("fixture.json");
        try {
            if (!Files.isRegularFile(f)) return null;
            JsonElement el = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
            // A file whose top level is not a JSON object counts as absent. Parse errors are
            // RuntimeExceptions and are caught below.
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null; // unreadable fixture — defaults, never a crash
        }
    }

    // ------------------------------------------------------------------

    private static boolean has(String[] p, String word) {
        // The match ignores case and checks every token, including the sub-verb and folder
        // positions.
        for (String a : p) if (a.equalsIgnoreCase(word)) return true;
        return false;
    }

    private static String rel(Path root, Path p) {
        try {
            // relativize throws IllegalArgumentException when the two paths cannot be related, for
            // example one relative and one absolute. The bare file name is used then.
            return root.relativize(p).toString().replace('\\', '/');
        } catch (IllegalArgumentException e) {
            return p.getFileName().toString();
        }
    }

    private static String mb(long bytes) {
        // The result is rounded to whole mebibytes. For example, 1572864 bytes is 1.5, which
        // prints as 2 МБ, and 0 bytes prints as 0 МБ.
        return Math.round(bytes / 1048576.0) + " МБ";
    }
}
