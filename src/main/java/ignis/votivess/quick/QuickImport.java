/*
 * Imports image files, chosen in an OS dialog or passed in as a list, into the quick-frame store
 * one file at a time. Requests wait in a FIFO queue that is touched only on the main thread, and
 * pump starts the next job only when none is running. prepare runs on the quick thread: it reads,
 * hashes, checks for a duplicate, decodes and writes a staged PNG and JPEG thumbnail. commit runs
 * on the IO thread: it moves the staged files into place, writes the JSON metadata and registers
 * the frame in the index last. Each job ends in finish on the main thread, which delivers the
 * Result and pumps the next job.
 */
package ignis.votivess.quick;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SafeFiles;
import ignis.votivess.core.SsPaths;
import ignis.votivess.core.SsThreads;
import ignis.votivess.quick.importer.ImportDialog;
import ignis.votivess.quick.importer.ImportImage;
import ignis.votivess.quick.importer.ImportSeen;
import ignis.votivess.quick.importer.ImportText;
import ignis.votivess.quick.importer.ImportThumb;
import ignis.votivess.quick.importer.ImportTime;
import ignis.votivess.store.ImportIndex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.class_310;

import org.lwjgl.system.MemoryUtil;

public final class QuickImport {
    private QuickImport() {}

    /**
     * Итог импорта ПОЛНОСТЬЮ: или файл реально попал в базу, или честная
     * причина. «Добавлен» означает уже записанный кадр.
     */
    public record Result(boolean ok, String base, int n, String error) {}

    /**
     * Each imported file becomes frame N of its base: it is the "n" metadata field, the frame
     * number in successful Results, and the index used for the color, meta and thumbnail paths.
     */
    private static final int N = 1;
    private static final int PNG_LEVEL = 3;
    /**
     * serializeNulls keeps the null "depth" and pack "name" fields in the written JSON instead of
     * dropping them, and disableHtmlEscaping writes characters such as < or & in file names
     * literally.
     */
    private static final Gson GSON =
        new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /**
     * Subfolder of quickDir that holds the .tmp files between prepare and commit; commitOnIo
     * deletes it after each job, which succeeds only once it is empty.
     */
    private static final String STAGING = ".import";
    private static final String PART = ".tmp";

    /** Очередь файлов на импорт, FIFO. */
    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();
    /** Задание, которое сейчас обрабатывается. */
    private static Job running;
    /** Диалог уже открыт — второй подряд не плодим. */
    private static boolean dialogOpen;

    /** Запрос на импорт: файл, куда вернуть итог, в пакете ли он и пропускать ли проверку на дубль. */
    private record Job(Path file, Consumer<Result> onMain, boolean batch, boolean noDedup) {
        /**
         * Used after a stale duplicate hit: the copy has noDedup set, so its rerun goes straight
         * to decode and cannot come back as DUP again.
         */
        Job again() { return new Job(file, onMain, batch, true); }
        String name() {
            // getFileName is null for a root path, so the full path string is used instead.
            Path n = file.getFileName();
            return n == null ? file.toString() : n.toString();
        }
    }

    /** Открывает диалог ОС для выбора файлов, неблокирующий. */
    public static void chooseAndImport(Consumer<Result> onMain) {
        // The dialogOpen flag and the queue are touched only on the main thread, so the whole body
        // is routed there first.
        onMainThread(() -> {
            if (dialogOpen) return; // повторно не плодим
            dialogOpen = true;
            try {
                ImportDialog.open(SsPaths.gameDir().resolve("screenshots"), files -> {
                    // Both callbacks clear dialogOpen, otherwise every later call would return
                    // early at the check above.
                    dialogOpen = false;
                    enqueue(files, onMain);
                }, error -> {
                    dialogOpen = false;
                    // A Fullscreen error carries its own message; any other error is replaced by
                    // the generic DIALOG text.
                    String text = error instanceof ImportDialog.Fullscreen f
                        ? f.getMessage()
                        : ImportText.DIALOG;
                    deliver(onMain, new Result(false, null, 0, text));
                });
            } catch (Throwable t) {
                // Диалог не запустился: сообщаем сразу, иначе нажатие ничего бы не сделало.
                DaldelinSS.LOG.error("DaldelinSS import: окно выбора файлов не запустилось", t);
                dialogOpen = false;
                deliver(onMain, new Result(false, null, 0,
                    ImportText.DIALOG));
            }
        });
    }

    /** Импорт готового списка файлов (например, перетащенных в окно галереи). */
    public static void importPaths(List<Path> files, Consumer<Result> onMain) {
        // Null or empty input queues nothing and never calls onMain.
        if (files == null || files.isEmpty()) return;
        // The copy is taken on the caller's thread before the hop, so later edits to the caller's
        // list do not change the queued jobs; List.copyOf also rejects null elements with
        // NullPointerException.
        List<Path> copy = List.copyOf(files);
        onMainThread(() -> enqueue(copy, onMain));
    }

    /** Идёт ли сейчас импорт или открыт диалог. */
    public static boolean busy() {
        return dialogOpen || running != null || !QUEUE.isEmpty();
    }

    private static void enqueue(List<Path> files, Consumer<Result> onMain) {
        // Marks jobs from a multi-file request; finish passes the flag to ImportText.withName when
        // labelling a failure.
        boolean batch = files.size() > 1;
        for (Path f : files) QUEUE.add(new Job(f, onMain, batch, false));
        pump();
    }

    /** Берёт следующий файл, если поток свободен. Только на главном. */
    private static void pump() {
        // At most one job is in flight; the rest wait until finish clears running.
        if (running != null || QUEUE.isEmpty()) return;
        Job job = QUEUE.poll();
        running = job;
        // When the quick pool is missing or rejects the task, the job fails at once with CLOSING,
        // and finish then pumps the next queued job, which meets the same pool.
        if (!submit(SsThreads.quick(), () -> prepareOnQuick(job))) {
            finish(job, new Result(false, null, 0, ImportText.CLOSING));
        }
    }

    /** Доставляет итог и позволяет следующему файлу стартовать. */
    private static void finish(Job job, Result r) {
        // Cleared before the callback, so a callback that checks busy() or enqueues more files
        // sees this job as done.
        running = null;
        // Ошибка подписывается именем файла в одной точке.
        Result shown = r.ok() ? r
            : new Result(false, null, 0,
                ImportText.withName(r.error(), job.name(), job.batch()));
        deliver(job.onMain(), shown);
        pump();
    }

    /** Защищённая доставка: сбой в callback'е не рвёт очередь. */
    private static void deliver(Consumer<Result> onMain, Result r) {
        // A null callback only drops the result; finish still pumps the next job.
        if (onMain == null) return;
        try {
            onMain.accept(r);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS import: получатель итога упал", t);
        }
    }

    // --- prepare: PNG RGB8 + JPEG-миниатюра во временной папке ---------
    //
    // Вызывается на потоке quick: декод, миниатюра и запись PNG. Поток IO
    // только переименовывает готовое и пишет метаданные.

    private static void prepareOnQuick(Job job) {
        Staged s;
        try {
            // Any Throwable still yields a FAILED Staged, so the job always reaches commitOnIo and
            // therefore finish.
            s = prepare(job);
        } catch (Throwable t) {
            // Throwable, не Exception: OOM на декоде ловится здесь же.
            DaldelinSS.LOG.error("DaldelinSS import: {} — разбор упал", job.file, t);
            s = Staged.failed(t instanceof OutOfMemoryError
                ? ImportText.NO_MEMORY
                : ImportText.UNREADABLE);
        }
        Staged st = s;
        // If the IO pool refuses, temp files are removed here and finish is posted with the same
        // call onMainThread uses when off the main thread.
        if (!submit(SsThreads.io(), () -> commitOnIo(job, st))) {
            st.discard();
            class_310.method_1551().method_18858(
                () -> finish(job, new Result(false, null, 0, ImportText.CLOSING)));
        }
    }

    private static Staged prepare(Job job) {
        long t0 = System.nanoTime();
        Path stage = SsPaths.quickDir().resolve(STAGING);
        // Runs before any new staging, so only leftovers from earlier runs can be swept.
        sweepStale(stage);

        ByteBuffer bytes = null;
        ImportImage img = null;
        Staged s = null;
        try {
            // The buffer is off-heap and is released with MemoryUtil.memFree, either right after
            // decode or in the finally block.
            bytes = ImportImage.read(job.file);
            // Не картинка — отказ до хеша и декода.
            if (ImportImage.kind(bytes) == null) {
                throw new ImportImage.Refused(ImportImage.Reason.NOT_IMAGE, "сигнатура");
            }
            String sha1 = ImportImage.sha1(bytes);

            // Skipped on a rerun made by again().
            if (!job.noDedup) {
                ImportSeen.Hit hit = ImportSeen.find(SsPaths.quickDir(), sha1);
                if (hit != null) return Staged.dup(hit, sha1);
            }

            img = ImportImage.decode(bytes);
            // Freed right after decode and nulled, so the finally block does not free it a second
            // time.
            MemoryUtil.memFree(bytes); bytes = null;

            String sid = newSid();
            s = new Staged(Staged.Kind.READY, null);
            s.sha1 = sha1;
            s.sid = sid;
            s.w = img.w;
            s.h = img.h;
            s.wall = ImportTime.wall(job.file, System.currentTimeMillis());
            s.file = job.name();
            // Both outputs keep the .tmp suffix until commitNew moves them to their final names.
            s.png = stage.resolve(sid + ".png" + PART);
            s.thumb = stage.resolve(sid + "-1.jpg" + PART);
            s.t0 = t0;

            Files.createDirectories(stage);
            // Миниатюра берётся с буфера ДО переворота строк. Её сбой
            // не срывает импорт.
            img.flattenAlpha();
            // A failed thumbnail leaves thumbOk false and deletes its partial file, so commitNew
            // skips moving it.
            try {
                ImportThumb.write(img.rgba(), img.w, img.h, s.thumb);
                s.thumbOk = true;
            } catch (IOException | RuntimeException e) {
                DaldelinSS.LOG.warn("DaldelinSS import: миниатюра {} не записана: {}",
                    s.file, e.toString());
                deleteQuietly(s.thumb);
            }
            img.flipRows(); // до записи PNG

            // The returned byte count is later added to the JSON size to give the frame size
            // recorded in the index.
            s.colorBytes = QuickPng.writeRgb8(
                s.png, img.rgba(), img.w, img.h, PNG_LEVEL);
            return s;
        } catch (ImportImage.Refused r) {
            // Игроку — текст по коду причины.
            DaldelinSS.LOG.info("DaldelinSS import: {} не принят — {}", job.file, r.getMessage());
            // The Refused reason code picks the player-facing text.
            return Staged.failed(ImportText.of(r.reason));
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS import: {} — черновик не записан", job.file, e);
            // Temp files written so far are removed; the failure text is built from the exception
            // and the staging folder.
            if (s != null) s.discard();
            return Staged.failed(ImportText.writeFailed(e, stage));
        } catch (RuntimeException | Error e) {
            // Temp files are removed before rethrowing; prepareOnQuick then maps OutOfMemoryError
            // to NO_MEMORY and everything else to UNREADABLE.
            if (s != null) s.discard();
            throw e;
        } finally {
            if (bytes != null) MemoryUtil.memFree(bytes);
            if (img != null) img.close();
        }
    }

    /** Остатки временной папки с прошлых запусков чистятся один раз за сессию. */
    private static boolean staleSwept;

    private static void sweepStale(Path stage) {
        if (staleSwept) return;
        // Set before the directory check, so the sweep is tried at most once per session even when
        // the folder does not exist yet.
        staleSwept = true;
        if (!Files.isDirectory(stage)) return;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(stage)) {
            // Each entry is deleted quietly; a non-empty subfolder stays in place.
            for (Path p : ds) deleteQuietly(p);
        } catch (IOException e) {
            DaldelinSS.LOG.warn("DaldelinSS import: {} не прочитана: {}", stage, e.toString());
        }
    }

    /**
     * Eight lowercase hex digits of a random int: nextInt() of 255 gives "000000ff", and -1 gives
     * "ffffffff". A new value is drawn while a thumbnail for that sid already exists.
     */
    private static String newSid() {
        String sid;
        do {
            sid = String.format(Locale.ROOT, "%08x", ThreadLocalRandom.current().nextInt());
        } while (Files.exists(SsPaths.thumb(sid, N))); // повтор при совпадении sid
        return sid;
    }

    // --- commit: файлы уже полные, остаётся переименовать --------------

    private static void commitOnIo(Job job, Staged s) {
        Result r;
        try {
            r = commit(job, s);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS import: {} — запись упала", job.file, t);
            r = new Result(false, null, 0, ImportText.WRITE);
        } finally {
            // Runs on every path: after successful moves the .tmp files are gone and
            // deleteIfExists does nothing, and on failure the leftovers are removed.
            s.discard();
            deleteQuietly(SsPaths.quickDir().resolve(STAGING));
        }
        // A null result comes only from a DUP whose record could no longer be read.
        if (r == null) {
            // Найденный дубль устарел — повторный прогон без проверки на дубль.
            Job again = job.again();
            // On success no finish is called here: running stays set, so the queue waits until the
            // rerun finishes.
            if (submit(SsThreads.quick(), () -> prepareOnQuick(again))) return;
            r = new Result(false, null, 0, ImportText.CLOSING);
        }
        Result done = r;
        class_310.method_1551().method_18858(() -> finish(job, done));
    }

    private static Result commit(Job job, Staged s) {
        return switch (s.kind) {
            // Дубль: перечитываем запись и убеждаемся, что она есть в индексе.
            case DUP -> {
                ImportSeen.Hit hit = ImportSeen.read(SsPaths.quickDir(), s.hit.base(), s.sha1);
                if (hit == null) yield null; // снимок устарел
                // A duplicate counts as imported only once the index is confirmed to hold its
                // record; otherwise the job reports WRITE.
                if (!ImportIndex.ensure(hit.base(), hit.n(),
                                       hit.sid(), hit.wall(),
                                       hit.w(), hit.h(), hit.bytes())) {
                    yield new Result(false, null, 0, ImportText.WRITE);
                }
                QuickFrameStore.mark(hit.base(), hit.n(), QuickFrameStore.State.SAVED);
                DaldelinSS.LOG.info("DaldelinSS import: {} уже импортирован — {}", job.file, hit.base());
                yield new Result(true, hit.base(), hit.n(), null);
            }
            case FAILED -> new Result(false, null, 0, s.error);
            // Covers READY, the only other kind.
            default -> commitNew(job, s);
        };
    }

    private static Result commitNew(Job job, Staged s) {
        // The base name is derived from the wall time; a null pick means no free name was found
        // and nothing is written.
        ImportIndex.Pick pick = ImportIndex.pickBase(s.wall);
        if (pick == null) {
            DaldelinSS.LOG.warn("DaldelinSS import: {} — нет свободного имени рядом с {}", job.file, s.wall);
            return new Result(false, null, 0, ImportText.WRITE);
        }
        String base = pick.base();
        Path dir = QuickFrameStore.dir(base);
        Path color = QuickFrameStore.color(base, N);
        Path meta = QuickFrameStore.meta(base, N);
        Path jsonTmp = meta.resolveSibling(meta.getFileName() + PART);
        Path thumb = SsPaths.thumb(s.sid, N);
        // Tracks whether the thumbnail was moved by this job, so the rollback deletes only a file
        // this job placed.
        boolean thumbMoved = false;

        long bytes;
        try {
            Files.createDirectories(dir);
            move(s.png, color);
            if (s.thumbOk) {
                try {
                    Files.createDirectories(thumb.getParent());
                    move(s.thumb, thumb);
                    thumbMoved = true;
                } catch (IOException e) {
                    // Без миниатюры кадр всё равно сохраняется.
                    DaldelinSS.LOG.warn("DaldelinSS import: миниатюра {} не легла: {}", base, e.toString());
                }
            }
            // The JSON goes to a .tmp sibling first and is then moved, so the meta file appears
            // whole or not at all.
            byte[] json = GSON.toJson(frameJson(s, base)).getBytes(StandardCharsets.UTF_8);
            Files.write(jsonTmp, json);
            move(jsonTmp, meta);
            // PNG bytes plus JSON bytes; the thumbnail is not counted. With 2_000_000 and 400 this
            // gives 2_000_400, logged as 1953 KB after the shift by 10.
            bytes = s.colorBytes + json.length;
            // Индекс — последним, когда файлы кадра уже на месте.
            ImportIndex.create(pick, s.sid, s.wall, s.w, s.h, bytes);
        } catch (IOException | RuntimeException e) {
            // Откат частично записанного кадра.
            DaldelinSS.LOG.warn("DaldelinSS import: {} → {} не записан", job.file, base, e);
            // Rollback runs in reverse order of creation; the folder is removed only if it ends up
            // empty.
            deleteQuietly(meta);
            deleteQuietly(jsonTmp);
            deleteQuietly(color);
            if (thumbMoved) deleteQuietly(thumb);
            deleteQuietly(dir);
            return new Result(false, null, 0, ImportText.writeFailed(e, dir));
        }
        QuickFrameStore.mark(base, N, QuickFrameStore.State.SAVED);
        // Recording the hash here makes a later import of the same bytes come back as DUP.
        ImportSeen.put(s.sha1, base);
        DaldelinSS.LOG.info("DaldelinSS import: {} → {} ({}×{}, {} КБ, {} мс)",
            job.file, base, s.w, s.h, bytes >> 10, (System.nanoTime() - s.t0) / 1_000_000);
        return new Result(true, base, N, null);
    }

    private static JsonObject frameJson(Staged s, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("base", base);
        o.addProperty("sid", s.sid);
        o.addProperty("n", N);
        o.addProperty("wall", s.wall);
        o.addProperty("w", s.w);
        o.addProperty("h", s.h);
        // The color name comes from QuickFrameStore.nn, the same frame number used for the path
        // passed to move.
        o.addProperty("color", QuickFrameStore.nn(N) + ".png");
        o.add("depth", JsonNull.INSTANCE);
        JsonObject pack = new JsonObject();
        pack.add("name", JsonNull.INSTANCE);
        pack.addProperty("iris", false);
        o.add("pack", pack);
        o.add("hidden", new JsonArray());
        o.addProperty("source", ImportSeen.SOURCE);
        JsonObject imp = new JsonObject();
        imp.addProperty("file", s.file);
        imp.addProperty("sha1", s.sha1);
        o.add("import", imp);
        return o;
    }

    // --- состояние «между потоками» ------------------------------------

    private static final class Staged {
        /**
         * READY holds staged files to commit, DUP points at an earlier import, and FAILED carries
         * only the error text.
         */
        enum Kind { READY, DUP, FAILED }
        final Kind kind;
        final String error;

        // READY + DUP
        ImportSeen.Hit hit;
        String sha1;
        // READY
        String sid;
        String file;
        long wall;
        int w;
        int h;
        long colorBytes;
        long t0;
        /**
         * Set only for READY; discard ignores them while null, as they are in DUP and FAILED.
         */
        Path png; // .tmp
        Path thumb; // .tmp
        boolean thumbOk;

        Staged(Kind kind, String error) {
            this.kind = kind;
            this.error = error;
        }

        static Staged failed(String error) { return new Staged(Kind.FAILED, error); }

        static Staged dup(ImportSeen.Hit hit, String sha1) {
            Staged s = new Staged(Kind.DUP, null);
            s.hit = hit;
            s.sha1 = sha1;
            return s;
        }

        /** Удаляет оставшиеся временные файлы. */
        void discard() {
            if (png != null) deleteQuietly(png);
            if (thumb != null) deleteQuietly(thumb);
        }
    }

    // --- мелочи --------------------------------------------------------

    private static void onMainThread(Runnable r) {
        class_310 mc = class_310.method_1551();
        // Runs inline when already on the main thread, so the order of calls made there is kept.
        if (mc.method_18854()) r.run();
        else mc.method_18858(r);
    }

    /** Отказ пула (нет пула или он остановлен) — false вместо исключения. */
    private static boolean submit(ExecutorService pool, Runnable task) {
        // A missing pool is treated the same as a rejection.
        if (pool == null) return false;
        try {
            pool.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    private static void move(Path from, Path to) throws IOException {
        SafeFiles.replace(from, to);
    }

    private static void deleteQuietly(Path p) {
        try {
            // Any IOException is swallowed, including the one for a non-empty directory.
            Files.deleteIfExists(p);
        } catch (IOException ignored) {}
    }
}
