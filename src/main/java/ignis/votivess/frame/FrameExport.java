/*
 * Exports one frame at a time, the job held in a static slot. begin claims the slot and registers
 * tick and world-render hooks. textAndRead draws the text layer into the framebuffer, starts an
 * asynchronous read into a pixel buffer object and sets a fence. poll waits for the fence without
 * blocking, then copies the pixels into native memory, in two halves for large frames. It then
 * hands the PNG write to a background thread. The write's result comes back through method_18858
 * to finish, which frees every GL and native resource and calls Job.answer.
 */
package ignis.votivess.frame;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import ignis.votivess.DaldelinSS;
import ignis.votivess.core.SsThreads;
import ignis.votivess.core.TestHooks;
import ignis.votivess.core.VersionGate;
import ignis.votivess.logs.LogIndex;
import ignis.votivess.logs.LogSession;
import ignis.votivess.model.ProjectLog;
import ignis.votivess.model.ProjectState;
import ignis.votivess.quick.QuickFrameStore;
import ignis.votivess.quick.QuickGl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4597;
import net.minecraft.class_6367;
import net.minecraft.class_8251;
import net.minecraft.class_9799;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * Экспорт кадра: наложение текста через {@link TextLayer}, чтение кадра
 * в PBO, копирование его по частям и запись PNG в фоновом потоке.
 */
final class FrameExport {
    /** Уровень сжатия PNG. */
    static final int PNG_LEVEL = 3;
    /** Сколько ждать сброса GPU, прежде чем считать экспорт провалившимся. */
    private static final long FENCE_WAIT_NS = 2_000_000_000L;
    /** Последнее блокирующее ожидание сброса, наносекунды. */
    private static final long FENCE_BLOCK_NS = 50_000_000L;

    /**
     * The one running job; begin sets it and finish clears it, so a second begin gets BUSY until
     * the first job ends.
     */
    private static Job current;
    /**
     * Guards ensurePoller so that the two event hooks are registered only once for the whole
     * process.
     */
    private static boolean pollerRegistered;
    /**
     * Written by write on the background writer thread and read from other threads, hence
     * volatile.
     */
    private static volatile Path lastFile;
    /** Текст отказа при нехватке видеопамяти во время чтения кадра. */
    static final String OUT_OF_MEMORY = "GL_OUT_OF_MEMORY";

    /** Опрос уже поставлен в очередь клиента и ещё не выполнен. */
    private static boolean pollQueued;

    /** Счётчики отрисованных кадров и тиков клиента. */
    private static long frames;
    /**
     * Both counters are incremented by the hooks in ensurePoller and only compared for change in
     * poll, never for their size.
     */
    private static long ticks;

    private FrameExport() {
    }

    /**
     * In this class begin sets BUSY, write picks NO_SPACE or RENDER, and poll sets RENDER for
     * every GL failure.
     */
    enum Fail {BUSY, NO_FRAME, NO_VRAM, NO_SPACE, RENDER}

    /**
     * Итог экспорта.
     *
     * @param fail   отказ, либо {@code null} при успехе
     * @param detail описание отказа
     */
    record Outcome(Path file, Fail fail, String detail) {
        boolean ok() {
            return fail == null;
        }
    }

    /**
     * One export request; subclasses supply the size, the PNG metadata and the answer, and fill
     * the mutable fields before begin. w() and h() are called again in textAndRead, poll, write
     * and noSpace, so they must return the same values for the whole job.
     */
    abstract static class Job {
        final String base;
        final int n;
        final ProjectState state;
        /** Строки лога для кадра. */
        Map<String, ProjectLog.RpLine> lines;
        /** Куда класть файл. */
        Path outDir;
        /** Вызывается после полного копирования пикселей, до записи PNG. */
        Consumer<Job> beforeAnswer;
        /** Время начала захвата в миллисекундах; из него строится имя файла. */
        long wall;
        String pack;
        FrameCrop.Aspect aspect;
        List<FrameText.FrameLine> frameLines = List.of();
        List<TextLayout.GroupSpec> specs = List.of();
        TextLayout.Layout layout;
        /**
         * GL name of the pixel pack buffer; 0 means there is none yet or it was already deleted,
         * and poll does nothing while it is 0.
         */
        int pbo;
        /**
         * Fence set after glReadPixels; 0 once it has passed (see fenced) or was never created.
         */
        long sync;
        /**
         * When the fence was set; poll measures the FENCE_WAIT_NS timeout from this moment.
         */
        long syncNanos;
        /** Сброс уже пройден, можно копировать из PBO. */
        boolean fenced;
        /** Сколько байтов уже скопировано в {@link #pixels}. */
        long copied;
        /** Счётчики {@link #frames}/{@link #ticks} на момент частичного копирования. */
        long halfFrame;
        long halfTick;
        /**
         * Native buffer of w*h*4 bytes allocated by poll with memAlloc; only freeAll frees it,
         * after the PNG has been written.
         */
        ByteBuffer pixels;
        /** Записанный файл. */
        Path file;
        /**
         * Set by begin; write logs the time from here to the saved file.
         */
        long startNanos;

        Job(String base, int n, ProjectState state, Map<String, ProjectLog.RpLine> lines) {
            this.base = base;
            this.n = n;
            this.state = state;
            this.lines = lines;
        }

        abstract int w();

        abstract int h();

        abstract PngMetaWriter.Meta meta();

        /** Проверка перед записью PNG; ошибки только записываются в лог. */
        void check() {

        }

        /** Ответ с итогом экспорта. */
        abstract void answer(Outcome outcome);

        /** Освобождение собственных ресурсов задания. */
        void free() {

        }
    }

    /**
     * True from a successful begin until finish runs for the current job.
     */
    static boolean busy() {
        return current != null;
    }

    static boolean isCurrent(Job job) {
        return current == job;
    }

    static Path lastFile() {
        return lastFile;
    }

    /** Начинает экспорт; если уже идёт другой, отвечает {@link Fail#BUSY}. */
    static boolean begin(Job job) {
        // A rejected job is answered and its own resources freed, but it never becomes current, so
        // the running job is left untouched.
        if (current != null) {
            job.answer(new Outcome(null, Fail.BUSY,
                    "\u044d\u043a\u0441\u043f\u043e\u0440\u0442 \u0443\u0436\u0435 \u0438\u0434\u0451\u0442"));
            freeAll(job);
            return false;
        }
        current = job;
        job.startNanos = System.nanoTime();
        // Called on every begin, but it registers the hooks only the first time.
        ensurePoller();
        return true;
    }

    /**
     * Gathers the log sessions of every day that ProjectLog.daysOf returns for the state and
     * passes all of them to ProjectLog.frame.
     */
    static Map<String, ProjectLog.RpLine> frameLinesFromLogs(ProjectState state) {
        List<LogSession> sessions = new ArrayList<>();
        for (LocalDate d : ProjectLog.daysOf(state)) {
            sessions.addAll(LogIndex.day(d));
        }
        return ProjectLog.frame(state, sessions);
    }

    /**
     * Наложение текста и чтение кадра в PBO. Возвращает причину отказа
     * или {@code null}.
     */
    static String textAndRead(Job job, class_6367 fb) {
        int w = job.w();
        int h = job.h();
        fb.method_1235(true);
        drawText(job.layout, w, h, 0, 0, 1f, null);
        job.pbo = GL15C.glGenBuffers();
        GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, job.pbo);
        GL15C.glBufferData(GL21C.GL_PIXEL_PACK_BUFFER, (long) w * h * 4L, GL15C.GL_STREAM_READ);
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, fb.field_1476);
        ExportGl.packAlignment();
        GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
        job.sync = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        job.syncNanos = System.nanoTime();
        // The error queue is drained only after the fence is inserted, so an out-of-memory error
        // from the buffer allocation or the read is still caught here. On a failure return the
        // buffer and fence stay on the job, for freeAll to release.
        int err = ExportGl.drainErrors();
        if (err == GL11C.GL_OUT_OF_MEMORY) {
            return OUT_OF_MEMORY;
        }
        if (job.sync == 0L) {
            return "glFenceSync \u0432\u0435\u0440\u043d\u0443\u043b 0";
        }
        return null;
    }

    /**
     * Текст на ортогональной проекции размером с цель.
     *
     * @param w          ширина проекции
     * @param h          высота проекции
     * @param drawX      сдвиг начала отрисовки по X
     * @param drawY      сдвиг начала отрисовки по Y
     * @param guiScale   масштаб отрисовки
     * @param overlayFun рисуется до текста, может быть {@code null}
     */
    static void drawText(TextLayout.Layout layout, int w, int h, int drawX, int drawY, float guiScale,
            Consumer<class_332> overlayFun) {
        // Blend 1 leaves the shader colour white, so the text keeps its own colours.
        drawText(layout, w, h, drawX, drawY, guiScale, overlayFun, 1f);
    }

    /** То же с оттенком {@code blend}, применяемым к цвету шейдера. */
    static void drawText(TextLayout.Layout layout, int w, int h, int drawX, int drawY, float guiScale,
            Consumer<class_332> overlayFun, float blend) {
        // Every piece of render state changed here is saved first and put back in the finally
        // block in reverse order, so the caller's render pass continues unchanged even if drawing
        // throws.
        class_310 mc = class_310.method_1551();
        RenderSystem.backupProjectionMatrix();
        // Projection covers w*guiScale by h*guiScale with y pointing down, and depth from 1000 to
        // 21000. The -11000 model-view shift below puts geometry at z=0 inside that range.
        RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0f, w * guiScale, h * guiScale, 0f, 1000f, 21000f),
                class_8251.field_43361);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.translation(0f, 0f, -11000f);
        RenderSystem.applyModelViewMatrix();
        float fogStart = RenderSystem.getShaderFogStart();
        float[] color = RenderSystem.getShaderColor().clone();
        // A fog start of Float.MAX_VALUE keeps fog from fading the text. The shader colour
        // multiplies everything drawn by blend.
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderColor(blend, blend, blend, 1f);
        // The scissor test is switched off so that a clip rectangle left by earlier drawing cannot
        // cut the text; it is turned back on only if it was on.
        boolean scissor = GL11C.glIsEnabled(GL11C.GL_SCISSOR_TEST);
        GL11C.glDisable(GL11C.GL_SCISSOR_TEST);
        // Scratch buffer of 786432 bytes for the vertex consumers; try-with-resources closes it
        // even if drawing fails.
        try (class_9799 alloc = new class_9799(786432)) {
            class_332 ctx = new class_332(mc, class_4597.method_22991(alloc));
            if (overlayFun != null) {
                overlayFun.accept(ctx);
            }
            TextLayer.draw(ctx, layout, drawX, drawY, guiScale);
            ctx.method_51452();
        } finally {
            if (scissor) {
                GL11C.glEnable(GL11C.GL_SCISSOR_TEST);
            }
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.setShaderFogStart(fogStart);
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /** Опрос задания на каждом тике клиента и после каждой отрисовки мира. */
    private static void ensurePoller() {
        if (pollerRegistered) {
            return;
        }
        pollerRegistered = true;
        // The tick hook polls every tick, so the export still moves forward when no world is being
        // rendered.
        ClientTickEvents.END_CLIENT_TICK.register(c -> {
            ticks++;
            poll();
        });
        WorldRenderEvents.END.register((WorldRenderContext c) -> {
            frames++;
            Job job = current;
            // Schedules a poll only when there is a pack buffer and either a pending fence or a
            // fence already passed. pollQueued keeps at most one scheduled poll waiting at a time.
            if (job == null || job.pbo == 0 || (job.sync == 0L && !job.fenced) || pollQueued) {
                return;
            }
            /* Опрос выполняется не здесь, а в очереди задач клиента. */
            pollQueued = true;
            // pollQueued is cleared inside the queued task, so the next world frame can schedule
            // another poll once this one has run.
            class_310.method_1551().method_18858(() -> {
                pollQueued = false;
                poll();
            });
        });
    }

    private static void poll() {
        Job job = current;
        if (job == null || job.pbo == 0) {
            return;
        }
        // The first stage waits for the fence. A zero timeout only checks, without blocking, and
        // returns until the GPU is done or FENCE_WAIT_NS (2 s) has passed.
        if (!job.fenced) {
            if (job.sync == 0L) {
                return;
            }
            int r = GL32C.glClientWaitSync(job.sync, 0, 0L);
            if (r == GL32C.GL_TIMEOUT_EXPIRED) {
                long waited = System.nanoTime() - job.syncNanos;
                if (waited < FENCE_WAIT_NS) {
                    return;
                }
                // After 2 s there is one last wait of FENCE_BLOCK_NS (50 ms) with a flush. If that
                // still times out the job fails, e.g. "2013" ms waited when the check ran 2.013 s
                // after the fence was set.
                r = GL32C.glClientWaitSync(job.sync, GL32C.GL_SYNC_FLUSH_COMMANDS_BIT, FENCE_BLOCK_NS);
                if (r == GL32C.GL_TIMEOUT_EXPIRED) {
                    finish(job, new Outcome(null, Fail.RENDER,
                            "GPU \u043d\u0435 \u043e\u0442\u0434\u0430\u043b \u043a\u0430\u0434\u0440 \u0437\u0430 "
                                    + waited / 1_000_000L + " \u043c\u0441"));
                    return;
                }
            }
            if (r == GL32C.GL_WAIT_FAILED) {
                finish(job, new Outcome(null, Fail.RENDER, "glClientWaitSync: WAIT_FAILED"));
                return;
            }
            // Once the fence is deleted, later polls skip straight to copying; the copy also goes
            // on within this same call.
            GL32C.glDeleteSync(job.sync);
            job.sync = 0L;
            job.fenced = true;
        } else if (job.copied > 0L && frames == job.halfFrame
                && (class_310.method_1551().field_1687 != null || ticks == job.halfTick)) {
            /*
             * Следующая часть — только после нового кадра, а без мира —
             * и после нового тика.
             */
            return;
        }
        // Size of the pixels in bytes. For 3840×2160 it is 33,177,600, above 16 MiB (16,777,216),
        // so each half is 16,588,800 bytes. 1920×1080 (8,294,400) is copied in one go.
        long size = (long) job.w() * job.h() * 4L;
        long off = job.copied;
        /* Большие кадры копируются в две половины. */
        long len = size > (16 << 20) ? Math.min(size - off, (size + 1) / 2) : size - off;
        // The previous pack buffer binding is saved and rebound in finally, so other code that
        // reads pixels is not left pointing at this job's buffer.
        int prev = GL11C.glGetInteger(GL21C.GL_PIXEL_PACK_BUFFER_BINDING);
        boolean ok = false;
        try {
            if (job.pixels == null) {
                // Allocated only on the first piece; the int cast limits frames to sizes below 2
                // GiB.
                job.pixels = MemoryUtil.memAlloc((int) size);
            }
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, job.pbo);
            ByteBuffer src = GL30C.glMapBufferRange(GL21C.GL_PIXEL_PACK_BUFFER, off, len,
                    GL30C.GL_MAP_READ_BIT);
            if (src != null) {
                MemoryUtil.memCopy(MemoryUtil.memAddress(src), MemoryUtil.memAddress(job.pixels) + off, len);
                // A false result from glUnmapBuffer means the mapped data may be corrupt, so it
                // counts as a failed copy.
                ok = GL15C.glUnmapBuffer(GL21C.GL_PIXEL_PACK_BUFFER);
            }
        } catch (OutOfMemoryError e) {
            ok = false;
        } finally {
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, prev);
            // copied moves forward only after a good piece. The buffer is deleted once all bytes
            // are copied or on failure, and pbo=0 then stops any further polls for this job.
            job.copied = ok ? off + len : off;
            if (!ok || job.copied >= size) {
                GL15C.glDeleteBuffers(job.pbo);
                job.pbo = 0;
            }
        }
        if (!ok) {
            finish(job, new Outcome(null, Fail.RENDER,
                    "glMapBufferRange/glUnmapBuffer: \u0431\u0443\u0444\u0435\u0440 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d"));
            return;
        }
        if (job.copied < size) {
            // After the first half, the current frame and tick counts are stored so that the
            // second half waits for a new frame. With no world it waits for a new frame or a new
            // tick, which spreads the copies out.
            job.halfFrame = frames;
            job.halfTick = ticks;
            return;
        }
        // Runs on the polling thread after all pixels are copied and before the PNG is queued. Any
        // exception is only logged, so the export still goes ahead.
        if (job.beforeAnswer != null) {
            try {
                job.beforeAnswer.accept(job);
            } catch (Throwable t) {
                DaldelinSS.LOG.error("DaldelinSS frame: стенд после экспорта упал", t);
            }
        }
        // The PNG is encoded and written off the polling thread; job.pixels must stay alive until
        // write hands the result back.
        SsThreads.run(SsThreads.quick(),
                "запись PNG кадра " + job.base + "/" + job.n, () -> write(job));
    }

    /**
     * Запись PNG во временный файл и перенос на место; итог передаётся
     * в {@link #finish} через очередь задач клиента.
     */
    private static void write(Job job) {
        class_310 mc = class_310.method_1551();
        try {
            // Runs on the writer thread; a failure is only logged and never stops the write.
            job.check();
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS frame: сверка стенда упала", t);
        }
        Path tmp = null;
        Outcome result;
        try {
            if (TestHooks.noSpace()) {
                throw new IOException("\u043d\u0435\u0442 \u043c\u0435\u0441\u0442\u0430 \u043d\u0430 \u0434\u0438\u0441\u043a\u0435 (\u0441\u0442\u0435\u043d\u0434, -Dvotivess.test.noSpace)");
            }
            Files.createDirectories(job.outDir);
            // Writes to name.png.tmp and then moves it into place, so a half-written PNG never
            // sits under the final name.
            Path file = freeName(job.outDir, baseName(job.wall, job.n));
            tmp = file.resolveSibling(file.getFileName() + ".tmp");
            PngMetaWriter.write(tmp, job.pixels, job.w(), job.h(), true, job.meta(), PNG_LEVEL);
            move(tmp, file);
            // Clearing tmp after a successful move keeps the finally block from deleting the file
            // just moved.
            tmp = null;

            job.file = file;
            lastFile = file;
            result = new Outcome(file, null, null);
            DaldelinSS.LOG.info("DaldelinSS frame: {} {}×{} за {} мс", file.getFileName(), job.w(), job.h(),
                    (System.nanoTime() - job.startNanos) / 1_000_000L);
        } catch (IOException | RuntimeException e) {
            DaldelinSS.LOG.warn("DaldelinSS frame: PNG кадра {}/{} не записан", job.base, job.n, e);
            // The failure is reported as NO_SPACE when the disk looks too small for the frame, and
            // as RENDER otherwise; detail carries the exception text.
            result = new Outcome(null, noSpace(job) ? Fail.NO_SPACE : Fail.RENDER, e.toString());
        } finally {
            if (tmp != null) {
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException ignored) {
                }
            }
        }
        Outcome r = result;
        // finish is not called on the writer thread; the result goes to method_18858, and finish
        // then frees the pixels once the write is over.
        mc.method_18858(() -> finish(job, r));
    }

    /** Имя файла по локальному времени захвата и номеру кадра. */
    static String baseName(long wall, int n) {
        // Uses the system time zone, so the name shows local time. The pattern gives
        // year-month-day_hours.minutes.seconds, followed by "_" and QuickFrameStore.nn(n).
        ZonedDateTime t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(wall), ZoneId.systemDefault());
        return DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss", Locale.ROOT).format(t)
                + "_" + QuickFrameStore.nn(n);
    }

    /** Первое имя, не занятое ни готовым файлом, ни его временной копией. */
    static Path freeName(Path dir, String base) {
        Path p = dir.resolve(base + ".png");
        int k = 2;
        // Tries base.png, then base_2.png, base_3.png and so on. A name whose .tmp exists is
        // skipped too, so a write still in progress is not overwritten.
        while (Files.exists(p) || Files.exists(p.resolveSibling(p.getFileName() + ".tmp"))) {
            p = dir.resolve(base + "_" + k + ".png");
            k++;
        }
        return p;
    }

    private static boolean noSpace(Job job) {
        if (TestHooks.noSpace()) {
            return true;
        }
        try {
            // Rough estimate of w*h*3 bytes plus 1 MiB: for 1920×1080 that is 6,220,800 +
            // 1,048,576 = 7,269,376 bytes. If the free space cannot be read, the answer is false
            // and the failure counts as RENDER.
            long need = (long) job.w() * job.h() * 3L + (1 << 20);
            return Files.getFileStore(job.outDir).getUsableSpace() < need;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            // A move within one directory is tried as atomic first. The plain fallback has no
            // REPLACE_EXISTING, so it throws if the target appeared in the meantime.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to);
        }
    }

    static String software() {
        return "DaldelinSS " + VersionGate.version("votivess");
    }

    /**
     * Builds a FrameMeta.Line from each frame line, in the same order.
     */
    static List<FrameMeta.Line> metaLines(List<FrameText.FrameLine> lines) {
        List<FrameMeta.Line> out = new ArrayList<>(lines.size());
        for (FrameText.FrameLine l : lines) {
            out.add(new FrameMeta.Line(l.ch(), l.name(), l.plain(), l.tryOk(), l.custom(), l.outline()));
        }

        return out;
    }

    /** Завершает задание: освобождает ресурсы и передаёт итог в {@link Job#answer}. */
    static void finish(Job job, Outcome r) {
        // A job that is no longer current (already finished, or never begun) is only freed and is
        // not answered again.
        if (current != job) {
            freeAll(job);
            return;
        }
        // current is cleared before the answer is called, so the answer can start a new export at
        // once.
        current = null;
        freeAll(job);
        // BUSY rejections are expected and are not logged as failures.
        if (!r.ok() && r.fail() != Fail.BUSY) {
            DaldelinSS.LOG.warn("DaldelinSS frame: экспорт {}/{} не удался ({}): {}", job.base, job.n, r.fail(), r.detail());
        }

        try {
            job.answer(r);
        } catch (Throwable t) {
            DaldelinSS.LOG.error("DaldelinSS frame: ответ экспорта упал", t);
        }
    }

    /** Освобождает сброс, PBO и буфер пикселей задания. */
    static void freeAll(Job job) {
        // Each resource is zeroed or nulled after release, so freeAll can be called more than once
        // on the same job.
        if (job.sync != 0L) {
            GL32C.glDeleteSync(job.sync);
            job.sync = 0L;
        }
        if (job.pbo != 0) {
            GL15C.glDeleteBuffers(job.pbo);
            job.pbo = 0;
        }
        job.free();
        if (job.pixels != null) {
            MemoryUtil.memFree(job.pixels);
        }
        job.pixels = null;
    }

    /** Открывает папку с файлом; в Windows файл выделяется в проводнике. */
    static void openFolder(Path file) {
        if (file == null) {
            return;
        }
        ExecutorService io = SsThreads.io();
        Runnable open = () -> {
            try {
                if (class_156.method_668() == class_156.class_158.field_1133) {
                    new ProcessBuilder("explorer.exe", "/select," + file.toAbsolutePath()).start();
                } else {
                    class_156.method_668().method_672(file.getParent().toFile());
                }
            } catch (Exception e) {
                DaldelinSS.LOG.warn("DaldelinSS frame: папка {} не открылась: {}", file.getParent(), e.toString());
                class_156.method_668().method_672(file.getParent().toFile());
            }
        };
        if (io == null) {
            open.run();
        } else {
            SsThreads.run(io, "открыть папку кадра", open);
        }
    }

    /** Вспомогательные вызовы GL для экспорта. */
    static final class ExportGl {
        private ExportGl() {
        }

        /** Состояние GL поверх {@link QuickGl.Saved}. */
        static final class Saved {
            final QuickGl.Saved raw;
            final int[] viewport = new int[4];

            Saved(QuickGl.Saved raw) {
                this.raw = raw;
            }

            int activeTexture;
            int texture0;
            boolean depthTest;
        }

        /**
         * Side effect: the active texture unit is left at unit 0, so reading texture0 gets unit
         * 0's binding; restore puts back the original unit.
         */
        static Saved save() {
            Saved s = new Saved(QuickGl.save(false, true));
            GL11C.glGetIntegerv(GL11C.GL_VIEWPORT, s.viewport);
            s.depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
            s.activeTexture = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            s.texture0 = GL11C.glGetInteger(GL11C.GL_TEXTURE_BINDING_2D);
            return s;
        }

        /**
         * Unit 0's texture is rebound first and the original active unit restored after. Reversing
         * the two would bind texture0 on the wrong unit.
         */
        static void restore(Saved s) {
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            GlStateManager._bindTexture(s.texture0);
            GlStateManager._activeTexture(s.activeTexture);
            if (s.depthTest) {
                RenderSystem.enableDepthTest();
            } else {
                RenderSystem.disableDepthTest();
            }
            GlStateManager._viewport(s.viewport[0], s.viewport[1], s.viewport[2], s.viewport[3]);
            QuickGl.restore(s.raw);
        }

        /**
         * An alignment of 4 matches RGBA rows of 4 bytes per pixel, so rows carry no padding and
         * w*h*4 is the exact size.
         */
        static void packAlignment() {
            GL11C.glPixelStorei(GL11C.GL_PACK_ALIGNMENT, 4);
        }

        /**
         * Replaces the whole w×h level 0 image, so the texture must already have at least that
         * size.
         */
        static void upload(int texture, int w, int h, ByteBuffer rgba) {
            GlStateManager._activeTexture(GL13C.GL_TEXTURE0);
            GlStateManager._bindTexture(texture);
            GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, w, h,
                    GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, rgba);
        }

        /** Синхронное чтение FBO в новый буфер. */
        static ByteBuffer readSync(int fbo, int w, int h) {
            // The caller owns the result and must release it with memFree; w*h*4 is an int
            // product.
            ByteBuffer out = MemoryUtil.memAlloc(w * h * 4);
            GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, fbo);
            // Unbinding the pack buffer makes glReadPixels write straight into out and finish
            // before returning, unlike the asynchronous read in textAndRead.
            GL15C.glBindBuffer(GL21C.GL_PIXEL_PACK_BUFFER, 0);
            packAlignment();
            GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, out);
            return out;
        }

        /** Сбрасывает очередь ошибок GL и возвращает последнюю из них. */
        static int drainErrors() {
            int last = 0;
            // At most 64 reads, so a glGetError that keeps returning errors cannot loop forever.
            // The result is the last error seen, or 0 if there was none.
            for (int i = 0; i < 64; i++) {
                int e = GL11C.glGetError();
                if (e == GL11C.GL_NO_ERROR) {
                    break;
                }
                last = e;
            }
            return last;
        }
    }


}
