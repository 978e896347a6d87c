package ignis.votivess.store.rescue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.BetaGate;
import ignis.votivess.core.Consts;
import ignis.votivess.core.FullState;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.TestHooks;
import ignis.votivess.store.cut.CutJournal;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Разбор zip-файлов ReplayMod, оставшихся в %TEMP% ({@code replaystudio*replayfile}):
 * запись со слепками DaldelinSS возвращается на место, прочие обрывки удаляются,
 * спорные файлы пропускаются с предупреждением в логе.
 */
final class TempZips {

    private static final String GLOB = "replaystudio*replayfile";
    private static final String RECORDING = "recording.tmcpr";
    private static final String META = "metaData.json";
    private static final String MARKERS = "markers.json";
    /**
     * Reads at most 512 KiB (512 << 10 = 524288 bytes) of markers.json; a larger or unknown size
     * counts as possibly ours, so the file is kept.
     */
    private static final long MARKERS_MAX_BYTES = 512L << 10;
    /** допустимый разброс между стартом записи в журнале и metaData.date в zip */
    private static final long MATCH_MS = 2_000L;

    private TempZips() {}

    record Result(int moved, int deleted, long bytes, int skipped) {}

    /**
     * Автоматический прогон: трогает только файлы, изменённые раньше старта текущей JVM
     * (с запасом в минуту).
     */
    static void sweep(List<CutJournal.Rec> recs, Path replayFolder) {
        if (!BetaGate.allowed()) return;
        try {
            // Only files last modified at least a minute before this JVM started are touched, so
            // zips ReplayMod may still be writing in this session are left alone.
            long olderThan = ManagementFactory.getRuntimeMXBean().getStartTime() - Consts.TEMP_ZIP_SLACK_MS;
            Result r = sweep(SsPaths.tempDir(), olderThan, recs, replayFolder,
                    SsPaths.recordingFolder(), TestHooks.sweepDry());
            // Logs only when something happened; an empty sweep stays silent.
            if (r.moved() + r.deleted() + r.skipped() > 0)
                DaldelinSS.LOG.info("DaldelinSS rescue: %TEMP% — записей со слепками возвращено {}"
                        + ", обрывков удалено {} ({} байт), пропущено {}",
                        r.moved(), r.deleted(), r.bytes(), r.skipped());
            // Reported even when zero, and in dry mode, where the counts stay zero because nothing
            // is moved or deleted.
            RescueStatus.freed(r.deleted(), r.bytes());
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: %TEMP% не разобран ({})", e.toString());
        }
    }

    /**
     * Прогон по кандидатам старше {@code olderThan}; при {@code dry} только пишет в лог,
     * что было бы сделано.
     */
    static Result sweep(Path tempDir, long olderThan, List<CutJournal.Rec> recs,
                        Path replayFolder, Path recordingFolder, boolean dry) {
        int moved = 0, deleted = 0, skipped = 0;
        long bytes = 0;
        for (Path f : candidates(tempDir, olderThan)) {
            long size;
            try {
                // The size is taken before inspection so it can be added to the freed byte total
                // after deletion.
                size = Files.size(f);
            } catch (IOException e) {
                continue; // исчез между списком и чтением
            }
            Zip zip = inspect(f);
            // A date of 0 means the zip is incomplete or unreadable, and such a file never matches
            // a journal record.
            CutJournal.Rec rec = zip.date() > 0 ? ours(recs, zip.date()) : null;
            Path target = null;
            // A record with no outputs yet means the zip is the recording itself, so it goes back
            // to the replay folder under its base name.
            if (rec != null && rec.outs().isEmpty()) {
                // возвращается на место записи, только если там её ещё нет
                target = replayFolder.resolve(rec.base() + ".mcpr");
                // Both the replay folder and the recording folder are checked, so an existing copy
                // is never overwritten and this zip is kept instead.
                if (Files.exists(target) || Files.exists(recordingFolder.resolve(rec.base() + ".mcpr"))) {
                    DaldelinSS.LOG.warn("DaldelinSS rescue: {} в %TEMP% — запись {} уже есть на месте, файл не трогаю",
                            f.getFileName(), rec.base());
                    skipped++;
                    continue;
                }
            } else if (rec != null) {
                // Outputs exist, so the zip can only fill a missing rescued link; with no such
                // link it is deleted only when another copy survives outside %TEMP%.
                target = rescuedLink(rec);
                if (target == null && !onPlace(rec, replayFolder, recordingFolder)) {
                    // других копий записи нет — этот файл единственный
                    DaldelinSS.LOG.warn("DaldelinSS rescue: {} в %TEMP% — единственная полная копия записи {}, не трогаю",
                            f.getFileName(), rec.base());
                    skipped++;
                    continue;
                }
            } else if (zip.ours()) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: {} в %TEMP% — запись с метками DaldelinSS без индекса, не трогаю",
                        f.getFileName());
                skipped++;
                continue;
            }
            if (target != null) {
                if (dry) {
                    DaldelinSS.LOG.warn("DaldelinSS rescue: стенд — вернул бы {} как {}", f.getFileName(),
                            target.getFileName());
                    continue;
                }
                try {
                    Files.createDirectories(target.getParent());
                    // The move goes without REPLACE_EXISTING, so a target created after the checks
                    // makes the move fail and the file counts as skipped.
                    Files.move(f, target);
                    moved++;
                    DaldelinSS.LOG.info("DaldelinSS rescue: запись {} со слепками нашлась в %TEMP% — возвращена в {}",
                            rec.base(), target.getFileName());
                    continue;
                } catch (IOException e) {
                    DaldelinSS.LOG.warn("DaldelinSS rescue: {} в %TEMP% не перенесён ({})", f.getFileName(), e.toString());
                    skipped++;
                    continue;
                }
            }
            // Reached only for leftovers: no matching record, or a matched record whose copy
            // already exists elsewhere.
            if (dry) {
                DaldelinSS.LOG.warn("DaldelinSS rescue: стенд — удалил бы {} в %TEMP% ({} байт)", f.getFileName(), size);
                continue;
            }
            try {
                Files.delete(f);
                deleted++;
                bytes += size;
            } catch (IOException e) {
                DaldelinSS.LOG.debug("DaldelinSS rescue: {} в %TEMP% не удалён ({})", f.getFileName(), e.toString());
                skipped++;
            }
        }
        return new Result(moved, deleted, bytes, skipped);
    }

    /** обычные файлы (не ссылки) с подходящим именем прямо в {@code tempDir}, изменённые раньше {@code olderThan} */
    private static List<Path> candidates(Path tempDir, long olderThan) {
        List<Path> out = new ArrayList<>();
        if (tempDir == null || !Files.isDirectory(tempDir)) return out;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(tempDir, GLOB)) {
            for (Path p : ds) {
                try {
                    if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) continue; // папки не берём
                    // Equal to the cutoff counts as too new; the comparison is strict.
                    if (Files.getLastModifiedTime(p, LinkOption.NOFOLLOW_LINKS).toMillis() >= olderThan) continue;
                    out.add(p);
                } catch (IOException ignored) {
                    // атрибуты не прочитались — файл не трогаем
                }
            }
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS rescue: {} не прочитан ({})", tempDir, e.toString());
        }
        return out;
    }

    /**
     * {@code date} — поле {@code date} из {@code metaData.json}; 0, если его нет,
     * в zip нет {@code recording.tmcpr} или zip не читается.
     * {@code ours} — в {@code markers.json} есть метки DaldelinSS (или проверить не вышло).
     */
    record Zip(long date, boolean ours) {}

    static Zip inspect(Path f) {
        try (ZipFile zip = new ZipFile(f.toFile())) {
            ZipEntry meta = zip.getEntry(META);
            // Without metaData.json or recording.tmcpr the zip counts as incomplete: date 0 and
            // not ours.
            if (meta == null || zip.getEntry(RECORDING) == null)
                return new Zip(0, false);
            long date = 0;
            try (InputStream in = zip.getInputStream(meta)) {
                JsonElement root = JsonParser.parseString(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8));
                JsonElement d = root.isJsonObject() ? root.getAsJsonObject().get("date") : null;
                // A non-numeric primitive throws in getAsLong, and the catch below turns that into
                // date 0.
                if (d != null && d.isJsonPrimitive()) date = d.getAsLong();
            } catch (IOException | RuntimeException e) {
                date = 0;
            }
            return new Zip(date, ourMarkers(zip));
        } catch (IOException | RuntimeException e) {
            // не zip или повреждён
            return new Zip(0, false);
        }
    }

    /** дата из metaData.json; 0, если zip неполный или не читается */
    static long completeDate(Path f) {
        return inspect(f).date();
    }

    /** {@code true} — в markers.json есть метки DaldelinSS, либо проверить не вышло
     *  (размер неизвестен, слишком велик или файл не читается) */
    private static boolean ourMarkers(ZipFile zip) {
        ZipEntry markers = zip.getEntry(MARKERS);
        if (markers == null) return false;
        // getSize() is -1 when the zip does not record the size; that is treated like an oversized
        // file, as possibly ours.
        if (markers.getSize() < 0 || markers.getSize() > MARKERS_MAX_BYTES) return true;
        try (InputStream in = zip.getInputStream(markers)) {
            // The read is capped at the limit even though the declared size passed, because a
            // recorded size can differ from the real contents.
            String text = new String(in.readNBytes((int) MARKERS_MAX_BYTES), StandardCharsets.UTF_8);
            return text.contains("\"votivess:");
        } catch (IOException | RuntimeException e) {
            return true;
        }
    }

    /** запись журнала со слепками, чей старт совпадает с датой zip в пределах {@link #MATCH_MS} */
    private static CutJournal.Rec ours(List<CutJournal.Rec> recs, long date) {
        for (CutJournal.Rec rec : recs) {
            // Records without snapshots or in state NONE are never matched, so their zips are
            // treated as leftovers.
            if (rec.snaps().isEmpty() || "NONE".equals(rec.state())) continue;
            // The first record within 2 s of the zip date wins; a startWall of 0 or less never
            // matches.
            if (rec.startWall() > 0 && Math.abs(rec.startWall() - date) <= MATCH_MS) return rec;
        }
        return null;
    }

    /** путь ссылки в состоянии {@code rescued} без шага, которой ещё нет на диске;
     *  {@code null}, если такой нет */
    private static Path rescuedLink(CutJournal.Rec rec) {
        for (CutJournal.Out o : rec.outs()) {
            if (!FullState.RESCUED.equals(o.fullState()) || o.step() != null) continue;
            Path link = RescueFiles.resolve(o.link());
            // NOFOLLOW_LINKS makes a dangling symbolic link count as existing, so it is not
            // overwritten.
            if (link != null && !Files.exists(link, LinkOption.NOFOLLOW_LINKS)) return link;
        }
        return null;
    }

    /** есть ли копия записи вне %TEMP%: на месте повтора, в папке записей или по путям из журнала */
    private static boolean onPlace(CutJournal.Rec rec, Path replayFolder, Path recordingFolder) {
        if (Files.isRegularFile(replayFolder.resolve(rec.base() + ".mcpr"))) return true;
        if (recordingFolder != null && Files.isRegularFile(recordingFolder.resolve(rec.base() + ".mcpr")))
            return true;
        for (CutJournal.Out o : rec.outs()) {
            for (String stored : new String[] { o.orig(), o.link(), o.finalPath() }) {
                Path p = RescueFiles.resolve(stored);
                if (p != null && Files.isRegularFile(p)) return true;
            }
        }
        return false;
    }
}
